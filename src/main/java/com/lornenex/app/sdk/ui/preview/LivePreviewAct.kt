/*
 * Hosts the live preview screen. On creation it registers itself with ActivityHelper and loads
 * LivePreviewFrag into fl_content. On destruction it resets NetManagerImpl's instance and then its
 * held object.
 */
package com.lornenex.app.sdk.ui.preview

import android.os.Bundle
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseSupportActivity
import com.lornenex.app.sdk.util.ActivityHelper
import com.lordenor.lib.net.NetManagerImpl

class LivePreviewAct : BaseSupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityHelper.getInstance().addActivity(this)
        setContentView(R.layout.act_content)
        loadRootFragment(R.id.fl_content, LivePreviewFrag())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The instance is reset before resetObj is called.
        NetManagerImpl.getInstance().reset()
        NetManagerImpl.resetObj()
    }
}
