/*
 * Shows a device's settings as a list and lets the user change them through a dropdown popup,
 * confirmation alerts and a text-entry dialog. Loading starts in onLazyInitView with a presenter
 * request, and results come back through the overridden DeviceSettingView methods, which fill the
 * list, show options, refresh one row or show toasts. Tapping a row either runs an action chosen
 * by its itemId or asks the presenter for that row's options, which then arrive in onOptionList
 * and open a single reused popup. The tapped row's position is kept in mParentPosition between
 * that request and the option click, so the two listeners depend on being used in that order.
 * While the popup is visible, fl_view is shown as a full overlay, and the popup's dismiss listener
 * hides it again.
 */
package com.lornenex.app.sdk.ui.device

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.listener.ItemClickListener
import com.lornenex.app.sdk.mvp.device.DeviceSettingPresenter
import com.lornenex.app.sdk.mvp.device.DeviceSettingView
import com.lornenex.app.sdk.ui.dialog.CusAlert
import com.lornenex.app.sdk.util.ToastUtil
import com.lordenor.lib.widget.MyDividerItemDecoration

import java.net.SocketTimeoutException

/**
 * Acts as both the MVP view and the screen, so the presenter created in createPresenter calls back
 * into the methods below.
 */
class SettingListFrag : BaseMVPFragment<DeviceSettingView, DeviceSettingPresenter>(), DeviceSettingView {
    /**
     * Horizontal offset in pixels passed to showAsDropDown, read from a dimension resource in
     * initView.
     */
    private var xOff: Int = 0
    private var mPopupWindow: PopupWindow? = null
    private var mSettingListAdapter: SettingListAdapter? = null
    private var mSettingPopListAdapter: SettingPopListAdapter? = null
    private var mPopRecyclerView: RecyclerView? = null
    /**
     * Adapter position of the row whose options are open; written by the row click and read by the
     * option click when telling the presenter which setting changed.
     */
    private var mParentPosition: Int = 0
    private lateinit var recycler_view_setting_list: RecyclerView
    private lateinit var fl_view: FrameLayout
    /**
     * Default popup width and height in pixels, used only when the option list is short in text or
     * long in count (see onOptionList).
     */
    private var mPopDefWidth: Int = 0
    private var mPopDefHeight: Int = 0
    /**
     * Lazy so the same listener instance is handed to the list adapter in initView; the itemIds
     * listed in the when block return early and never open the popup.
     */
    private val mItemClickListener: ItemClickListener<DeviceSettingItemInfo> by lazy {
        object : ItemClickListener<DeviceSettingItemInfo> {
            override fun onItemClick(entity: DeviceSettingItemInfo, position: Int, view: View) {
                when(entity.itemId){
                    "3003" ->{
                        // This id and "3012" return without doing anything, so tapping those rows
                        // neither runs an action nor shows options.
                        return
                    }
                    "3004" ->{
                        changeWiFiPwd()
                        return
                    }
                    "3010" ->{
                        presenter.startFormat()
                        return
                    }
                    "3011" ->{
                        resetDefault()
                        return
                    }
                    "3012" ->{
                        return
                    }
                    "8018" ->{
                        start(DiskInfoFrag())
                        return
                    }
                }
                // Stored before the presenter request so mOptionClickListener can report the right
                // row later; every item not matched above ends here.
                mParentPosition = position
                presenter.showOptionList(entity.optionList, entity.itemValue, view)
            }
        }
    }
    /**
     * Hands the stored row position and chosen option to the presenter, then closes the popup,
     * which also hides fl_view through the dismiss listener set in createPopWindow.
     */
    private val mOptionClickListener: ItemClickListener<WiFiMenuInfo.ItemBean.MenuListBean.OptionBean> by lazy {
        object : ItemClickListener<WiFiMenuInfo.ItemBean.MenuListBean.OptionBean> {
            override fun onItemClick(entity: WiFiMenuInfo.ItemBean.MenuListBean.OptionBean, position: Int, view: View) {
                presenter.setOption(mParentPosition, entity)
                if (mPopupWindow != null && mPopupWindow!!.isShowing) {
                    mPopupWindow!!.dismiss()
                }
            }
        }
    }



    override fun getLayout(): Int = R.layout.frag_device_setting

