/*
 * Supplies the network check and the OTA and download delegation shared by device managers,
 * leaving the other IDeviceManager and IFileManager members to subclasses. OTA calls go to a
 * DeviceOtaRepository and download calls go to a FileDownloader, both created lazily from the same
 * builder. For each item useNetwork(TYPE_WIFI) emits, the network check pings a host on a
 * one-thread executor and maps the exit code to true or to a NetException. uploadFile(handler)
 * chains three steps: fetching the upgrade file, deleting the file of that name, then uploading
 * it.
 */
package com.lornenex.app.lib.device.manager

import android.net.ConnectivityManager
import android.os.Handler

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.lornenex.app.lib.device.exception.NetException
import com.lornenex.app.lib.device.internal.download.DownloadApi
import com.lornenex.app.lib.device.internal.download.FileDownloader
import com.lornenex.app.lib.device.internal.ota.DeviceOtaRepository
import com.lornenex.app.lib.device.internal.ota.DeviceDownloadManager
import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceVersionInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.net.NetManagerImpl

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val TAG = "BaseDeviceManager"

/**
 * Abstract because it implements only part of IDeviceManager; mBuilder may be null here, yet both
 * lazy helpers and the network check dereference it with !!.
 */
abstract class BaseDeviceManager(
        val mBuilder: AbNetDelegate.Builder?
): IDeviceManager {


    /**
     * Created on the first download call; with a null mBuilder that first access throws
     * NullPointerException.
     */
    private val mDownloadInfo: DownloadApi by lazy {
        FileDownloader(mBuilder!!)
    }
    /**
     * Same lazy rule as mDownloadInfo; every OTA call below goes through this one instance.
     */
    private val mRemoteVersionInfo: DeviceDownloadManager by lazy {
        DeviceOtaRepository(mBuilder!!)
    }
    /**
     * One thread, so overlapping network checks run their pings one after another rather than in
     * parallel.
     */
    private val mNetExecutorService: ExecutorService = Executors.newFixedThreadPool(1)


    /**
     * 设置订阅的线程
     */
    private fun createObservableOnSubscribe(observable: ObservableOnSubscribe<Boolean>): Observable<Boolean> {
        // The subscribeOn nearest the source wins, so the emitter body runs on an io thread, and
        // the later main-thread subscribeOn only governs the outer subscription. Events reach
        // subscribers on the main thread. If no item arrives within 3 seconds, timeout ends the
        // stream with a TimeoutException.
        return Observable.create(observable)
            .subscribeOn(Schedulers.io())
            .timeout(3, TimeUnit.SECONDS)
            .subscribeOn(AndroidSchedulers.mainThread()) //订阅的线程
            .observeOn(AndroidSchedulers.mainThread()) //回调的线程
    }

    /**
     * 检测APP是否联通外网
     */
    override fun checkNetworkAvailable(): Observable<Boolean> {
        // Each item emitted by useNetwork(TYPE_WIFI) starts a fresh ping check, and the resulting
        // stream carries that check's true or its error.
        return NetManagerImpl.getInstance().useNetwork(ConnectivityManager.TYPE_WIFI)
            .flatMap {
                createObservableOnSubscribe({ emitter ->
                    try {
                        // Runs inside the try, so a null mBuilder reaches the subscriber through
                        // onError instead of escaping the emitter.
                        mBuilder!!.setConnectTimeout(3);
                        // Each check keeps its own exit code and process. -1 means no ping
                        // exit code was received.
                        var mTaskResult = -1
                        var mProcess: Process? = null
                        // Skips all work, and emits nothing, when the subscriber has already gone.
                        if (!emitter.isDisposed) {
                            val timeoutSeconds = 6
                            // The executor task counts this down once ping exits or fails to
                            // start, letting the wait below return early.
                            val countDownLatch = CountDownLatch(1)
                            // An IOException from exec is stored here and rethrown on this thread
                            // after the wait, so a start failure goes through the same catch and
                            // onError as every other error.
                            var startError: IOException? = null
                            mNetExecutorService.execute {
                                mProcess = null
                                try {
                                    val process = Runtime.getRuntime()
                                            .exec("ping -c 1 -w $timeoutSeconds www.vendor.example")
                                    mProcess = process
                                    // waitFor blocks the executor thread until ping ends; the -w
                                    // option caps that at timeoutSeconds, and the exit code, 0
                                    // when a reply came back, becomes mTaskResult.
                                    mTaskResult = process?.waitFor() ?: -1
                                    // Releases the process's pipes once it has exited.
                                    process.inputStream.close()
                                    process.outputStream.close()
                                    process.errorStream.close()
                                    // Reached only after waitFor returns. On
                                    // InterruptedException the latch is never counted down, and
                                    // the wait below runs its full 6 seconds.
                                    countDownLatch.countDown()
                                } catch (e: IOException) {
                                    startError = e
                                    countDownLatch.countDown()
                                } catch (e: InterruptedException) {
                                }
                            }
                            try {
                                // Waits at most 6 seconds; an earlier countDown ends the wait as
                                // soon as ping finishes.
                                countDownLatch.await(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                            } catch (e: InterruptedException) {
                            }
                            var hasExited = true;
                            try {
                                // exitValue throws IllegalThreadStateException while the process
                                // still runs, which is how a live ping is detected; with no
                                // process the call is skipped and hasExited stays true.
                                mProcess?.exitValue()
                            } catch (e: IllegalThreadStateException) {
                                hasExited = false
                            }
                            if (!hasExited) {
                                // Kills a ping that outlived the wait so it does not keep running
                                // after the result is decided.
                                mProcess?.destroy()
                            }
                            mProcess = null
                            // A start failure takes precedence over the exit code, which would
                            // still be -1 in that case.
                            startError?.let { throw it }

                            // Only exit code 0 counts as online: for example, 1 (no reply) or -1
                            // (no code received) both lead to NetException.
                            if (mTaskResult == 0) {
                                emitter.onNext(true)
                                emitter.onComplete()
                            } else {
                                throw NetException("网络异常")
                            }
                        }
                    } catch (e: Exception) {
                        // Once the stream is disposed, by the 3-second timeout or by the
                        // subscriber, onError would hand the error to RxJava's global error
                        // handler, so the error is only printed.
                        if (emitter.isDisposed) {
                            e.printStackTrace()
                        } else {
                            emitter.onError(e)
                        }
                    }
                })
            }
    }


    /**
     * 设备确定开始下载
     */
    override fun deviceVerify(
        deviceInfo: DeviceInfo,
        versionInfo: FWVersionInfo,
        wifiInfo: DeviceWiFiInfo
    ): Observable<Boolean> {
        return mRemoteVersionInfo.deviceVerify(deviceInfo, versionInfo, wifiInfo)
    }

    /**
     * 获取下载任务的大小
     */
    override fun getDownloadTaskSize(task: DownloadTask): Observable<Int> {
        return mDownloadInfo.getDownloadTaskSize(task)
    }

    /**
     * 获取本地的OTA信息
     */
    override fun getLocalVersionInfo(): Observable<DeviceVersionInfo> {
        // Passing false here, and true in getRemoteVersionInfo, is the only difference between the
        // two lookups.
        return mRemoteVersionInfo.searchUpgrade(false)
    }

    /**
     * 获取远程的OTA信息
     */
    override fun getRemoteVersionInfo(): Observable<DeviceVersionInfo> {
        return mRemoteVersionInfo.searchUpgrade(true)
    }

    /**
     * 设备最后确定下载
     */
    override fun lastDeviceVerify(
        deviceInfo: DeviceInfo,
        versionInfo: FWVersionInfo,
        wifiInfo: DeviceWiFiInfo
    ): Observable<Boolean> {
        return mRemoteVersionInfo.lastDeviceVerify(deviceInfo, versionInfo, wifiInfo)
    }

    /**
     * 回到APP后，检查设备是否连接上OTA文件升级
     */
    override fun onDeviceLastConnect(): Observable<String> {
        // Returns the repository's wifiSsid property as is; otaFileVerify likewise returns
        // deviceDownloadSsid.
        return mRemoteVersionInfo.wifiSsid
    }

    /**
     * 开始下载
     */
    override fun onStartDownload(listener: DownloadListener3): Observable<Int> {
        return mDownloadInfo.onStartDownload(listener)
    }

    /**
     * 选择从App进行升级，开始下载OTA文件
     */
    override fun onStartDownloadOTA(): Observable<Int> {
        // onStartDownloadOTAbyDevice differs only by calling startDeviceDownloadUpgradeFile
        // instead.
        return mRemoteVersionInfo.startDownloadUpgradeFile()
    }

    /**
     * 选择从设备进行升级，开始下载OTA文件
     */
    override fun onStartDownloadOTAbyDevice(): Observable<Int> {
        return mRemoteVersionInfo.startDeviceDownloadUpgradeFile()
    }

    /**
     * 停止下载
     */
    override fun onStopDownload(): Observable<Boolean> {
        return mDownloadInfo.onStopDownload()
    }

    /**
     * 验证OTA文件是否有效
     */
    override fun otaFileVerify(): Observable<String> {
        return mRemoteVersionInfo.deviceDownloadSsid
    }

    /**
     * 忽略当前版本
     */
    override fun setVersionIgnore() {
        mRemoteVersionInfo.setVersionIgnore()
    }


    /**
     * 上传文件
     */
    override fun uploadFile(handler: Handler): Observable<Boolean> {
        // The steps run strictly in order: deviceOTAFileDelete for the same file name finishes
        // before the upload starts, and a null file fails the stream through the !! inside
        // flatMap. If the deletion emits nothing, no upload happens.
        return mRemoteVersionInfo.getUpgradeFile().flatMap { file ->
            deviceOTAFileDelete(file!!.name).flatMap {
                // The two-argument overload is not implemented in this class and must come from a
                // subclass.
                uploadFile(file, handler)
            }
        }
    }

    /**
     * 验证设备的OTA升级
     */
    override fun verifyDeviceOTA(): Observable<Boolean> {
        return mRemoteVersionInfo.verifyDeviceOTA()
    }


    /**
     * 判断是否需要升级
     */
    override fun verifyVersion(versionInfo: FWVersionInfo): Observable<Boolean> {
        return mRemoteVersionInfo.verifyVersion(versionInfo)
    }
}
