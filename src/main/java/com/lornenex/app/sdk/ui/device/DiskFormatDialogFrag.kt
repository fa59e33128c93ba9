/*
 * Shows a bottom-sheet list of SD card options passed in through newInstance as a parcelable list.
 * Tapping a row hands its OptionBean to mClickCallback, and the fragment does not dismiss itself
 * on a pick. The list is read from arguments in onCreate, and onCreateDialog substitutes
 * MyBottomSheetDialog for the default dialog. The cancel text and the outer frame both dismiss it.
 * The caller sets mClickCallback directly after creating the fragment.
 */
package com.lornenex.app.sdk.ui.device

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.widget.MyBottomSheetDialog

class DiskFormatDialogFrag : AppCompatDialogFragment() {

    private var mDataList: ArrayList<SdCardInfo.ListBean.OptionBean>? = null

    private lateinit var tv_cancel: TextView
    private lateinit var fl_parent_view: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the arguments are missing, or the key is absent, this yields null and the dialog
        // dismisses at once.
        mDataList = arguments?.getParcelableArrayList<SdCardInfo.ListBean.OptionBean>(data_list)

        if (mDataList == null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MyBottomSheetDialog(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_sd_card_selected, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tv_cancel = view.findViewById(R.id.tv_cancel)
        fl_parent_view = view.findViewById(R.id.fl_parent_view)

        view.findViewById<RecyclerView>(R.id.recycler_format_list).apply {
            adapter = FormatListAdapter()
            addItemDecoration(DividerItemDecoration(this@DiskFormatDialogFrag.context, RecyclerView.VERTICAL).apply {
                setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.setting_divider)!!)
            })
        }

        tv_cancel.setOnClickListener { dismiss() }
        // The outer frame forwards to the cancel view, so both paths share one dismiss handler.
        fl_parent_view.setOnClickListener { tv_cancel.performClick() }
    }

    /**
     * When this is null, row taps do nothing.
     */
    var mClickCallback: ClickCallback? = null

    inner class FormatListAdapter : RecyclerView.Adapter<FormatListAdapter.ItemViewHolder>() {
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var mTvItemName: TextView? = itemView.findViewById(R.id.tv_item_info)

            init {
                itemView.setOnClickListener {
                    // adapterPosition indexes mDataList directly, because rows are shown in list
                    // order with one row per element.
                    mClickCallback?.onDialogItemClick(mDataList!![adapterPosition])
                }
            }
        }

        override fun getItemCount(): Int {
            // A null list gives zero rows.
            return mDataList?.size ?: 0
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // An exception while binding is only logged, which leaves the recycled row showing its
            // previous text.
            try {
                holder.mTvItemName?.text = mDataList!![position].name
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

            // attachToRoot is false because RecyclerView attaches the item view itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_file_operation, parent, false)

            return ItemViewHolder(view)
        }
    }

    interface ClickCallback {
        fun onDialogItemClick(optionInfo: SdCardInfo.ListBean.OptionBean)
    }

    companion object {
        /**
         * newInstance writes under this key and onCreate reads from it.
         */
        private const val data_list = "data_list_"

        @JvmStatic
        fun newInstance(
            list: ArrayList<SdCardInfo.ListBean.OptionBean>
        ): DiskFormatDialogFrag {
            // The list is stored in the fragment's arguments rather than a field, so it is read
            // back in onCreate.
            val fragment = DiskFormatDialogFrag()
            Bundle().apply {
                putParcelableArrayList(data_list, list)
                fragment.arguments = this
            }
            return fragment
        }
    }
}
