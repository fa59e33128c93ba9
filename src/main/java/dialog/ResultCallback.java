/*
 * Callback that receives a result object and a success flag and returns a boolean.
 */
package dialog;

public interface ResultCallback {
    boolean onResult(Object result, boolean success);
}
