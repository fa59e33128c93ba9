/*
 * Renders a device settings list with three row kinds chosen from each item's ItemType. DIVIDER
 * rows use a plain divider layout that is never bound. TXT rows show a name and a value. Every
 * other type gets the name and value row with an arrow that is shown only for TXT_ARROW. Assigning
 * settingList redraws everything. Taps on text rows report the item and its position to
 * mItemClickListener, while divider rows take no clicks.
 */
package com.lornenex.app.sdk.ui.device

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.ItemType
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseViewHolder
import com.lornenex.app.sdk.listener.ItemClickListener

class SettingListAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Any assignment notifies a full change, and null means zero rows.
     */
    var settingList: List<DeviceSettingItemInfo>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Set by the caller; while it is null, taps on text rows do nothing.
     */
    var mItemClickListener: ItemClickListener<DeviceSettingItemInfo>? = null
    private fun setVisibility(view: View?, visibility: Int) {
        view?.visibility = visibility
    }

    override fun getItemCount(): Int {
        return if (settingList == null) 0 else settingList!!.size
    }

    /**
     * For example, an item of type TXT_ARROW falls to else and gets TXT_ICON, so it uses the icon
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = settingList!![position]
        return when (item.type) {
            ItemType.DIVIDER -> DIVIDER
            ItemType.TXT -> TXT_VAL
            else -> TXT_ICON
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder
        // viewType comes from getItemViewType: 0 is a divider, 2 is a value row, and anything else
        // is an icon row.
        when (viewType) {
            DIVIDER -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_setting_divider, parent, false
                )
                holder = DividerHolder(view)
            }

            TXT_VAL -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_setting_value, parent, false
                )
                holder = TxtViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_setting_icon, parent, false
                )
                holder = TxtIconViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(position)
    }

    open inner class TxtViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private var mTvItemName: TextView
        private val mTvValue: TextView

        init {
            // getOrNull drops taps whose position is stale or -1, so the listener never gets an
            // out-of-range item.
            itemView.setOnClickListener { v ->
                settingList?.getOrNull(adapterPosition)?.let { info ->
                    mItemClickListener?.onItemClick(info, adapterPosition, v)
                }
            }
            // TxtIconViewHolder runs this init too, so both item_setting_value and
            // item_setting_icon must contain these ids, or the !! throws.
            mTvItemName = findViewById<TextView>(R.id.tv_setting_name)!!
            mTvValue = findViewById<TextView>(R.id.setting_value)!!
        }

        override fun bindData(position: Int) {
            val item = settingList!![position]
            mTvItemName.text = item.itemName
            mTvValue.text = item.itemValue
        }
    }

    open inner class TxtIconViewHolder(itemView: View) : TxtViewHolder(itemView) {
        /**
         * Looked up without !!, so it may be null when the layout lacks the arrow. setVisibility
         * then does nothing.
         */
        private var mIvArrow: ImageView?

        init {
            mIvArrow = findViewById(R.id.iv_setting_arrow)
        }

        override fun bindData(position: Int) {
            super.bindData(position)
            val item = settingList!![position]
            // Only TXT_ARROW shows the arrow. Other non-divider, non-TXT types hide it with GONE,
            // which also frees its space.
            if (item.type == ItemType.TXT_ARROW) {
                setVisibility(mIvArrow, View.VISIBLE)
            } else {
                setVisibility(mIvArrow, View.GONE)
            }
        }
    }

    inner class DividerHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * Divider rows show only their static layout, so there is nothing to bind.
         */
        override fun bindData(position: Int) {}
    }

    companion object {
        /**
         * These are used only inside this adapter; TXT_ICON is the default for any type not
         * matched explicitly.
         */
        private const val DIVIDER = 0
        private const val TXT_ICON = 1
        private const val TXT_VAL = 2
    }
}
