/*
 * Checked exception that carries any object in its public value field.
 */
package errors;

public class ValueException extends Exception {
    public Object value;

    public ValueException(Object obj) {
        this.value = obj;
    }

}
