/*
 * Shows one photo, fitted to the screen and zoomable by touch, as a page of the photo gallery.
 * newInstance stores the file in the arguments under FILE_INFO, and onCreate reads it back.
 * onLazyInitView then loads the image with Glide, using the local copy when there is one. A single
 * tap acts as back. The presenter callbacks required by PhotoPreviewView do nothing here.
 */
package com.lornenex.app.sdk.ui.preview

import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.mvp.preview.PhotoPreviewPresenter
import com.lornenex.app.sdk.mvp.preview.PhotoPreviewView
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase

class PhotoPreviewFrag : BaseMVPFragment<PhotoPreviewView, PhotoPreviewPresenter>(),
    PhotoPreviewView {

    private lateinit var image_view: ImageViewTouch
    private var mFileInfo: DeviceFileInfo? = null

    override fun getLayout() = R.layout.frag_photo_preview

    override fun initView() {
        super.initView()
        image_view = findViewById(R.id.image_view)
        image_view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN)
        // A single tap closes the preview through the activity's back handling.
        image_view.setSingleTapListener {
            _mActivity.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFileInfo = arguments?.getParcelable(FILE_INFO)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        mFileInfo?.let {
            // The local path is preferred, and absolutePath is used when localPath is null. The
            // load runs at high priority with fitCenter scaling.
            val bitmapRequestBuilder = Glide.with(this).asBitmap().load(if(it.localPath == null) it.absolutePath else it.localPath).apply(
                RequestOptions().priority(Priority.HIGH).fitCenter()
            )
            bitmapRequestBuilder.into(image_view)
        }
    }

    override fun createPresenter() = PhotoPreviewPresenter(_mActivity)

    /**
     * The gallery fragment handles downloads, sharing and saving, so these callbacks are empty
     * here.
     */
    override fun onDownloadResult(result: DeviceFileInfo) {}

    override fun onPhotoList(photoInfo: PreviewPhotoInfo) {}

    override fun onSaveToAlbumResult(fileInfo: DeviceFileInfo) {}

    override fun onShareUrl(photoUrl: String) {}

    override fun onStartDownloadCallback() {}

    companion object {
        private const val FILE_INFO = "file_info"

        @JvmStatic
        fun newInstance(fileInfo: DeviceFileInfo? = null): PhotoPreviewFrag {
            val fragment = PhotoPreviewFrag()
            val bundle = Bundle()
            bundle.putParcelable(FILE_INFO, fileInfo)
            fragment.arguments = bundle
            return fragment
        }
    }


}
