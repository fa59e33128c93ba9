/*
 * Hosts UcamPlayerFrag inside the fl_content container of act_content, after registering this
 * activity with the shared ActivityHelper instance.
 */
package com.lornenex.app.sdk.ui.preview

import android.os.Bundle
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseActivity
import com.lornenex.app.sdk.util.ActivityHelper

class UcamPlayerAct : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityHelper.getInstance().addActivity(this)
        setContentView(R.layout.act_content)
        loadRootFragment(R.id.fl_content, UcamPlayerFrag())
    }
}
