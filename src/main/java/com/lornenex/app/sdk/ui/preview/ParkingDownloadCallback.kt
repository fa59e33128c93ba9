/*
 * Implements a binder download callback that ignores progress, count and error events and, on each
 * completed file, queues a message on the preview fragment's main handler.
 */
package com.lornenex.app.sdk.ui.preview

import android.os.Message

import com.lornenex.app.lib.device.aidl.IDownloadCallback
import com.lornenex.app.lib.device.module.DeviceFileInfo

class ParkingDownloadCallback(
    private val fragment: LivePreviewFrag
) : IDownloadCallback.Stub() {
    override fun onDownloadProgress(fileInfo: DeviceFileInfo) {
    }

    override fun onDownloadedCount(currentCount: Int, totalCount: Int) {
    }

    override fun onDownloadError(error: String?, deviceFileInfo: DeviceFileInfo) {
    }

    override fun onDownloadComplete(fileInfo: DeviceFileInfo) {
        sendMessage()
    }

    private fun sendMessage() {
        // A new Message is built for every completion, so several completed files each queue their
        // own message.
        val message = Message()
        // download finished message handled by LivePreviewFrag's handler
        message.what = 3
        fragment.getMainHandler().sendMessage(message)
    }
}
