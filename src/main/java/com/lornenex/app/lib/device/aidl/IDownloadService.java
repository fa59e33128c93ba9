package com.lornenex.app.lib.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;


/**
 * The download service's binder: register a callback, start or stop downloading the queued files.
 * The binder is local: the service runs in the app's process, so asInterface hands back the
 * service's own Stub.
 */
public interface IDownloadService extends IInterface {
    boolean registerCallback(IDownloadCallback callBack) throws RemoteException;

    boolean unregisterCallback(IDownloadCallback callBack) throws RemoteException;

    void startDownload() throws RemoteException;

    void stopDownload() throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "com.lornenex.app.lib.device.aidl.IDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDownloadService) {
                return (IDownloadService) iin;
            }
            throw new IllegalArgumentException("not a local " + DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
