/*
 * Holds the Wi-Fi enabled and connected flags, the platform WifiInfo and name fields, for one
 * reading; toString shows only the flags and WifiInfo.
 */
package app.device4;

import android.net.wifi.WifiInfo;

/**
 * wifi 信息封装
 * 
 */
public class VNetworkInfo {
	public boolean		wifiEnabled	= false;
	public boolean		wifiConnected	= false;
	public WifiInfo		wifiInfo		= null;
	public String		apName;
	public String		bssid;
	public String		ssid;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "VNetworkInfo [isWifiEnable=" + wifiEnabled + ", isWifiConnected=" + wifiConnected
				+ ", wifiInfo=" + wifiInfo + "]";
	}
}
