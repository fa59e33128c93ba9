/*
 * Shows a single-image pairing guide. Its start button opens DeviceSearchActivity and finishes,
 * while close just finishes. Only one product type changes the layout's texts. For that type, a
 * stored connect-mode preference and a scan for the first stored device's SSID decide which of two
 * WiFi naming styles, background images and default device passwords to show.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;

import java.util.List;

import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.apn.WifiHandler;
import prefs.Prefs;

/**
 * 单图样式的摄像头配对引导界面
 */
public class CameraGuideActivityOneImg extends AbsDftActivity implements View.OnClickListener{

	private TextView            startButton;
	private View            closeButton;
	private TextView            tipBig;
	private TextView            tipSmall;
	private TextView            tipSmall2;
	private TextView            tipSmall3;
	private ImageView bgImage;
	
	/**
	 * 判断当前是否有与绑定设备ssid匹配的wifi
	 */
	private boolean hasMatchingWifi() {
		// An empty device list means no match.
		if (AppServices.getInstance().deviceManager.getDevices().isEmpty()) {
			return false;
		}
		// Only the first stored device is checked.
		Device device = AppServices.getInstance().deviceManager.getDevices().get(0);
		// Devices flagged isCameraByBssid skip SSID matching and return false, as does a null
		// device.
		if (device != null && !device.isCameraByBssid()) {
			List<WifiHandler.WifiItem> items = AppServices.getInstance().phoneManager.statManager.wifiHandler.getScanResultList();
			for (WifiHandler.WifiItem wifiItem : items) {
				// Exact, case-sensitive comparison with the device SSID.
				if (wifiItem.ssid.equals(device.ssid)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 更新文案
	 */
	private void updateTips() {
		if (AppConfig.productType == AppConfig.ProductType.Custom_ami_app) {
			tipBig.setText("记录仪开机状态，且在您的附近");
			tipSmall.setText("（开机后请耐心等待，直到听到记录仪提示语）");
			// Stored connect mode, 0 if unset. A value of 0 or a visible matching SSID selects the
			// first style.
			int tag = (int) Prefs.getValue("connect_mode_tagint", Integer.valueOf(0));
			if (tag == 0 || hasMatchingWifi()) {
				tipSmall2.setText("在WiFi列表中选择DVR-US-XXXXXX进行连接");
				bgImage.setBackgroundResource(R.drawable.guide_img_bg_us);
				// Besides the UI, each branch writes the shared AppConfig.defaultDevicePassword.
				AppConfig.defaultDevicePassword = "1234567890";
				tipSmall3.setText("（记录仪默认的初始密码：1234567890）");
			} else {
				tipSmall2.setText("在WiFi列表中选择DVR-WIFI-XXXXXX进行连接");
				bgImage.setBackgroundResource(R.drawable.guide_img_bg_wifi);
				AppConfig.defaultDevicePassword = "12345678";
				tipSmall3.setText("（默认的初始密码：12345678）");
			}
			tipSmall.setVisibility(View.VISIBLE);
			tipSmall2.setVisibility(View.VISIBLE);
			tipSmall3.setVisibility(View.VISIBLE);
			startButton.setText("马上连接");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // must set before setContentView
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_guide_activity_layout_one_img);

		closeButton = findViewById(R.id.tv_close);
		closeButton.setOnClickListener(this);
		VApplication.getApplication().curActivity = this;
		
		bgImage = (ImageView) findViewById(R.id.bg_img);
		
		startButton = (TextView) findViewById(R.id.start_button);
		startButton.setOnClickListener(this);
		tipBig = (TextView) findViewById(R.id.tv_tip_big);
		tipSmall = (TextView) findViewById(R.id.tv_tip_small);
		tipSmall2 = (TextView) findViewById(R.id.tv_tip_small2);
		tipSmall3 = (TextView) findViewById(R.id.tv_tip_small3);
		// Called after all view lookups, because it writes to each tip view and the background
		// image.
		updateTips();
	}
	
	@Override
	protected void onDestroy() {
		// Adds nothing beyond the base class.
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {

		Intent intent;
		switch (view.getId()) {
		case R.id.start_button:
			// Opens device search and finishes, so this guide is not kept on the back stack.
			intent = new Intent(this, DeviceSearchActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_close:
			finish(); break;
		}
	}
}
