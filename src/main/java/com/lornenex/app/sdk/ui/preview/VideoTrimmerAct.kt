/*
 * Lets the user choose a time window of a video, play it looped inside that window, then have the
 * presenter crop it and share or return the result. The path and file name come from intent
 * extras. On Android Q and above, a path outside the app's package is first passed to
 * presenter.loadVideoUrl, whose onVideoUrl callback starts playback. The cut bar listener writes
 * mCutStart and mCutRange, which the progress listener uses for looping, updateTime displays and
 * the Done button sends to cropVideo. Playback follows the activity lifecycle and is released in
 * onDestroy.
 */
@file:JvmName("VideoTrimmerActKt")

package com.lornenex.app.sdk.ui.preview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.lornenex.app.lib.media.view.VideoCutViewBar
import com.lornenex.app.lib.player.view.YQCropVideoView
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMvpActivity
import com.lornenex.app.sdk.mvp.media.VideoTrimmerPresenter
import com.lornenex.app.sdk.mvp.media.VideoTrimmerView
import com.lornenex.app.sdk.ui.media.MediaInfoAct
import com.lornenex.app.sdk.util.TimeFormatUtil
import com.lornenex.app.sdk.util.ToastUtil
import java.io.File

private const val TAG = "VideoCutAct"
/**
 * Both extras must be present: onCreate dereferences each with !!, so a missing key throws, while
 * missing extras only finish the activity.
 */
const val VIDEO_PATH_KEY = "video-file-path"
const val VIDEO_NAME = "video_file_name"
const val VIDEO_TRIM_REQUEST_CODE = 0x1