    /**
     * Must run before any presenter callback, because it binds the lateinit views and reads the
     * popup dimensions those callbacks use.
     */
    override fun initView() {
        super.initView()
        recycler_view_setting_list = findViewById(R.id.recycler_view_setting_list)
        fl_view = findViewById(R.id.fl_view)
        xOff = _mActivity.resources.getDimensionPixelOffset(R.dimen.pop_xoff)
        mPopDefWidth = _mActivity.resources.getDimensionPixelOffset(R.dimen.pop_def_width)
        mPopDefHeight = _mActivity.resources.getDimensionPixelOffset(R.dimen.pop_def_height)

        mSettingListAdapter= SettingListAdapter().apply {
            mItemClickListener = this@SettingListFrag.mItemClickListener
        }
        recycler_view_setting_list.adapter = mSettingListAdapter
        recycler_view_setting_list.addItemDecoration(MyDividerItemDecoration(_mActivity,RecyclerView.VERTICAL,
            ContextCompat.getDrawable(_mActivity,R.drawable.item_setting_divider)))
        // fl_view is only visible while the popup is open, so a tap outside the popup lands here
        // and closes it.
        fl_view.setOnClickListener {
            if (mPopupWindow != null){
                if (mPopupWindow!!.isShowing) mPopupWindow!!.dismiss()
            }
        }

    }

    override fun onSettingList(list: MutableList<DeviceSettingItemInfo>) {
        mSettingListAdapter?.settingList = list

    }

    /**
     * Refreshes one row after the presenter has changed that item, rather than rebinding the whole
     * list.
     */
    override fun onNotifyItem(position: Int) {
        mSettingListAdapter?.notifyItemChanged(position)
    }

    /**
     * Settings are requested only on lazy init, so the list stays empty until the fragment is
     * first shown.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        presenter.loadSettings()
    }

    /**
     * Reuses one popup: it is created on the first call, and on later calls an open popup is
     * closed before being shown again at the new anchor.
     */
    override fun onOptionList(optionList: List<WiFiMenuInfo.ItemBean.MenuListBean.OptionBean>, targetView: View, maxLen: Int) {
        if (mPopupWindow == null){
            mPopupWindow = createPopWindow()
        }else{
            if (mPopupWindow!!.isShowing){
                mPopupWindow?.dismiss()
            }
        }
        // mSettingPopListAdapter is set inside createPopWindow, so it is non-null from here on and
        // the !! below relies on that.
        mSettingPopListAdapter?.mOptionList = optionList
        var width = ViewGroup.LayoutParams.WRAP_CONTENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        // More than five options fixes the height so the list scrolls, e.g. 8 options give
        // pop_def_height while 3 options wrap their content.
        if (mSettingPopListAdapter!!.itemCount > 5){
            height = mPopDefHeight
        }
        // A maxLen under 12 gives the fixed default width (maxLen 6 gives pop_def_width), while 12
        // or more wraps to the longest option.
        if (maxLen < 12 ){
            width = mPopDefWidth
        }
        mPopupWindow?.height = height
        mPopupWindow?.width = width
        fl_view.visibility = View.VISIBLE
        mPopupWindow?.showAsDropDown(targetView,xOff,0,Gravity.END)
        // isAboveAnchor is read after showing because the window decides then whether it fits
        // below the row; the background drawable is chosen to match that side.
        if (mPopupWindow!!.isAboveAnchor){
            mPopRecyclerView!!.background = ContextCompat.getDrawable(_mActivity,R.drawable.ic_pop)
        }else{
            mPopRecyclerView!!.background = ContextCompat.getDrawable(_mActivity,R.drawable.ic_pop_bottom)
        }
    }

    /**
     * Builds the popup content once: the recycler with its divider, adapter and option listener,
     * plus a dismiss listener that undoes the overlay shown in onOptionList.
     */
    private fun createPopWindow(): PopupWindow {
        val inflate = LayoutInflater.from(_mActivity).inflate(R.layout.pop_content_recycler_view, null)
        mPopRecyclerView = inflate.findViewById(R.id.recycler_view_pop_list)
        val llm = DividerItemDecoration(_mActivity,DividerItemDecoration.VERTICAL)
        llm.setDrawable(ContextCompat.getDrawable(_mActivity,R.drawable.setting_divider)!!)
        mSettingPopListAdapter = SettingPopListAdapter()
        mPopRecyclerView!!.addItemDecoration(llm)
        mPopRecyclerView!!.adapter = mSettingPopListAdapter
        mSettingPopListAdapter?.setMItemClickListener(mOptionClickListener)
        val popupWindow = PopupWindow(_mActivity, null, 0, R.style.style_pop)
        popupWindow.setOnDismissListener {
            fl_view.visibility = View.GONE
        }
        mPopupWindow = popupWindow
        popupWindow.contentView = inflate
        return popupWindow
    }

