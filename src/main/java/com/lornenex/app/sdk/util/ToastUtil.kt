package com.lornenex.app.sdk.util

import android.content.Context
import android.widget.Toast

/**
 * Short toasts.
 */
object ToastUtil {
    @JvmStatic
    fun show(context: Context, msg: String) {
        Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context, msg: String) = show(context, msg)
}
