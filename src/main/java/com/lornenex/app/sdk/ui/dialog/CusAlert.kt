package com.lornenex.app.sdk.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.lornenex.app.sdk.R

/**
 * The module's alert: a title, a message and either a cancel and a sure button
 * (layout_alert_base) or one button (layout_alert_base_one), each reported to the listener.
 */
class CusAlert(
    context: Context,
    styleRes: Int = R.style.style_load_dialog,
    private val layoutRes: Int = R.layout.layout_alert_base
) : AppCompatDialog(context, styleRes) {

    var listener: ClickListener? = null
        @JvmName("assignListener") set

    private var mTitle: CharSequence? = null
    private var mMsg: CharSequence? = null
    private var mSureText: CharSequence? = null
    private var mCancelText: CharSequence? = null

    fun setListener(clickListener: ClickListener?) {
        listener = clickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        findViewById<TextView>(R.id.tv_alert_title)?.text = mTitle
        findViewById<TextView>(R.id.tv_alert_msg)?.apply {
            text = mMsg
            visibility = if (mMsg == null) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.alert_sure)?.apply {
            mSureText?.let { text = it }
            setOnClickListener { listener?.onSureClicked(this@CusAlert) }
        }
        findViewById<TextView>(R.id.alert_cancel)?.apply {
            mCancelText?.let { text = it }
            setOnClickListener { listener?.onCancelClicked(this@CusAlert) }
        }
        findViewById<TextView>(R.id.alert_bt)?.apply {
            mSureText?.let { text = it }
            setOnClickListener { listener?.onBtClicked(this@CusAlert) }
        }
    }

    override fun setTitle(titleId: Int) {
        setTitle(context.getString(titleId))
    }

    override fun setTitle(title: CharSequence?) {
        mTitle = title
        findViewById<TextView>(R.id.tv_alert_title)?.text = title
    }

    fun setMsg(msgId: Int) {
        mMsg = context.getString(msgId)
        findViewById<TextView>(R.id.tv_alert_msg)?.text = mMsg
    }

    fun setSureText(textId: Int) {
        mSureText = context.getString(textId)
    }

    fun setCancelText(textId: Int) {
        mCancelText = context.getString(textId)
    }

    /**
     * Told which button was pressed; each does nothing unless overridden.
     */
    abstract class ClickListener {
        open fun onSureClicked(alert: CusAlert?) {}

        open fun onCancelClicked(alert: CusAlert?) {}

        open fun onBtClicked(alert: CusAlert?) {}
    }
}