class VideoTrimmerAct : BaseMvpActivity<VideoTrimmerView, VideoTrimmerPresenter>(),
    VideoTrimmerView {

    private var mVideoCutViewBar: VideoCutViewBar? = null
    private lateinit var mEditVideoView: YQCropVideoView
    private lateinit var mBtnDone: Button
    private lateinit var mBtnSkip: Button
    private lateinit var mBtnBack: Button
    private lateinit var mTvStartTime: TextView
    private lateinit var mTvEndTime: TextView

    private var mVideoPath = ""
    private var mFileName = ""
    private var alertDialog: AlertDialog? = null

    /**
     * Trim window in milliseconds: the start offset and the length, with the end being start plus
     * range. The range defaults to 15000 ms until the cut bar reports one, so a start of 5000
     * gives an end of 20000.
     */
    private var mCutStart: Long = 0
    private var mCutRange: Long = 15000L

    /**
     * Builds the dialog only once. It is not cancelable, so only the close icon or
     * showLoading(false) dismisses it.
     */
    private fun initDialog() {
        if (alertDialog == null) {
            val progressDialogView = LayoutInflater.from(this)
                .inflate(R.layout.layout_progress_alert_dialog, null, false)
            val tvDialogTitle = progressDialogView.findViewById<TextView>(R.id.tv_dialog_title)
            val audDialogClose = progressDialogView.findViewById<ImageView>(R.id.iv_dialog_close)
            audDialogClose.setOnClickListener {
                alertDialog?.dismiss()
            }
            tvDialogTitle.text = resources.getString(R.string.show_loading)
            alertDialog = AlertDialog.Builder(this).create()
            alertDialog?.setCancelable(false)
            alertDialog?.setView(progressDialogView)
            alertDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }

    }

    /**
     * Touching the bar pauses playback. Each change seeks the player to the new start, resumes it
     * and refreshes the labels. onTouchChange moves only the start and keeps the current range.
     */
    private val mOnVideoCropViewBarListener = object : VideoCutViewBar.OnVideoCropViewBarListener {
        override fun onError(error: String) {}
        override fun onTouchDown() {
            GSYVideoManager.onPause()
        }

        override fun onTouchUp() {

        }

        override fun onRangeChange(time: Long, range: Long) {
            mCutStart = time
            mCutRange = range
            mEditVideoView.seekTo(mCutStart)
            GSYVideoManager.onResume(true)
            updateTime()
        }

        override fun onTouchChange(time: Long) {
            mCutStart = time
            mEditVideoView.seekTo(mCutStart)
            GSYVideoManager.onResume(true)
            updateTime()
        }
    }

    /**
     * Can be reached two ways: directly from onCreate, or from onVideoUrl once the presenter has
     * resolved a playable path. The listener is attached before playback starts.
     */
    private fun initVideo() {
        mVideoCutViewBar?.load()
        mVideoCutViewBar?.setVideoPath(mVideoPath)
        mVideoCutViewBar?.setOnVideoCropViewBarListener(mOnVideoCropViewBarListener)
        initVideoConfig()
    }

    override fun createPresenter(): VideoTrimmerPresenter {
        return VideoTrimmerPresenter(this)
    }

    /**
     * The loading argument is ignored. alertDialog is dereferenced with !!, so initDialog must
     * have run first, as onCreate does.
     */
    override fun showLoading(loading: Int, isShow: Boolean) {
        if (isShow) {
            if (!alertDialog!!.isShowing)
                alertDialog!!.show()
        } else {
            alertDialog!!.dismiss()
        }
    }

    private fun initVideoConfig() {
        // 加载封面
        val imageView = ImageView(this)
        // Loads the video path into a fresh ImageView that the builder uses as the cover shown
        // before playback.
        Glide.with(this).load(mVideoPath).fitCenter().into(imageView)
        val builder = GSYVideoOptionBuilder()
        builder
            .setUrl(mVideoPath)
            .setThumbImageView(imageView)
            .setIsTouchWiget(false)
            .setIsTouchWigetFull(false)
            .setNeedShowWifiTip(false)
            .setCacheWithPlay(true)
            .setLooping(true)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onClickStartError(url: String?, vararg objects: Any?) {
                    super.onClickStartError(url, *objects)
                }

                // After a playback error, restarts playback from the current window start.
                override fun onPlayError(url: String?, vararg objects: Any?) {
                    super.onPlayError(url, *objects)
                    mEditVideoView.setSeekOnStart(mCutStart)
                    mEditVideoView.startPlayLogic()
                }

                override fun onPrepared(url: String?, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    updateTime()
                }
            })
            .setGSYVideoProgressListener { _, _, currentPosition, _ ->
                if (currentPosition >= mCutRange + mCutStart) {
                    if (mCutStart == 0L)
                        mEditVideoView.seekTo(1)
                    else
                        mEditVideoView.seekTo(mCutStart)
                    GSYVideoManager.onResume(true)
                }
            }.build(mEditVideoView)
        mEditVideoView.startPlayLogic()
    }

    private fun share(filePath: String) {
        val file = File(filePath)
        val muri: Uri = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                //如果在Android7.0以上,使用FileProvider获取Uri
                FileProvider.getUriForFile(
                    this, this.packageName + ".fileProvider", file
                )
            }
            else -> {
                Uri.fromFile(file)
            }
        }
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "video/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, muri)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.alert_share)))
        finish()
    }

    /**
     * Integer division truncates to whole seconds: a start of 3500 with a range of 15000 shows 3
     * and 18.
     */
    private fun updateTime() {
        mTvStartTime.text = TimeFormatUtil.formatTime(mCutStart / 1000)
        mTvEndTime.text = TimeFormatUtil.formatTime((mCutStart + mCutRange) / 1000)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_layout_video_trimmer)
        initDialog()
        mVideoCutViewBar = findViewById(R.id.video_crop_view_bar)
        mEditVideoView = findViewById(R.id.video_view_trimmer)
        mTvStartTime = findViewById(R.id.tv_start_time)
        mTvEndTime = findViewById(R.id.tv_end_time)
        mBtnDone = findViewById(R.id.finishBtn)
        mBtnSkip = findViewById(R.id.btn_skip)
        mBtnBack = findViewById(R.id.cancelBtn)
        // If there are no extras, the activity finishes and returns before any player setup.
        intent.extras?.apply {
            mVideoPath = this.getString(VIDEO_PATH_KEY)!!
            mFileName = this.getString(VIDEO_NAME)!!
        } ?: run {
            finish()
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //路径不在应用目录内时，先由presenter获取可播放的地址
            if (mVideoPath.contains(packageName, true)) {
                initVideo()
            } else {
                presenter.loadVideoUrl(mVideoPath, mFileName)
            }
        } else {
            initVideo()
        }

        // Pauses playback and asks the presenter to crop from start to start plus range.
        // Completion arrives in onVideoEditOver.
        mBtnDone.setOnClickListener {
            GSYVideoManager.onPause()
            presenter.cropVideo(mVideoPath, mCutStart, mCutStart + mCutRange)
        }

        // Skipping shares the untrimmed source file.
        mBtnSkip.setOnClickListener {
            share(mVideoPath)
        }

        mBtnBack.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the cut bar and drops the reference, then releases every GSY player.
        mVideoCutViewBar?.release()
        mVideoCutViewBar = null
        // 停止video播放
        GSYVideoManager.releaseAllVideos()
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume()
    }

    /**
     * Reports RESULT_OK. For one specific package name, it returns to MediaInfoAct with
     * tag_is_remote set to false. Otherwise it shares the cropped output, which also finishes this
     * activity.
     */
    override fun onVideoEditOver(videoSource: String) {
        ToastUtil.showToast(this, resources.getString(R.string.finish))
        setResult(Activity.RESULT_OK)
        //返回媒体列表.
        if (packageName == "com.example.client") {
            startActivity(
                Intent(this, MediaInfoAct::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("tag_is_remote", false)
            )
        } else {
            share(videoSource)
        }
    }

    override fun onVideoUrl(videoSource: String) {
        // Replaces the intent path with the playable source resolved by the presenter before
        // initVideo uses it.
        mVideoPath = videoSource
        initVideo()
    }
}
