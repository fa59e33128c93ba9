/*
 * A non-cancelable progress dialog that binds to a download service in this app's package,
 * registers an AIDL callback and then starts the download. Callback events are wrapped in Messages
 * and posted through one main-looper handler, which updates the count text, the progress bar and
 * the byte text. On completion, error or the cancel button, the handler unbinds and dismisses the
 * dialog. onDestroyView also unbinds, and every dismissal notifies dialogDismissListener.
 */
package com.lornenex.app.sdk.ui.media

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lornenex.app.lib.device.aidl.IDownloadCallback
import com.lornenex.app.lib.device.aidl.IDownloadService
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.listener.DismissListener
import java.lang.ref.WeakReference

class MediaDownloadDialogFrag : DialogFragment() {
    /**
     * Message codes read by InternalHandler. The close code is sent both on completion and by the
     * cancel button.
     */
    companion object {
        private const val MSG_DOWNLOADED_COUNT = 1
        private const val MSG_DOWNLOAD_PROGRESS = 2
        private const val MSG_CLOSE_DIALOG = 3
        private const val MSG_DOWNLOAD_ERROR = 4

        private val TAG = MediaDownloadDialogFrag::class.java.simpleName
    }

    /**
     * 下载已完成数量进度条
     */
    private var mPbDownload: ProgressBar? = null

    /**
     * 下载已完成数量进度Text
     */
    private var mtvDownloadProgress: TextView? = null

    /**
     * 下载数量
     */
    private var mTvDownloadNum: TextView? = null

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. While it is null, for
     * example before the bind completes, cancel only posts the close message.
     */
    private var mDownloadService: IDownloadService? = null

    /**
     * 下载回调是否已注册
     */
    private var mDownloadListenerIsRegister = false

    private var mHandler: Handler? = null
    var dialogDismissListener: DismissListener? = null

    private val mIntent: Intent by lazy {
        Intent()
    }

