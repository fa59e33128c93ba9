package com.lornenex.app.lib.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lornenex.app.lib.device.module.CommonInfo;

/**
 * Callback of the socket service: each message the camera pushes, and the end of the connection.
 * The binder is local: the service runs in the app's process, so asInterface hands back the
 * service's own Stub.
 */
public interface ISocketCallback extends IInterface {
    void onSocketResult(CommonInfo result) throws RemoteException;

    void onSocketIsExit(CommonInfo result) throws RemoteException;

    abstract class Stub extends Binder implements ISocketCallback {
        private static final String DESCRIPTOR = "com.lornenex.app.lib.device.aidl.ISocketCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISocketCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISocketCallback) {
                return (ISocketCallback) iin;
            }
            throw new IllegalArgumentException("not a local " + DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
