package com.bririrex.app.sdk.utils;

import java.io.Closeable;
import java.io.RandomAccessFile;

public class IoUtils {
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable ignore) {
        }
    }

    public static void closeRandomAccessFile(RandomAccessFile file) {
        closeSilently(file);
    }
}
