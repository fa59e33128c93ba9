/*
 * A RecyclerView adapter that shows a list of DeviceFileInfo entries as pinned group headers
 * (viewType 1), a single empty-state row (viewType 3) or thumbnail rows (any other type). Rows
 * enter through addNewData, which replaces everything, or through addData, which appends.
 * removeAt, removeData, setData and setDataList then change the list in place, each paired with
 * the matching notify call. Every holder reads fileInfoList by position in bindData and shares the
 * two Glide request builders made in init. Thumbnail rows fade in once as they first attach,
 * tracked by mLastPosition.
 */
package com.lornenex.app.sdk.ui.media

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.sdk.AppRequestBuilder
import com.lornenex.app.sdk.GlideApp
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.animation.AlphaFadeAnimation
import com.lornenex.app.sdk.animation.AnimatorProvider
import com.lornenex.app.sdk.base.BaseViewHolder
import com.lornenex.app.sdk.listener.ItemClickListener
import com.lordenor.lib.widget.PinnedHeaderAdapter

import java.util.concurrent.locks.ReentrantLock

private const val TAG = "MediaListAdapter"

class MediaListAdapter(val isRemote: Boolean,
                       val mediaType: Int,
                       val frag: MediaListFrag) : PinnedHeaderAdapter<BaseViewHolder>() {
    //SDK扩展的Glide加载工具
    private val mImageLoader: AppRequestBuilder<Drawable>
    /**
     * Badge loader: fitCenter with no placeholder, used only for the crop and watermark tags.
     */
    private val mTagLoader: AppRequestBuilder<Drawable>
    /**
     * Backing list that holders index by adapter position, so each change here is followed by a
     * notify call that keeps RecyclerView in step.
     */
    private val fileInfoList = mutableListOf<DeviceFileInfo>()
    var itemClickListener: ItemClickListener<DeviceFileInfo>? = null
    /**
     * Highest layout position that has already faded in; starting at -1 lets position 0 animate.
     */
    private var mLastPosition = -1
    /**
     * Only removeAt takes this lock.
     */
    private val reentrantLock = ReentrantLock()


    /**
     * Both builders are bound to the fragment and built once, then reused for each load in every
     * bind.
     */
    init {
        mTagLoader = GlideApp.with(frag).asDrawable().fitCenter()

        mImageLoader = GlideApp.with(frag)
            .asDrawable()
            .placeholder(R.drawable.shape_place_holder)   //占位图
            .error(R.drawable.shape_place_holder)        //出错图
            .centerCrop()//居中剪切
    }

    /**
     * Only rows further down than any already animated fade in. For example, with mLastPosition at
     * 5, attaching row 3 does nothing, while row 6 animates and raises it to 6.
     */
    private fun addAnimation(holder: RecyclerView.ViewHolder) {
        if (holder.layoutPosition > mLastPosition) {
            val animation: AnimatorProvider = AlphaFadeAnimation()
            val itemView = holder.itemView
            val animators = animation.createAnimators(itemView)
            for (animator in animators) {
                animator.start()
            }
            mLastPosition = holder.layoutPosition
        }
    }

    /**
     * The inserted range starts at the old size. With 10 rows and 4 new ones the size becomes 14
     * and rows 10 to 13 are notified.
     */
    fun addData(newData: List<DeviceFileInfo>) {
        fileInfoList.addAll(newData)
        notifyItemRangeInserted(fileInfoList.size - newData.size, newData.size)
    }

    /**
     * Replaces the whole content: all current rows are removed and notified first, then the new
     * rows are inserted as one range.
     */
    fun addNewData(list: List<DeviceFileInfo>) {
        if (list != fileInfoList) {
            var count = fileInfoList.size
            fileInfoList.clear()
            notifyItemRangeRemoved(0, count)

            if (!list.isNullOrEmpty()) {
                fileInfoList.addAll(list)
            }
        } else {
            var count = fileInfoList.size
            fileInfoList.clear()
            notifyItemRangeRemoved(0, count)

            if (!list.isNullOrEmpty()) {
                fileInfoList.addAll(list.toMutableList())
            }
        }
        // An empty result becomes one placeholder entry of viewType 3, so EmptyViewHolder shows
        // instead of a blank list.
        if (fileInfoList.isEmpty()) {
            val emptyViewInfo = DeviceFileInfo()
            emptyViewInfo.viewType = 3
            fileInfoList.add(emptyViewInfo)
        }

        // Reset so the refreshed rows fade in again from the top.
        mLastPosition = -1
        notifyItemRangeInserted(0, fileInfoList.size)
    }


    val list: List<DeviceFileInfo> get() = fileInfoList
    override fun getItemCount(): Int {
        return fileInfoList.size
    }

    /**
     * NO_POSITION and an empty list both fall back to 0, which onCreateViewHolder turns into an
     * AlbumViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == RecyclerView.NO_POSITION){
            return 0
        }
        if (fileInfoList.size == 0){
            return 0
        }
        return fileInfoList[position].viewType
    }

    /**
     * Header rows are the ones PinnedHeaderAdapter keeps pinned.
     */
    override fun isPinnedPosition(position: Int): Boolean {
        return getItemViewType(position) == 1
    }

    /**
     * Rows after the removed one are rebound because their positions shifted. With 5 rows,
     * removing 2 leaves 4 and notifies 2 rows changed from position 2. Out-of-range indexes throw
     * and are swallowed, and the finally block unlocks even on the early return.
     */
    fun removeAt(position: Int) {
        try {
            reentrantLock.lock()
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            fileInfoList.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, fileInfoList.size - position)
            if (fileInfoList.isEmpty()) {
                val emptyViewInfo = DeviceFileInfo()
                emptyViewInfo.viewType = 3
                fileInfoList.add(emptyViewInfo)
                notifyItemInserted(0)
            }
        } catch (e: Exception) {
            // 下标无效时忽略
        } finally {
            reentrantLock.unlock()
        }
    }

    /**
     * 移除数据
     */
    fun removeData(data: DeviceFileInfo) {
        // indexOf relies on DeviceFileInfo equality. Without a match, a single-row list loses that
        // row anyway. Otherwise the first row with the same groupName is removed, and break stops
        // the loop right after the list shrinks.
        val index = fileInfoList.indexOf(data)
        if (index == -1) {
            if (fileInfoList.size == 1) {
                removeAt(0)
            } else {
                try {
                    for ((i, info) in fileInfoList.withIndex()) {
                        if (info.groupName == data.groupName) {
                            removeAt(i)
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            removeAt(index)
        }
    }

    /**
     * 更新数据
     */
    fun setData(data: DeviceFileInfo) {
        // Only an entry that compares equal is replaced; data with no match is ignored.
        val index = fileInfoList.indexOf(data)
        if (index == -1) {
            // 未找到下标
            return
        }
        fileInfoList[index] = data
        notifyItemChanged(index)
    }

    /**
     * 更新数据
     */
    fun setDataList(list: List<DeviceFileInfo>) {
        try {
            // Each item is looked up and updated on its own, so a failure on one is logged and the
            // rest still go through.
            for (item in list) {
                try {
                    val index = fileInfoList.indexOf(item)
                    if (index != -1) {
                        fileInfoList[index] = item
                        notifyItemChanged(index)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The holder binds itself from fileInfoList using this position.
        holder.bindData(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Type 1 gives a header and type 3 the empty row; 0, 2 and any other value inflate the
        // thumbnail layout.
        return when (viewType) {
            1 -> {
                GroupAlbumViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media_header, parent, false))
            }
            3 -> {
                EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media_local_empty, parent, false))
            }
            else -> {
                AlbumViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media_view, parent, false))
            }
        }
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Headers and the empty row never animate.
        if (!isFixedViewType(holder.itemViewType)) {
            // 播放动画
            addAnimation(holder)
        }
    }

    private fun isFixedViewType(type: Int): Boolean {
        return type == 1 || type == 3
    }

    inner class AlbumViewHolder(itemView: View) : BaseViewHolder(itemView) {

        private val mIvLock: ImageView
        private val mIvDownloadState: ImageView
        private val mIvThumbnail: ImageView
        private val mIvSelectState: ImageView
        private val mFlBottom: FrameLayout
        private val mTvCreateTime: TextView
        private val mFlEdieMode: FrameLayout
        private val mIvTag: AppCompatImageView


        init {
            // Each of these views must exist in item_media_view, or the !! throws while the holder
            // is created.
            mIvThumbnail = findViewById<ImageView>(R.id.iv_media_thumbnail)!!
            mIvSelectState = findViewById<ImageView>(R.id.album_checkbox)!!
            mFlBottom = findViewById<FrameLayout>(R.id.fl_bottom_)!!
            mTvCreateTime = findViewById<TextView>(R.id.album_length)!!
            mFlEdieMode = findViewById<FrameLayout>(R.id.album_checkbox_cover)!!
            mIvLock = findViewById<ImageView>(R.id.album_lock)!!
            mIvDownloadState = findViewById<ImageView>(R.id.album_download_status)!!
            mIvTag = findViewById<AppCompatImageView>(R.id.iv_tag)!!
            itemView.setOnClickListener { v: View ->
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                val fileInfo = fileInfoList[position]
                if (fileInfo.viewType == 2) {
                    if (itemClickListener != null) {
                        itemClickListener!!.onItemClick(fileInfo, position, v)
                    }
                }
            }
        }

        /**
         * Every view state is set on each bind, in both branches, because recycled holders keep
         * the state of their previous row.
         */
        override fun bindData(position: Int) {
            val item = fileInfoList[position]
            mIvLock.visibility = if (item.isLocked == 1) View.VISIBLE else View.INVISIBLE
            // A name containing both words shows only the crop tag, since that check comes first.
            if (item.name.contains("crop")) {
                mIvTag.visibility = View.VISIBLE
                mTagLoader.load(R.drawable.tag_crop).into(mIvTag)
            } else if (item.name.contains("watermark")) {
                mIvTag.visibility = View.VISIBLE
                mTagLoader.load(R.drawable.tag_watermark).into(mIvTag)
            } else {
                mIvTag.visibility = View.INVISIBLE
            }
            // The download icon shows only in remote lists, for entries whose downloadState is 2.
            mIvDownloadState.visibility = if (isRemote && item.downloadState == 2) View.VISIBLE else View.INVISIBLE

            if (item.enableSelector) {
                mIvSelectState.visibility = View.VISIBLE
                mFlEdieMode.visibility = View.VISIBLE
            } else {
                mFlEdieMode.visibility = View.GONE
                mIvSelectState.visibility = View.INVISIBLE
            }
            mIvSelectState.isSelected = item.isSelected
            // Remote lists load thumbnailPath and local lists load localPath.
            if (isRemote) {
                mImageLoader.load(item.thumbnailPath).into(mIvThumbnail)
            } else {
                mImageLoader.load(item.localPath).into(mIvThumbnail)
            }
            mTvCreateTime.text = item.createTime
        }
    }

    inner class GroupAlbumViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * Nullable, so a header layout without this text view binds nothing.
         */
        private val mTvTime: TextView? = findViewById(R.id.time_title)

        override fun bindData(position: Int) {
            val item = fileInfoList[position]
            if (mTvTime != null) {
                mTvTime.text = item.groupName
            }
        }
    }

    inner class EmptyViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val mIvEmptyImg: ImageView
        private val mTvEmpty: TextView?

        init {
            // The image view is required; the tip text is optional.
            mIvEmptyImg = findViewById<ImageView>(R.id.iv_empty_img)!!
            mTvEmpty = findViewById(R.id.tv_no_media_tip)
        }

        override fun bindData(position: Int) {
            // Without the tip view, nothing is bound, not even the image.
            if (mTvEmpty != null) {
                val tip: String
                // mediaType 0 picks the movie icon and hint, and any other value picks the photo
                // ones.
                if (mediaType == 0) {
                    mImageLoader.load(R.drawable.icon_no_movie).into(mIvEmptyImg)
                    tip = frag.resources.getString(R.string.album_no_movie_hint)
                } else {
                    mImageLoader.load(R.drawable.icon_no_photo).into(mIvEmptyImg)
                    tip = frag.resources.getString(R.string.album_no_photo_hint)
                }
                mTvEmpty.text = tip
            }
        }
    }
}
