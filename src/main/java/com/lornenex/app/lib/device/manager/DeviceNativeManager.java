/*
 * Exposes a native library through static methods. Each public method forwards directly to a
 * private native counterpart and declares the same exceptions. Any state these calls share lives
 * on the native side. Both support queries hand a network builder to native code and get back an
 * Observable of strings.
 */
package com.lornenex.app.lib.device.manager;

import android.content.Context;

import com.lordenor.lib.net.AbNetDelegate;

import io.reactivex.rxjava3.core.Observable;

public class DeviceNativeManager {

    static {
        // This runs once, when the class is initialized. If the library cannot be found, the first
        // use of the class throws UnsatisfiedLinkError, and later uses fail with
        // NoClassDefFoundError.
        System.loadLibrary("yqnovatek");
    }

    private static native void _initManager(Context context) throws NullPointerException, IllegalStateException;

    private static native void _setManager(int managerId) throws IllegalStateException;

    /**
     * The Observable is created by native code from the given builder, so when and where it emits
     * is decided there and not in Java.
     */
    private static native Observable<String> _getNovatekSupport(AbNetDelegate.Builder builder) throws IllegalStateException;

    private static native Observable<String> _getHiCamSupport(AbNetDelegate.Builder builder) throws IllegalStateException;


    public static void initManager(Context context) throws NullPointerException, IllegalStateException {
        _initManager(context);
    }


    public static void setManager(int managerId) throws IllegalStateException {
        _setManager(managerId);
    }

    /**
     * The builder is passed through unchanged, and the native Observable is returned as is.
     */
    public static Observable<String> getNovatekSupport(AbNetDelegate.Builder builder) throws IllegalStateException {
        return _getNovatekSupport(builder);
    }

    public static Observable<String> getHiCamSupport(AbNetDelegate.Builder builder) throws IllegalStateException {
        return _getHiCamSupport(builder);
    }


}
