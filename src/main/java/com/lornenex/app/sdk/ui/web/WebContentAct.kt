/*
 * Hosts a single web page screen. It registers itself with ActivityHelper, reads the title and url
 * extras and loads a WebContentFrag built from them into its content frame. It closes at once when
 * no title extra is given.
 */
package com.lornenex.app.sdk.ui.web

import android.os.Bundle
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.util.ActivityHelper
import me.yokeyword.fragmentation.SupportActivity

class WebContentAct: SupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_content)
        ActivityHelper.getInstance().addActivity(this)
        val title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url")
        if (title == null) {
            finish()
            return
        }
        loadRootFragment(R.id.fl_content, WebContentFrag.newInstance(url!!, title))
    }
}
