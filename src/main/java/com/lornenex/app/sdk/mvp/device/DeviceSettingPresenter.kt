/*
 * Presenter behind the device settings screen. Through one lazily built device bridge it loads the
 * setting list, applies single options, sets a password, restarts the device, resets it to factory
 * settings and formats the SD card. Each request sets a load type on the shared mBuilder and runs
 * only when a view is attached. settingItems is the shared state: list loads clear and refill it,
 * option changes index into it, and the view receives this same list object, not a copy.
 */
package com.lornenex.app.sdk.mvp.device

import android.content.Context
import android.view.View
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.RecordState
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lornenex.app.lib.device.mvp.BaseUrlPresenter
import com.lordenor.lib.net.ObserverCallback
import io.reactivex.rxjava3.core.ObservableSource

class DeviceSettingPresenter (context: Context) : BaseUrlPresenter<DeviceSettingView>(context){
    private val deviceManager : BaseDeviceBridge by lazy {
        DeviceManagerImpl(mBuilder)
    }
    /**
     * Only a settings load or a factory reset fills this list. applyOption reads it by position,
     * so the list must be loaded before any option is set.
     */
    private val settingItems = mutableListOf<DeviceSettingItemInfo>()

    private fun getBridge() : BaseDeviceBridge {
        return deviceManager
    }

    fun restartDevice(){
        mBuilder.setLoadType(31)
        ifViewAttached {
            restartAndNotify(it)
        }
    }

    private fun restartAndNotify(view: DeviceSettingView) {
        getBridge().deviceRestart().subscribe(
            object : ObserverCallback<CommonInfo>(mBuilder.build(view)) {
                override fun onNext(t: CommonInfo) {
                    view.onRequestRestartSuccess()
                }
            }
        )
    }

    fun loadSettings(isInit : Boolean = true){
        if(isInit){
            mBuilder.setLoadType(31)
        }else{
            mBuilder.setLoadType(0)
        }
        ifViewAttached {
            loadSettingList(it)
        }
    }

    /**
     * Clears settingItems when the chain reaches this step, so the list later added in onNext
     * replaces the old entries instead of being appended to them. The settings-info map becomes
     * the request parameters, and both casts here are unchecked.
     */
    private fun querySettingList(it: Map<*, *>) : ObservableSource<MutableList<DeviceSettingItemInfo>> {
        settingItems.clear()
        @Suppress("UNCHECKED_CAST")
        return getBridge().getDeviceSettingList(it as Map<String, String>) as ObservableSource<MutableList<DeviceSettingItemInfo>>
    }

    private fun queryDeviceSettingInfo(common: CommonInfo): ObservableSource<*> {
        return getBridge().getDeviceSettingInfo()
    }

    /**
     * If the settings-info result is not a Map, the cast in the second flatMap throws, and RxJava
     * routes that exception to the observer's onError.
     */
    private fun loadSettingList(view: DeviceSettingView) {
        // 停止录像 -> 获取设置信息 -> 获取设置列表
       getBridge().setRecordState(RecordState.STOP)
            .flatMap {
                 queryDeviceSettingInfo(it)
            }.flatMap {
                 querySettingList(it as Map<*,*>)
            }.subscribe(object : ObserverCallback<MutableList<DeviceSettingItemInfo>>(mBuilder.build(view)){
                override fun onNext(t: MutableList<DeviceSettingItemInfo>) {
                    settingItems.addAll(t)
                    view.onSettingList(settingItems)
                }
            })
    }

    fun setDevicePassword(pwd : String){
        mBuilder.setLoadType(0)
        ifViewAttached {
            applyPassword(pwd, it)
        }
    }

    private fun applyPassword(s: String, view: DeviceSettingView) {
        getBridge().deviceSetPwd(s).subscribe(
            object : ObserverCallback<CommonInfo>(mBuilder.build(view)){
                override fun onNext(t: CommonInfo) {
                    view.showRestartWiFi()
                }
            }
        )
    }

    fun showOptionList(
        list : WiFiMenuInfo.ItemBean.MenuListBean?,
        itemValue : String, targetView : View
    ) {
        ifViewAttached {
            buildOptionList(list, targetView, itemValue, it)
        }

    }

