package com.lornenex.app.sdk.ui.device

import android.os.Bundle
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseSupportActivity

/**
 * The module's start screen, opened by the action "<package>.DeviceInfoAct" (as
 * BaseMVPFragment.backHome does): hosts DeviceInfoFrag.
 */
class DeviceInfoAct : BaseSupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_content)
        loadRootFragment(R.id.fl_content, DeviceInfoFrag())
    }
}
