/*
 * Shows a list of storage entries, each with its name, total size and free size. When the
 * fragment's lazy init runs, it asks an SdCardPresenter to load SD card info. The presenter
 * returns the results through showDiskInfo, which passes the list to the inner adapter. The
 * adapter's setter then redraws every row.
 */
package com.lornenex.app.sdk.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.liulishuo.okdownload.core.Util
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.base.BaseViewHolder
import com.lornenex.app.sdk.mvp.device.SdCardPresenter
import com.lornenex.app.sdk.mvp.device.SdCardView

class DiskInfoFrag : BaseMVPFragment<SdCardView, SdCardPresenter>(), SdCardView {
    /**
     * Stays null until initView creates it, so every use goes through a safe call.
     */
    private var mDiskInfoListAdapter: DiskInfoListAdapter? = null
    private lateinit var rv_sd_info_list: RecyclerView
    override fun getLayout(): Int {
        return R.layout.frag_sd_size_info
    }

    override fun initView() {
        super.initView()
        rv_sd_info_list = findViewById(R.id.rv_sd_info_list)
        mDiskInfoListAdapter = DiskInfoListAdapter()
        rv_sd_info_list.adapter = mDiskInfoListAdapter
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Loading starts only at lazy init, and rows appear only when the presenter calls
        // showDiskInfo.
        presenter.loadSdCardInfo()
    }

    override fun showDiskInfo(list: List<SdCardInfo.ListBean.OptionBean>) {
        // If this runs before initView has created the adapter, the safe call drops the list and
        // nothing is shown.
        mDiskInfoListAdapter?.diskInfoList = list
    }

    override fun createPresenter(): SdCardPresenter {
        return SdCardPresenter(_mActivity)
    }

    inner class DiskInfoListAdapter : RecyclerView.Adapter<DiskInfoListAdapter.DiskInfoViewHolder>() {
        /**
         * Assigning any value, including the same list or null, makes every row bind again.
         */
        var diskInfoList: List<SdCardInfo.ListBean.OptionBean>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int {
            // A null list counts as zero rows, so no holder is bound before data arrives.
            return if (diskInfoList == null) 0 else diskInfoList!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiskInfoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sd_info, parent, false)
            return DiskInfoViewHolder(view)
        }

        override fun onBindViewHolder(holder: DiskInfoViewHolder, position: Int) {
            holder.bindData(position)
        }

        inner class DiskInfoViewHolder(itemView: View) : BaseViewHolder(itemView) {
            var mTvTitle: TextView
            var mTvTotalSize: TextView
            var mTvFreeSize: TextView

            init {
                // The !! means item_sd_info must contain all three ids, or creating the holder
                // throws.
                mTvTitle = findViewById<TextView>(R.id.tv_sd_title)!!
                mTvTotalSize = findViewById<TextView>(R.id.tv_total_size)!!
                mTvFreeSize = findViewById<TextView>(R.id.tv_free_size)!!
            }

            override fun bindData(position: Int) {
                // Any exception during binding is printed and swallowed, and the row keeps
                // whatever text it showed before.
                try {
                    val bean = diskInfoList!![position]
                    mTvTitle.text = bean.getName()
                    // The true flag selects powers of 1000, so 1500000 bytes shows as "1.5 MB".
                    mTvTotalSize.text = Util.humanReadableBytes(bean.getTotalSize(), true)
                    mTvFreeSize.text = Util.humanReadableBytes(bean.getFreeSize(), true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
