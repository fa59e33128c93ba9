/*
 * Keeps a device socket link running in the background and relays each socket message to remote
 * clients that bind through ISocketService. onCreate shows a notification and builds the network
 * builder that the lazy deviceBridge needs, then starts the heartbeat timer and the socket start;
 * a successful start subscribes to the message stream. A message with cmd "3020" and status "30"
 * asks for the parking file count, and a positive count binds the download service. That service's
 * completion callback posts MSG_UNBIND to a main-looper handler that unbinds it again. Every
 * subscription joins one CompositeDisposable, which onDestroy clears.
 */
package com.lornenex.app.lib.device.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteCallbackList
import android.os.RemoteException

import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.R
import com.lornenex.app.lib.device.config.DeviceConstants
import com.lornenex.app.lib.device.aidl.IDownloadCallback
import com.lornenex.app.lib.device.aidl.IDownloadService
import com.lornenex.app.lib.device.aidl.ISocketCallback
import com.lornenex.app.lib.device.aidl.ISocketService
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.utils.RetryWithDelay
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.utils.BaseUtils

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

import java.lang.ref.WeakReference

class DeviceMessageService : Service() {
    var notificationManager: NotificationManager? = null
    private var builder: AbNetDelegate.Builder? = null
    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Created on first use from builder, so it must not be touched before onCreate assigns
     * builder, or the !! throws a NullPointerException.
     */
    private val deviceBridge: BaseDeviceBridge by lazy { DeviceManagerImpl(builder!!) }
    /**
     * Holds the result of the last non-null registerCallback and is returned unchanged when a null
     * callback is passed.
     */
    private var connected = false
    private val callbackList: RemoteCallbackList<ISocketCallback> by lazy { RemoteCallbackList<ISocketCallback>() }

    private val intentHolder: Intent by lazy { Intent() }
    private var downloadService: IDownloadService? = null
    private val downloadCallback: DownloadCallback by lazy { DownloadCallback(this) }

