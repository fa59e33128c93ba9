/*
 * Lists PlayerChooseInfo entries by name and marks the selected one with an icon. Lazy init calls
 * presenter.loadAll(). The presenter fills the adapter through onList and replaces single rows
 * through onDataChange. A tap on a row sends only its position to presenter.loadPage. The screen
 * changes only when the presenter calls one of these two callbacks. The adapter keeps its own
 * ArrayList, so later changes to a list the presenter passed in do not show until setList is
 * called again.
 */
package com.lornenex.app.sdk.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.base.BaseViewHolder
import com.lornenex.app.sdk.control.entity.PlayerChooseInfo
import com.lornenex.app.sdk.listener.ItemClickListener
import com.lornenex.app.sdk.mvp.media.MediaListPresenter
import com.lornenex.app.sdk.mvp.media.MediaListView

class PlayerCoreSettingFrag : BaseMVPFragment<MediaListView, MediaListPresenter>(),
    MediaListView {
    private lateinit var recycler_player_core_list: RecyclerView
    private var mPlayerChooseListAdapter: PlayerChooseListAdapter? = null
    /**
     * Created on first use. It ignores the entity and the view and forwards only the row index.
     */
    private val mItemClickListener by lazy {
        object : ItemClickListener<PlayerChooseInfo> {
            override fun onItemClick(
                entity: PlayerChooseInfo,
                position: Int,
                view: View
            ) {
                presenter.loadPage(position)
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.frag_player_core
    }

    override fun initView() {
        super.initView()
        recycler_player_core_list = findViewById(R.id.recycler_player_core_list)
        mPlayerChooseListAdapter = PlayerChooseListAdapter()
        // Dividers use R.drawable.setting_divider between vertical items; the !! throws if that
        // drawable cannot be loaded.
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.setting_divider
        )!!
        dividerItemDecoration.setDrawable(drawable)
        // Tells RecyclerView that adapter content changes never resize it, so it can skip
        // requesting layout for them.
        recycler_player_core_list.setHasFixedSize(true)
        recycler_player_core_list.adapter = mPlayerChooseListAdapter
        recycler_player_core_list.addItemDecoration(
            dividerItemDecoration
        )
    }

    override fun onDataChange(index: Int, data: PlayerChooseInfo) {
        // Updates one row in place. An update that arrives before onList has filled the list is
        // ignored by setData.
        mPlayerChooseListAdapter?.setData(index, data)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        presenter.loadAll()
    }

    override fun onList(list: List<PlayerChooseInfo>) {
        mPlayerChooseListAdapter?.setList(list)
    }

    override fun createPresenter(): MediaListPresenter {
        return MediaListPresenter(requireContext())
    }

    inner class PlayerChooseListAdapter :
        RecyclerView.Adapter<PlayerChooseListAdapter.ItemViewHolder>() {
        private val list = ArrayList<PlayerChooseInfo>()
        override fun getItemCount(): Int {
            return list.size
        }

        fun setData(index: Int, data: PlayerChooseInfo) {
            // Indexes at or past the current size are dropped rather than added, so the list never
            // grows here.
            if (index >= list.size) return
            list[index] = data
            notifyItemChanged(index)
        }

        fun setList(list: List<PlayerChooseInfo>) {
            // If the adapter's own list is passed back in, clearing first would empty the source
            // too. For example, a 3-item list would end with 0 items, which is why the copy branch
            // exists.
            if (this.list !== list) {
                this.list.clear()
                if (list.isNotEmpty()) this.list.addAll(list)
            } else {
                if (list.isNotEmpty()) {
                    // Same instance: copy it before clearing, then add the copy back
                    val newList: List<PlayerChooseInfo> = ArrayList(list)
                    this.list.clear()
                    this.list.addAll(newList)
                } else {
                    this.list.clear()
                }
            }
            // Every call redraws all rows, even when the contents did not change.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder {
            // Inflates with the fragment's context instead of the parent's.
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_player_core, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: ItemViewHolder,
            position: Int
        ) {
            holder.bindData(position)
        }

        inner class ItemViewHolder(itemView: View) :
            BaseViewHolder(itemView) {
            private val tvItemName: TextView
            private val ivSelected: AppCompatImageView
            override fun bindData(position: Int) {
                // Reads the adapter's copy, so it reflects the last setList or setData call.
                val item = list[position]
                tvItemName.text = item.itemName
                // INVISIBLE rather than GONE keeps the icon's space reserved, so a row's layout
                // does not shift when its selection changes.
                ivSelected.visibility =
                    if (item.isSelected) View.VISIBLE else View.INVISIBLE
            }

            init {
                // The position is read at click time rather than bind time, so it stays current
                // after rows move. NO_POSITION (-1), for a removed row or one pending layout, is
                // skipped.
                itemView.setOnClickListener { v ->
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    mItemClickListener.onItemClick(
                        list[position], position, v
                    )
                }
                tvItemName = itemView.findViewById<TextView>(R.id.tv_item_name)!!
                ivSelected = itemView.findViewById<AppCompatImageView>(R.id.iv_is_selected)!!
            }
        }
    }
}
