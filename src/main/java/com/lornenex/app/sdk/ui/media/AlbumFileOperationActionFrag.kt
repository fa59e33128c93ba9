/*
 * A bottom-sheet dialog that lists two file actions, copy then move, in a RecyclerView with a
 * custom divider. Tapping a row passes its ActionItem to mClickCallback. The dialog does not close
 * itself on a row tap, so the caller decides when to dismiss. Tapping fl_parent_view or the cancel
 * button dismisses without calling the callback.
 */
package com.lornenex.app.sdk.ui.media

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.widget.MyBottomSheetDialog

class AlbumFileOperationActionFrag : AppCompatDialogFragment() {
    data class ActionItem(val itemId: Int, val itemName: String)

    private lateinit var recycler_action_list: RecyclerView

    /**
     * Receives the chosen ActionItem. When this is null, row taps do nothing and the dialog stays
     * open.
     */
    var mClickCallback: ActionItemCallback? = null

    /**
     * Built lazily because resources needs the fragment attached to a context. It is first read
     * through the adapter after onViewCreated sets it. The list order sets the row order: position
     * 0 is copy and position 1 is move.
     */
    private val mActionList by lazy {
        arrayListOf(
            ActionItem(R.id.file_copy, resources.getString(R.string.file_copy)),
            ActionItem(R.id.file_move, resources.getString(R.string.file_Move))
        )
    }

    private val mActionListAdapter: ActionListAdapter by lazy {
        ActionListAdapter()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MyBottomSheetDialog(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_album_file_operation, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler_action_list = view.findViewById(R.id.recycler_action_list)
        val fl_parent_view: FrameLayout = view.findViewById(R.id.fl_parent_view)
        val btn_cancel: Button = view.findViewById(R.id.btn_cancel)
        recycler_action_list.adapter = mActionListAdapter
        // Draws a setting_divider line between the vertical rows. The !! throws if that drawable
        // cannot be loaded.
        val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(
            ContextCompat.getDrawable(requireContext(), R.drawable.setting_divider)!!
        )
        recycler_action_list.addItemDecoration(itemDecoration)
        fl_parent_view.setOnClickListener {
            dismiss()
        }
        btn_cancel.setOnClickListener {
            dismiss()
        }
    }

    inner class ActionViewHolder(mItemView: View) : RecyclerView.ViewHolder(mItemView) {
        var mTvItemText: TextView? = null

        init {
            mTvItemText = mItemView.findViewById(R.id.tv_item_info)
            itemView.setOnClickListener {
                // adapterPosition maps the tapped row back to mActionList; for example, tapping
                // row 1 sends the file_move item.
                mClickCallback?.onDialogItemClick(mActionList[adapterPosition])
            }
        }
    }

    inner class ActionListAdapter : RecyclerView.Adapter<ActionViewHolder>() {

        override fun getItemCount(): Int {
            return mActionList.size
        }

        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            // If binding throws, the exception is printed and the row keeps whatever text it had
            // before.
            try {
                holder.mTvItemText?.text = mActionList[position].itemName
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_file_operation, parent, false)
            return ActionViewHolder(view)
        }

    }

    interface ActionItemCallback {
        fun onDialogItemClick(actionItem: ActionItem)
    }
}