    /**
     * Keeps each option whose id does not contain OPTION_NOT_SUPPORT, marks the one whose id
     * equals itemValue as selected, and tracks the longest id. Example: ids ON, OFF and
     * OPTION_NOT_SUPPORT_A with itemValue OFF give two options, with OFF selected and maxLen 3. A
     * null item or a null option list gives an empty list with maxLen 2.
     */
    private fun buildOptionList(
        item : WiFiMenuInfo.ItemBean.MenuListBean?,
        targetView : View,
        itemValue : String,
        view : DeviceSettingView
    ) {
        // 最长的选项ID长度，至少为2
        var maxLen = 2
        val list = ArrayList<WiFiMenuInfo.ItemBean.MenuListBean.OptionBean>()
        item?.let{
            it.option?.let{
                for (option in it) {
                    if (option.id.contains("OPTION_NOT_SUPPORT")) {
                        continue
                    }
                    if (option.id.length > maxLen) {
                        maxLen = option.id.length
                    }
                    // Sets isSelected on every kept option, so a selection left over from an
                    // earlier call is cleared.
                    option.isSelected = option.id == itemValue
                    list.add(option)
                }
            }
        }
        view.onOptionList(list, targetView, maxLen)

    }

    fun resetToFactory() {
        mBuilder.setLoadType(31)
        ifViewAttached {
            performFactoryReset(it)
        }
    }

    /**
     * Follows the settings-load chain, but starts with resetFactory("1") and then stops recording.
     * The view receives onFactoryReset before the refreshed list.
     */
    private fun performFactoryReset(view: DeviceSettingView) {
        getBridge().resetFactory("1").flatMap {
            stopRecording(it)
        }.flatMap {
            queryDeviceSettingInfoAfterReset(it)
        }.flatMap {
            querySettingListAfterReset(it as Map<*,*>)
        }.subscribe(
            object : ObserverCallback<MutableList<DeviceSettingItemInfo>>(mBuilder.build(view)){
                override fun onNext(t: MutableList<DeviceSettingItemInfo>) {
                    view.onFactoryReset()
                    settingItems.addAll(t)
                    view.onSettingList(settingItems)
                }
            }
        )
    }

    /**
     * Applies the same clearing and the same unchecked casts as querySettingList, but for the
     * reset chain.
     */
    private fun querySettingListAfterReset(it: Map<*, *>) : ObservableSource<MutableList<DeviceSettingItemInfo>> {
        settingItems.clear()
        @Suppress("UNCHECKED_CAST")
        return getBridge().getDeviceSettingList(it as Map<String, String>) as ObservableSource<MutableList<DeviceSettingItemInfo>>
    }

    private fun queryDeviceSettingInfoAfterReset(common: CommonInfo) : ObservableSource<*>{
        return getBridge().getDeviceSettingInfo()
    }

    private fun stopRecording(common: CommonInfo) : ObservableSource<CommonInfo>{
        return getBridge().setRecordState(RecordState.STOP)
    }

    fun setOption(
        parentPosition: Int,
        option: WiFiMenuInfo.ItemBean.MenuListBean.OptionBean
    ) {
        mBuilder.setLoadType(0)
        ifViewAttached {
            applyOption(parentPosition, option, it)
        }
    }

    private fun applyOption(
        itemIndex: Int,
        optionBean: WiFiMenuInfo.ItemBean.MenuListBean.OptionBean,
        view: DeviceSettingView
    ) {
        // itemIndex must be a valid position in settingItems. The local item value changes only
        // after the device answers, and then that row is refreshed.
        getBridge().deviceSetting(settingItems[itemIndex].itemId, optionBean.getIndex(), "").subscribe(
            object : ObserverCallback<CommonInfo>(mBuilder.build(view)){
                override fun onNext(t: CommonInfo) {
                    settingItems[itemIndex].itemValue = optionBean.id
                    view.onNotifyItem(itemIndex)
                    // Success means the reply status equals the string "0". The local value has
                    // already been updated either way.
                    view.onSetResult(t.status == "0")
                }
            }
        )
    }

    /**
     * par defaults to "1" and is passed unchanged to formatSd.
     */
    fun formatSdCard(par : String = "1"){
        mBuilder.setLoadType(31)
        ifViewAttached {
            performFormat(par, it)
        }
    }

    private fun performFormat(param: String, view: DeviceSettingView) {
        getBridge().formatSd(param).subscribe(
            object : ObserverCallback<CommonInfo>(mBuilder.build(view)){
                override fun onNext(t: CommonInfo) {
                    view.onFormatResult()
                }
            }
        )
    }

    fun startFormat(){
        mBuilder.setLoadType(0)
        ifViewAttached {
            notifyStartFormat(it)
        }
    }

    /**
     * Reads SD-card info straight from the bridge, without a request chain, and gives the view
     * null when none is available.
     */
    private fun notifyStartFormat(view: DeviceSettingView) {
        if(getBridge().getSdCardInfo() != null){
            view.onStartFormat(getBridge().getSdCardInfo()!!.list.option)
        }else {
            view.onStartFormat(null)
        }
    }
    companion object {
        private const val TAG = "SettingDevicePresenter"
    }
}