    private val serviceConnection = object : ServiceConnection {
        // The callback is registered before startDownload so that the completion event can reach
        // downloadCallback and trigger the unbind.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadService = IDownloadService.Stub.asInterface(service)
            downloadService?.registerCallback(downloadCallback)
            downloadService?.startDownload()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The remote side may already be gone, so a RemoteException from unregistering is
            // ignored and the reference is cleared anyway.
            try {
                downloadService?.unregisterCallback(downloadCallback)
            } catch (e: RemoteException) {
            }
            downloadService = null
        }
    }

    private fun bindDownloadService() {
        // Setting the package makes the intent resolve only within this app, which bindService
        // needs for action-based intents on recent Android versions.
        intentHolder.action = "android.intent.action.download.service"
        intentHolder.`package` = packageName
        bindService(intentHolder, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    companion object {
        private const val TAG = "DeviceMessageService"
        private const val MSG_UNBIND = 3
    }

    /**
     * Only completion is acted on: it posts MSG_UNBIND so that the unbind runs on the main thread
     * through handler, not on the thread that delivers the callback.
     */
    private class DownloadCallback(private val service: DeviceMessageService) : IDownloadCallback.Stub() {
        override fun onDownloadProgress(fileInfo: DeviceFileInfo) {
        }

        override fun onDownloadedCount(currentCount: Int, totalCount: Int) {
        }

        override fun onDownloadComplete(fileInfo: DeviceFileInfo) {
            service.handler.sendMessage(Message().also { it.what = MSG_UNBIND })
        }

        override fun onDownloadError(error: String?, deviceFileInfo: DeviceFileInfo) {

        }

    }

    private var serviceHandler: HandlerHolder.ServiceHandler? = null
    /**
     * Created once under a class-level lock, and bound to the main looper.
     */
    private val handler: Handler
        get() {
            synchronized(DeviceMessageService::class.java) {
                if (serviceHandler == null) {
                    serviceHandler = HandlerHolder.ServiceHandler(this)
                }
            }
            return serviceHandler!!
        }

    object HandlerHolder {
        class ServiceHandler(service: DeviceMessageService) : Handler(Looper.getMainLooper()) {
            /**
             * The weak reference lets the service be collected while messages are still queued,
             * and a message that arrives after that is dropped.
             */
            private val serviceRef = WeakReference(service)
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val service = serviceRef.get() ?: return
                if (msg.what == MSG_UNBIND) {
                    try {
                        // Unbinding a connection that is not bound throws, so the call is guarded
                        // by the running check and any exception is swallowed.
                        if (BaseUtils.isServiceRunning(DownloadFileService::class.java.name)) {
                            service.unbindService(service.serviceConnection)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    private fun observeParkingFile() {
        deviceBridge.getParkingFile()
            .subscribe(object : Observer<Int> {
                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }

                override fun onNext(t: Int) {
                    // Only a positive count binds the download service, and zero or negative
                    // counts do nothing.
                    if (t > 0) {
                        bindDownloadService()
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

            })
    }


    override fun onBind(intent: Intent?): IBinder? {
        return SocketServiceBinder()
    }


    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        showNotification()
        // This must run before observeHeartBeat, because that is the first use of deviceBridge,
        // which reads builder.
        if (builder == null) {
            builder = AbNetDelegate.Builder(DeviceConstants.GATEWAY_URL, this)
            builder!!.setLoadErrType(0)
                .setLoadType(0)
                .setCompositeDisposable(disposables)
            builder!!.build()
        }
        observeHeartBeat()
        observeSocketStart()
    }

    private fun observeHeartBeat() {
        deviceBridge.timerHeartBeatData()
            .subscribe(object : Observer<CommonInfo> {
                override fun onNext(t: CommonInfo) {
                }

                override fun onComplete() {

                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }
            })
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY
    }


    override fun onDestroy() {
        super.onDestroy()
        try {
            // This is the same guarded unbind as in the handler, and the exception is ignored when
            // the connection was never bound.
            if (BaseUtils.isServiceRunning(DownloadFileService::class.java.name)) {
                unbindService(serviceConnection)
            }
        } catch (e: Exception) {
        }

        // R.string.app_name serves as the notification id, matching the id passed to notify in
        // showNotification.
        notificationManager?.cancel(R.string.app_name)
        // kill unregisters every client callback, then clear disposes each heartbeat, socket and
        // parking-file subscription.
        callbackList.kill()
        disposables.clear()
    }


    inner class SocketServiceBinder : ISocketService.Stub() {
        override fun registerCallback(callBack: ISocketCallback?): Boolean {
            if (callBack != null) {
                // register returns false once the list has been killed in onDestroy.
                connected = callbackList.register(callBack)
            }
            return connected
        }

        override fun unregisterCallback(callBack: ISocketCallback?): Boolean {
            return if (callBack != null) {
                callbackList.unregister(callBack)
            } else false
        }

        override fun exit() {
            // This only stops the socket through deviceBridge, and the registered clients are left
            // in place.
            deviceBridge.onSocketStop()
        }

    }

    private fun observeSocketStart() {
        deviceBridge.onSocketStart()
            .retryWhen(RetryWithDelay(3, 3000))
            .subscribe(object : Observer<Boolean> {
                override fun onNext(t: Boolean) {
                    // Each start emission subscribes to the message stream, so messages flow only
                    // after the socket reports a start.
                    observeSocketMessages()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }
            })
    }

    private fun observeSocketMessages() {
        deviceBridge.onSocketMessage()
            .map { dispatchToCallbacks(it) }
            .subscribe(object : Observer<CommonInfo> {
                override fun onNext(t: CommonInfo) {
                    if (t.cmd == "3020" && t.status == "30") {
                        observeParkingFile()
                    }
                }

                override fun onComplete() {
                    // When the socket message stream ends, the whole service stops itself.
                    stopSelf()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

            })
    }


    private fun showNotification() {
        // Use the same text for the ticker and the expanded notification
        val text = getText(R.string.app_name)
        Intent().setAction("$packageName.DeviceInfoAct")
        // Set the info for the views that show in the notification panel.
        val notification = if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 the builder takes a channel id, and here that id is the app name string.
            Notification.Builder(this, getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher) // the status icon
                .setTicker(text) // the status text
                .setWhen(System.currentTimeMillis()) // the time stamp
                .setContentTitle(getText(R.string.app_name)) // the label of the entry
                .setContentText(text) // the contents of the entry
                .build()
        } else {
            Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher) // the status icon
                .setTicker(text) // the status text
                .setWhen(System.currentTimeMillis()) // the time stamp
                .setContentTitle(getText(R.string.app_name)) // the label of the entry
                .setContentText(text) // the contents of the entry
                .build()
        }

        // Send the notification.
        notificationManager?.notify(R.string.app_name, notification)
    }

    private fun dispatchToCallbacks(info: CommonInfo): CommonInfo {
        // beginBroadcast returns the client count and must always be paired with finishBroadcast,
        // which is why finishBroadcast runs even when the count is zero.
        callbackList.beginBroadcast()
            .takeIf { it > 0 }
            ?.also {
                (0 until it).forEach {
                    val observer = callbackList.getBroadcastItem(it)
                    try {
                        // A RemoteException from one dead client is ignored so that the remaining
                        // clients still receive the message.
                        observer.onSocketResult(info)
                    } catch (e: RemoteException) {
                    }
                }
            }
        callbackList.finishBroadcast()
        return info
    }
}
