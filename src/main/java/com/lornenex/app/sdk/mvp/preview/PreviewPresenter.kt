/*
 * Drives a camera device's live preview screen. Each public method sets mBuilder.loadType, runs an
 * RxJava chain of device calls through mDevice and reports results to the attached PreviewView.
 * When no view is attached, the method does nothing. Two fields are shared across calls: diskIndex
 * is taken from the settings map by startPreview or refreshWifiMenu and read by refreshMultiDisk,
 * and isRecording is updated from record-start replies and read by refreshRecTime. startPreview is
 * the full setup path, and the refresh methods repeat parts of it. Chain errors, such as
 * SdCardException when the card status value is "0", go to the ObserverCallback subscribers built
 * by mBuilder.build(view).
 */
package com.lornenex.app.sdk.mvp.preview

import android.content.Context
import android.media.MediaPlayer

import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.exception.SdCardException
import com.lornenex.app.lib.device.module.CmdMode
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.RecordState
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lornenex.app.lib.device.mvp.BaseUrlPresenter
import com.lornenex.app.sdk.R
import com.lordenor.lib.net.ObserverCallback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

class PreviewPresenter(context: Context) : BaseUrlPresenter<PreviewView>(context) {

    /**
     * Created on first use, from mBuilder as it stands at that moment, and then kept for the
     * presenter's lifetime.
     */
    private val mDevice: BaseDeviceBridge by lazy {
        DeviceManagerImpl(mBuilder)
    }

    /**
     * Selected disk from settings key "8020". It stays null until startPreview or refreshWifiMenu
     * reaches the settings step, and refreshMultiDisk treats null as no selection.
     */
    private var diskIndex: String? = null

    /**
     * Cached state shown by refreshRecTime. It is set from record-start replies and
     * setRecording, never by a stop.
     */
    private var isRecording: Boolean = false

    /**
     * Holds the sound player from the latest successful takePicture; each new picture replaces the
     * reference.
     */
    var player: MediaPlayer? = null

    /**
     * Runs the whole setup in strict sequence, each flatMap waiting for the previous reply: date
     * sync, bitrate, camera count, movie mode, live stream, preview URL, SD card and recording,
     * settings, then SD info. An error at any step skips the remaining steps and onStartPlay.
     */
    fun startPreview() {
        mBuilder.loadType = 63
        ifViewAttached { view ->
            mDevice.syncDate(true)
                // 设置码率参数
                .flatMap { mDevice.setBitrateAdjust(true) }
                .flatMap { mDevice.getCameraNum() }
                // 格式化摄像机需要展示的数量，并确保是录像模式
                .flatMap { cameraNumInfo ->
                    if (cameraNumInfo.value != null) {
                        view.showCameraNum(cameraNumInfo.value.toInt())
                    } else view.showCameraNum()
                    mDevice.changeMode(CmdMode.MODE_MOVIE)
                }
                // 启动视频流
                .flatMap { mDevice.startLivePreview() }
                .flatMap { mDevice.getLiveUrl() }
                // 设置预览地址并检查SD卡，有卡时开始录像
                .flatMap { livInfo ->
                    view.setPreviewUrl(livInfo.movieLiveViewLink)
                    // With no card, an error is shown here, but a placeholder CommonInfo is
                    // emitted instead of an error. The chain therefore still reads settings and SD
                    // info and ends in onStartPlay, without starting recording.
                    mDevice.getSdCardStatus().flatMap { sdStatus ->
                        if (sdStatus.value == "0") {
                            view.showError(79, "", SdCardException())
                            Observable.just(CommonInfo().apply {
                                value = "-1"
                            })
                        } else mDevice.setRecordState(RecordState.START)
                            .flatMap { status ->
                                // 状态 "-13" 表示未在录像
                                isRecording = status.status != "-13"
                                // sdStatus, not the record reply, is passed on; the next step
                                // ignores its input.
                                Observable.just(sdStatus)
                            }
                    }
                }
                .flatMap { mDevice.getDeviceSettingInfo() }
                .flatMap { mapValue ->
                    diskIndex = mapValue["8020"]// 获得当前的选盘
                    // diskIndex is overwritten before the menus load, so a later refreshMultiDisk
                    // sees this disk even if the menu call fails.
                    loadMenuSettings(mapValue, view)
                }
                .flatMap { mDevice.getSdInfo() }
                .subscribe(object : ObserverCallback<SdCardInfo>(mBuilder.build(view)) {
                    override fun onNext(cardInfo: SdCardInfo) {
                    }

                    override fun onComplete() {
                        super.onComplete()
                        view.onStartPlay()
                    }
                })
        }
    }

