/*
 * Shows the media list as tabs, with a TabLayout and a ViewPager2 whose pages are MediaListFrag
 * children, and sends the edit, select-all, delete, download and copy/move actions to the
 * presenter of whichever child is on the current page. onCreate reads the remote flag and the disk
 * info. initView binds views, wires the listeners and asks for storage permission. A grant calls
 * presenter.loadTabs, whose result arrives in showTabList and fills the pager. The count from
 * showAction gates every bulk action, and mUseType, chosen in the action sheet, decides the
 * progress label and what children are told. Device messages in onReceive drive the copy/move
 * progress dialog and report finished files to the current child.
 */
package com.lornenex.app.sdk.ui.media

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.baidu.mapapi.SDKInitializer
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lornenex.app.lib.device.config.FileConstants
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.AppSdkState
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.control.entity.MediaControlInfo
import com.lornenex.app.sdk.mvp.media.MediaTabPresenter
import com.lornenex.app.sdk.mvp.media.MediaTabView
import com.lornenex.app.sdk.ui.dialog.CusAlert
import com.lordenor.lib.utils.BaseUtils
import com.lordenor.lib.widget.AppToolbar
import java.net.SocketTimeoutException

class MediaInfoFrag : BaseMVPFragment<MediaTabView, MediaTabPresenter>(), MediaTabView {

    /**
     * Read from the arguments in onCreate. It sets whether the download button shows, skips the
     * map SDK setup when true, and is passed to loadTabs and to each MediaListFrag the adapter
     * creates.
     */
    var mIsRemote: Boolean = false
    private var mMediaPagerAdapter: MediaPagerAdapter? = null
    private lateinit var view_pager_media: ViewPager2
    private lateinit var album_select_download: AppCompatButton
    private lateinit var album_more_action: AppCompatButton
    private lateinit var toolbar_media: AppToolbar
    private lateinit var album_selectall_toggle: AppCompatButton
    private lateinit var album_delete_selected: AppCompatButton
    private lateinit var tab_layout_media: TabLayout
    private lateinit var album_selector_helper: LinearLayout

    /**
     * 文件操作悬浮菜单
     */
    private var mFileOperationActionFrag: AlbumFileOperationActionFrag? = null

    /**
     * Flipped by the select-all button and overwritten by checkSelectAll. Its value picks the
     * button label: "select none" while true, "select all" while false.
     */
    private var mIsSelectAll: Boolean = false
    /**
     * Last selection count passed to showAction. When it is zero, the download, delete and more
     * buttons show the nothing-selected warning instead of acting.
     */
    private var mSelectNum: Int = 0
    private var mTvFileName: TextView? = null
    private var mTvFileTargetName: TextView? = null
    private var mFileProgress: ProgressBar? = null
    /**
     * Taken from the hosting activity's intent under DISK_INFO, not from the fragment arguments.
     * The more-action button, the entry point to copy and move, is shown only when this is
     * non-null, and those paths dereference it with !!.
     */
    private var mDiskInfo: DiskInfo? = null

    private var mUseType: Int = 4 // 复制(4),移动(3)
    /**
     * Progress dialog, built on first use by showFileOperationProgress and then reused.
     * hideFileProgress only dismisses it and never clears it.
     */
    private var mFileOperationAlert: AlertDialog? = null
    private var mFileView: View? = null

    /**
     * Toolbar edit/cancel text. Its selected state tracks edit mode as toggled from the toolbar.
     */
    private var mTvEdit: TextView? = null

    /**
     * Turning edit mode on changes only the label and shows the helper bar. Turning it off also
     * clears the selected flag, so the next toolbar tap enters edit mode again.
     */
    fun setEditEnable(editEnable: Boolean) {
        if (editEnable) {
            mTvEdit?.text = resources.getString(R.string.cancel)
            album_selector_helper?.visibility = View.VISIBLE
        } else {
            album_selector_helper?.visibility = View.GONE
            mTvEdit?.isSelected = editEnable
            mTvEdit?.text = resources.getString(R.string.album_edit)
        }
    }

