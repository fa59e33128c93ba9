/*
 * Pages through device photos in a ViewPager, starting from the file passed in the activity's
 * "media_info" extra. The presenter's loadPhotoList returns the list and the start position, and
 * each page is a PhotoPreviewFrag. On every page change, loadMenu makes that page's file current
 * and rebuilds the toolbar title and menu. Share downloads the file, shares it directly or passes
 * it to the presenter, depending on its local path. Results reach the calling activity through
 * setResult codes 2 and 4.
 */
package com.lornenex.app.sdk.ui.preview

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.listener.DismissListener
import com.lornenex.app.sdk.mvp.preview.PhotoPreviewPresenter
import com.lornenex.app.sdk.mvp.preview.PhotoPreviewView
import com.lornenex.app.sdk.ui.media.MediaDownloadDialogFrag
import java.io.File

class PhotoListPreviewFrag : BaseMVPFragment<PhotoPreviewView, PhotoPreviewPresenter>(),
    PhotoPreviewView {

    private lateinit var view_pager_photo_preview: ViewPager
    private lateinit var tv_img_num: TextView
    private lateinit var mPhotoPagerAdapter: PhotoPagerAdapter
    private var mFileInfo: DeviceFileInfo? = null
    private var mFileList: List<DeviceFileInfo>? = null

    /**
     * When the download dialog closes, the presenter refreshes the current file's info.
     */
    private val mDialogDismissListener : DismissListener by lazy {
        object : DismissListener {
            override fun onDismiss() {
                mFileInfo ?.let {
                    presenter.refreshFileInfo(it)
                }
            }
        }
    }

    override fun getLayout() = R.layout.frag_photo_list_preview

    override fun initView() {
        super.initView()
        view_pager_photo_preview = findViewById(R.id.view_pager_photo_preview)
        tv_img_num = findViewById(R.id.tv_img_num)
        mPhotoPagerAdapter = PhotoPagerAdapter()
        // Share has three cases: there is no local copy yet, so the file is downloaded and shared
        // in onDownloadResult; the path is inside this app, so it is shared at once; or some other
        // local path, which is left to the presenter.
        mAppToolbar?.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_share -> {
                    mFileInfo ?.let { fileInfo ->
                        val localPath = fileInfo.localPath
                        if (localPath == null) {
                            presenter.startDownload(fileInfo)
                        } else if (localPath.contains(requireContext().packageName, true)) {
                            onShareUrl(localPath)
                        } else {
                            presenter.shareFile(localPath, fileInfo.name)
                        }
                    }
                    true
                }
                R.id.menu_save -> {
                    mFileInfo ?.let {
                        presenter.saveToAlbum(it)
                    }
                    true
                }
                else -> false
            }
        }
        view_pager_photo_preview.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Positions are zero-based. For example, position 2 of 5 pages shows "3/5".
            override fun onPageSelected(position: Int) {
                tv_img_num.text = "${position + 1}/${mPhotoPagerAdapter.count}"
                loadMenu()
            }

        })
    }

    /**
     * Requires mFileList, which onPhotoList sets, and makes the current page's file current. A
     * local path inside app storage gets share and save. A null, empty or other path gets share
     * only.
     */
    private fun loadMenu(){
        mFileInfo = mFileList!![view_pager_photo_preview.currentItem]
        mFileInfo?.let {
            mAppToolbar?.toolbarTitle ?.text = it.createTime
            mAppToolbar?.menu?.clear()
            val localPath = it.localPath
            if (localPath != null && localPath.isNotEmpty()) {
                if (localPath.contains(requireContext().packageName, true)) {
                    mAppToolbar?.inflateMenu(R.menu.menu_share_save)
                } else {
                    mAppToolbar?.inflateMenu(R.menu.menu_share)
                }
            } else {
                mAppToolbar?.inflateMenu(R.menu.menu_share)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFileInfo = _mActivity.intent.getParcelableExtra("media_info")
    }

    /**
     * Copies the new local path into the current file, reports result 2, rebuilds the menu and
     * then shares. result.localPath must be non-null.
     */
    override fun onDownloadResult(result: DeviceFileInfo) {
        mFileInfo ?.let {
            it.localPath = result.localPath
        }
        _mActivity.setResult(2)
        loadMenu()
        onShareUrl(result.localPath!!)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Needs the "media_info" extra that onCreate read, and fails without it.
        presenter.loadPhotoList(mFileInfo!!)
    }

    /**
     * The list is assigned before the adapter is attached, so the first getCount already sees it.
     * Jumping to the start position without animation avoids scrolling past earlier pages.
     */
    override fun onPhotoList(photoInfo: PreviewPhotoInfo) {
        mFileList = photoInfo.fileInfoList
        mPhotoPagerAdapter.notifyDataSetChanged()
        view_pager_photo_preview.adapter = mPhotoPagerAdapter
        mPhotoPagerAdapter.notifyDataSetChanged()
        view_pager_photo_preview.setCurrentItem(photoInfo.position, false)
        tv_img_num.text = "${view_pager_photo_preview.currentItem+1}/${mPhotoPagerAdapter.count}"
        loadMenu()
    }

    /**
     * After saving, the menu offers only share. The updated file is returned with result 4 under
     * "file_status".
     */
    override fun onSaveToAlbumResult(fileInfo: DeviceFileInfo) {
        mAppToolbar!!.menu.clear()
        mAppToolbar!!.inflateMenu(R.menu.menu_share)
        mFileInfo = fileInfo
        val intent = Intent()
        intent.putExtra("file_status", mFileInfo)
        _mActivity.setResult(4, intent)
    }

    /**
     * Acts only on an existing regular file. From N on, it uses a FileProvider content URI with
     * the authority "<package>.fileProvider". Earlier versions use a file URI. The URI is also set
     * as ClipData so the read grant covers it. If no app can handle the chooser, a toast is shown.
     */
    override fun onShareUrl(photoUrl: String) {
        val file = File(photoUrl)
        if (file.isFile) {
            val mSharePhotoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    _mActivity,
                    "${_mActivity.packageName}.fileProvider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.clipData = ClipData.newRawUri("output",mSharePhotoUri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.putExtra(Intent.EXTRA_STREAM, mSharePhotoUri)
            intent.type = "image/*"
            val openInChooser = Intent.createChooser(intent, null)
            if (openInChooser.resolveActivity(_mActivity.packageManager) != null) {
                _mActivity.startActivity(openInChooser)
            } else {
                Toast.makeText(context, "Error Occurred Please Try Again", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onStartDownloadCallback() {
        val downloadFrag = MediaDownloadDialogFrag()
        downloadFrag.dialogDismissListener = mDialogDismissListener
        downloadFrag.show(childFragmentManager, MediaDownloadDialogFrag::class.java.name)
    }

    override fun createPresenter() = PhotoPreviewPresenter(_mActivity)

    /**
     * POSITION_NONE makes every notifyDataSetChanged recreate all pages. getCount is 0 until the
     * list is set.
     */
    inner class PhotoPagerAdapter : FragmentStatePagerAdapter(childFragmentManager) {

        override fun getCount() = mFileList?.size?:0

        override fun getItem(position: Int) = PhotoPreviewFrag.newInstance(mFileList!![position])

        override fun getItemPosition(obj: Any) = PagerAdapter.POSITION_NONE
    }

}