    /**
     * Reads the menu list and shows the current video size. Within the item whose cmd is "2002",
     * the option whose index equals mapValue["2002"] has its id passed to showMovieSize. For
     * example, if mapValue["2002"] is "1" and the option with index "1" has id "A",
     * showMovieSize("A") is called. The menu is emitted unchanged.
     */
    private fun loadMenuSettings(
        mapValue: Map<String, String>,
        view: PreviewView
    ): Observable<WiFiMenuInfo> {
        return mDevice.getSettingInfoList()
            .map { initMenu ->
                // 显示当前的视频尺寸
                initMenu.itemList.forEach { item ->
                    if (item.cmd == "2002") {
                        item.menuList.option.forEach { option ->
                            if (mapValue["2002"] == option.index) {
                                view.showMovieSize(option.id)
                            }
                        }
                    }
                }
                initMenu
            }
    }

    /**
     * Only shows the cached flag without asking the device, so it is as current as the last
     * record-start reply or setRecording call.
     */
    fun refreshRecTime() {
        ifViewAttached { view ->
            view.showRecordState(isRecording)
        }
    }

    /**
     * Takes a photo after checking the card. An SD status of "0" becomes SdCardException, so no
     * picture is taken and onNext is not reached.
     */
    fun takePicture() {
        ifViewAttached { view ->
            mBuilder.loadType = 0
            mDevice.getSdCardStatus()
                .flatMap {
                    if (it.value == "0") {
                        Observable.error<Int>(SdCardException())
                    } else mDevice.getRecTime()
                }
                .flatMap { recTime ->
                    // 未在录像时先开始录像再拍照
                    if (recTime <= 0) {
                        // A recording time of zero or less counts as not recording. For example,
                        // recTime 0 starts recording, updates isRecording, then takes the picture,
                        // while recTime 12 takes the picture at once.
                        mBuilder.loadType = 47
                        view.showLoading(47, true)
                        mDevice.setRecordState(RecordState.START).flatMap { status ->
                            isRecording = status.status != "-13"
                            mDevice.deviceTakePicture()
                        }
                    } else {
                        mDevice.deviceTakePicture()
                    }
                }
                .subscribe(object : ObserverCallback<CommonInfo>(mBuilder.build(view)) {

                    override fun onNext(t: CommonInfo) {
                        // On success, a sound plays from the raw resource and the view is told;
                        // the completion listener frees the player when the sound ends.
                        player = MediaPlayer.create(mContext, R.raw.recording_ring)
                        player?.setOnPreparedListener {
                            it.start()
                        }
                        player?.setOnCompletionListener {
                            it.release()
                        }
                        player?.start()
                        view.onTakePictureResult()
                    }
                })
        }
    }

    /**
     * Queries the camera count once. onStartPlay is called before the count is shown, and a null
     * value falls back to the view's default count.
     */
    fun refreshCameraNum() {
        mBuilder.loadType = 0
        ifViewAttached { view ->
            mDevice.getCameraNum()
                .subscribe(object : ObserverCallback<CommonInfo>(mBuilder.build(view)) {
                    override fun onNext(it: CommonInfo) {
                        view.onStartPlay()
                        if (it.value != null) {
                            view.showCameraNum(it.value.toInt())
                        } else view.showCameraNum()
                    }
                })
        }
    }

    /**
     * Puts the device in movie mode, reloads settings and diskIndex, and starts recording if the
     * recording time is not positive before loading the menus. onStartPlay runs only when the
     * whole chain completes.
     */
    fun refreshWifiMenu() {
        mBuilder.loadType = 63
        ifViewAttached { view ->
            mDevice.changeMode(CmdMode.MODE_MOVIE)
                .flatMap { mDevice.getDeviceSettingInfo() }
                .flatMap { mapValue ->
                    diskIndex = mapValue["8020"]
                    mDevice.getRecTime().flatMap { recTime ->
                        // 如果当前正在录像，获得最新的可选项;如果没有录像，则先开始录像再获得设置项
                        if (recTime > 0) {
                            // A positive recording time is taken as recording without asking the
                            // device again.
                            isRecording = true
                            loadMenuSettings(mapValue, view)
                        } else mDevice.setRecordState(RecordState.START)
                            .flatMap { status ->
                                isRecording = status.status != "-13"
                                loadMenuSettings(mapValue, view)
                            }
                    }
                }
                .subscribe(object : ObserverCallback<WiFiMenuInfo>(mBuilder.build(view)) {
                    override fun onNext(t: WiFiMenuInfo) {
                    }

                    override fun onComplete() {
                        super.onComplete()
                        view.onStartPlay()
                    }
                })
        }
    }

