/*
 * Downloads device files whose database records are marked as selected and not yet downloaded, and
 * keeps those records up to date through GreenDAO. onStartDownload reads the use-net value from
 * the first manager record and hands it to NetManagerImpl.useNetwork, then queries the pending
 * file records and queues one DownloadTask per record on a serial DownloadContext. Each task
 * writes into a folder chosen by file type, under a name ending in "temp". When a task ends, the
 * caller passes it to getDownloadTaskSize, which renames the file back, marks the record
 * downloaded and emits how many records remain. onStopDownload depends on the downloadContext
 * field that the latest start stored.
 */
package com.lornenex.app.lib.device.internal.download

import android.os.Environment

import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.lornenex.app.lib.device.db.DaoMaster
import com.lornenex.app.lib.device.db.DeviceFileInfoDao.Properties
import com.lornenex.app.lib.device.db.DeviceSQLiteHelper
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.net.NetManagerImpl

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource

import java.io.File

class FileDownloader(builder: AbNetDelegate.Builder) :
    AbNetDelegate(builder),
    DownloadApi {
    private var downloadContext: DownloadContext? = null

    init {
        // Builds the OkDownload singleton when the class is constructed, so it exists before any
        // task is built. The application context is used so the singleton does not hold a
        // shorter-lived context.
        OkDownload.setSingletonInstance(OkDownload.Builder(mContext.applicationContext).build())
    }

    /**
     * The database opens only on the first DAO access. One session then serves both DAOs below.
     */
    private val daoSession by lazy {
        DaoMaster(
            DeviceSQLiteHelper(
                mContext,
                "lornenex.db",
                null
            ).writableDatabase
        ).newSession()
    }


    private val managerInfoDao by lazy { daoSession.deviceManagerInfoDao }

    private val fileInfoDao by lazy { daoSession.deviceFileInfoDao }

    /**
     * Each read builds a new chain. The file query runs once for each value that the network
     * source emits.
     */
    private val selectedFileList: Observable<List<DeviceFileInfo>>
        get() = getUseNet().flatMap(::useNetworkSource)
            .flatMap(::createFileQuery)


    /**
     * Wraps finishDownload, so the rename and the count run on subscription and not when this
     * method is called.
     */
    override fun getDownloadTaskSize(task: DownloadTask): Observable<Int> {
        return createObservableOnSubscribe {
            finishDownload(task, it)
        }
    }

    /**
     * Each pending list that is emitted becomes one serial download run, and each run emits its
     * task count.
     */
    override fun onStartDownload(listener: DownloadListener3): Observable<Int> {
        return selectedFileList.flatMap {
            startDownloads(listener, it)
        }
    }

    override fun onStopDownload(): Observable<Boolean> {
        return createObservableOnSubscribe { it ->
            try {
                // Cancels every dispatched task first, then walks the tasks of the most recent
                // context to clean up. If nothing was ever started, only the cancel happens.
                OkDownload.with().downloadDispatcher().cancelAll()
                downloadContext?.let {
                    val tasks = it.tasks
                    for (task in tasks) {
                        (task.tag as DeviceFileInfo).let { fileInfo ->
                            if (fileInfo.downloadState != 2) {
                                // Records not in state 2 get use set to 0. The pending query
                                // requires use 2, so these records drop out of later runs.
                                fileInfo.use = 0
                                fileInfoDao.update(fileInfo)
                            }
                        }
                        // remove unfinished temporary files
                        task.file?.absoluteFile?.let { file ->
                            if (file.isFile && file.name.endsWith("temp")) {
                                file.delete()
                            }
                        }
                    }
                }
                it.onNext(true)
                it.onComplete()
            } catch (e: java.lang.Exception) {
                // The error is sent downstream only while a subscriber is attached. Once disposed,
                // it is printed instead of reaching RxJavaPlugins' undeliverable handler.
                if (it.isDisposed) {
                    e.printStackTrace()
                } else {
                    it.onError(e)
                }
            }
        }
    }

    override fun getUseNet(): Observable<Int> {
        return createObservableOnSubscribe {
            try {
                // Only the first manager record counts. An empty table gives null, so 0 is
                // emitted.
                val managerInfo = managerInfoDao.queryBuilder().limit(1).unique()
                if (managerInfo == null) {
                    it.onNext(0)
                } else {
                    it.onNext(managerInfo.useNet)
                }
                it.onComplete()
            } catch (e: Exception) {
                if (it.isDisposed) {
                    e.printStackTrace()
                } else {
                    it.onError(e)
                }
            }
        }
    }

    private fun useNetworkSource(integer: Int): Observable<Boolean> {
        return NetManagerImpl.getInstance().useNetwork(integer)
    }

    private fun createFileQuery(
        b: Boolean
    ): ObservableSource<List<DeviceFileInfo>> {
        // Matches records with viewType 2, use 2 and downloadState other than 2. Records that are
        // already downloaded are never queued again.
        return createObservableOnSubscribe {
            try {
                // selected files that are not downloaded yet, newest first
                val fileList = fileInfoDao.queryBuilder()
                    .where(
                        Properties.ViewType.eq(2),
                        Properties.Use.eq(2),
                        Properties.DownloadState.notEq(2)
                    ).orderDesc(Properties.Time).list()
                it.onNext(fileList)
                it.onComplete()
            } catch (e: java.lang.Exception) {
                if (it.isDisposed) {
                    e.printStackTrace()
                } else {
                    // A failed query completes without emitting a list, so onStartDownload queues
                    // nothing and emits no count.
                    it.onComplete()
                }
            }
        }
    }

    private fun startDownloads(
        downloadListener3: DownloadListener3,
        deviceFileInfoList: List<DeviceFileInfo>
    ): ObservableSource<Int> {
        return createObservableOnSubscribe { it ->
            val builder = DownloadContext.QueueSet().commit()
            var lastFileType = -1
            var lastParent: String? = null
            // The folder is recomputed only when fileType differs from the previous record's. For
            // types 0, 0, 1 the tasks go to video, video, photo, and folderForFileType runs twice.
            for (fileInfo in deviceFileInfoList) {
                if (lastParent == null) {
                    lastFileType = fileInfo.fileType
                    lastParent = folderForFileType(lastFileType)
                } else if (lastFileType != fileInfo.fileType) {
                    lastFileType = fileInfo.fileType
                    lastParent = folderForFileType(lastFileType)
                }
                val fileName = toTempName(fileInfo.name)
                // lastParent is always set by the first iteration, so the non-null assertion
                // holds. Each task uses one connection, a close header and progress callbacks at
                // least 150 ms apart.
                val task = DownloadTask.Builder(fileInfo.absolutePath, lastParent!!, fileName)
                    .apply { addHeader("Connection", "close") }
                    .setConnectionCount(1)
                    .setMinIntervalMillisCallbackProcess(150)
                    .build()
                // The tag carries the record, which onStopDownload and finishDownload cast back to
                // DeviceFileInfo.
                task.setTag(fileInfo)
                builder.bindSetTask(task)
            }
            val build = builder.build()
            // Each start replaces this field, so a later stop only sees tasks from the latest run.
            downloadContext = build
            // startOnSerial runs the tasks one after another in the background. The count is
            // emitted right away, before any download finishes.
            build.startOnSerial(downloadListener3)
            val tasks = downloadContext!!.tasks
            it.onNext(tasks.size)
            it.onComplete()
        }
    }

    /**
     * Type 0 maps to video, 1 to photo and every other value to ota, under the app-specific
     * Download directory. The folder is created if it is missing.
     */
    private fun folderForFileType(fileType: Int): String {
        val folderName: String = when (fileType) {
            0 -> {
                File.separator + "video"
            }
            1 -> {
                File.separator + "photo"
            }
            else -> {
                File.separator + "ota"
            }
        }
        val file = File(
            mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            folderName
        )
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    // swaps the known extension for "temp" while the file is downloading
    private fun toTempName(fileName: String): String {
        // For example, "clip.mp4" becomes "clip.temp". A name that matches none of these endings
        // and contains no "jpg" comes back unchanged.
        return when {
            fileName.endsWith("mp4", true) -> {
                fileName.replace("mp4", "temp", true)
            }
            fileName.endsWith("ts", true) -> {
                fileName.replace("ts", "temp", true)
            }
            fileName.endsWith("mov", true) -> {
                fileName.replace("mov", "temp", true)
            }
            fileName.endsWith("bin", true) -> {
                fileName.replace("bin", "temp", true)
            }
            else -> {
                fileName.replace("jpg", "temp", true)
            }
        }
    }

    // restores the extension of the original file name
    private fun toFinalName(tempName: String, fileName: String): String {
        // The branch is chosen by the original name, not the temp name. With "clip.temp" and
        // original "clip.MOV", the result is "clip.mov".
        return when {
            fileName.endsWith("mp4", true) -> {
                tempName.replace("temp", "mp4", true)
            }
            fileName.endsWith("ts", true) -> {
                tempName.replace("temp", "ts", true)
            }
            fileName.endsWith("mov", true) -> {
                tempName.replace("temp", "mov", true)
            }
            fileName.endsWith("bin", true) -> {
                tempName.replace("temp", "bin", true)
            }
            else -> {
                tempName.replace("temp", "jpg", true)
            }
        }
    }

    /**
     * Runs on subscription from getDownloadTaskSize, with the task that the caller says has ended.
     */
    private fun finishDownload(task: DownloadTask, emitter: ObservableEmitter<Int>) {
        try {
            val deviceFileInfo: DeviceFileInfo = task.tag as DeviceFileInfo
            // filename is the temp name given to the task in startDownloads.
            val outFileName = task.filename!!

            val name = deviceFileInfo.name
            val finalName = toFinalName(outFileName,name)
            // rename temp file to final
            val file = File(task.parentFile, finalName)
            val tempFile = task.file
            // If there is no file or the rename fails, the record stays pending, but the count is
            // still emitted.
            if (tempFile != null && tempFile.renameTo(file)) {
                deviceFileInfo.localPath = file.absolutePath
                deviceFileInfo.downloadState = 2
                fileInfoDao.update(deviceFileInfo)
            }
            // Uses the same filter as createFileQuery. With three pending records, a successful
            // rename makes this emit 2.
            val size = fileInfoDao.queryBuilder()
                .where(
                    Properties.ViewType.eq(2),
                    Properties.Use.eq(2),
                    Properties.DownloadState.notEq(2)
                ).count().toInt()
            emitter.onNext(size)
            emitter.onComplete()
        } catch (e: Exception) {
            if (emitter.isDisposed) {
                e.printStackTrace()
            } else {
                emitter.onError(e)
            }
        }
    }

}
