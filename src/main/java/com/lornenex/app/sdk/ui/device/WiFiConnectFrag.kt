package com.lornenex.app.sdk.ui.device

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.base.WifiConnectCallback

/**
 * Asks the user to join the camera's Wi-Fi: one button opens the phone's Wi-Fi settings, the
 * other tells wifiCallback to try connecting again.
 */
class WiFiConnectFrag : DialogFragment() {
    var wifiCallback: WifiConnectCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.lornenex_wifi_connect_title)
            .setMessage(R.string.lornenex_wifi_connect_msg)
            .setNegativeButton(R.string.lornenex_wifi_settings) { _, _ ->
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
            .setPositiveButton(R.string.lornenex_wifi_retry) { _, _ ->
                wifiCallback?.onConnectResult()
            }
            .create()
    }
}
