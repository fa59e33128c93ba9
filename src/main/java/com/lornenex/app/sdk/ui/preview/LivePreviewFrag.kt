/*
 * Shows a device's live video in YQLiveVideoView and provides controls for photos, recording,
 * camera switching, remote media, device settings and full screen. The first onResume asks the
 * presenter to start the preview, and the presenter answers through setPreviewUrl. After that,
 * each resume only refreshes the Wi-Fi menu. The player's preparing and prepared callbacks disable
 * and re-enable the controls. onReceive maps status strings from the device to changes in the
 * controls, the recording state and navigation. Button clicks pass through observables throttled
 * to 2 seconds and held in one CompositeDisposable. When the presenter asks for a parking
 * download, a bound download service is started, and the main-looper handler unbinds it on
 * MSG_DOWNLOAD_SUCCESS.
 */
package com.lornenex.app.sdk.ui.preview

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.lornenex.app.lib.device.aidl.IDownloadService
import com.lornenex.app.lib.device.exception.SdCardException
import com.lornenex.app.lib.device.manager.DeviceFactory
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.service.DownloadFileService
import com.lornenex.app.lib.player.live.IUcamMediaPlayer
import com.lornenex.app.lib.player.view.YQLiveVideoView
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.mvp.preview.PreviewPresenter
import com.lornenex.app.sdk.mvp.preview.PreviewView
import com.lornenex.app.sdk.ui.device.DeviceSettingAct
import com.lornenex.app.sdk.ui.dialog.CusAlert
import com.lornenex.app.sdk.ui.media.MediaInfoAct
import com.lornenex.app.sdk.util.ToastUtil
import com.lordenor.lib.utils.BaseUtils
import com.lordenor.lib.utils.ClickSubscribe

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.lang.ref.WeakReference
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Objects
import java.util.concurrent.TimeUnit

private const val TAG = "LivePreviewFrag"

/**
 * Implements PreviewView for presenter callbacks and the three player listener interfaces.
 * initView registers all three on mLiveVideoView.
 */