    /**
     * A null list formats with the default "1", a single entry uses its own index, and two or more
     * entries open a picker whose choice closes the picker and goes on to the same confirmation.
     */
    override fun onStartFormat(list: ArrayList<SdCardInfo.ListBean.OptionBean>?) {
        if (list == null) {
            formatSd()
        } else if (list.size == 1) {
            formatSd(list[0].index.toString())
        } else {
            DiskFormatDialogFrag.newInstance(list).apply {
                this.mClickCallback = (object : DiskFormatDialogFrag.ClickCallback {
                    override fun onDialogItemClick(optionInfo: SdCardInfo.ListBean.OptionBean) {
                        dismiss()
                        formatSd(optionInfo.index.toString())
                    }
                })
            }.show(childFragmentManager, DiskFormatDialogFrag::class.java.name)
        }
    }


    /**
     * Shows one of two fixed toasts; no detail about the setting or the error is included.
     */
    override fun onSetResult(isSuccess: Boolean) {
        if (isSuccess){
            ToastUtil.showToast(requireActivity(),getString(R.string.alert_dvr_succeed))
        }else{
            ToastUtil.showToast(requireActivity(),getString(R.string.alert_dvr_failure))
        }
    }

    /**
     * Formatting starts only from the sure button; setCancelable(false) means back or outside taps
     * cannot close the alert, so the user must pick a button.
     */
    fun formatSd(par : String = "1") {
        CusAlert(_mActivity,R.style.style_load_dialog,R.layout.layout_alert_base).apply {
            setTitle(R.string.warning)
            setMsg(R.string.alert_warning_format_sd)
            listener = object : CusAlert.ClickListener(){
                override fun onCancelClicked(alert: CusAlert?) {
                    super.onCancelClicked(alert)
                    alert!!.dismiss()
                }

                override fun onSureClicked(alert: CusAlert?) {
                    super.onSureClicked(alert)
                    alert!!.dismiss()
                    presenter.formatSdCard(par)
                }
            }
            setCancelable(false)
            show()
        }
    }

    /**
     * Same pattern as formatSd: the reset request is sent only after the user confirms on a
     * non-cancelable alert.
     */
    fun resetDefault() {
        CusAlert(_mActivity,R.style.style_load_dialog,R.layout.layout_alert_base).apply {
            setTitle(R.string.warning)
            setMsg(R.string.alert_warning_reset_dvr)
            listener = object : CusAlert.ClickListener(){
                override fun onCancelClicked(alert: CusAlert?) {
                    super.onCancelClicked(alert)
                    alert?.dismiss()
                }

                override fun onSureClicked(alert: CusAlert?) {
                    super.onSureClicked(alert)
                    alert?.dismiss()
                    presenter.resetToFactory()
                }
            }
            setCancelable(false)
            show()
        }
    }

    /**
     * The isAdded check matters because the result can arrive after the fragment has left its
     * activity, when resources would throw.
     */
    override fun onFormatResult() {
        if (isAdded) {
            ToastUtil.showToast(_mActivity, resources.getString(R.string.alert_format_sd_succeed))
        }
    }

    override fun onFactoryReset() {
        if (isAdded) {
            ToastUtil.showToast(_mActivity, resources.getString(R.string.alert_dvr_reset_succeed))
        }
    }

    /**
     * The input filter caps typing at 20 characters and onSure also rejects fewer than 8, e.g. a
     * 6-character entry shows a toast and keeps the dialog open, while 12 characters is sent to
     * the presenter and closes it.
     */
    fun changeWiFiPwd() {
        showWiFiOperationAlert(R.string.alert_reset_wifi_pwd, 20, R.string.alert_reset_wifi_pwd_hint,"",object : OnEditAlertListener{
            override fun onSure(result: String): Boolean {
                if (result.length < 8 || result.length > 20) {
                    //密码长度不正确
                    if (isAdded){
                        ToastUtil.showToast(_mActivity, resources.getString(R.string.toast_wifi_pwd_length_error))
                    }
                    return false
                }
                presenter.setDevicePassword(result)
                return true
            }
        })

    }


