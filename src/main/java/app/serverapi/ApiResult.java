/*
 * Pairs a value of any type with an integer status code.
 */
package app.serverapi;

public class ApiResult<T> {
    public T value;
    public int code = 0;

    public ApiResult(T v, int c) {
        super();
        value = v;
        code = c;
    }

}
