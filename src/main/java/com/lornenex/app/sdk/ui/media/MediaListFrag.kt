/*
 * Shows a three-column grid of device media files, either local or remote, and relays the user's
 * actions to MediaFilePresenter. The presenter answers through the MediaFileView callbacks below.
 * Edit mode, selection counts and file progress are passed up to the parent MediaInfoFrag. A
 * pull-to-refresh asks the presenter to load the list again, and a tap on an item either toggles
 * its selection or opens a player or preview whose result decides what gets refreshed. On Android
 * Q and above, a recoverable delete failure becomes a system permission prompt, and granting it
 * makes the presenter retry the deletion.
 */
package com.lornenex.app.sdk.ui.media

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.lornenex.app.lib.device.config.FileConstants
import com.lornenex.app.lib.device.exception.EmptyListException
import com.lornenex.app.lib.device.exception.FileOperationException
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.listener.DismissListener
import com.lornenex.app.sdk.listener.ItemClickListener
import com.lornenex.app.sdk.mvp.media.MediaFilePresenter
import com.lornenex.app.sdk.mvp.media.MediaFileView
import com.lornenex.app.sdk.ui.dialog.CusAlert
import com.lornenex.app.sdk.ui.preview.PhotoPreviewAct
import com.lornenex.app.sdk.ui.preview.UcamPlayerAct
import com.lornenex.app.sdk.util.ToastUtil
import com.lornenex.app.sdk.widget.MediaGridLayoutDivider
import java.net.SocketTimeoutException

class MediaListFrag : BaseMVPFragment<MediaFileView, MediaFilePresenter>(), MediaFileView {
    /**
     * Both fields are read from the fragment arguments in onCreate, which runs before initView, so
     * the adapter and every loadMediaList call see the values passed to newInstance.
     */
    private var mMediaType = 0
    private var mIsRemote = false
    private lateinit var recycler_view_media_list: RecyclerView
    private lateinit var refresh_layout: SmartRefreshLayout
    private lateinit var mGridLayoutManager: GridLayoutManager
    private var mMediaListAdapter: MediaListAdapter? = null

