/*
 * Declares the download operations as RxJava Observables: reading the stored network setting,
 * finishing one task, starting queued downloads and stopping them.
 */
package com.lornenex.app.lib.device.internal.download

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.listener.DownloadListener3

import io.reactivex.rxjava3.core.Observable

interface DownloadApi {
    fun getUseNet(): Observable<Int>

    fun getDownloadTaskSize(task: DownloadTask): Observable<Int>

    fun onStartDownload(listener:DownloadListener3): Observable<Int>

    fun onStopDownload(): Observable<Boolean>

}
