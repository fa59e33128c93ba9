// The phone's Wi-Fi settings screen (the system's, not the app's), which opens for
// Settings.ACTION_WIFI_SETTINGS: the networks the phone sees, the one it is on marked. The phone
// joins another with the start command's wifi: step.
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public class WifiSettings extends ComponentActivity {
    private LinearLayout list;

    private final BroadcastReceiver changed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        setContentView(list);
        registerReceiver(changed, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        show();
    }

    private void show() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo on = wifi.getConnectionInfo();
        list.removeAllViews();
        line("Wi-Fi (system settings)");
        for (ScanResult r : wifi.getScanResults()) {
            boolean joined = on != null && on.getNetworkId() != -1 && r.BSSID.equals(on.getBSSID());
            line(r.SSID + (joined ? "  Connected" : ""));
        }
    }

    private void line(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(18);
        v.setPadding(24, 24, 24, 24);
        list.addView(v);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(changed);
        super.onDestroy();
    }
}