    // Date header rows span the whole row
    private val spanSizeLookup: GridLayoutManager.SpanSizeLookup by lazy {
        // Rows with viewType 1 or 3 take all 3 spans and every other row takes one cell. For
        // example, a viewType 1 row fills its own line and three viewType 0 rows then share the
        // next line. Before the adapter exists, each position gets 3 spans.
        object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return mMediaListAdapter?.let {
                    when ((it.list[position] as DeviceFileInfo).viewType) {
                        1, 3 -> 3
                        else -> 1
                    }
                } ?: 3
            }
        }
    }

    /**
     * postValue lets showError deliver the sender from any thread. The observer registered in
     * onLazyInitView launches it, and a null value is ignored.
     */
    private val _permissionNeededForDelete = MutableLiveData<IntentSender?>()
    override fun createPresenter(): MediaFilePresenter {
        return MediaFilePresenter(_mActivity)
    }

    override fun getLayout(): Int {
        return R.layout.frag_media_list
    }

    override fun initView() {
        super.initView()
        recycler_view_media_list = findViewById(R.id.recycler_view_media_list)
        refresh_layout = findViewById(R.id.refresh_layout)
        mGridLayoutManager = GridLayoutManager(_mActivity, 3, RecyclerView.VERTICAL, false)
        recycler_view_media_list.layoutManager = mGridLayoutManager
        // This must run after onCreate, because the adapter captures the remote flag and media
        // type at construction.
        mMediaListAdapter = MediaListAdapter(mIsRemote, mMediaType, this)
        mMediaListAdapter!!.itemClickListener = mItemClickListener
        recycler_view_media_list.adapter = mMediaListAdapter
        recycler_view_media_list.setHasFixedSize(true)
        recycler_view_media_list.addItemDecoration(MediaGridLayoutDivider(_mActivity))
        // The refresh header is only dismissed when the presenter reports loading code 47 as
        // hidden in showLoading.
        refresh_layout.setOnRefreshListener { presenter.loadMediaList(mIsRemote, mMediaType) }
        mGridLayoutManager.spanSizeLookup = spanSizeLookup
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // autoRefresh fires the refresh listener, so the first list load happens on lazy init
        // rather than when the view is built.
        refresh_layout.autoRefresh()
        _permissionNeededForDelete.observe(this) { intentSender: IntentSender? ->
            if (null != intentSender) {
                // The outcome arrives in onActivityResult under DELETE_PERMISSION_REQUEST.
                startIntentSenderForResult(intentSender, DELETE_PERMISSION_REQUEST, null, 0, 0, 0, null)
            }
        }
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Leaving the page turns editing off, but only when the shared edit flag is currently set.
        if (FileConstants.EDIT_MODE) {
            presenter.setEditEnabled(false)
        }
    }

    override fun showMediaList(arrayList: List<DeviceFileInfo>) {
        mMediaListAdapter?.addNewData(arrayList)
    }

    override fun refreshList(arrayList: List<DeviceFileInfo>) {
        mMediaListAdapter?.setDataList(arrayList)
    }

    /**
     * enable true means edit mode is on, so pull-to-refresh is disabled until editing ends.
     */
    override fun onNotifyList(enable: Boolean) {
        refresh_layout.setEnableRefresh(!enable)
        (parentFragment as MediaInfoFrag).setEditEnable(enable)
        // Every row is rebound because the selection controls of all items change with the mode.
        mMediaListAdapter?.notifyDataSetChanged()
    }

    override fun onNotifyItem(deviceFileInfo: DeviceFileInfo) {
        mMediaListAdapter?.setData(deviceFileInfo)
    }

    override fun onStartDownloadCallback() {
        val mediaDownloadDialogFrag = MediaDownloadDialogFrag()
        mediaDownloadDialogFrag.dialogDismissListener = mDialogDismissListener
        mediaDownloadDialogFrag.show(childFragmentManager, MediaDownloadDialogFrag::class.java.name)
    }

    override fun onNotifyShowSelectedNum(num: Int) {
        (parentFragment as MediaInfoFrag).showAction(num)
    }

    override fun onNotifyListCheckSelectedAll(isAll: Boolean) {
        (parentFragment as MediaInfoFrag).checkSelectAll(isAll)
        mMediaListAdapter?.notifyDataSetChanged()
    }

    override fun onFileOperationProgress(fileName: String, execProgress: String) {
        (parentFragment as MediaInfoFrag).showFileProgress(fileName, execProgress)
    }

    override fun onFileComplete() {
        (parentFragment as MediaInfoFrag).hideFileProgress()
    }

    /**
     * For code 47 only the hide event matters: it ends the refresh animation and a show request is
     * ignored. Other codes fall through to the base handling.
     */
    override fun showLoading(loading: Int, isShow: Boolean) {
        when (loading) {
            47 -> {
                if (!isShow) {
                    refresh_layout.finishRefresh()
                }
            }
            else -> {
                super.showLoading(loading, isShow)
            }
        }
    }

    override fun onEnableRefresh(enable: Boolean) {
        refresh_layout.setEnableRefresh(enable)
    }

    override fun showError(errorCode: Int, throwableContent: String?, throwable: Throwable?) {
        when (throwable) {
            is SocketTimeoutException -> {
                // A network timeout sends the user back to the home screen instead of showing an
                // error.
                backHome()
            }

            is EmptyListException -> {
                (parentFragment as MediaInfoFrag).setEditEnable(false)
            }

            is FileOperationException -> {
                ToastUtil.show(_mActivity, _mActivity.resources.getString(R.string.memory_full))
            }

            is SecurityException -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and above, a SecurityException that is not recoverable is rethrown.
                    // Below Q, every SecurityException is dropped without feedback.
                    val recoverableSecurityException = throwable as? RecoverableSecurityException ?: throw throwable
                    // The user action's intent sender is handed to the LiveData observer, which
                    // starts the system consent dialog.
                    _permissionNeededForDelete.postValue(recoverableSecurityException.userAction.actionIntent.intentSender)
                }
            }

            else -> {
                super.showError(errorCode, throwableContent, throwable)
            }
        }
    }

    override fun onDeleteError() {
        // A single-button alert whose button only closes it.
        val mCusAlert = CusAlert(_mActivity, layoutRes = R.layout.layout_alert_base_one)
        val str = resources.getString(R.string.alert_delete_failure_locked)
        mCusAlert.setTitle(str)
        mCusAlert.setSureText(R.string.sure)
        mCusAlert.setListener(object : CusAlert.ClickListener() {
            override fun onBtClicked(alert: CusAlert?) {
                alert?.dismiss()
            }
        })
        mCusAlert.show()
    }

    private val mItemClickListener: ItemClickListener<DeviceFileInfo> by lazy {
        object : ItemClickListener<DeviceFileInfo> {
            override fun onItemClick(deviceFileInfo: DeviceFileInfo, position: Int, view: View) {
                // In selection mode a tap toggles the item through the presenter instead of
                // opening it.
                if (deviceFileInfo.enableSelector) {
                    presenter.selectItem(deviceFileInfo)
                } else {
                    // The clicked item is kept so that the launcher callback can refresh just this
                    // file's state when a result comes back.
                    mClickFileInfo = deviceFileInfo
                    // fileType 0 opens the video player, and any other type opens the photo
                    // preview.
                    if (deviceFileInfo.fileType == 0) {
                        if (deviceFileInfo.localPath.isNullOrEmpty()) {
                            // With no local path, the Ijk player manager is set before launching.
                            // With a local path the presenter's startFileControl runs instead and
                            // the player manager is left unchanged.
                            PlayerFactory.setPlayManager(IjkPlayerManager::class.java)
                        } else {
                            presenter.startFileControl()
                        }
                        val intent = Intent(_mActivity, UcamPlayerAct::class.java)
                        intent.putExtra("media_info", deviceFileInfo)
                        intent.putExtra("remote_info", mIsRemote)
                        // Both screens go through the same launcher, so their result codes are
                        // handled in one place.
                        mYQPlayerRequest.launch(intent)
                    } else {
                        val intent = Intent(_mActivity, PhotoPreviewAct::class.java)
                        intent.putExtra("media_info", deviceFileInfo)
                        mYQPlayerRequest.launch(intent)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an approved delete request retries the deletion. A cancelled prompt leaves the
        // files untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == DELETE_PERMISSION_REQUEST) {
            // Delete permission has been granted since the pending intent was completed.
            presenter.deleteLocalFiles()
        }
    }

    override fun onRemoveItem(deviceFileInfo: DeviceFileInfo) {
        mMediaListAdapter?.removeData(deviceFileInfo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to media type 0 and a non-remote list.
        mMediaType = arguments?.getInt(MEDIA_TYPE, 0) ?: 0
        mIsRemote = arguments?.getBoolean(FILE_TYPE, false) ?: false
    }

    /**
     * 控制播放页跳转标记
     */
    private var mClickFileInfo: DeviceFileInfo? = null

    /**
     * This is registered as a property initializer because registerForActivityResult must be
     * called before the fragment is started. RESULT_OK reloads the whole list, result codes 2 and
     * 4 refresh only the last clicked item, and any other code is ignored.
     */
    val mYQPlayerRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    refresh_layout.autoRefresh()
                }
                RESULT_DOWNLOAD,RESULT_FILE_STATUS -> {
                    mClickFileInfo?.let {
                        presenter.refreshFileState(it)
                    }
                }
                else -> {}
            }
        }

    private val mDialogDismissListener: DismissListener by lazy {
        object : DismissListener {
            override fun onDismiss() {
                // Closing the download dialog makes the presenter re-read the download state of
                // the items.
                presenter.refreshDownloadStates()
            }
        }
    }

    /**
     * This exposes the media type that was passed to newInstance.
     */
    val currentItem
        get() = mMediaType

    companion object {
        private const val TAG = "MediaListFrag"
        private const val MEDIA_TYPE = "media_type"
        private const val FILE_TYPE = "file_type"
        const val EXTRA_FILE_STATUS = "file_status"
        const val RESULT_DOWNLOAD = 2
        const val RESULT_FILE_STATUS = 4
        /**
         * The request code for the delete consent dialog, matched in onActivityResult.
         */
        private const val DELETE_PERMISSION_REQUEST = 0x1033

        @JvmStatic
        fun newInstance(mediaType: Int, fileType: Boolean = false): MediaListFrag {
            val fragment = MediaListFrag()
            val args = Bundle()
            args.putInt(MEDIA_TYPE, mediaType)
            args.putBoolean(FILE_TYPE, fileType)
            fragment.arguments = args
            return fragment
        }
    }
}
