/*
 * Runs a bound Android service that starts downloads through a device bridge and relays their
 * status to remote clients over AIDL callbacks. Clients bind to get a DownloadBinder, register an
 * IDownloadCallback, then call startDownload. The bridge emits a task count, OkDownload listener
 * events report per-file progress, and each finished task asks the bridge for a size that yields
 * how many files are done. Count and progress updates are posted to a main-looper handler that
 * broadcasts them to every registered callback, while errors and zero-size completions broadcast
 * directly. Destroying the service, or the end of a stop request, exits the whole process.
 */
package com.lornenex.app.lib.device.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteCallbackList
import android.util.Log
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.Util
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.R
import com.lornenex.app.lib.device.aidl.IDownloadCallback
import com.lornenex.app.lib.device.aidl.IDownloadService
import com.lornenex.app.lib.device.db.DeviceManager
import com.lornenex.app.lib.device.manager.DeviceNativeManager
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.net.NetManagerImpl
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.lang.ref.WeakReference
import kotlin.system.exitProcess

class DownloadFileService : Service() {

  /**
   * Each bind gets a new binder, but all binders share this service's callback list and counters.
   */
  override fun onBind(intent: Intent?): IBinder? {
    return DownloadBinder()
  }

  private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

  /**
   * Reads netBuilder, which onCreate sets, so this must not be touched before onCreate or the !!
   * throws.
   */
  private val deviceBridge: BaseDeviceBridge by lazy { DeviceManagerImpl(netBuilder!!) }
  /**
   * Every beginBroadcast below is paired with finishBroadcast, which RemoteCallbackList requires
   * before another broadcast can start.
   */
  private val callbackList: RemoteCallbackList<IDownloadCallback> by lazy {
    RemoteCallbackList<IDownloadCallback>()
  }

  private val downloadListener: TaskDownloadListener by lazy {
    TaskDownloadListener(this@DownloadFileService)
  }

  /**
   * Set from the first value the bridge emits on start; trackTask subtracts each later size from
   * it.
   */
  private var totalCount: Int = 0
  private var completedCount: Int = 0

  /**
   * Non-null only while a stop request is subscribed; onDestroy checks it to decide whether to
   * exit the process itself.
   */
  private var stopDisposable: Disposable? = null

  override fun onCreate() {
    super.onCreate()
    DeviceNativeManager.setManager(DeviceManager.getDeviceManager(applicationContext))

    // Must run before showNotification, since notify is skipped while the manager is null.
    notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    showNotification()

    // Created once per service instance; the lazy bridge captures it on first use.
    if (null == netBuilder) {
      netBuilder = AbNetDelegate.Builder(this@DownloadFileService)
      netBuilder!!.setLoadErrType(0).setLoadType(0).setCompositeDisposable(compositeDisposable)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // 1 is START_STICKY, so the system may recreate the service after killing it.
    return 1
  }

  override fun onDestroy() {
    super.onDestroy()
    (NetManagerImpl.getInstance()).reset()
    NetManagerImpl.resetObj()
    compositeDisposable.clear()

    notificationManager?.cancel(R.string.default_filedownloader_notification_content)
    // After kill, register returns false and no further broadcasts reach clients.
    callbackList.kill()

    // Exit the process unless a stop request is still running; that request exits on completion
    stopDisposable?.let {
      return@let
    } ?: exitProcess(0)
  }

  object HandlerHolder {

    class ServiceHandler(listPresenter: DownloadFileService) : Handler(Looper.getMainLooper()) {

      /**
       * Weak so queued messages do not keep a destroyed service alive; messages arriving after it
       * is collected are dropped.
       */
      private val serviceRef: WeakReference<DownloadFileService> = WeakReference(listPresenter)

      override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val mPresenter = serviceRef.get() ?: return
        when (msg.what) {
          // arg1 is the finished count and arg2 the total, as set by handleSize and trackTask.
          WHAT_COUNT -> {
            val beginBroadcast = mPresenter.callbackList.beginBroadcast()
            if (beginBroadcast > 0) {
              for (i in 0 until beginBroadcast) {
                mPresenter.callbackList.getBroadcastItem(i)
                  .onDownloadedCount(msg.arg1, msg.arg2)
              }
            }

            mPresenter.callbackList.finishBroadcast()
          }

          WHAT_PROGRESS -> {
            // The obj is the task's DeviceFileInfo, updated in place by progress before posting.
            val deviceFileInfo = msg.obj as DeviceFileInfo

            val beginBroadcast = mPresenter.callbackList.beginBroadcast()
            if (beginBroadcast > 0) {
              for (i in 0 until beginBroadcast) {
                mPresenter.callbackList.getBroadcastItem(i).onDownloadProgress(deviceFileInfo)
              }
            }
            mPresenter.callbackList.finishBroadcast()
          }
        }
      }
    }
  }

