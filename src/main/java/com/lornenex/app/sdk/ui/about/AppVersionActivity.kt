/*
 * Hosts the app version screen: initializes DeviceDownloadManager's instance with this activity,
 * then loads AppVersionFrag as the root fragment into fl_content.
 */
package com.lornenex.app.sdk.ui.about

import android.os.Bundle
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.util.DeviceDownloadManager
import me.yokeyword.fragmentation.SupportActivity

class AppVersionActivity : SupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceDownloadManager.getInstance().init(this)
        setContentView(R.layout.act_content)
        loadRootFragment(R.id.fl_content, AppVersionFrag())
    }

}
