/*
 * Callback interface taking one Object argument and returning an Object result.
 */
package app.callback;

/**
 * 回调接口
 **/
public interface ResultCallback {
    Object callBack(Object arg);
}
