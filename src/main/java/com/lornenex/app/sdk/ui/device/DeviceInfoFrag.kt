/*
 * Home screen that checks fine-location permission before asking the presenter to check the device
 * connection, then reacts to the presenter's answer. Both main buttons and the WiFi dialog's
 * callback go through permissionCheck, which either calls presenter.checkConnection, shows the
 * explanation dialog, or starts the system permission request. The request result, and the return
 * from the app settings page, both loop back into the same check. On success the socket service
 * and live preview start. showError (for non-ElementException errors) and showWiFiEnableError open
 * WiFiConnectFrag, whose callback starts the check again.
 */
package com.lornenex.app.sdk.ui.device

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.BaseMVPFragment
import com.lornenex.app.sdk.base.WifiConnectCallback
import com.lornenex.app.sdk.mvp.device.DeviceConnectPresenter
import com.lornenex.app.sdk.mvp.device.DeviceConnectView
import com.lornenex.app.sdk.ui.media.MediaInfoAct
import com.lornenex.app.sdk.ui.preview.LivePreviewAct
import com.lordenor.lib.net.NetManagerImpl
import org.simpleframework.xml.core.ElementException

class DeviceInfoFrag : BaseMVPFragment<DeviceConnectView, DeviceConnectPresenter>(),
    DeviceConnectView {

    /**
     * A single lazily built callback is shared by every WiFiConnectFrag this fragment opens, so
     * any of those dialogs reporting a result re-runs the permission check.
     */
    private val wifiConnectCallback by lazy {
        object : WifiConnectCallback {
            override fun onConnectResult() {
                permissionCheck()
            }
        }
    }

    /**
     * There are three outcomes: granted goes straight to the presenter; a prior denial shows the
     * explanation dialog; otherwise the system prompt opens and its answer arrives in
     * mRequestPermission.
     */
    private fun permissionCheck() {
        val permission = ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (permission == PackageManager.PERMISSION_GRANTED) {
            presenter.checkConnection()
        } else {
            // True when the user has already refused once, so the dialog with a settings shortcut
            // is shown instead of prompting again.
            val permissionRe = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
            if (permissionRe) {
                showLocationError()
            } else {
                mRequestPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.frag_home
    }

    private lateinit var bt_main: Button
    private lateinit var bt_main2: ImageButton
    private lateinit var ll_album: LinearLayout
    private lateinit var ll_about: LinearLayout

    override fun initView() {
        super.initView()
        bt_main = findViewById(R.id.bt_main)
        bt_main2 = findViewById(R.id.bt_main2)
        ll_album = findViewById(R.id.ll_album)
        ll_about = findViewById(R.id.ll_about)

        bt_main.setOnClickListener {
            permissionCheck()
        }
        bt_main2.setOnClickListener {
            permissionCheck()
        }
        ll_album.setOnClickListener {
            val intent = Intent(_mActivity, MediaInfoAct::class.java).apply {
                putExtra("tag_is_remote", false)
            }
            startActivity(intent)
        }
        ll_about.setOnClickListener {
            // This intent is resolved by its action string alone, so the about screen must declare
            // this action in an intent filter.
            val intent = Intent()
            intent.action = "com.lornenex.app.sdk.ui.AboutAct"
            startActivity(intent)
        }
    }

    override fun onConnectSuccess() {
        // Setting the package makes the service intent explicit, which startService requires; the
        // service is started before the preview screen opens.
        mIntent.apply {
            action = "android.intent.action.SocketService"
            setPackage(mServicePackage)
        }
        _mActivity.startService(mIntent)
        startActivity(Intent(_mActivity, LivePreviewAct::class.java))
    }

    override fun showError(errorCode: Int, throwableContent: String?, throwable: Throwable?) {
        //只处理非xml解析异常的场景
        if (throwable !is ElementException && isAdded) {
            // parentFragmentManager throws when the fragment is detached, hence the isAdded guard
            // above.
            val fm: FragmentManager = parentFragmentManager
            // The network manager singleton is reset before the dialog opens, so the retry started
            // from its callback runs against the reset state.
            NetManagerImpl.getInstance().reset()
            NetManagerImpl.resetObj()
            val dialog = WiFiConnectFrag().apply {
                wifiCallback = wifiConnectCallback
            }
            dialog.show(fm, "WiFiConnectFrag")
        }
    }

    /**
     * Runs when the user comes back from the app details settings page. The result code is ignored
     * and permission is re-checked, since it may have been granted there.
     */
    private val mLocation = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        permissionCheck()
    }

    /**
     * The launcher is registered as a property because registerForActivityResult must be called
     * before the fragment is started. If the request is refused, including when the system no
     * longer shows the prompt, the dialog pointing to settings is shown.
     */
    private val mRequestPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { result ->
        if (result) {
            presenter.checkConnection()
        } else {
            showLocationError()
        }
    }

    override fun showLocationError() {
        AlertDialog.Builder(_mActivity).apply {
            val locationPermissionTips = _mActivity.resources
                .getString(R.string.txt_location_permission_tips)
            // The tips string is used as a format pattern, with the app name as its only argument.
            val notice = String.format(
                locationPermissionTips,
                _mActivity.resources.getString(R.string.app_name)
            )
            setMessage(notice)
            setNegativeButton(R.string.txt_permission_cancel) { dialog: DialogInterface, i: Int ->
                dialog.dismiss()
            }
            setPositiveButton(R.string.txt_permission_open) { dialog: DialogInterface, i: Int ->
                dialog.dismiss()
                val localIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                localIntent.data = Uri.parse("package:${_mActivity.packageName}")
                // This is launched through mLocation so that returning from settings re-runs
                // permissionCheck.
                mLocation.launch(localIntent)
            }
            show()
        }
    }

    override fun showWiFiEnableError() {
        // Unlike showError, this opens the dialog without resetting the network manager.
        val fm: FragmentManager = parentFragmentManager
        val dialog = WiFiConnectFrag().apply {
            wifiCallback = wifiConnectCallback
        }
        dialog.show(fm, "WiFiConnectFrag")
    }

    override fun createPresenter(): DeviceConnectPresenter {
        return DeviceConnectPresenter(_mActivity)
    }
}
