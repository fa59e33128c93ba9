/*
 * Shows the service agreement in a WebView, loading a bundled asset whose file name comes from a
 * string resource once the fragment's lazy init runs. The WebView is paused and resumed along with
 * the fragment, and those calls are skipped if the view was never bound. It is destroyed when the
 * fragment is destroyed.
 */
package com.lornenex.app.sdk.ui.about

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseFragment

class UserProtocolFrag : BaseFragment() {

    private lateinit var webview: WebView

    override fun getLayout(): Int {
        return R.layout.frag_user_protocol
    }

    override fun initView() {
        super.initView()
        webview = findViewById(R.id.webview)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        webview.overScrollMode = View.OVER_SCROLL_NEVER
        webview.loadUrl("file:///android_asset/${ webview.resources.getString(R.string.user_protocol_content)}")
    }

    override fun onPause() {
        super.onPause()
        if (this::webview.isInitialized) {
            webview.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (this::webview.isInitialized) {
            webview.onResume()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webview.destroy()
    }
}
