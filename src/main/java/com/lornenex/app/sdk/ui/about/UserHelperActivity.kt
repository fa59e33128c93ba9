/*
 * Shows a static help page: it inflates the helper layout, lets ImmersionBar fit the status_bar
 * view under the system status bar, and closes the activity when the toolbar's navigation icon is
 * tapped.
 */
package com.lornenex.app.sdk.ui.about

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.lornenex.app.sdk.R
import com.lordenor.lib.widget.AppToolbar

class UserHelperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frag_user_helper)
        ImmersionBar.with(this).titleBar(R.id.status_bar).init()
        val toolbar: AppToolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
    }
}
