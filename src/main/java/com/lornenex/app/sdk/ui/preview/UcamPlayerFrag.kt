/*
 * Plays one recorded video, described by a DeviceFileInfo taken from the hosting activity's
 * intent, optionally beside a Baidu or Google map that draws the recording's track and moves a
 * marker along it as playback advances. Setup runs in stages: onCreate reads the intent extras,
 * initView styles the status bar and hands the remote flag to the presenter, onInitView inflates
 * one of three view stubs and wires the toolbar, and onShowMap configures the player, stores the
 * track and starts playback. Toolbar actions for share, crop, save and lock go to the presenter,
 * whose results return through the VideoPreviewView callbacks, several of which rebuild the player
 * and seek back to the last reported position. The playback position from onProgress is shared
 * state read by the marker logic, the crop flow and every restart.
 */
package com.lornenex.app.sdk.ui.preview

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.SupportMapFragment
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.gyf.immersionbar.ImmersionBar
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.parse.control.entity.MapPlatform
import com.lornenex.app.lib.parse.control.entity.MapPlatformInfo
import com.lornenex.app.lib.player.view.YQVideoPlayer
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.listener.DismissListener
import com.lornenex.app.sdk.mvp.preview.VideoPreviewPresenter
import com.lornenex.app.sdk.mvp.preview.VideoPreviewView
import com.lornenex.app.sdk.ui.dialog.CusAlert
import com.lornenex.app.sdk.ui.media.MediaDownloadDialogFrag
import com.lornenex.app.sdk.util.ToastUtil
import java.io.File

/**
 * Acts as the presenter's view, the player's progress listener and the Google map-ready callback,
 * so presenter results, playback position and the asynchronously loaded map all arrive on this one
 * object.
 */
