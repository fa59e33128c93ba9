package com.lordenor.lib.utils;

import com.lordenor.lib.net.AbNetDelegate;

import java.util.Arrays;

public class NetDelegate {

    /**
     * @param headerClose 是否关闭服务器返回头
     * @param showLog     是否输出 请求日志
     * @param logClass    自定义 日志输出的类
     */
    public static void registerNet(boolean headerClose, boolean showLog, String... logClass) {
        // The log classes add to the existing set on every call and are never cleared here.
        AbNetDelegate.HEADER_CLOSE = headerClose;
        AbNetDelegate.LOG_REQUEST = showLog;
        AbNetDelegate.LOG_CLASS.addAll(Arrays.asList(logClass));
    }
}