    /**
     * Records the count only and changes no view. The buttons read it later when clicked.
     */
    fun showAction(num: Int) {
        mSelectNum = num
    }

    /**
     * Syncs the toggle to a state given from outside without pushing it to any child, unlike
     * setChildFragSelectedAll, which flips the state and sends it to the current page.
     */
    fun checkSelectAll(isAll: Boolean) {
        mIsSelectAll = isAll
        album_selectall_toggle.isSelected = mIsSelectAll
        album_selectall_toggle.text =
            if (mIsSelectAll) getString(R.string.album_edit_select_none) else getString(R.string.album_edit_select_all)
    }

    companion object {
        private const val IS_REMOTE: String = "is_remote"
        const val DISK_INFO: String = "disk_info"

        /**
         * Only the remote flag goes into the bundle. Disk info is read from the activity intent.
         */
        @JvmStatic
        fun newInstance(fileType: Boolean): MediaInfoFrag {
            val args = Bundle()
            args.putBoolean(
                IS_REMOTE,
                fileType
            )
            val fragment = MediaInfoFrag()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.frag_media
    }

    override fun initView() {
        super.initView()
        view_pager_media = findViewById(R.id.view_pager_media) as ViewPager2
        album_select_download = findViewById(R.id.album_select_download) as AppCompatButton
        album_more_action = findViewById(R.id.album_more_action) as AppCompatButton
        toolbar_media = findViewById(R.id.toolbar_media) as AppToolbar
        album_selectall_toggle = findViewById(R.id.album_selectall_toggle) as AppCompatButton
        album_delete_selected = findViewById(R.id.album_delete_selected) as AppCompatButton
        album_selector_helper = findViewById(R.id.album_selector_helper) as LinearLayout
        tab_layout_media = findViewById(R.id.tab_layout_media) as TabLayout
        // The adapter starts with no list, so the pager has zero pages until showTabList supplies
        // tabs.
        mMediaPagerAdapter = MediaPagerAdapter()
        view_pager_media.adapter = mMediaPagerAdapter
        album_select_download.visibility = if (mIsRemote) View.VISIBLE else View.GONE
        album_more_action.visibility =
            if (mDiskInfo != null) View.VISIBLE else View.GONE
        mTvEdit = toolbar_media.findViewById(R.id.tv_media_edit)
        // While the shared FileConstants.EDIT_MODE flag is set, the navigation icon leaves edit
        // mode instead of going back.
        toolbar_media.setNavigationOnClickListener {
            if (FileConstants.EDIT_MODE) {
                setChildFragEnable(false)
            } else {
                _mActivity.onBackPressedSupport()
            }
        }

        // Flips the selected state first, then sets the label from it and passes the same state to
        // the current child. Example: not selected → tap → selected, label "cancel", and the child
        // gets setEditEnabled(true).
        mTvEdit?.setOnClickListener {
            mTvEdit?.let {
                it.isSelected = !it.isSelected
            }
            if (mTvEdit!!.isSelected) {
                mTvEdit?.text = resources.getString(R.string.cancel)
            } else {
                mTvEdit?.isSelected = false
                mTvEdit?.text = resources.getString(R.string.album_edit)
            }
            setChildFragEnable(mTvEdit!!.isSelected)
        }

        album_selectall_toggle.setOnClickListener {
            setChildFragSelectedAll()
        }

        album_select_download.setOnClickListener {
            if (mSelectNum == 0) {
                showSelectNoneWarning()
            } else {
                setDownloadList()
            }

        }

        // Deletion runs only from the confirm button of this non-cancelable dialog. Cancel just
        // closes it.
        album_delete_selected.setOnClickListener {

            if (mSelectNum == 0) {
                showSelectNoneWarning()
            } else {
                val cusAlert = CusAlert(_mActivity)
                cusAlert.setTitle(R.string.alert_delete_confirm_hint)
                cusAlert.setMsg(R.string.alert_delete_warning)
                cusAlert.setSureText(R.string.album_edit_delete)
                cusAlert.setListener(object : CusAlert.ClickListener() {
                    override fun onCancelClicked(alert: CusAlert?) {
                        alert?.dismiss()
                    }

                    override fun onSureClicked(alert: CusAlert?) {
                        setChildFragDel()
                        alert?.dismiss()
                    }
                })
                cusAlert.setCancelable(false)
                cusAlert.show()
            }
        }

        album_more_action.setOnClickListener {
            if (mSelectNum == 0) {
                showSelectNoneWarning()
            } else {
                fileOperation()
            }
        }
        // Runs on every initView. Tabs load only from the grant callback in mFilePermission, so
        // nothing is shown until both permissions are granted.
        mFilePermission.launch(
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
        )
    }

    /**
     * Builds the action sheet once and keeps it. Any item click sets FLAG_KEEP_SCREEN_ON, which
     * only hideFileProgress clears. Copy sets mUseType to 4 and move sets it to 3 before starting.
     * Other item ids just dismiss the sheet.
     */
    private fun fileOperation() {
        if (mFileOperationActionFrag == null) {
            mFileOperationActionFrag = AlbumFileOperationActionFrag()
            mFileOperationActionFrag?.mClickCallback = (object : AlbumFileOperationActionFrag.ActionItemCallback {
                override fun onDialogItemClick(item: AlbumFileOperationActionFrag.ActionItem) {
                    _mActivity.window.addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    )
                    when (item.itemId) {
                        R.id.file_copy -> {
                            mUseType = 4
                            fileOperation(false)
                        }
                        R.id.file_move -> {
                            mUseType = 3
                            fileOperation(false)
                        }
                    }
                    mFileOperationActionFrag!!.dismiss()
                }
            })
        }
        mFileOperationActionFrag?.show(childFragmentManager, "AlbumFileOperationActionFrag")
    }