class UcamPlayerFrag : BaseMVPFragment<VideoPreviewView, VideoPreviewPresenter>(),
    VideoPreviewView,
    GSYVideoProgressListener, OnMapReadyCallback {
    companion object {
        private const val TAG = "UcamPlayerFrag"
        /**
         * Intent extra key for the parcelable DeviceFileInfo read in onCreate.
         */
        const val MEDIA_INFO = "media_info"
        /**
         * Intent extra key for the boolean read into mIsRemote in onCreate; it defaults to false
         * when the extra is absent.
         */
        const val IS_REMOTE = "remote_info"
    }

    /**
     * Set from the intent in onCreate and replaced by onSaveToAlbumResult and onPlayResume; most
     * handlers dereference it with !!, so they rely on it being non-null after onCreate.
     */
    @JvmField
    var mFileInfo: DeviceFileInfo? = null
    private lateinit var vs_map_baidu_play: ViewStub
    private lateinit var vs_map_google_play: ViewStub
    private lateinit var vs_online_play: ViewStub
    /**
     * Root of whichever stub onInitView inflated; the toolbar, player and map container are all
     * looked up inside it.
     */
    private lateinit var mPlayView: View
    private lateinit var mVideoView: YQVideoPlayer
    /**
     * Created in onInitView once the player exists; drives rotation for the fullscreen button,
     * back press and leaving fullscreen.
     */
    private lateinit var mOrientationUtils: OrientationUtils
    private lateinit var mVideoViewParent: ConstraintLayout
    private lateinit var status_bar: View
    /**
     * When false, the next onPlayResume that brings a local path plays the file instead of sharing
     * it, then resets this to true.
     */
    private var mStartShare = true
    /**
     * On dismissal of the download dialog, stops the download service through its action string
     * limited to this package, then asks the presenter to refresh the current file's info.
     */
    private val mDialogDismissListener: DismissListener by lazy {
        object : DismissListener {
            override fun onDismiss() {
                val intent = Intent()
                intent.action = "android.intent.action.download.service"
                intent.setPackage(_mActivity.packageName)
                _mActivity.stopService(intent)
                presenter.refreshFileInfo(mFileInfo!!)
            }
        }
    }
    /**
     * Set only by menuCrop before opening the trimming screen; onResume consumes it to rebuild the
     * released player instead of doing a plain resume.
     */
    private var mClickShare = false
    /**
     * Last position reported by onProgress, used as the seek target whenever the player is
     * rebuilt.
     */
    private var mCurPlayDuration: Long = 0
    private var mIsRemote = false
    /**
     * Video length captured in onPrepared, or read lazily in menuCrop when still zero; compared
     * after dividing by 1000 against 15.
     */
    private var mDuration = 0
    /**
     * Track data copied from MapPlatformInfo in onShowMap; moveMarker treats polyline point i as
     * the position at playback second i.
     */
    private var mGoogleMarkerList: List<com.google.android.gms.maps.model.MarkerOptions>? = null
    private var mBaiduMarkerList: List<com.baidu.mapapi.map.MarkerOptions>? = null
    private var mGooglePolyLines: com.google.android.gms.maps.model.PolylineOptions? = null
    private var mBaiduPolylineOptions: com.baidu.mapapi.map.PolylineOptions? = null
    private var mGoogleMap: GoogleMap? = null
    private var mBaiduMap: BaiduMap? = null
    /**
     * Shared builder with zoom 18; only its target is rewritten before each build, so the zoom
     * carries over.
     */
    private val baiduBuilder = MapStatus.Builder().zoom(18f)
    private var mMoveMarker: com.google.android.gms.maps.model.Marker? = null
    private var mBaiduMoveMarker: com.baidu.mapapi.map.Marker? = null
    /**
     * Makes the polyline and markers be added once, although showTrack is reached from both
     * onMapReady and onShowMap.
     */
    private var mMapIsLoad = false

    override fun getLayout(): Int {
        return R.layout.frag_ucam_media_player
    }

    override fun createPresenter(): VideoPreviewPresenter {
        return VideoPreviewPresenter(_mActivity)
    }

    /**
     * mIsRemote is already set here because onCreate ran first; remote files get a black status
     * bar, local ones the primary color.
     */
    override fun initView() {
        status_bar = findViewById(R.id.status_bar)
        vs_map_baidu_play = findViewById(R.id.vs_map_baidu_play)
        vs_map_google_play = findViewById(R.id.vs_map_google_play)
        vs_online_play = findViewById(R.id.vs_online_play)
        status_bar.setBackgroundColor(
            ContextCompat.getColor(
                _mActivity,
                if (mIsRemote) R.color.black else R.color.colorPrimary
            )
        )
        ImmersionBar.with(this).titleBar(R.id.status_bar).init()
        presenter.initView(mIsRemote)
    }

    /**
     * Baidu serves both the BAIDU and AUTO platforms, any other value selects Google; only one
     * stub is inflated, so only that layout's views exist afterwards.
     */
    override fun onInitView(isShowMap: Boolean, mapPlatform: Int) {
        mPlayView = if (isShowMap) {
            val map = if (mapPlatform == MapPlatform.BAIDU.value ||
                mapPlatform == MapPlatform.AUTO.value
            ) {
                vs_map_baidu_play.inflate()
            } else {
                vs_map_google_play.inflate()
            }
            map
        } else {
            vs_online_play.inflate()
        }
        // Each stub layout carries its own toolbar and player, so they must be looked up in the
        // inflated view, not the fragment root.
        mAppToolbar = mPlayView.findViewById(R.id.toolbar)
        mVideoView = mPlayView.findViewById(R.id.video_view)
        mOrientationUtils = OrientationUtils(_mActivity, mVideoView)
        mAppToolbar!!.menu.clear()
        // Remote files get only the share menu; local files get share and crop, plus save when
        // isInternal is true.
        if (mIsRemote) {
            mAppToolbar!!.inflateMenu(R.menu.menu_share)
        } else {
            when {
                mFileInfo!!.isInternal -> mAppToolbar!!.inflateMenu(R.menu.menu_share_crop_save)
                else -> mAppToolbar!!.inflateMenu(R.menu.menu_share_crop)
            }
        }
        // The lock and unlock ids come from the menus that onShowLock inflates; every click is
        // reported as handled.
        mAppToolbar?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_share -> menuShare()
                R.id.menu_crop -> menuCrop()
                R.id.menu_save -> menuSaveToAlbum()
                R.id.menu_lock -> presenter.toggleLock(mFileInfo!!)
                R.id.menu_unlock -> presenter.toggleLock(mFileInfo!!)
            }
            true
        }
        mAppToolbar?.setNavigationOnClickListener { _mActivity.onBackPressedSupport() }
        // Which map fragment is looked up depends on presenter.isMapEnabled rather than on
        // mapPlatform, so the cast expects the presenter's answer to match the stub inflated
        // above.
        if (isShowMap) {
            mVideoViewParent = mPlayView.findViewById(R.id.video_view_parent)
            if (presenter.isMapEnabled()) {
                val baiduMapFragment =
                    childFragmentManager.findFragmentById(R.id.baidu_map) as SupportMapFragment
                baiduMapFragment.getMapView().showZoomControls(false)
                // The Baidu map is available at once, while the Google map arrives later in
                // onMapReady.
                mBaiduMap = baiduMapFragment.getBaiduMap()
                mBaiduMap!!.mapType = 3
            } else {
                val googleMapFragment =
                    childFragmentManager.findFragmentById(R.id.google_map) as com.google.android.gms.maps.SupportMapFragment
                googleMapFragment.getMapAsync(this)
            }
        }
    }

    /**
     * Once lazy init runs, asks the presenter for map or lock state using the current file and
     * remote flag.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        presenter.showMapOrLock(mFileInfo!!, mIsRemote)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFileInfo = _mActivity.intent.getParcelableExtra(MEDIA_INFO)
        mIsRemote = _mActivity.intent.getBooleanExtra(IS_REMOTE, mIsRemote)
        if (null == mFileInfo) {
            _mActivity.finish()
        }
    }

    /**
     * After returning from the trimming screen the player was released by menuCrop, so it is
     * rebuilt and seeks to the last position; otherwise playback simply resumes.
     */
    override fun onResume() {
        super.onResume()
        if (mClickShare) {
            mClickShare = false
            GSYVideoManager.releaseAllVideos()
            mVideoView.setSeekOnStart(mCurPlayDuration)
            playConfig()
            mVideoView.startPlayLogic()
        } else {
            GSYVideoManager.onResume()
        }
    }

    /**
     * Remote playback always returns true here; local playback defers to the base class.
     */
    override fun userListener(): Boolean {
        return if (mIsRemote) true else super.userListener()
    }

    /**
     * Cover image and URL both prefer localPath and fall back to thumbnailPath and absolutePath
     * when it is null or empty; it does nothing when no file info is set, and callers that restart
     * playback release the player and set the seek position first.
     */
    private fun playConfig() {
        val fileInfo = mFileInfo ?: return
        val imageView = ImageView(_mActivity)
        Glide.with(this).load(
            if (fileInfo.localPath.isNullOrEmpty())
                fileInfo.thumbnailPath
            else
                fileInfo.localPath
        ).into(imageView)
        GSYVideoOptionBuilder()
            .setUrl(if (fileInfo.localPath.isNullOrEmpty())
                fileInfo.absolutePath
            else
                fileInfo.localPath)
            .setShowFullAnimation(false)
            .setCacheWithPlay(true)
            .setNeedShowWifiTip(false)
            .setVideoTitle(fileInfo.name)
            .setIsTouchWiget(false)
            .setIsTouchWigetFull(false)
            .setThumbImageView(imageView)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                // Stores the prepared length so menuCrop can decide whether trimming is needed.
                override fun onPrepared(url: String?, vararg objects: Any) {
                    super.onPrepared(url, *objects)
                    mDuration = mVideoView.duration
                }

                override fun onQuitFullscreen(url: String?, vararg objects: Any) {
                    super.onQuitFullscreen(url, *objects)
                    mOrientationUtils.backToProtVideo()
                }
            })
            .setGSYVideoProgressListener(this)
            .build(mVideoView)
        // Rotation through OrientationUtils replaces the player's default fullscreen handling.
        mVideoView.fullscreenButton.setOnClickListener {
            mOrientationUtils.resolveByClick()
        }
    }

    /**
     * The map is kept blank until showTrack finds track points; if onShowMap already stored them
     * they are drawn now, otherwise onShowMap draws them later.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap
        googleMap.mapType = GoogleMap.MAP_TYPE_NONE
        showTrack(MapPlatform.GOOGLE.value)
    }

    override fun onShowMap(mapInfo: MapPlatformInfo) {
        // Without track data the map is removed and the player fills the parent
        if (presenter.isMapEnabled()) {
            if (mapInfo.baiduPolylineOptions == null && mapInfo.baiduMarkerOptionList == null) {
                val lp = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
                mVideoView.layoutParams = lp
                // Assumes the map sits at child index 1 of the player's parent in the inflated
                // layout.
                mVideoViewParent.removeViewAt(1)
            }
        } else {
            if (mapInfo.googlePolylineOptions == null && mapInfo.googleMarkerOptionList == null) {
                val lp = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
                mVideoView.layoutParams = lp
                mVideoViewParent.removeViewAt(1)
            }
        }
        playConfig()
        // Resolves which map receives the stored track; any exception while reading the map info
        // falls back to Baidu.
        val mapPlatform = try {
            when {
                mapInfo.mapPlatform == MapPlatform.BAIDU.value ||
                        mapInfo.mapPlatform == MapPlatform.AUTO.value -> {
                    mapInfo.baiduPolylineOptions?.let {
                        mBaiduPolylineOptions = it
                    }
                    mapInfo.baiduMarkerOptionList?.let {
                        mBaiduMarkerList = it
                    }
                    MapPlatform.BAIDU.value
                }
                else -> {
                    mapInfo.googlePolylineOptions?.let {
                        mGooglePolyLines = it
                    }
                    mapInfo.googleMarkerOptionList?.let {
                        mGoogleMarkerList = it
                    }
                    MapPlatform.GOOGLE.value
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MapPlatform.BAIDU.value
        }
        mVideoView.startPlayLogic()
        showTrack(mapPlatform)
    }

    /**
     * Returns quietly when the map or its points are missing, so whichever of map readiness and
     * track data arrives second draws the track. Example: Google ready first finds
     * mGooglePolyLines null and returns; onShowMap then stores the lines and calls again, which
     * draws them.
     */
    private fun showTrack(mapPlatform: Int) {
        if (mapPlatform == MapPlatform.BAIDU.value) {
            if (null == mBaiduMap) return
            val polylineOptions = mBaiduPolylineOptions
            if (null == polylineOptions?.points) return
            if (polylineOptions.points.isEmpty()) return
            mBaiduMap?.mapType = 1
            if (!mMapIsLoad) {
                mBaiduMap?.let { baiduMap ->
                    baiduBuilder.target(mBaiduPolylineOptions!!.points[0])
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(baiduBuilder.build()))
                    baiduMap.addOverlay(mBaiduPolylineOptions)
                    mBaiduMarkerList?.forEach { marker ->
                        baiduMap.addOverlay(marker)
                    }
                    mMapIsLoad = true
                }
            }
        } else {
            if (null == mGoogleMap) return
            val googlePolyLines = mGooglePolyLines
            if (null == googlePolyLines?.points) return
            if (googlePolyLines.points.isEmpty()) return
            mGoogleMap?.let { googleMap ->
                googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                if (!mMapIsLoad) {
                    googleMap.isTrafficEnabled = false
                    val latLng = mGooglePolyLines!!.points
                    // Google centers on the middle point: with 101 points the camera goes to index
                    // 50 at zoom 15.
                    googleMap.moveCamera(
                        CameraUpdateFactory
                            .newLatLngZoom(latLng[mGooglePolyLines!!.points.size / 2], 15f)
                    )
                    googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    googleMap.addPolyline(mGooglePolyLines!!)
                    mGoogleMarkerList?.forEach { marker ->
                        googleMap.addMarker(marker)
                    }
                    mMapIsLoad = true
                }
            }
        }
    }

    /**
     * Positions are in milliseconds, so 12,345 becomes index 12; the marker is not moved while
     * OrientationUtils reports isLand as 1.
     */
    override fun onProgress(
        progress: Int,
        secProgress: Int,
        currentPosition: Int,
        duration: Int
    ) {
        mCurPlayDuration = currentPosition.toLong()
        if (mOrientationUtils.isLand != 1) {
            moveMarker(currentPosition / 1000)
        }
    }

    /**
     * Picks the map by presenter.isMapEnabled like onInitView; an index at or past the point count
     * returns early, so with 30 points index 30 leaves the marker on its last position.
     */
    private fun moveMarker(index: Int) {
        if (presenter.isMapEnabled()) {
            if (null == mBaiduMap) return
            if (null == mBaiduPolylineOptions) return
            if (null == mBaiduPolylineOptions?.points) return
            if (mBaiduPolylineOptions?.points?.isEmpty() == true) return
            if (mBaiduPolylineOptions?.points?.size ?: 0 <= index) return
            val latLng = mBaiduPolylineOptions!!.points[index]
            // The first call creates the marker and centers Baidu on it; later calls only move it.
            if (null == mBaiduMoveMarker) {
                baiduBuilder.target(latLng)
                mBaiduMap!!.setMapStatus(MapStatusUpdateFactory.newMapStatus(baiduBuilder.build()))
                mBaiduMoveMarker = mBaiduMap!!.addOverlay(
                    MarkerOptions()
                        .flat(true)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_move))
                        .position(latLng)
                ) as com.baidu.mapapi.map.Marker
            }
            mBaiduMoveMarker?.position = latLng
        } else {
            if (null == mGoogleMap) return
            if (null == mGooglePolyLines) return
            if (null == mGooglePolyLines?.points) return
            if (mGooglePolyLines?.points?.isEmpty() == true) return
            if (mGooglePolyLines?.points?.size ?: 0 <= index) return
            // Unlike Baidu, the Google camera follows the marker on every update.
            val latLng = mGooglePolyLines!!.points[index]
            if (null == mMoveMarker) {
                mMoveMarker = mGoogleMap?.addMarker(com.google.android.gms.maps.model.MarkerOptions().position(latLng))
                mMoveMarker!!.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.map_move))
            }
            mMoveMarker!!.position = latLng
            mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        }
    }

    /**
     * Restores portrait first; when the player was in fullscreen, leaving fullscreen consumes the
     * back press.
     */
    override fun onBackPressedSupport(): Boolean {
        mOrientationUtils.backToProtVideo()
        return if (GSYVideoManager.backFromWindowFull(_mActivity)) {
            true
        } else super.onBackPressedSupport()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mVideoView.onConfigurationChanged(_mActivity, newConfig, mOrientationUtils, true, true)
    }

    /**
     * A successful trim of a local file reports RESULT_OK to whatever started the hosting
     * activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!mIsRemote && requestCode == VIDEO_TRIM_REQUEST_CODE && resultCode == RESULT_OK) {
            _mActivity.setResult(RESULT_OK)
        }
    }

    /**
     * A remote file with no local copy pauses and starts a download; sharing then happens in
     * onPlayResume once a local path exists.
     */
    private fun menuShare() {
        if (mIsRemote) {
            val localPath = mFileInfo!!.localPath
            if (localPath.isNullOrEmpty()) {
                mVideoView.onVideoPause()
                presenter.startDownload(mFileInfo!!)
            } else {
                presenter.shareFile(localPath, mFileInfo!!.name!!)
            }
        } else {
            presenter.shareFile(mFileInfo!!.localPath!!, mFileInfo!!.name!!)
        }
    }

    /**
     * Requires a local path; the player is released before checking length. Example: 16,000 ms
     * gives 16, above 15, so trimming opens; 15,999 ms gives 15, so a toast shows and playback
     * restarts at the last position.
     */
    private fun menuCrop() {
        if (null != mFileInfo!!.localPath) {
            GSYVideoManager.releaseAllVideos()
            if (mDuration == 0) mDuration = mVideoView.duration
            if (mDuration / 1000 > 15) {
                mClickShare = true
                val bundle = Bundle()
                bundle.putString(VIDEO_PATH_KEY, mFileInfo!!.localPath)
                bundle.putString(VIDEO_NAME, mFileInfo!!.name)
                val intent = Intent(_mActivity, VideoTrimmerAct::class.java)
                intent.putExtras(bundle)
                startActivityForResult(intent, VIDEO_TRIM_REQUEST_CODE)
            } else {
                ToastUtil.show(_mActivity, "当前视频小于15s无需裁剪")
                mVideoView.setSeekOnStart(mCurPlayDuration)
                playConfig()
                mVideoView.startPlayLogic()
            }
        }
    }

    /**
     * Runs only for videos with a length from 1 to 15,999 ms; deletes plain files, not subfolders,
     * in the edit and temp folders under the app's external Movies directory on a background
     * thread.
     */
    private fun removeFile() {
        if (mDuration > 0 && mDuration / 1000 <= 15) {
            mDuration = 0 // 避免离开时执行多次的裁剪删除操作
            object : Thread() {
                override fun run() {
                    val fileNames = arrayOf("edit", "temp")
                    for (fileName in fileNames) {
                        try {
                            val file = File(requireActivity()
                                    .getExternalFilesDir(Environment.DIRECTORY_MOVIES), File.separator + fileName)
                            if (!file.exists()) continue
                            val files = file.listFiles() ?: continue
                            for (file1 in files) if (file1.isFile) file1.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * Only Android Q and later clear the working folders; earlier versions just reset the
     * duration.
     */
    override fun onDestroy() {
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            removeFile()
        } else {
            mDuration = 0
        }
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    /**
     * Pauses before saving; the presenter's result comes back in onSaveToAlbumResult.
     */
    private fun menuSaveToAlbum() {
        mVideoView.onVideoPause()
        val fileInfo = mFileInfo!!
        presenter.saveToAlbum(fileInfo)
    }

    /**
     * After saving, the save item is dropped from the menu, the new file info goes back with
     * result code 4 under "file_status", and playback restarts at the last position.
     */
    override fun onSaveToAlbumResult(fileInfo: DeviceFileInfo) {
        mAppToolbar!!.menu.clear()
        mAppToolbar!!.inflateMenu(R.menu.menu_share_crop)
        mFileInfo = fileInfo
        val intent = Intent().apply {
            putExtra("file_status", mFileInfo)
        }
        _mActivity.setResult(4, intent)
        GSYVideoManager.releaseAllVideos()
        mVideoView.setSeekOnStart(mCurPlayDuration)
        playConfig()
        mVideoView.startPlayLogic()
    }

    /**
     * Shows the download progress dialog; its dismissal triggers mDialogDismissListener.
     */
    override fun onStartDownloadCallback() {
        val preference = MediaDownloadDialogFrag()
        preference.dialogDismissListener = mDialogDismissListener
        preference.show(childFragmentManager, MediaDownloadDialogFrag::class.java.name)
    }

    /**
     * When isDownload is true, the alert's cancel button starts a download and clears mStartShare
     * so the finished file plays instead of being shared, while the sure button just plays the
     * stream.
     */
    override fun onUseDownload(isDownload: Boolean) {
        playConfig()
        if (isDownload) {
            CusAlert(_mActivity).apply {
                setCancelable(false)
                setTitle(R.string.alert)
                setMsg(R.string.download_4k_content)
                setCancelText(R.string.download_4k)
                setSureText(R.string.download_4k_ignore)
                setListener(object : CusAlert.ClickListener() {
                    override fun onCancelClicked(alert: CusAlert?) {
                        mStartShare = false
                        presenter.startDownload(mFileInfo!!)
                        alert?.dismiss()
                    }

                    override fun onSureClicked(alert: CusAlert?) {
                        mVideoView.startPlayLogic()
                        alert?.dismiss()
                    }
                })
                show()
            }
        } else {
            mVideoView.startPlayLogic()
        }
    }

    /**
     * With no local path, playback resumes or starts; with one, result code 2 is set, the file
     * info is replaced, the player rebuilt, and the file is shared or played depending on
     * mStartShare.
     */
    override fun onPlayResume(fileInfo: DeviceFileInfo) {
        val localPath = fileInfo.localPath
        if (localPath.isNullOrEmpty()) {
            if (mVideoView.isInPlayingState) {
                mVideoView.onVideoResume()
            } else {
                mVideoView.startPlayLogic()
            }
        } else {
            _mActivity.setResult(2)
            GSYVideoManager.releaseAllVideos()
            mFileInfo = fileInfo
            playConfig()
            if (mStartShare) presenter.shareFile(
                mFileInfo?.localPath!!,
                mFileInfo?.name!!
            ) else {
                mStartShare = true
                mVideoView.startPlayLogic()
            }
        }
    }

    /**
     * From Android N a content URI comes from the FileProvider whose authority is the package name
     * plus ".fileProvider"; earlier versions pass a file URI.
     */
    override fun onShareUrl(videoUrl: String) {
        val fileUrl = File(videoUrl)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                requireContext(), requireContext().packageName + ".fileProvider",
                fileUrl
            )
        } else {
            Uri.fromFile(fileUrl)
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "video/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent, getString(R.string.alert_share)))
    }

    /**
     * On success isLocked flips between 0 and 1, the menu is refreshed and the new state goes back
     * with result code 4; on failure only a message chosen by the current state is shown.
     */
    override fun onLockChangeResult(success: Boolean) {
        if (success) {
            if (mFileInfo!!.isLocked == 0) {
                mFileInfo!!.isLocked = 1
                ToastUtil.show(_mActivity, _mActivity.resources.getString(R.string.video_file_locked_succeed))
            } else {
                mFileInfo!!.isLocked = 0
                ToastUtil.show(_mActivity, _mActivity.resources.getString(R.string.video_file_unlock_succeed))
            }
            onShowLock()
            val intent = Intent().apply {
                putExtra("file_status", mFileInfo)
            }
            _mActivity.setResult(4, intent)
        } else {
            if (mFileInfo!!.isLocked == 0) {
                ToastUtil.show(_mActivity, _mActivity.resources.getString(R.string.video_file_locked_failed))
            } else {
                ToastUtil.show(_mActivity, _mActivity.resources.getString(R.string.video_file_unlock_failed))
            }
        }
    }

    /**
     * Swaps the toolbar to the lock or unlock menu based on the current isLocked value.
     */
    override fun onShowLock() {
        if (null == mFileInfo) return
        mAppToolbar!!.menu.clear()
        if (mFileInfo!!.isLocked == 0) {
            mAppToolbar!!.inflateMenu(R.menu.menu_more_lock)
        } else {
            mAppToolbar!!.inflateMenu(R.menu.menu_more_unlock)
        }
    }

    /**
     * Command "3020" with status "11" or "1" opens LivePreviewAct, reusing an existing instance
     * through CLEAR_TOP and SINGLE_TOP, and finishes this activity; other commands are ignored.
     */
    override fun onReceive(commonInfo: CommonInfo) {
        when (commonInfo.cmd) {
            "3020" -> {
                when (commonInfo.status) {
                    "11", "1" -> {
                        startActivity(Intent(requireActivity(), LivePreviewAct::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        })
                        _mActivity.finish()
                    }
                }
            }
        }
    }
}