    /**
     * These methods may run off the main thread, so each one only packs its data into a Message
     * for handler instead of touching views.
     */
    private val mDownloadCallback: IDownloadCallback by lazy {
        object : IDownloadCallback.Stub() {

            /**
             *下载回调(num/total)
             */
            override fun onDownloadedCount(currentCount: Int, totalCount: Int) {
                val msg = Message()
                msg.what = MSG_DOWNLOADED_COUNT
                // arg1 and arg2 carry the current and total counts; 3 and 10 are shown as the
                // downloading text followed by 3/10.
                msg.arg1 = currentCount
                msg.arg2 = totalCount
                handler.sendMessage(msg)
            }

            /**
             *当前文件下载进度回调
             */
            override fun onDownloadProgress(fileInfo: DeviceFileInfo) {
                val msg = Message()
                msg.what = MSG_DOWNLOAD_PROGRESS
                msg.obj = fileInfo
                handler.sendMessage(msg)
            }

            //下载完成回调
            override fun onDownloadComplete(fileInfo: DeviceFileInfo) {
                val msg = Message()
                msg.what = MSG_CLOSE_DIALOG
                handler.sendMessage(msg)
            }

            //下载错误回调
            override fun onDownloadError(error: String?, deviceFileInfo: DeviceFileInfo) {
                val msg = Message()
                msg.what = MSG_DOWNLOAD_ERROR
                // The error text goes in obj, or arg1 is set to 0 when there is none. The
                // handler's error branch reads neither value and only unbinds and dismisses.
                if (error != null) {
                    msg.obj = error
                } else {
                    msg.arg1 = 0
                }
                handler.sendMessage(msg)
            }
        }
    }
    private val mDownloadConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mDownloadService = IDownloadService.Stub.asInterface(service)
            // The flag is true only if registerCallback returns true. Registering before
            // startDownload means the first count and progress events already have a receiver.
            mDownloadListenerIsRegister = mDownloadService?.registerCallback(mDownloadCallback) == true
            mDownloadService?.startDownload()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The flag stays true only if unregisterCallback does not report success.
            mDownloadListenerIsRegister = !(mDownloadService?.unregisterCallback(mDownloadCallback) == true)
            mDownloadService = null
        }
    }

    private fun startDownload() {
        // The implicit action is limited to this app's package by setPackage. BIND_AUTO_CREATE
        // creates the service if it is not running.
        mIntent.action = "android.intent.action.download.service"
        mIntent.setPackage(this.requireActivity().packageName)
        context?.bindService(mIntent, mDownloadConnection, Context.BIND_AUTO_CREATE)
    }

    object Internal {
        /**
         * Holds the fragment only through a WeakReference, so pending messages do not keep it
         * alive. Messages that arrive after it has been collected are dropped.
         */
        class InternalHandler(fragment: MediaDownloadDialogFrag) : Handler(Looper.getMainLooper()) {
            private val mReference: WeakReference<MediaDownloadDialogFrag> = WeakReference(fragment)

            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val uploadFragment = mReference.get() ?: return
                when (msg.what) {
                    MSG_DOWNLOADED_COUNT -> {
                        // Checked because requireContext throws when the fragment is detached. The
                        // progress branch only writes to nullable view fields.
                        if (uploadFragment.isAdded) {
                            uploadFragment.mTvDownloadNum?.text = "${uploadFragment.requireContext().getString(R.string.alert_file_downloading)} ${msg.arg1}/${msg.arg2}"
                        }
                    }
                    MSG_DOWNLOAD_PROGRESS -> {
                        val fileInfo = msg.obj as DeviceFileInfo
                        // toInt is applied because ProgressBar.progress takes an Int.
                        uploadFragment.mPbDownload?.progress = fileInfo.downloadedProgress.toInt()
                        uploadFragment.mtvDownloadProgress?.text = "${fileInfo.strDownloadedProgress}/${fileInfo.strLength}"
                    }
                    MSG_CLOSE_DIALOG -> {
                        // unbindService throws when the connection is not bound, for example after
                        // an earlier unbind. The exception is caught so the dialog still closes.
                        // dismissAllowingStateLoss closes it even after state has been saved.
                        try {
                            uploadFragment.context?.unbindService(uploadFragment.mDownloadConnection)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        uploadFragment.dismissAllowingStateLoss()
                    }
                    MSG_DOWNLOAD_ERROR -> {
                        try {
                            uploadFragment.context?.unbindService(uploadFragment.mDownloadConnection)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        uploadFragment.dismissAllowingStateLoss()
                    }
                    else -> {}
                }
            }
        }
    }

    val handler: Handler
        get() {
            // The handler is created lazily under a class-wide lock, so callbacks arriving on
            // several threads create a single InternalHandler for this fragment.
            synchronized(MediaDownloadDialogFrag::class.java) {
                if (mHandler == null) {
                    mHandler = Internal.InternalHandler(this)
                }
            }
            return mHandler!!
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Not cancelable, so back and outside taps do not close it. Only cancel, completion or an
        // error closes it.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.isCancelable = false
        val shopView = inflater.inflate(R.layout.frag_download_progress, null)
        val mTvCancel = shopView.findViewById<TextView>(R.id.download_cancel)
        mTvCancel.setOnClickListener {
            // Stops the service first, then reuses the close path so unbinding and dismissal
            // happen on the main thread.
            mDownloadService?.stopDownload()
            val msg = Message()
            msg.what = MSG_CLOSE_DIALOG
            handler.sendMessage(msg)
        }
        return shopView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal path, including the handler's dismissAllowingStateLoss.
        dialogDismissListener?.onDismiss()
    }

    override fun onDestroyView() {
        try {
            // The service may already be unbound after a close message.
            context?.unbindService(mDownloadConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mTvDownloadNum = view.findViewById(R.id.download_title)
        mPbDownload = view.findViewById(R.id.download_progressBar)
        mtvDownloadProgress = view.findViewById(R.id.download_progress_text)
        // Binding starts only after the view fields are assigned, so the first handler updates
        // find the views set.
        startDownload()
    }
}
