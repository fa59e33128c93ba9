/*
 * View contract that receives SD-card option entries to display.
 */
package com.lornenex.app.sdk.mvp.device

import com.lornenex.app.lib.device.module.SdCardInfo
import com.lordenor.lib.mvp.MvpView

interface SdCardView : MvpView {

    fun showDiskInfo(list: List<SdCardInfo.ListBean.OptionBean>)
}
