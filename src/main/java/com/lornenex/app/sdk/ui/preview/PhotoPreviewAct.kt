/*
 * Hosts the photo gallery. It registers itself with ActivityHelper and loads PhotoListPreviewFrag
 * into fl_content, and that fragment reads this activity's intent.
 */
package com.lornenex.app.sdk.ui.preview

import android.os.Bundle
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseActivity
import com.lornenex.app.sdk.util.ActivityHelper

class PhotoPreviewAct : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityHelper.getInstance().addActivity(this)
        setContentView(R.layout.act_content)
        loadRootFragment(R.id.fl_content, PhotoListPreviewFrag())
    }
}