    override fun createPresenter() = DeviceSettingPresenter(_mActivity)

    override fun userListener(): Boolean = true

    /**
     * A socket timeout leaves the screen through the activity's back handling; all other errors
     * use the base fragment's handling.
     */
    override fun showError(errorCode: Int, throwableContent: String?, throwable: Throwable?) {
        if (throwable is SocketTimeoutException) {
            _mActivity.onBackPressedSupport()
        } else {
            super.showError(errorCode, throwableContent, throwable)
        }
    }

    override fun showRestartWiFi() {
        warningRestartWiFi()
    }


    override fun onRequestRestartSuccess() {
    }

    /**
     * exit chooses the one-button layout; the only call here uses the default false, so the
     * two-button layout is used.
     */
    private fun warningRestartWiFi(exit: Boolean = false) {
        CusAlert(_mActivity, layoutRes = when{
            exit -> R.layout.layout_alert_base_one
            else ->R.layout.layout_alert_base
        }).apply {
            setTitle(R.string.alert_restart_wifi_effect)
            setMsg(R.string.alert_warning_restart_wifi_effect)
            setCancelable(false)
            listener = object : CusAlert.ClickListener() {
                // Forwards the one-button layout's click to onSureClicked, so both layouts end in
                // the same device restart request.
                override fun onBtClicked(alert: CusAlert?) {
                    onSureClicked(alert)
                }

                override fun onSureClicked(alert: CusAlert?) {
                    super.onSureClicked(alert)
                    presenter.restartDevice()
                }
            }
        }.show()
    }
    /**
     * Builds the edit dialog from a layout; the sure button passes the text to listener.onSure,
     * and the dialog closes only when that returns true.
     */
    private fun showWiFiOperationAlert(
        @StringRes title: Int,
        maxLength: Int,
        @StringRes hint: Int,
        editValue: String,
        listener: OnEditAlertListener
    ) {
        // The input method manager is used to hide the keyboard on cancel and on any dismiss,
        // since the EditText may still hold focus.
        val imm: InputMethodManager = _mActivity.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        _mActivity.let {
            val view = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_edit_hint, null)
            val dialogTitle = view.findViewById<TextView>(R.id.dialog_title)
            val alertCancelView = view.findViewById<TextView>(R.id.alert_cancel)
            val alertSureView = view.findViewById<TextView>(R.id.alert_sure)
            val dialogEdit = view.findViewById<EditText>(R.id.dialog_edit)
            val hintEdit = view.findViewById<TextView>(R.id.dialog_hint)
            val background = ColorDrawable(Color.WHITE)
            view.background = background
            val dialog = Dialog(_mActivity, R.style.style_load_dialog)
            dialog.setContentView(view)
            dialog.setOnDismissListener {
                imm.hideSoftInputFromWindow(dialog.window!!.decorView.windowToken, 0)
            }
            dialog.window!!.setBackgroundDrawableResource(R.drawable.rectangle_alert_bg_white)
            dialog.show()
            // Texts, filter and cursor are set after show; the cursor goes to the end of
            // editValue, which is empty for the password dialog.
            dialogTitle.setText(title)
            hintEdit.setText(hint)
            dialogEdit.setText(editValue)
            dialogEdit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            dialogEdit.setSelection(editValue.length)
            alertSureView.setOnClickListener {
                if (listener.onSure(dialogEdit.text.toString())) {
                    dialog.dismiss()
                }
            }
            alertCancelView.setOnClickListener {
                imm.hideSoftInputFromWindow(dialog.window!!.decorView.windowToken, 0)
                dialog.dismiss()
            }
            dialogEdit.setSelection(editValue.length)
            alertSureView.setOnClickListener {
                //调用接口
                if (listener.onSure(dialogEdit.text.toString())) {
                    dialog.dismiss()
                }
            }
            alertCancelView.setOnClickListener {
                imm.hideSoftInputFromWindow(dialog.window!!.decorView.windowToken, 0)
                dialog.dismiss()
            }
        }
    }

    /**
     * Return true to close the edit dialog, or false to keep it open after, for example, a
     * validation toast.
     */
    interface OnEditAlertListener {
        fun onSure(result: String):  Boolean
    }




}
