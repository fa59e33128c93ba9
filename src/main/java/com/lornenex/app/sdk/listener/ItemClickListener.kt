/*
 * Generic click callback that carries the clicked item, its position and its view.
 */
package com.lornenex.app.sdk.listener

import android.view.View

interface ItemClickListener<T> {
    fun onItemClick(entity : T , position : Int, view : View)
}
