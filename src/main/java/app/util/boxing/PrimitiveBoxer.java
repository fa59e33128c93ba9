/*
 * Boxes each primitive type into its wrapper through the wrapper's constructor and returns it as
 * Object.
 */
package app.util.boxing;

public final class PrimitiveBoxer {

    /**
     * A constructor allocates a new object on every call, so two boxes of 5 are equal under equals
     * but not under ==.
     */
    public static Object box(int value) {
        return new Integer(value);
    }

    public static Object box(long value) {
        return new Long(value);
    }

    public static Object box(boolean value) {
        return new Boolean(value);
    }

    public static Object box(double value) {
        return new Double(value);
    }

    public static Object box(float value) {
        return new Float(value);
    }

    public static Object box(byte value) {
        return new Byte(value);
    }

    public static Object box(short value) {
        return new Short(value);
    }

}