class LivePreviewFrag : BaseMVPFragment<PreviewView, PreviewPresenter>(), PreviewView,
    IUcamMediaPlayer.OnPreparingListener,
    IUcamMediaPlayer.OnPreparedListener,
    IUcamMediaPlayer.OnErrorListener {

    /**
     * Created lazily by getMainHandler. It holds this fragment only through a WeakReference.
     */
    private var mHandler: InnerHandler.MyHandler? = null
    /**
     * Set to true when status "8" arrives, just before the preview restarts. onStartPlay sets it
     * back to false.
     */
    private var mNumIsChanged: Boolean = false
    /**
     * The disk dialog's views are cached with the dialog, so selectDisk inflates the layout only
     * on its first call.
     */
    private var mTvPositive: TextView? = null
    private var mRadioGroup: RadioGroup? = null
    private var mAlertDialog: AlertDialog? = null
    /**
     * Holds the type field of the checked disk option, not its index. It starts at 0 and changes
     * only when the radio group reports a new check.
     */
    private var mTargetDisk: Int = 0
    private lateinit var iv_record_state: ImageView
    private lateinit var dvr_camera_status: TextView
    private lateinit var btn_change_camera: AppCompatImageButton
    private lateinit var btn_full_change_camera: AppCompatImageButton
    private lateinit var btn_remote_media: View
    private lateinit var btn_taking_picture: View
    private lateinit var btn_taking_picture_full_screen: AppCompatImageButton
    private lateinit var ll_control_view: LinearLayout
    private lateinit var fl_control_video_view: FrameLayout
    private lateinit var ll_control_video_full_screen_view: LinearLayout
    private lateinit var btn_full_screen: AppCompatImageButton
    private lateinit var dvr_half: AppCompatImageButton
    private lateinit var status_bar: View
    private lateinit var btn_device_setting: AppCompatImageButton
    /**
     * Nullable, so every player call is guarded, except for the size reads in landscape handling.
     */
    private var mLiveVideoView: YQLiveVideoView? = null
    private lateinit var dvr_rec_toggle: AppCompatImageButton
    /**
     * Holds every throttled click subscription. onDestroy clears it.
     */
    private val mViewCompositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Stays false until setPreviewUrl runs. onResume uses it to choose between startPreview and
     * refreshWifiMenu.
     */
    private var mViewIsLoaded: Boolean = false

    /**
     * Set when the service connects. It is cleared on disconnect and in onDestroy.
     */
    private var mParkingDownloadService: IDownloadService? = null

    /**
     * Created empty. onDownloadParking fills in its action and package each time before binding.
     */
    private val mParkingDownloadIntent: Intent by lazy {
        Intent()
    }

    /**
     * Created lazily once, so the same instance is registered on connect and unregistered on
     * disconnect or destroy.
     */
    private val mParkingDownloadCallback: ParkingDownloadCallback by lazy {
        ParkingDownloadCallback(this)
    }

    private val mParkingDownloadConnection: ServiceConnection = object : ServiceConnection {
        // Unregisters the callback before dropping the reference, because the service can no
        // longer be reached once the reference is null.
        override fun onServiceDisconnected(name: ComponentName) {
            mParkingDownloadService?.unregisterCallback(mParkingDownloadCallback)
            mParkingDownloadService = null
        }

        // Wraps the binder as IDownloadService. The callback is registered before startDownload is
        // called, so it is already in place when the download begins.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mParkingDownloadService = IDownloadService.Stub.asInterface(service)
            mParkingDownloadService?.registerCallback(mParkingDownloadCallback)
            mParkingDownloadService?.startDownload()
        }
    }

    companion object {
        /**
         * The message code that MyHandler reacts to by unbinding the download service.
         */
        private const val MSG_DOWNLOAD_SUCCESS: Int = 3

        /**
         * The throttle window in seconds. With throttleFirst, only the first click within each
         * 2-second window reaches the subscriber.
         */
        private const val ENABLE_TIMER: Long = 2
    }

    /**
     * In landscape, back rotates the screen to portrait and returns true to consume the event. In
     * portrait, the base class handles it.
     */
    override fun onBackPressedSupport(): Boolean {
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            changeScreen()
            true
        } else {
            super.onBackPressedSupport()
        }
    }

    /**
     * Shows the switch button only for more than one camera. For example, num 1 gives INVISIBLE,
     * which keeps the button's space in the layout.
     */
    override fun showCameraNum(num: Int) {
        if (num > 1) {
            btn_change_camera.visibility = View.VISIBLE
        } else {
            btn_change_camera.visibility = View.INVISIBLE
        }
    }

    override fun onButtonRecordEnable() {
        dvr_rec_toggle.isEnabled = true
    }

    /**
     * Binds implicitly by action, limited to this app's own package. BIND_AUTO_CREATE creates the
     * service if needed, and the result arrives in mParkingDownloadConnection.
     */
    override fun onDownloadParking() {
        mParkingDownloadIntent.action = "android.intent.action.download.service"
        mParkingDownloadIntent.setPackage(requireActivity().packageName)
        context?.bindService(
            mParkingDownloadIntent,
            mParkingDownloadConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Every status first re-enables the record toggle. Statuses not listed below do nothing more.
     */
    override fun onReceive(commonInfo: CommonInfo) {
        dvr_rec_toggle.isEnabled = true
        when (commonInfo.status) {
            "1" -> {
                // Statuses "1" and "2" both resume playback and enable the controls. They differ
                // only in the recording flag given to the presenter.
                mLiveVideoView?.start()
                setViewEnable(true)
                getPresenter().setRecording(true)
            }
            "2" -> {
                mLiveVideoView?.start()
                setViewEnable(true)
                getPresenter().setRecording(false)
            }
            "3" -> {
                backHome()
            }

            "6" -> {
                backHome()
            }
            "8" -> {
                // requireActivity throws when the fragment is detached, so the toast is shown only
                // while it is added.
                if (isAdded) {
                    ToastUtil.showToast(requireActivity(), getString(R.string.toast_sensor_num_changed))
                }
                mNumIsChanged = true
                // The flag is set before the preview restarts, and onStartPlay clears it.
                getPresenter().startPreview()
            }

            "10" -> {
                // Re-enables the picture buttons as well, since a pending photo may never report
                // back.
                setViewEnable(true)
                takePictureEnable(true)
                ToastUtil.showToast(requireContext(), getString(R.string.sd_remove))
            }

            "9" -> {
                ToastUtil.showToast(requireContext(), getString(R.string.sd_insert))
            }

            "11" -> {
                ToastUtil.showToast(requireContext(), getString(R.string.toast_emergency_rec_started))
                // Updates only the on-screen recording indicator. The presenter's recording flag
                // is left unchanged.
                setRecordState(true)
            }

            "12" -> {
                ToastUtil.showToast(requireContext(), getString(R.string.toast_emergency_rec_stopped))
                setViewEnable(true)
            }
            "-7" -> {
                // Statuses "-7" and "-8" end recording in both the presenter and the UI before
                // showing their different toasts.
                setViewEnable(true)
                getPresenter().setRecording(false)
                setRecordState(false)
                ToastUtil.showToast(_mActivity, _mActivity.resources.getString(R.string.sd_full))
            }
            "-8" -> {
                setViewEnable(true)
                getPresenter().setRecording(false)
                setRecordState(false)
                ToastUtil.showToast(_mActivity, _mActivity.resources.getString(R.string.sd_write_error))
            }
        }
    }

    /**
     * Only asks for a new orientation and changes the system bars. The layout itself is rearranged
     * in onConfigurationChanged. Landscape goes to portrait with the bars shown, and portrait goes
     * to landscape in full screen with the bars hidden.
     */
    private fun changeScreen() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ImmersionBar.with(this)
                .fullScreen(false)
                .hideBar(BarHide.FLAG_SHOW_BAR)
                .init()
            _mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ImmersionBar.with(this).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).init()
            _mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Lazily creates a single handler. The lock is on the class object, so two threads calling at
     * the same time cannot create two handlers. Messages are always handled on the main looper,
     * whatever thread posts them.
     */
    internal fun getMainHandler(): Handler {
        synchronized(LivePreviewFrag::class.java) {
            if (mHandler == null) {
                mHandler = InnerHandler.MyHandler(service = this)
            }
            return mHandler!!
        }
    }

    /**
     * Builds the dialog on the first call only. Later calls reuse it, and the check listener keeps
     * the option list from that first call. Each call re-checks defDisk, shows the dialog and sets
     * the confirm action again.
     */
    private fun selectDisk(option: ArrayList<SdCardInfo.ListBean.OptionBean>, defDisk: Int) {
        if (mAlertDialog == null) {
            val inflater = LayoutInflater.from(_mActivity)
            val view = inflater.inflate(R.layout.layout_alert_radio, null, false)
            mRadioGroup = view.findViewById(R.id.radio_group)
            mTvPositive = view.findViewById(R.id.alert_sure)
            val tvNegative = view.findViewById<TextView>(R.id.alert_cancel)
            tvNegative.setOnClickListener {
                mAlertDialog!!.dismiss()
            }
            // i only counts the iterations, and count is the option index used for the id, the
            // text and the layout choice. For example, 3 options give buttons with ids 0, 1 and 2.
            // Only id 0 uses layout_radio_button, and the rest use layout_radio_button_second.
            var count = 0
            try {
                var i = 0
                val length: Int = option.size
                while (i < length) {
                    i++
                    var button: RadioButton
                    if (count == 0) {
                        button = LayoutInflater.from(_mActivity).inflate(R.layout.layout_radio_button, null) as RadioButton
                    } else {
                        button = LayoutInflater.from(_mActivity).inflate(R.layout.layout_radio_button_second, null) as RadioButton
                    }
                    // Using the index as the view id lets the check listener use checkedId
                    // directly as an index into option.
                    button.id = count
                    button.text = option[count].name
                    mRadioGroup?.addView(button)
                    count++
                }
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
            mRadioGroup?.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
                try {
                    // Stores the option's type, not its index, for changeDisk.
                    this.mTargetDisk = option[checkedId].type
                } catch (exc2: Exception) {
                    exc2.printStackTrace()
                }
            }
            mAlertDialog = AlertDialog.Builder(_mActivity).create()
            mAlertDialog!!.setView(view)
            mAlertDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
        // Selects the button whose id equals defDisk, that is, option index defDisk. A resulting
        // change passes through the listener into mTargetDisk.
        mRadioGroup?.check(defDisk)
        mAlertDialog!!.show()
        // The confirm action is set on every show. It sends whatever type mTargetDisk holds at the
        // moment of the click.
        mTvPositive?.setOnClickListener {
            getPresenter().changeDisk(mTargetDisk)
            mAlertDialog!!.dismiss()
        }
    }

    /**
     * Shows or hides the portrait controls: the status bar, the toolbar and the control row.
     * onConfigurationChanged passes GONE in landscape.
     */
    private fun setFullScreenViewInVisible(visibility: Int) {
        status_bar.visibility = visibility
        mAppToolbar?.visibility = visibility
        ll_control_view.visibility = visibility
    }

    /**
     * Shows or hides the control overlay used in landscape.
     */
    private fun setFullScreenViewVisible(visibility: Int) {
        ll_control_video_full_screen_view.visibility = visibility
    }

    /**
     * The toggle's selected state doubles as the record flag, which the toggle's click handler and
     * the navigation checks read. When it is true, the animated flash and the status text are
     * shown. When it is false, both are hidden.
     */
    private fun setRecordState(state: Boolean) {
        dvr_rec_toggle.isSelected = state
        if (state) {
            iv_record_state.visibility = View.VISIBLE
            dvr_camera_status.visibility = View.VISIBLE
            Glide.with(this@LivePreviewFrag).asGif().load(R.drawable.flash).into(iv_record_state)
        } else {
            iv_record_state.visibility = View.GONE
            dvr_camera_status.visibility = View.GONE
        }
    }

    /**
     * Covers every action button except the record toggle, whose enabled state is managed
     * separately.
     */
    private fun setViewEnable(enable: Boolean) {
        btn_full_screen.isEnabled = enable
        btn_change_camera.isEnabled = enable
        btn_remote_media.isEnabled = enable
        btn_taking_picture.isEnabled = enable
        btn_taking_picture_full_screen.isEnabled = enable
        btn_device_setting.isEnabled = enable
        btn_full_change_camera.isEnabled = enable
    }

    /**
     * Asks for confirmation before leaving while recording. Only Sure forwards viewId to the
     * presenter.
     */
    private fun showStopRecDialog(viewId: Int) {
        val alert = CusAlert(_mActivity)
        alert.setTitle(R.string.alert_warning_stop_rec)
        alert.setMsg(R.string.alert_warning_stop_rec_msg)
        alert.setListener(object : CusAlert.ClickListener() {
            override fun onSureClicked(dialog: CusAlert?) {
                dialog?.dismiss()
                getPresenter().startViewAt(viewId)
            }

            override fun onCancelClicked(dialog: CusAlert?) {
                dialog?.dismiss()
            }
        })
        alert.show()
    }

    private fun takePictureEnable(havePic: Boolean) {
        btn_taking_picture.isEnabled = havePic
        btn_taking_picture_full_screen.isEnabled = havePic
    }

    override fun getLayout(): Int {
        return R.layout.frag_live
    }

    /**
     * Binds the views and wires the clicks. The record toggle starts disabled and is enabled only
     * by onReceive or onButtonRecordEnable.
     */
    override fun initView() {
        super.initView()
        mLiveVideoView = findViewById(R.id.live_video)
        btn_full_screen = findViewById(R.id.btn_full_screen)
        dvr_half = findViewById(R.id.dvr_half)
        btn_taking_picture = findViewById(R.id.btn_taking_picture)
        btn_taking_picture_full_screen =
            findViewById(R.id.btn_taking_picture_full_screen)
        btn_remote_media = findViewById(R.id.btn_remote_media)
        btn_device_setting = findViewById(R.id.btn_device_setting)
        dvr_rec_toggle = findViewById(R.id.dvr_rec_toggle)
        btn_change_camera = findViewById(R.id.btn_change_camera)
        btn_full_change_camera = findViewById(R.id.btn_full_change_camera)
        iv_record_state = findViewById(R.id.iv_record_state)
        dvr_camera_status = findViewById(R.id.dvr_camera_status)
        ll_control_video_full_screen_view =
            findViewById(R.id.ll_control_video_full_screen_view)
        status_bar = findViewById(R.id.status_bar)
        ll_control_view = findViewById(R.id.ll_control_view)
        fl_control_video_view = findViewById(R.id.fl_control_video_view)
        dvr_rec_toggle.isEnabled = false
        btn_full_screen.setOnClickListener { changeScreen() }
        dvr_half.setOnClickListener { changeScreen() }
        // Both picture buttons are disabled after a click until onTakePictureResult, status "10"
        // or an SdCardException enables them again.
        mViewCompositeDisposable.add(
            Observable.create(ClickSubscribe(btn_taking_picture))
                .throttleFirst(ENABLE_TIMER, TimeUnit.SECONDS)
                .subscribe {
                    takePictureEnable(false)
                    getPresenter().takePicture()
                }
        )
        mViewCompositeDisposable.add(
            Observable.create(ClickSubscribe(btn_taking_picture_full_screen))
                .throttleFirst(ENABLE_TIMER, TimeUnit.SECONDS)
                .subscribe {
                    takePictureEnable(false)
                    getPresenter().takePicture()
                }
        )
        mViewCompositeDisposable.add(
            Observable.create(ClickSubscribe(btn_remote_media))
                .throttleFirst(ENABLE_TIMER, TimeUnit.SECONDS)
                .subscribe {
                    // While the toggle shows recording, the user must confirm before remote media
                    // opens.
                    if (dvr_rec_toggle.isSelected) {
                        showStopRecDialog(btn_remote_media.id)
                    } else {
                        getPresenter().startViewAt(btn_remote_media.id)
                    }
                }
        )
        mViewCompositeDisposable.add(
            Observable.create(ClickSubscribe(btn_device_setting))
                .throttleFirst(ENABLE_TIMER, TimeUnit.SECONDS)
                .subscribe {
                    if (dvr_rec_toggle.isSelected) {
                        showStopRecDialog(btn_device_setting.id)
                    } else {
                        // With no recording, settings open directly through onStartView. Remote
                        // media instead goes through the presenter.
                        onStartView(btn_device_setting.id)
                    }
                }

        )
        mViewCompositeDisposable.add(
            Observable.create(ClickSubscribe(dvr_rec_toggle))
                .throttleFirst(ENABLE_TIMER, TimeUnit.SECONDS)
                .subscribe {
                    // Locks all controls until the device reports back. The presenter receives the
                    // toggle's selected state from before this click.
                    setViewEnable(false)
                    dvr_rec_toggle.isEnabled = false
                    getPresenter().setRecordingState(dvr_rec_toggle.isSelected)
                }
        )
        mViewCompositeDisposable.add(
            Observable.create(ClickSubscribe(btn_change_camera))
                .throttleFirst(ENABLE_TIMER, TimeUnit.SECONDS)
                .subscribe {
                    getPresenter().switchPip()
                }
        )
        mViewCompositeDisposable.add(
            Observable.create(ClickSubscribe(btn_full_change_camera))
                .throttleFirst(ENABLE_TIMER, TimeUnit.SECONDS)
                .subscribe {
                    getPresenter().switchPip()
                }
        )
        // Registers this fragment for the player's preparing, prepared and error callbacks.
        mLiveVideoView?.setOnPreparingListener(this)
        mLiveVideoView?.setOnPreparedListener(this)
        mLiveVideoView?.setOnErrorListener(this)
    }

    /**
     * Landscape makes the video MATCH_PARENT (-1) and places the control overlay, sized to the
     * current video, in the center. It also copies the visibility of the portrait switch button to
     * the full-screen one. Portrait restores the controls at a 16:9 height.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                setFullScreenViewInVisible(View.GONE)
                setFullScreenViewVisible(View.VISIBLE)
                mLiveVideoView?.layoutParams = ConstraintLayout.LayoutParams(-1, -1)
                val layoutParams = fl_control_video_view.layoutParams as FrameLayout.LayoutParams
                layoutParams.height = mLiveVideoView!!.currentVideoHeight
                layoutParams.width = mLiveVideoView!!.currentVideoWidth
                layoutParams.gravity = Gravity.CENTER
                fl_control_video_view.layoutParams = layoutParams
                fl_control_video_view.visibility = View.VISIBLE
                btn_full_change_camera.visibility = btn_change_camera.visibility
            }
            else -> {
                setFullScreenViewInVisible(View.VISIBLE)
                setFullScreenViewVisible(View.GONE)
                // 竖屏时取消全屏
                _mActivity.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // Uses integer arithmetic. For example, 1080 px of width gives 1080*9/16 = 607.
                mLiveVideoView?.layoutParams = ConstraintLayout.LayoutParams(-1, resources.displayMetrics.widthPixels * 9 / 16
                )
                fl_control_video_view.layoutParams = FrameLayout.LayoutParams(-1, -1)
            }
        }
    }

    /**
     * Unbinding is wrapped in try because unbindService throws if the connection is not bound.
     * After that, the player, its listeners, the socket service, the click subscriptions and the
     * device manager are torn down.
     */
    override fun onDestroy() {
        try {
            mParkingDownloadService?.unregisterCallback(mParkingDownloadCallback)
            mParkingDownloadService = null
            context?.unbindService(mParkingDownloadConnection)
        } catch (e: Exception) {
        }
        mLiveVideoView?.destroy()
        mLiveVideoView?.resetListener()
        mSocketService?.exit()
        super.onDestroy()
        mViewCompositeDisposable.clear()
        DeviceFactory.resetDeviceManager()
    }

    /**
     * A player error re-enables the controls so the screen does not stay locked.
     */
    override fun onError(what: Int, extra: Int, msg: String?) {
        Objects.toString(msg)
        setViewEnable(true)
    }

    /**
     * Drops the presenter's subscriptions, resets the recording indicator and releases the player.
     * onResume then starts again with the controls disabled.
     */
    override fun onPause() {
        super.onPause()
        getPresenter().mCompositeDisposable.clear()
        setRecordState(false)
        if (mLiveVideoView != null) {
            mLiveVideoView?.stop()
            mLiveVideoView?.release()
        }
    }

    /**
     * Once the stream is ready, the presenter refreshes the recording time and the settings, and
     * the controls are enabled.
     */
    override fun onPrepared() {
        getPresenter().refreshRecTime()
        setViewEnable(true)
        getPresenter().refreshSettingInfo()
    }

    override fun onPreparing() {
        setViewEnable(false)
    }

    /**
     * Controls stay disabled until onPrepared, a status or an error enables them.
     */
    override fun onResume() {
        super.onResume()
        setViewEnable(false)
        if (mViewIsLoaded) {
            getPresenter().refreshWifiMenu()
        } else {
            getPresenter().startPreview()
        }
    }

    /**
     * Clears the flag set by status "8" and starts the player.
     */
    override fun onStartPlay() {
        if (mNumIsChanged) {
            mNumIsChanged = false
        }
        mLiveVideoView?.start()
    }

    /**
     * Opens the remote file list. diskInfo is null when no disk was chosen.
     */
    override fun onStartToFile(diskInfo: DiskInfo?) {
        val intent = Intent(_mActivity, MediaInfoAct::class.java)
        intent.putExtra("disk_info", diskInfo)
        intent.putExtra("tag_is_remote", true)
        startActivity(intent)
    }

    /**
     * Remote media first asks the presenter for the disk list, which comes back through
     * showMultiDiskSelect. Device settings open DeviceSettingAct.
     */
    override fun onStartView(viewId: Int) {
        if (viewId == R.id.btn_remote_media) {
            getPresenter().refreshMultiDisk()
        } else if (viewId == R.id.btn_device_setting) {
            startActivity(Intent(_mActivity, DeviceSettingAct::class.java))
        }
    }

    override fun onTakePictureResult() {
        takePictureEnable(true)
    }

    /**
     * A URL is applied only while the player has no data source, so later URLs are ignored. The
     * loaded flag is set in both cases.
     */
    override fun setPreviewUrl(url: String) {
        if (mLiveVideoView?.getDataSource() == null) {
            mLiveVideoView?.setDataSource(url)
        }
        mViewIsLoaded = true
    }

    /**
     * An SD card error re-enables the controls. A socket error or timeout leaves the screen
     * through backHome. Anything else goes to the base handling.
     */
    override fun showError(errorCode: Int, throwableContent: String?, throwable: Throwable?) {
        if (throwable is SdCardException) {
            setViewEnable(true)
            takePictureEnable(true)
            ToastUtil.showToast(_mActivity, _mActivity.resources.getString(R.string.sd_full))
        } else if (throwable is SocketException || throwable is SocketTimeoutException) {
            backHome()
        } else {
            super.showError(errorCode, throwableContent, throwable)
        }
    }

    /**
     * For code 63, the player overlay is only ever shown here. For code 47, it is shown or hidden
     * to match isShow.
     */
    override fun showLoading(loading: Int, isShow: Boolean) {
        super.showLoading(loading, isShow)
        when (loading) {
            63 -> if (isShow) {
                mLiveVideoView?.showLoading()
            }
            47 -> if (isShow) {
                mLiveVideoView?.showLoading()
            } else {
                mLiveVideoView?.hideLoading()
            }
        }
    }

    override fun showMovieSize(size: String) {
        dvr_camera_status.text = size
    }

    /**
     * The chooser appears only for more than one option. A null sdCardInfo, a single option or any
     * exception opens the file list with a null disk. For example, a size of 1 calls
     * onStartToFile(null).
     */
    override fun showMultiDiskSelect(sdCardInfo: SdCardInfo?, defDisk: Int) {
        if (sdCardInfo != null) {
            try {
                if (sdCardInfo.list.option.size > 1) {
                    selectDisk(sdCardInfo.list.option, defDisk)
                } else {
                    onStartToFile(null)
                }
            } catch (e: Exception) {
                onStartToFile(null)
            }
        } else {
            onStartToFile(null)
        }
    }

    override fun showRecordState(state: Boolean) {
        setRecordState(state)
    }

    override fun createPresenter(): PreviewPresenter {
        return PreviewPresenter(_mActivity)
    }

    override fun userListener(): Boolean {
        return true
    }

    /**
     * The WeakReference lets a pending message outlive the fragment without keeping it alive. Once
     * the fragment is collected, messages are ignored.
     */
    object InnerHandler {
        class MyHandler (service: LivePreviewFrag): Handler(Looper.getMainLooper()) {
            private val mWeakReference: WeakReference<LivePreviewFrag> = WeakReference<LivePreviewFrag>(service)

            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val service: LivePreviewFrag = mWeakReference.get() ?: return
                when (msg.what) {
                    MSG_DOWNLOAD_SUCCESS -> {
                        try {
                            // Unbinds only while DownloadFileService is running, and any failure
                            // from the unbind is discarded.
                            if (BaseUtils.isServiceRunning(DownloadFileService::class.java.name)) {
                                service.requireActivity().unbindService(service.mParkingDownloadConnection)
                            }
                        } catch (e: Exception) {
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

}