    /**
     * Runs synchronously, without a chain. With no diskIndex, the view gets no card info and disk
     * -1. A failing getSdCardInfo, or a diskIndex that is not an integer (so toInt throws
     * NumberFormatException), falls back to the same null and -1.
     */
    fun refreshMultiDisk() {
        mBuilder.loadType = 0
        ifViewAttached { view ->
            if (diskIndex == null) {
                view.showMultiDiskSelect(null, -1)
            } else {
                try {
                    val sdCardInfo = mDevice.getSdCardInfo()
                    view.showMultiDiskSelect(sdCardInfo, diskIndex!!.toInt())
                } catch (e: Exception) {
                    e.printStackTrace()
                    view.showMultiDiskSelect(null, -1)
                }
            }
        }
    }

    /**
     * Subscribes with a plain Observer instead of ObserverCallback and adds the subscription to
     * mCompositeDisposable. Emitted values and errors are ignored, so onButtonRecordEnable runs
     * only if the stream completes.
     */
    fun refreshSettingInfo() {
        ifViewAttached { view ->
            mBuilder.loadType = 0
            mDevice.setRecordButtonEnable()
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        mCompositeDisposable.add(d)
                    }

                    override fun onNext(t: Long) {
                    }

                    override fun onError(e: Throwable) {
                    }

                    override fun onComplete() {
                        view.onButtonRecordEnable()
                    }
                })
        }
    }

    fun setRecording(state: Boolean) {
        isRecording = state
    }

    /**
     * state is the current recording state: true stops, false starts. isRecording is not changed
     * here; setRecording sets it.
     */
    fun setRecordingState(state: Boolean) {
        mBuilder.loadType = 47
        ifViewAttached { view ->
            // 正在录像时停止录像，否则开始录像
            val observable = if (state) {
                // When stopping, a recording time of 1 or less delays the STOP command by 2
                // seconds. For example, recTime 1 waits 2 s, while recTime 30 stops at once.
                mDevice.getRecTime()
                    .flatMap { recTime ->
                        if (recTime <= 1) {
                            Observable.timer(2, TimeUnit.SECONDS).flatMap {
                                mDevice.setRecordState(RecordState.STOP)
                            }
                        } else mDevice.setRecordState(RecordState.STOP)
                    }
            } else {
                mDevice.setRecordState(RecordState.START)
            }
            // The record reply is not used here.
            observable.subscribe(object : ObserverCallback<CommonInfo>(mBuilder.build(view)) {
                override fun onNext(t: CommonInfo) {
                }

                override fun onComplete() {
                    super.onComplete()
                }
            })
        }
    }

    /**
     * Sends changePip and does not use the reply.
     */
    fun switchPip() {
        mBuilder.loadType = 0
        ifViewAttached { view ->
            mDevice.changePip()
                .subscribe(object : ObserverCallback<CommonInfo>(mBuilder.build(view)) {
                    override fun onNext(t: CommonInfo) {
                    }
                })
        }
    }

    /**
     * Switches the device to targetDisk and passes the returned DiskInfo to onStartToFile;
     * diskIndex is not updated here.
     */
    fun changeDisk(
        targetDisk: Int
    ) {
        mBuilder.loadType = 31
        ifViewAttached { view ->
            mDevice.changeDisk(targetDisk)
                .subscribe(object : ObserverCallback<DiskInfo>(mBuilder.build(view)) {
                    override fun onNext(diskInfo: DiskInfo) {
                        view.onStartToFile(diskInfo)
                    }
                })
        }
    }

    /**
     * Opens viewId only when the card is present. A status of "0" raises SdCardException, and
     * under the Rx contract onComplete, and so onStartView, then never runs.
     */
    fun startViewAt(viewId: Int) {
        mBuilder.loadType = 31
        ifViewAttached { view ->
            mDevice.getSdCardStatus().flatMap {
                if (it.value == "0") {
                    Observable.error<CommonInfo>(SdCardException())
                } else Observable.just(it)
            }.subscribe(object : ObserverCallback<CommonInfo>(mBuilder.build(view)) {
                override fun onNext(t: CommonInfo) {
                }

                override fun onComplete() {
                    super.onComplete()
                    view.onStartView(viewId)
                }
            })
        }
    }
}