  private var netBuilder: AbNetDelegate.Builder? = null
  private var handler: HandlerHolder.ServiceHandler? = null

  var notificationManager: NotificationManager? = null
  /**
   * 更新通知
   */
  private fun showNotification() {

    val icon: Int = R.mipmap.ic_launcher
    val text: CharSequence = this.getText(R.string.app_name)
    val notification: Notification

    val notificationIntent = Intent()
    notificationIntent.action = packageName + ".DeviceInfoAct"

    @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On O and later the app name string also serves as the notification channel id.
      notification = Notification.Builder(this, getString(R.string.app_name))
        .setSmallIcon(icon)
        .setTicker(text)
        .setWhen(System.currentTimeMillis())
        .setContentTitle(this.getText(R.string.app_name))
        .setContentText(text)
        .build()
    } else {
      notification = Notification.Builder(this)
        .setSmallIcon(icon)
        .setTicker(text)
        .setWhen(System.currentTimeMillis())
        .setContentTitle(this.getText(R.string.app_name))
        .setContentText(text)
        .build()
    }
    // onDestroy cancels by this same id.
    notificationManager?.notify(R.string.default_filedownloader_notification_content, notification)
  }

  /**
   * Subscribing stores the disposable in stopDisposable; completion or error clears it and exits
   * the process with status 0, so nothing after that runs.
   */
  private fun observeStopDownload() {
    deviceBridge.onStopDownload().subscribe(object : Observer<Any> {
      override fun onComplete() {
        stopDisposable = null
        exitProcess(0)
      }

      override fun onSubscribe(d: Disposable) {
        stopDisposable = d
      }

      override fun onNext(o: Any) {
        // The bridge must emit Booleans here or the cast throws.
        handleStop(o as Boolean)
      }

      override fun onError(e: Throwable) {
        e.printStackTrace()
        stopDisposable = null
        exitProcess(0)
      }

      private fun handleStop(stop: Boolean) {
      }
    })
  }

  companion object ServiceCompanion {
    private const val TAG = "DownloadFileService"
  }

  inner class DownloadBinder : IDownloadService.Stub() {
    override fun registerCallback(callBack: IDownloadCallback?): Boolean {
      // A null callback returns false without touching the list.
      return callBack?.let {
        callbackList.register(it)
      } ?: false
    }

    override fun unregisterCallback(callBack: IDownloadCallback?): Boolean {
      return callBack?.let {
        callbackList.unregister(it)
      } ?: false
    }

    override fun startDownload() {
      // The subscription is added to compositeDisposable, so onDestroy disposes it.
      deviceBridge.onStartDownload(downloadListener)
        .subscribe(StartDownloadObserver(this@DownloadFileService))
    }

    override fun stopDownload() {
      observeStopDownload()
    }

    private inner class StartDownloadObserver(private val service: DownloadFileService) :
      Observer<Any> {
      override fun onNext(o: Any) {
        handleSize((o as Number).toInt())
      }

      override fun onSubscribe(d: Disposable) {
        service.compositeDisposable.add(d)
      }

      override fun onError(e: Throwable) {
        e.printStackTrace()
        // No task is known at this point, so every client gets an empty DeviceFileInfo with the
        // error message.
        val beginBroadcast = service.callbackList.beginBroadcast()
        for (i in 0 until beginBroadcast) {
          service.callbackList.getBroadcastItem(i).onDownloadError(e.message, DeviceFileInfo())
        }
        service.callbackList.finishBroadcast()
      }

      override fun onComplete() {
      }

      /**
       * A size of zero means nothing to download, so clients get one completion with an empty
       * DeviceFileInfo; otherwise a count of 0 out of size is posted, e.g. 5 gives 0/5.
       */
      private fun handleSize(size: Int) {
        service.totalCount = size
        if (0 == service.totalCount) {
          val beginBroadcast = service.callbackList.beginBroadcast()
          if (beginBroadcast > 0) {
            for (i in 0 until beginBroadcast) {
              service.callbackList.getBroadcastItem(i).onDownloadComplete(DeviceFileInfo())
            }
          }

          service.callbackList.finishBroadcast()
          return
        }

        val message = Message()
        message.arg1 = 0
        message.arg2 = service.totalCount
        message.what = WHAT_COUNT
        service.getHandler().sendMessage(message)
      }
    }
  }

  private fun getHandler(): Handler {
    // The class-level lock makes concurrent callers share one handler instance.
    synchronized(DownloadFileService::class.java) {
      if (handler == null) {
        handler = HandlerHolder.ServiceHandler(this@DownloadFileService)
      }
      return handler!!
    }
  }

  /**
   * Called for each finished task; asks the bridge for a size and reports either completion or a
   * count against totalCount.
   */
  private fun trackTask(task: DownloadTask) {
    deviceBridge.getDownloadTaskSize(task).subscribe(object : Observer<Any> {
      override fun onComplete() {
      }

      override fun onSubscribe(d: Disposable) {
        compositeDisposable.add(d)
      }

      override fun onNext(o: Any) {

        handleTaskSize((o as Number).toInt())
      }

      override fun onError(e: Throwable) {
        e.printStackTrace()
        val beginBroadcast = callbackList.beginBroadcast()
        for (i in 0 until beginBroadcast) {
          callbackList.getBroadcastItem(i).onDownloadError(e.message, task.tag as DeviceFileInfo)
        }
        callbackList.finishBroadcast()
      }

      // Zero is reported as completion with this task's info; otherwise, with totalCount 5 and
      // taskSize 2, a count of 3/5 is posted.
      private fun handleTaskSize(taskSize: Int) {
        if (0 == taskSize) {
          val beginBroadcast = callbackList.beginBroadcast()
          if (beginBroadcast > 0) {
            for (i in 0 until beginBroadcast) {
              callbackList.getBroadcastItem(i).onDownloadComplete(task.tag as DeviceFileInfo)
            }
          }

          callbackList.finishBroadcast()
          return
        }

        val message = Message()
        message.arg1 = totalCount - taskSize
        message.arg2 = totalCount
        message.what = WHAT_COUNT
        getHandler().sendMessage(message)
      }
    })
  }

  /**
   * Each task's tag must be a DeviceFileInfo, or the casts in these callbacks throw.
   */
  inner class TaskDownloadListener(private val service: DownloadFileService) : DownloadListener3() {

    override fun started(task: DownloadTask) {
    }

    override fun connected(
      task: DownloadTask,
      blockCount: Int,
      currentOffset: Long,
      totalLength: Long
    ) {
    }

    override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
      val deviceFileInfo = task.tag as DeviceFileInfo
      // Length fields are filled only on the first progress event for a task.
      if (null == deviceFileInfo.strLength) {
        deviceFileInfo.strLength = Util.humanReadableBytes(totalLength, true)
        deviceFileInfo.length = totalLength
      }
      // Whole-number percent, e.g. 512 of 2048 bytes gives 25.
      deviceFileInfo.downloadedProgress = (currentOffset * 1.0 / totalLength * 100).toLong()
      deviceFileInfo.strDownloadedProgress = Util.humanReadableBytes(currentOffset, true)
      val message = Message()
      message.obj = deviceFileInfo
      message.what = WHAT_PROGRESS
      // using progress callback to publish download status
      getHandler().sendMessage(message)
    }

    override fun error(task: DownloadTask, e: Exception) {
      e.printStackTrace()
      Log.e(TAG, "error: " + e.message)
      // Starts a stop request, which exits the process once the bridge completes or fails it.
      observeStopDownload()
      val beginBroadcast = service.callbackList.beginBroadcast()
      if (beginBroadcast > 0) {
        for (i in 0 until beginBroadcast) {
          val item = service.callbackList.getBroadcastItem(i)
          item.onDownloadError(e.message, task.tag as DeviceFileInfo)
        }
      }

      service.callbackList.finishBroadcast()
    }

    override fun warn(task: DownloadTask) {
      Log.e(TAG, "warn: $task")
    }

    override fun completed(task: DownloadTask) {
      trackTask(task)

      completedCount++
    }

    override fun canceled(task: DownloadTask) {
      Log.d(TAG, "取消下载: ${task.filename}")
    }

    override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
      Log.e(TAG, "retry: $cause")
    }
  }
}
