/*
 * Registers itself with ActivityHelper and shows MediaInfoFrag in fl_content. It passes the
 * FILE_TAG boolean extra, which defaults to false when absent.
 */
package com.lornenex.app.sdk.ui.media

import android.os.Bundle
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseActivity
import com.lornenex.app.sdk.util.ActivityHelper

class MediaInfoAct : BaseActivity() {
    companion object {
        const val FILE_TAG = "tag_is_remote"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityHelper.getInstance().addActivity(this)
        setContentView(R.layout.act_content)
        loadRootFragment(
            R.id.fl_content, MediaInfoFrag.newInstance(intent.getBooleanExtra(FILE_TAG, false)))
    }
}
