/*
 * Shows the about menu and sends each row tap to another screen. The helper, version and protocol
 * rows start activities through intent action strings, the map row pushes MapSwitchFrag, and the
 * player row opens PlayerCoreSettingFrag for a result. The current player core name comes through
 * AboutPresenter, which reports back through onPlayerCore. The fragment asks for it once on lazy
 * init and again whenever the player settings fragment returns, so the label follows the chosen
 * core.
 */
package com.lornenex.app.sdk.ui.about

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.mvp.about.AboutPresenter
import com.lornenex.app.sdk.mvp.about.AboutView
import com.lornenex.app.sdk.ui.device.PlayerCoreSettingFrag

class AboutFrag : BaseMVPFragment<AboutView, AboutPresenter>(),
    AboutView,
    View.OnClickListener {

    private lateinit var about_user_helper: FrameLayout

    private lateinit var about_user_protocol: LinearLayout

    private lateinit var about_app_publish: FrameLayout


    private lateinit var about_app_version: FrameLayout


    private lateinit var map_switch: FrameLayout

    private lateinit var ll_player_choose: LinearLayout

    private lateinit var tv_player_choose: TextView


    override fun getLayout(): Int {
        return R.layout.frag_about
    }


    override fun initView() {
        super.initView()
        about_user_helper = findViewById(R.id.about_user_helper)
        about_user_protocol = findViewById(R.id.about_user_protocol)
        about_app_publish = findViewById(R.id.about_app_publish)
        about_app_version = findViewById(R.id.about_app_version)
        map_switch = findViewById(R.id.map_switch)
        val viewside: View = findViewById(R.id.view_line)
        ll_player_choose = findViewById(R.id.ll_player_choose)
        tv_player_choose = findViewById(R.id.tv_player_choose)
        about_user_helper.setOnClickListener(this)
        about_user_protocol.setOnClickListener(this)
        about_app_publish.setOnClickListener(this)
        about_app_version.setOnClickListener(this)
        map_switch.setOnClickListener(this)
        ll_player_choose.setOnClickListener(this)
    }

    /**
     * Branches on the tapped view's id. The three activity branches build implicit intents, and if
     * no activity declares the action, startActivity throws ActivityNotFoundException.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.about_user_helper) {
            val it = Intent()
            it.action = "com.lornenex.app.sdk.ui.about.UserHelperActivity"
            startActivity(it)
        } else if (id == R.id.about_user_protocol) {
            val it = Intent()
            it.action = "com.lornenex.app.sdk.ui.about.WebContentAct"
            it.putExtra("url", "file:///android_asset/${ _mActivity.resources.getString(R.string.user_protocol_content)}")
            it.putExtra("title" , "服务协议")
            startActivity(it)
        } else if (id == R.id.about_app_version) {
            val it = Intent()
            it.action = "com.lornenex.app.sdk.ui.about.AppVersionActivity"
            startActivity(it)
        } else if (id == R.id.map_switch) {
            start(MapSwitchFrag())
        } else if (id == R.id.ll_player_choose) {
            // The row's view id also serves as the request code, which onFragmentResult matches to
            // tell that the player settings screen has closed.
            startForResult(PlayerCoreSettingFrag(), R.id.ll_player_choose)
        }
    }

    /**
     * Refreshes the player label for any result code, including a cancel, because the check looks
     * only at the request code.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode ==  R.id.ll_player_choose ) {
            presenter.requestPlayerCore()
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // First fetch of the player core name; the presenter answers through onPlayerCore, which
        // sets the label text.
        presenter.requestPlayerCore()
    }

    override fun onPlayerCore(playerName: String) {
        tv_player_choose.text = playerName
    }


    override fun createPresenter(): AboutPresenter {
        return AboutPresenter(requireContext())
    }


}
