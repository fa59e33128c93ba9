package com.lornenex.app.lib.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;


/**
 * The socket service's binder: register a callback for the camera's pushed messages, or close the connection.
 * The binder is local: the service runs in the app's process, so asInterface hands back the
 * service's own Stub.
 */
public interface ISocketService extends IInterface {
    boolean registerCallback(ISocketCallback callBack) throws RemoteException;

    boolean unregisterCallback(ISocketCallback callBack) throws RemoteException;

    void exit() throws RemoteException;

    abstract class Stub extends Binder implements ISocketService {
        private static final String DESCRIPTOR = "com.lornenex.app.lib.device.aidl.ISocketService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISocketService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISocketService) {
                return (ISocketService) iin;
            }
            throw new IllegalArgumentException("not a local " + DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
