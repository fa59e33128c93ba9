package com.lornenex.app.sdk.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list row that binds itself from its adapter position.
 */
abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindData(position: Int)

    fun <T : View> findViewById(id: Int): T? = itemView.findViewById(id)
}
