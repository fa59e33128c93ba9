/*
 * Holds a long that is fixed at construction and read back through getValue.
 */
package app.io;

public class ValueHolder {

    private long value;

    public ValueHolder(long value, int dummy) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
