/*
 * Title-less dialog that fills the window and uses the material bottom sheet theme by default.
 * mCancelable follows the last cancelable setting, and is forced true when outside-touch
 * cancelling is switched on.
 */
package com.lornenex.app.sdk.widget

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatDialog
import com.google.android.material.R

class MyBottomSheetDialog: AppCompatDialog {
    /**
     * Follows the last cancelable state. The two theme constructors leave it true, as the dialog is cancelable by default.
     */
    var mCancelable: Boolean = true


    /**
     * Delegates to the theme constructor, so the no-title feature is requested there as well.
     */
    constructor(context: Context) : this(context, R.style.Theme_Design_Light_BottomSheetDialog) {}

    constructor(context: Context, theme: Int) : super(context, theme) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener) : super(
        context,
        cancelable,
        cancelListener
    ) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // Copies the flag given to the superclass, because the field otherwise starts as true.
        mCancelable = cancelable
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stretches the window to match the parent in both width and height.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        if (mCancelable != cancelable) {
            mCancelable = cancelable
        }
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
        // Turning outside-touch cancelling on also marks the dialog cancelable; turning it off
        // leaves mCancelable as it was.
        if (cancel && !mCancelable) {
            mCancelable = true
        }
    }


}
