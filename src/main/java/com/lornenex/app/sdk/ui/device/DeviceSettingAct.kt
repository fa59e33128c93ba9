/*
 * Hosts the settings list: it registers itself with the ActivityHelper singleton, then loads
 * SettingListFrag as the root fragment into fl_content.
 */
package com.lornenex.app.sdk.ui.device

import android.os.Bundle
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseSupportActivity
import com.lornenex.app.sdk.util.ActivityHelper

class DeviceSettingAct : BaseSupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ActivityHelper.getInstance().add(this)

        setContentView(R.layout.act_content)
        loadRootFragment(R.id.fl_content, SettingListFrag())
    }

}
