/*
 * View contract for the device settings screen. It receives setting lists, option menus and the
 * results of restart, reset, option, password and format requests.
 */
package com.lornenex.app.sdk.mvp.device

import android.view.View
import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lordenor.lib.mvp.MvpView

interface DeviceSettingView : MvpView {

    fun onRequestRestartSuccess()

    fun onSettingList(list: MutableList<DeviceSettingItemInfo>)

    /**
     * maxLen is the length of the longest kept option id, and it is never below 2.
     */
    fun onOptionList(optionList: List<WiFiMenuInfo.ItemBean.MenuListBean.OptionBean>, targetView: View, maxLen: Int)

    fun onFactoryReset()

    fun onSetResult(isSuccess: Boolean)

    fun onNotifyItem(position : Int)

    fun showRestartWiFi()

    fun onStartFormat(list: ArrayList<SdCardInfo.ListBean.OptionBean>?)

    fun onFormatResult()

}
