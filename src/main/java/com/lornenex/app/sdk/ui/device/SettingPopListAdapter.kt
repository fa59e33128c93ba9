package com.lornenex.app.sdk.ui.device

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lornenex.app.sdk.listener.ItemClickListener

/**
 * The options of one setting, shown in the settings popup; a tap reports the option.
 */
class SettingPopListAdapter : RecyclerView.Adapter<SettingPopListAdapter.OptionHolder>() {
    var mOptionList: List<WiFiMenuInfo.ItemBean.MenuListBean.OptionBean> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    private var mItemClickListener: ItemClickListener<WiFiMenuInfo.ItemBean.MenuListBean.OptionBean>? = null

    fun setMItemClickListener(listener: ItemClickListener<WiFiMenuInfo.ItemBean.MenuListBean.OptionBean>?) {
        mItemClickListener = listener
    }

    override fun getItemCount(): Int = mOptionList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        return OptionHolder(view)
    }

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = mOptionList[position]
        holder.name.text = option.id
        holder.itemView.isSelected = option.isSelected
        holder.itemView.setOnClickListener { v ->
            mItemClickListener?.onItemClick(option, holder.adapterPosition, v)
        }
    }

    class OptionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(android.R.id.text1)
    }
}
