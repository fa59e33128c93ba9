package com.lornenex.app.lib.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lornenex.app.lib.device.module.DeviceFileInfo;

/**
 * Callback of the download service: progress of a file, count of files done, completion and errors.
 * The binder is local: the service runs in the app's process, so asInterface hands back the
 * service's own Stub.
 */
public interface IDownloadCallback extends IInterface {
    void onDownloadProgress(DeviceFileInfo info) throws RemoteException;

    void onDownloadedCount(int count, int total) throws RemoteException;

    void onDownloadComplete(DeviceFileInfo info) throws RemoteException;

    void onDownloadError(String msg, DeviceFileInfo info) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadCallback {
        private static final String DESCRIPTOR = "com.lornenex.app.lib.device.aidl.IDownloadCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDownloadCallback) {
                return (IDownloadCallback) iin;
            }
            throw new IllegalArgumentException("not a local " + DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
