/*
 * Shows a web page under a toolbar that carries a title. The url and title travel in the argument
 * bundle built by newInstance and are read in onCreate. initView then looks up the views, and the
 * page load waits until onLazyInitView. That step needs initView to have assigned web_view
 * already, since reading the lateinit field earlier throws.
 */
package com.lornenex.app.sdk.ui.web

import android.os.Bundle
import android.widget.ProgressBar
import com.gyf.immersionbar.ImmersionBar
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseFragment
import com.lornenex.app.sdk.widget.MyWebView
import com.lordenor.lib.widget.AppToolbar

class WebContentFrag: BaseFragment(){

    private lateinit var toolbar: AppToolbar
    private var mTargetUrl: String? = null
    private var mTitle = ""
    private lateinit var web_view: MyWebView
    private lateinit var progressBar: ProgressBar

    override fun getLayout(): Int = R.layout.frag_ad_details_info

    override fun initView() {
        ImmersionBar.with(this).titleBar(R.id.status_bar).statusBarDarkFont(false, 0.3f).init()
        toolbar = findViewById(R.id.toolbar) as AppToolbar
        web_view = findViewById(R.id.web_view) as MyWebView
        progressBar = findViewById(R.id.progressBar) as ProgressBar
        toolbar.toolbarTitle?.text = mTitle
        // Navigation finishes the whole host activity, not just this fragment.
        toolbar.setNavigationOnClickListener { _mActivity.finish() }
        web_view.setProgressBar(progressBar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arg = arguments
        mTargetUrl = arg?.getString(AD_TARGET_URL)
        // A missing bundle or title leaves the title empty rather than null.
        if (arg != null) mTitle = arg.getString(AD_TARGET_TITLE, "") ?: ""
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        web_view.loadUrl(mTargetUrl!!)
    }

    companion object {
        /**
         * These keys match both the reads in onCreate and the extra names WebContentAct reads.
         */
        private const val AD_TARGET_URL = "url"
        private const val AD_TARGET_TITLE = "title"
        fun newInstance(url: String, title: String): WebContentFrag {
            val bundle = Bundle()
            bundle.putString(AD_TARGET_URL, url)
            bundle.putString(AD_TARGET_TITLE, title)
            val fragment = WebContentFrag()
            fragment.arguments = bundle
            return fragment
        }
    }
}