    /**
     * Uses up the back press while in edit mode, so the first back only leaves edit mode.
     */
    override fun onBackPressedSupport(): Boolean {
        if (FileConstants.EDIT_MODE) {
            setChildFragEnable(false)
            return true
        }
        return super.onBackPressedSupport()
    }

    override fun userListener(): Boolean {
        return true
    }

    /**
     * Both mIsRemote and mDiskInfo are set here, and initView reads them to decide button
     * visibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIsRemote = arguments?.getBoolean(IS_REMOTE, false) ?: false
        mDiskInfo = _mActivity.intent.getParcelableExtra(DISK_INFO)
    }

    /**
     * 设置子Fragment的编辑模式。
     *
     * @param enable 是否开启编辑模式
     * 该函数用于启用或禁用子Fragment的编辑模式，具体功能取决于子Fragment的实现。
     */
    private fun setChildFragEnable(enable: Boolean) {
        // Child fragments of the pager are scanned in order, and each MediaListFrag whose
        // currentItem equals the pager's current page gets the call. The loop does not stop at a
        // match. Example: pages 0, 1 and 2 alive with the pager on 1: only page 1 changes mode.
        // Any exception is printed and dropped.
        try {
            val size: Int = childFragmentManager.fragments.size
            if (size > 0) {
                var i = 0
                do {
                    val nextIndex = i + 1
                    val frag: Fragment = childFragmentManager.fragments[i]
                    if (frag is MediaListFrag) {
                        if (view_pager_media.currentItem == frag.currentItem) {
                            frag.presenter.setEditEnabled(enable)
                        }
                    }
                    i = nextIndex
                } while (nextIndex < size)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 切换全选状态，并同步到当前页的子Fragment。
     */
    private fun setChildFragSelectedAll() {
        try {
            // The flag is flipped and the button updated before the search, so the UI changes even
            // if no child matches. The loop returns after the first matching child.
            mIsSelectAll = !mIsSelectAll
            album_selectall_toggle.isSelected = mIsSelectAll
            album_selectall_toggle.text = if (mIsSelectAll) getString(R.string.album_edit_select_none) else getString(R.string.album_edit_select_all)
            val size: Int = childFragmentManager.fragments.size
            if (size > 0) {
                var i = 0
                do {
                    val nextIndex = i + 1
                    val frag: Fragment = childFragmentManager.fragments[i]
                    if (frag is MediaListFrag) {
                        if (view_pager_media.currentItem == frag.currentItem) {
                            frag.presenter.setSelectAll(mIsSelectAll)
                            return
                        }
                    }
                    i = nextIndex
                } while (nextIndex < size)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置子Fragment的删除列表。
     * 该函数用于设置子Fragment的删除列表，具体功能取决于子Fragment的实现。
     */
    private fun setChildFragDel() {
        // Same current-page match as setChildFragEnable. Only the visible tab's presenter deletes
        // its selected files.
        try {
            val size: Int = childFragmentManager.fragments.size
            if (size > 0) {
                var i = 0
                do {
                    val nextIndex = i + 1
                    val frag: Fragment = childFragmentManager.fragments[i]
                    if (frag is MediaListFrag) {
                        if (view_pager_media.currentItem == frag.currentItem) {
                            frag.presenter.deleteSelectedFiles()
                        }
                    }
                    i = nextIndex
                } while (nextIndex < size)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置子Fragment的下载列表。
     * 该函数用于设置子Fragment的下载列表，具体功能取决于子Fragment的实现。
     */
    private fun setDownloadList() {
        // Starts the download on the presenter of the visible tab only. It is reached only when
        // mSelectNum is non-zero.
        try {
            val size: Int = childFragmentManager.fragments.size
            if (size > 0) {
                var i = 0
                do {
                    val nextIndex = i + 1
                    val frag: Fragment = childFragmentManager.fragments[i]
                    if (frag is MediaListFrag) {
                        if (view_pager_media.currentItem == frag.currentItem) {
                            frag.presenter.startDownload()
                        }
                    }
                    i = nextIndex
                } while (nextIndex < size)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 显示文件移动和复制进度
     * @param fileName 文件名
     * @param msg 进度
     */
    private fun showFileOperationProgress(fileName: String, msg: String) {
        // The first call inflates the dialog view and keeps references to its name, target and
        // progress views. Later calls only refresh the text. Its cancel text calls
        // fileOperation(true) to stop the running job.
        if (mFileOperationAlert == null) {
            mFileOperationAlert = AlertDialog.Builder(_mActivity, R.style.style_load_dialog).create()
            val inflater: LayoutInflater = LayoutInflater.from(_mActivity)
            mFileView = inflater.inflate(R.layout.dialog_file_move_copy, null)
            mTvFileName = mFileView?.findViewById(R.id.file_name)
            val mCleatText: TextView? = mFileView?.findViewById(R.id.download_cancel)
            mFileProgress = mFileView?.findViewById(R.id.file_progressBar)
            mTvFileTargetName = mFileView?.findViewById(R.id.tv_file_target)
            mCleatText?.setOnClickListener(View.OnClickListener {
                fileOperation(true)
            })
        }
        mTvFileName?.text = fileName
        // mUseType 4 gives the copy label, and any other value gives the move label.
        val operation: String = if (mUseType == 4) {
            resources.getString(R.string.file_copy_to)
        } else {
            resources.getString(R.string.file_Move_to)
        }
        // Target line made from the operation label, the target disk name and msg, with full-width
        // colon and brackets. This needs mDiskInfo to be non-null.
        mTvFileTargetName?.text = String.format("%s：%s（%s）", operation, mDiskInfo!!.targetDiskName, msg)
        // Each new file starts at zero. Progress rises through the 8015 messages handled in
        // onReceive.
        mFileProgress?.progress = 0
        // Shown only when not already visible. setContentView is called after show(), once the
        // AlertDialog has built its own layout, so the custom view replaces it.
        if (mFileOperationAlert != null && !mFileOperationAlert!!.isShowing) {
            mFileOperationAlert?.setOnDismissListener { }
            mFileOperationAlert?.show()
            mFileOperationAlert?.setCancelable(false)
            mFileOperationAlert?.setContentView(mFileView!!)
        }
    }

    /**
     * 执行或停止文件移动和复制
     * @param stop 为 true 时停止，否则按 mUseType 移动或复制
     */
    private fun fileOperation(stop: Boolean) {
        // Acts on the first child matching the current page and returns. A stop call hands the
        // disk info to stopFile, and otherwise moveOrCopyFiles receives the disk info plus
        // mUseType, so copy versus move depends on the last action-sheet choice.
        try {
            val size: Int = childFragmentManager.fragments.size
            if (size > 0) {
                var i = 0
                do {
                    val nextIndex = i + 1
                    val frag: Fragment = childFragmentManager.fragments[i]
                    if (frag is MediaListFrag) {
                        if (view_pager_media.currentItem == frag.currentItem) {
                            if (stop) {
                                frag.presenter.stopFile(mDiskInfo!!)
                                return
                            } else {
                                frag.presenter.moveOrCopyFiles(mDiskInfo!!, mUseType)
                                return
                            }
                        }
                    }
                    i = nextIndex
                } while (nextIndex < size)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 处理设备消息：3020 状态为 11 或 1 时退出页面，8015 更新文件移动和复制进度
     * @param commonInfo 设备消息
     */
    override fun onReceive(commonInfo: CommonInfo) {
        // Each message goes to the base class first. The 3020 branch and the 8015 branch are
        // checked on their own, not as else-if.
        super.onReceive(commonInfo)
        if (commonInfo.cmd == "3020") {
            when (commonInfo.status) {
                "11", "1" -> {
                    _mActivity.onBackPressedSupport()
                }
            }
        }
        if (commonInfo.cmd == "8015") {
            try {
                // A value that does not parse throws, and the catch below drops it, leaving
                // progress unchanged. Exactly 100 counts as one file done, with the message's
                // string passed on as the new path.
                val value: Int = commonInfo.value.toInt()
                mFileProgress?.progress = value
                if (value == 100) {
                    notifyMoveOrCopyFileState(commonInfo.string)
                }
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 通知移动或复制文件状态
     * @param newPath 文件路径
     */
    private fun notifyMoveOrCopyFileState(newPath: String) {
        // Sends the finished path and mUseType to the current page's presenter, so it can tell a
        // copied file from a moved one.
        try {
            val size: Int = childFragmentManager.fragments.size
            if (size > 0) {
                var i = 0
                do {
                    val nextIndex = i + 1
                    val frag: Fragment = childFragmentManager.fragments[i]
                    if (frag is MediaListFrag) {
                        if (view_pager_media.currentItem == frag.currentItem) {
                            frag.presenter.notifyFileState(newPath, mUseType)
                        }
                    }
                    i = nextIndex
                } while (nextIndex < size)
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Closes the progress dialog and clears the keep-screen-on flag set when the action sheet item
     * was chosen.
     */
    fun hideFileProgress() {
        mFileOperationAlert?.dismiss()
        _mActivity.window.clearFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    fun showFileProgress(fileName: String, execProgress: String) {
        showFileOperationProgress(fileName, execProgress)
    }

    /**
     * Setting mList calls notifyDataSetChanged in the adapter setter. The mediator labels each tab
     * from the tabName at the same list position.
     */
    override fun showTabList(list: List<MediaControlInfo>) {
        mMediaPagerAdapter?.mList = list;
        TabLayoutMediator(tab_layout_media, view_pager_media) { tab, position ->
            tab.text = list[position].tabName
        }.attach()
    }

    /**
     * Registered as a property so it exists before the fragment starts. Whatever the result code
     * on return from app settings, it asks for the permissions again, so the grant or deny path
     * runs once more.
     */
    private val mPermissionIntent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        mFilePermission.launch(
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
        )
    }

    /**
     * Both READ and WRITE must be true to load tabs. A null result or any missing grant shows the
     * explanation dialog.
     */
    private val mFilePermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result == null) {
            showPermissionDialog()
        } else if (result["android.permission.READ_EXTERNAL_STORAGE"] == true
            && result["android.permission.WRITE_EXTERNAL_STORAGE"] == true) {//获得权限
            // The sdkInited flag is set before initialize runs, so later grants from either tab
            // type skip the map setup.
            if (!mIsRemote && !AppSdkState.sdkInited) { // 本地部分需要初始化百度地图
                AppSdkState.sdkInited = true
                SDKInitializer.initialize(BaseUtils.getContext())
            }
            presenter.loadTabs(mIsRemote)
        } else {
            showPermissionDialog()
        }
    }

    /* 权限提示弹窗 */
    private fun showPermissionDialog() {
        // The message template is filled with the app name. The negative button finishes the host
        // activity. The positive button opens this app's system settings page through
        // mPermissionIntent, so coming back asks again.
        val dialog = AlertDialog.Builder(_mActivity)
        val format: String =
            _mActivity.resources.getString(R.string.txt_permission_denine)
                .format(_mActivity.resources.getString(R.string.app_name))
        dialog.setMessage(format)
            .setNegativeButton(R.string.txt_permission_cancel) { dialog, i ->
                dialog.dismiss()
                _mActivity.finish()
            }
            .setPositiveButton(R.string.txt_permission_open) { dialog, i ->
                //打开系统设置设置权限
                dialog.dismiss()
                val packageURI = Uri.parse("package:${_mActivity.packageName}")
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI)
                mPermissionIntent.launch(intent)
            }
            .show()
    }

    /**
     * The presenter is built with the host activity. loadTabs and the error callbacks come through
     * it.
     */
    override fun createPresenter(): MediaTabPresenter {
        return MediaTabPresenter(_mActivity)
    }

    /**
     * Declared inner so createFragment can read the outer mIsRemote for each page.
     */
    inner class MediaPagerAdapter: FragmentStateAdapter(this) {

        /**
         * Any assignment, null included, calls notifyDataSetChanged so the pager rebuilds its
         * pages.
         */
        var mList: List<MediaControlInfo>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int {
            return mList?.size ?: 0
        }

        override fun createFragment(position: Int): Fragment {
            // Only called when getItemCount is above zero, which happens only when mList is
            // non-null, so the !! holds. The page is keyed by the tab's tabId.
            return MediaListFrag.newInstance(mList!![position].tabId, mIsRemote)
        }
    }

    /**
     * A socket timeout leaves the page through the activity's back handling. Other errors go to
     * the base handler.
     */
    override fun showError(code: Int, msg: String?, e: Throwable?) {
        if (e is SocketTimeoutException) {
            _mActivity.onBackPressedSupport()
        } else {
            super.showError(code, msg, e)
        }
    }

    /**
     * 显示提示对话框，提示用户重新选择。
     */
    private fun showSelectNoneWarning(){
        // Non-cancelable choice. The cancel button leaves edit mode on the current page, while the
        // confirm button only closes the alert so the user can pick again.
        val cusAlert = CusAlert(_mActivity)
        cusAlert.setTitle(R.string.alert_select_nothing_hint)
        cusAlert.setCancelText(R.string.alert_exit_edit_mode)
        cusAlert.setSureText(R.string.alert_reselect)
        cusAlert.setListener(object : CusAlert.ClickListener() {
            override fun onCancelClicked(alert: CusAlert?) {
                setChildFragEnable(false)
                alert?.dismiss()
            }

            override fun onSureClicked(alert: CusAlert?) {
                alert?.dismiss()
            }
        })
        cusAlert.setCancelable(false)
        cusAlert.show()
    }
}
