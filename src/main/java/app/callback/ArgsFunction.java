/*
 * Callback interface whose one method takes varargs and returns an Object.
 */
package app.callback;

/**
 * 具有多个参数函数接口
 **/
public interface ArgsFunction {
    Object invoke(Object ...args);
}
