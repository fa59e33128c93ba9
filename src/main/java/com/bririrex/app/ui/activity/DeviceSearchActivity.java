/*
 * Lists nearby device Wi-Fi access points that are not yet added, lets the user pick one and enter
 * its Wi-Fi password, then joins the phone to that access point, looks for the device on it and
 * registers it. onCreate seeds the list from cached scan results, then a fresh scan runs behind
 * the permission and location checks, filterDevices narrows the results, and updateListView with
 * selectDevice syncs the list, label and password box. The confirm button validates input and
 * starts connectDevice, whose background task reports a result code that onPostExecute turns into
 * the live player screen or an error. The fields devs, selectedIndex, lastSsid, isConnecting and
 * progressDialog are shared between the UI callbacks and both background tasks. The car version
 * swaps layouts and drawables and adds back, refresh and page up/down buttons.
 */
package com.bririrex.app.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import dialog.DialogFactory;
import dialog.InfoDialog;
import dialog.WaitingCancelDialog;
import app.track.LocationGpsSource;
import app.device2.DeviceManager2;
import app.status.WifiNetworkManager;
import app.config2.DeviceSupport;
import app.welneria.EmuiUtils;
import app.welneria.ToastUtils;
import app.apn.WifiHandler.WifiItem;
import config.Constants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceSearchActivity extends AbsActionbarActivity {
	/**
	 * Adapter over the devs field; positions index straight into devs, so devs must be replaced
	 * and then notified on the UI thread.
	 */
	public class DeviceListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devs.size();
		}

		@Override
		public Object getItem(int position) {
			return devs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// Recycled rows keep the layout chosen when they were first inflated; new rows pick
			// the car or normal layout and cache their views in a ViewHolder tag.
			if (convertView == null) {
				if(AppConfig.isCarVersion()){
					convertView = inflater.inflate(R.layout.device_listitem_search_line_4car, null);
				}else{
					convertView = inflater.inflate(R.layout.device_listitem_search_line, null);
				}
				
				viewHolder = new ViewHolder();
				viewHolder.checkBox= (ImageView) convertView.findViewById(R.id.dev_choice_cb);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.dev_line_text);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			WifiItem ap = devs.get(position);
			
			viewHolder.nameText.setText(DeviceSupport.stripModelPrefix(ap.ssid, null));
			// Only the row at selectedIndex gets the filled checkbox, so selectDevice must call
			// notifyDataSetChanged after changing the index.
			if (selectedIndex == position) {
				viewHolder.checkBox.setImageDrawable(DeviceSearchActivity.this.getResources().getDrawable( AppConfig.isCarVersion() ? R.drawable.comm_img_checkbox_full_car:R.drawable.comm_img_checkbox_full));
			} else {
				viewHolder.checkBox.setImageDrawable(DeviceSearchActivity.this.getResources().getDrawable( AppConfig.isCarVersion() ? R.drawable.comm_img_checkbox_empty_gray_car:R.drawable.comm_img_checkbox_empty_gray ));
			}
			return convertView;
		}
	}

	static class ViewHolder{
		ImageView checkBox;
		TextView nameText;
	}
	
	private ListView devsListView;
	private TextView devsListErrorText;
	private Button confirmButton;
	private View helpLayout;
	private TextView currDevText;
	private EditText pwdInput;
	/**
	 * Filtered access points shown in the list; replaced after every scan, never null after
	 * onCreate.
	 */
	private List<WifiItem> devs;
	/**
	 * SSID of the last selected entry, used to clear stale password errors and to restore the
	 * selection after a rescan.
	 */
	private String lastSsid = "";
	private int selectedIndex = 0;
	private LayoutInflater inflater;
	private InputMethodManager inputMethodManager;
	private DeviceListAdapter adapter;
	/**
	 * Guards connectDevice against a second concurrent attempt; reset in onPostExecute and when
	 * the progress dialog is dismissed.
	 */
	private boolean isConnecting = false;
	private WaitingCancelDialog progressDialog;
	/**
	 * When true, a failed connection shows the close-WLAN+ dialog instead of a toast.
	 */
	private boolean needCloseWlan;
	
	private View backButton;
	private View refreshButton;
	private View prevButton;
	private View nextButton;
	/**
	 * Page size for the car page buttons, computed on the first press and then kept for the life
	 * of the screen.
	 */
	private int visibleItemNum;

	private void hideKeyboardAndClearError() {
		pwdInput.setError(null);
		inputMethodManager.hideSoftInputFromWindow(pwdInput.getWindowToken(), 0);
	}

	/**
	 * Makes position the current choice: updates the label, optionally prefills the password from
	 * the item's stored defaultName, and records lastSsid and selectedIndex. Assumes position is
	 * within devs.
	 */
	private void selectDevice(int position) {
		WifiItem ap = devs.get(position);
		if (!lastSsid.equals(ap.ssid)) {
			// 切换设备，需要把错误输入去掉
			pwdInput.setError(null);
		}

		currDevText.setText(DeviceSupport.stripModelPrefix(ap.ssid, null));
		if (DeviceSupport.isVyApiDevAppSupported()) {
			pwdInput.setText(ap.defaultName);
		}
		lastSsid = ap.ssid;
		selectedIndex = position;
		adapter.notifyDataSetChanged();
	}

	/**
	 * An empty or null message clears the error without moving focus.
	 */
	private void showPwdError(String msg) {
		pwdInput.setError(msg);
		if (!StringUtils.isEmpty(msg)) {
			pwdInput.requestFocus();
		}
	}

	/**
	 * Runs the whole add-device flow on a background task; the isConnecting flag makes repeated
	 * taps ignored until the attempt ends or its dialog is dismissed.
	 */
	private void connectDevice(final WifiItem item) {
		VLog.v("DeviceSearchActivity","postDevConnect isConnecting:"+isConnecting);
		
		if (isConnecting) {
			return;
		}
		
		isConnecting = true;
		DeviceManager2.busy = false;
		// 连接WiFi
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
			Device device;

			@Override
			protected Integer doInBackground(Object... params) {
				try {
					// 1、连接WiFi
					phoneMgr.setCurrentPair(item.bssid, item.ssid);
					netMgr.wifiHandler.connectToWifi(item.ssid, item.defaultName, 3);
					// Polls for up to 20 seconds, sleeping 300 ms between failed checks; a cancel
					// from the dialog ends the task at once.
					long endTime, startTime = System.currentTimeMillis();
					boolean connect = false;
					int retry = 0;
					do {
						endTime = System.currentTimeMillis() - startTime;
						if (endTime >= 20000L) {
							// 超过连接时间则超时
							break;
						}
						if (progressDialog.isCancelled()) {
							return 65801;
						}
						retry++;
						// Every sixth failed poll re-enables the saved network, i.e. roughly every
						// 1.8 s of sleeping plus the time spent in waitForWifi.
						if (retry % 6 == 0) {
							netMgr.wifiHandler.enableSavedNetwork(item.ssid);
						}
						// The assignment keeps the last poll result so the code after the loop can
						// tell a timeout from a success.
						if ((connect = netMgr.wifiHandler.waitForWifi(item.ssid, 0L, Constants.CAMERA_IP))) {
							VLog.v("DeviceSearchActivity","connect to ap " + item.ssid + " success.");
							break;
						} else {
							TimeUtils.sleep(300L);
						}
					} while (true);

					// Checked again because the loop can exit by timeout right after the user
					// cancels.
					if (progressDialog.isCancelled()) {
						return 65801;
					}
					
					// On timeout the failure reason is picked from the phone's Wi-Fi state:
					// authenticating, obtaining an address, or else whether the SSID appears in
					// scan results at all.
					if (!connect) {
						NetworkInfo.DetailedState state = netMgr.getDetailedState();
						if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
							// 密码错误
							return 65793;
						} else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
							return 65795;
						} else {
							if (netMgr.wifiHandler.hasScannedSsid(item.ssid)) {
								// 手机扫描到了，但是连不上
								return 65796;
							} else {
								// 找不到设备
								return 65797;
							}
						}
					}
					TimeUtils.sleep(300L);
					// 2、通知连接设备
					progressDialog.setMessage(getString(R.string.device_con_connect_device));
					// This local list shadows the devs field; only the first found device is used
					// below.
					List<Device> devs = netMgr.searchDevices(false, item);
					
					if (progressDialog.isCancelled()) {
						return 65801;
					}
					
					if (devs.isEmpty()) {
						return 65797;
					}
					// Hides the spinner while keeping the dialog up for the remaining registration
					// steps.
					progressDialog.setLoading(false);
					device = devs.get(0);
                    // The currently connected device is dropped before the new one is filled in
                    // from the selected access point and added.
                    AppServices.getInstance().deviceManager.disconnectDevice(AppServices.getInstance().deviceManager
                            .getCurrentDevice());
                    
					device.macAddr = device.bssid = item.bssid;
					device.wifiPassword = item.defaultName;
					device.ssid = item.ssid;
					IOVWifiUtils.getThirdPartyWifi(device, true);
                    //录入摄像头到用户
                    AppServices.getInstance().deviceManager.addDevice(device);

					// The device's session state becomes the result; onPostExecute treats 0 as
					// success and everything else as a failure code.
					return device.sessionState;
				} catch (Exception e) {
					VLog.e("DeviceSearchActivity",e);
					// Any exception during connect, search or registration is logged and reported
					// as one generic failure code.
					return 131585;
				}
			}

			@Override
			protected void onPostExecute(Integer rstCode) {
				VLog.v("DeviceSearchActivity","rstCode: (0x" + Integer.toHexString(rstCode) + ")" + "   isCancel: " + progressDialog.isCancelled());

				// Cleared before the cancel check so that a cancelled attempt still allows a new
				// one.
				isConnecting = false;
				// A cancelled attempt shows nothing, since the user already dismissed the dialog.
				if (progressDialog.isCancelled()) {
					return;
				}
				progressDialog.dismiss();
				String errorMsg = getString(R.string.device_add_fail);
				// On success it opens the live player for the root device, lets update checks run again and
				// closes this screen.
				if (rstCode == 0) {
					ToastUtils.showLong(R.string.device_add_success);
					Intent intent = new Intent(getContext(), LivePlayerActivity.class);
					intent.putExtra("extra_uuid", device.getRootDevice().devUuid);
					intent.putExtra("extra_bssid", device.getRootDevice().bssid);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("is_from_device_search", true);
					startActivity(intent);
					AppServices.getInstance().updateManager.paused = false;
					finish();
				} else {
					// Only four codes get specific messages; every other non-zero code keeps the
					// generic add-failed text.
					if (rstCode == 131842) {
						errorMsg = getString(R.string.device_add_unsupport);

					} else if (rstCode == 65794) {
						// This code shows its message on the password field and returns early, so
						// neither the WLAN dialog nor a toast appears.
						errorMsg = getString(R.string.wifi_pwd_error);
						showPwdError(errorMsg);
						return;
					} else if (rstCode == 131332) {
						errorMsg = getString(R.string.device_msg_login_rejectee);
					} else if (rstCode == 131841) {
						errorMsg = getString(R.string.device_msg_login_illegal);
					}
					// In debug builds the hex code is appended, e.g. 131585 shows as (0x20201).
					if (AppConfig.debugMode) {
						errorMsg += "(0x" + Integer.toHexString(rstCode) + ")";
					}
					if (needCloseWlan) {
						showCloseWlanDialog();
					} else {
						ToastUtils.showLong(errorMsg);
					}
				}
			}

			@Override
			protected void onPreExecute() {
				// The progress dialog is created before doInBackground runs, which reads
				// isCancelled on it from the background thread.
				progressDialog = new WaitingCancelDialog(DeviceSearchActivity.this, getString(R.string.device_con_network_init));
				progressDialog.dismissWithCode(35);
				if (progressDialog != null) {
					// Any dismissal, not only a finished attempt, unlocks connectDevice for
					// another try.
					progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							isConnecting = false;
						}
					});
				}
			}
		});
	}

	/** 定位服务开关检查 */
	public static boolean checkLocationService(final Context context) {
		// Returns true straight away when GPS is on; otherwise it shows a prompt and returns false
		// without waiting, so the caller has to stop and the user must retry after changing the
		// setting.
		if (LocationGpsSource.isGpsEnabled(context)) {
			return true;
		}

		final InfoDialog dialog = DialogFactory.createMessageDialog(context, context.getString(R.string.device_search_gps_service_tip));
		dialog.setConfirmText(context.getString(R.string.h265_warn_setting));
		dialog.setConfirmClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Falls back to the general settings screen when no location settings activity
				// exists; a second failure is only logged.
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					VLog.e("DeviceSearchActivity",ex.toString());
					intent.setAction(Settings.ACTION_SETTINGS);
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						VLog.e("DeviceSearchActivity",e);
					}

				} finally {
					// The prompt closes whether or not a settings screen could be opened.
					dialog.dismiss();
				}
			}
		});
		dialog.show();
		return false;
	}

	/**
	 * Syncs the list view with devs: hides it when empty, otherwise clamps selectedIndex and
	 * reselects it so the label and password box match.
	 */
	private void updateListView() {
		if (devs.size() > 0) {
			// A single entry whose bssid is the all-zero address is treated as no result: the list
			// is cleared and the error text is shown.
			if(devs.size() == 1 && devs.get(0).bssid.equals("00:00:00:00:00:00")){
				devsListView.setVisibility(View.GONE);
				currDevText.setText(getString(R.string.device_title_nearby_nofound_device));
				devs.clear();
				adapter.notifyDataSetChanged();
				devsListErrorText.setVisibility(View.VISIBLE);
			}else{
				// After a rescan the old index may be past the end, e.g. index 4 with 3 items
				// becomes 2.
				if(selectedIndex >= devs.size()){
					selectedIndex = devs.size() -1;
				}
				devsListView.setVisibility(View.VISIBLE);
				devsListView.setSelection(selectedIndex);
				selectDevice(selectedIndex);
				
				devsListErrorText.setVisibility(View.GONE);
			}
		} else {
			// The error text's visibility is left as it was in this branch; searchDevices sets it
			// before calling here.
			devsListView.setVisibility(View.GONE);
			currDevText.setText(getString(R.string.device_title_nearby_nofound_device));
		}
	}

	private void setListeners() {
		// Both registrations are undone in onDestroy; messages arrive through msgArrival.
		phoneMgr.addListener(132353, this);
		AppServices.getInstance().vodManager.registerMsgListener(201730, this);
		devsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectDevice(position);
			}
		});
		helpLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceSearchActivity.this, WebActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("web_url", getString(R.string.device_connect_url));
				intent.putExtra("title", "");
				intent.putExtra("islocal", true);
				DeviceSearchActivity.this.startActivity(intent);
			}
		});
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Also covers an empty list, where selectedIndex 0 is out of range.
				if (selectedIndex < 0 || selectedIndex >= devs.size()) {
					ToastUtils.showShort(R.string.device_msg_noselect);
				} else {
					WifiItem wifiItem = devs.get(selectedIndex);
					String pwd = pwdInput.getText().toString();
					// The typed text is stored on the item before validation, so it stays with the
					// item even when rejected.
					wifiItem.defaultName = pwd;
					// At least 8 characters are required; initViews caps input at 32.
					if(StringUtils.isEmpty(pwd) || pwd.length()<8){
						showPwdError(MessageFormat.format(getString(R.string.wifi_pwd_noblank), 8));
						return;
					}
					hideKeyboardAndClearError();
						// With a VPN active, the connection is not started; the dialog only offers
						// the VPN settings and the user must press confirm again afterwards.
						if(WifiNetworkManager.isVpnUsed()){
							final InfoDialog infoDialog = DialogFactory.createMessageDialog(getContext(),getString(R.string.device_connect_vpn_tip));
							infoDialog.setConfirmText(getString(R.string.h265_warn_setting));
							infoDialog.setConfirmClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_VPN_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										DeviceSearchActivity.this.startActivity(intent);
									}
									catch (ActivityNotFoundException ex) {
										VLog.e("DeviceSearchActivity",ex.toString());
										intent.setAction(Settings.ACTION_SETTINGS);
										try {
											DeviceSearchActivity.this.startActivity(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									finally{
										infoDialog.dismiss();
									}
								}
							});
							infoDialog.show();
						}else{
							connectDevice(wifiItem);
						}
				}
			}
		});
		
		// One handler serves the four car-version buttons, told apart by view id; it is attached
		// only when those buttons were looked up in initViews.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v){
				if(v.getId() == R.id.back_btn){
					Intent it = new Intent();
					DeviceSearchActivity.this.setResult(RESULT_CANCELED, it);
					DeviceSearchActivity.this.finish();
				}else if(v.getId() == R.id.reflesh_btn){
					checkPermissionsAndSearch();
				}else if(v.getId() == R.id.pre_btn || v.getId() == R.id.next_btn){
					int select_position = 0;
					if(v.getId() == R.id.pre_btn){
						// Page size is visible rows minus one so one row overlaps between pages,
						// e.g. first visible 0 and last 5 gives 4.
						if(visibleItemNum <= 0){
							visibleItemNum = devsListView.getLastVisiblePosition() - devsListView.getFirstVisiblePosition();
							visibleItemNum = visibleItemNum > 1 ? visibleItemNum-1 : visibleItemNum;
							VLog.v("DeviceSearchActivity","devsListView.getLastVisiblePosition() = " + devsListView.getLastVisiblePosition() +
									", devsListView.getFirstVisiblePosition() = " + devsListView.getFirstVisiblePosition() + 
									", visibleItemNum = " + visibleItemNum);
						}
						// Scrolls back one page, floored at 0; e.g. first visible 10 with page
						// size 4 targets 6.
						select_position = devsListView.getFirstVisiblePosition()-visibleItemNum > 0 ? 
								devsListView.getFirstVisiblePosition() - visibleItemNum : 0;
					}else{
						if(visibleItemNum <= 0){
							visibleItemNum = devsListView.getLastVisiblePosition() - devsListView.getFirstVisiblePosition();
							visibleItemNum = visibleItemNum > 1 ? visibleItemNum-1 : visibleItemNum;
							VLog.v("DeviceSearchActivity","devsListView.getLastVisiblePosition() = " + devsListView.getLastVisiblePosition() +
									", devsListView.getFirstVisiblePosition() = " + devsListView.getFirstVisiblePosition() + 
									", visibleItemNum = " + visibleItemNum);
						}
						// Scrolls forward one page, capped at the last row; e.g. last visible 15,
						// page size 4 and 18 rows targets 17 instead of 19.
						select_position = devsListView.getLastVisiblePosition() + visibleItemNum > devsListView.getCount()-1 ?
								devsListView.getCount()-1 : 
								devsListView.getLastVisiblePosition() + visibleItemNum;
					}
					devsListView.smoothScrollToPosition(select_position);
				}
			}
		};
		if(AppConfig.isCarVersion()){
			backButton.setOnClickListener(onClickListener);
			refreshButton.setOnClickListener(onClickListener);
			prevButton.setOnClickListener(onClickListener);
			nextButton.setOnClickListener(onClickListener);
		}
	}

	private void initViews() {
		confirmButton = (Button) findViewById(R.id.confirm_button);
		helpLayout = findViewById(R.id.device_connect_help_layout);
		currDevText = (TextView) findViewById(R.id.curr_dev_text);

		pwdInput = (EditText) findViewById(R.id.pwd_input);
		// Limits the password to 32 characters.
		pwdInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		devsListView = (ListView) findViewById(R.id.devs_list);
		devsListView.setVerticalScrollBarEnabled(false);
		// A transparent selector so only the checkbox image shows the selection.
		devsListView.setSelector(new ColorDrawable(0));
		if(AppConfig.isCarVersion()){
			devsListView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray_4a4f61)));
			devsListView.setDividerHeight(1);
		}
		adapter = new DeviceListAdapter();
		devsListView.setAdapter(adapter);
		devsListErrorText = (TextView) this.findViewById(R.id.devs_list_error_text);

		pwdInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		if(AppConfig.isCarVersion()){
			backButton = findViewById(R.id.back_btn);
			refreshButton = findViewById(R.id.reflesh_btn);
			refreshButton.setVisibility(View.VISIBLE);
			prevButton = findViewById(R.id.pre_btn);
			nextButton = findViewById(R.id.next_btn);
		}
		// Needs devs and the adapter to exist, which is why onCreate fills devs before calling
		// this.
		updateListView();
		
	}

	/**
	 * Rescans Wi-Fi in the background behind a waiting dialog and replaces devs with the filtered
	 * result. Does nothing if location services are off.
	 */
	private void searchDevices() {
		if (!checkLocationService(this)) {
			return;
		}
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, List<WifiItem>>() {
			WaitingCancelDialog dialog = null;

			@Override
			protected List<WifiItem> doInBackground(Object... params) {
				// Blocking scan with a 15000 argument; sorted so the list order follows WifiItem's
				// own ordering.
				List<WifiItem> wList = netMgr.wifiHandler.scanWifiList(15000);
				Collections.sort(wList);
				return wList;
			}

			@Override
			protected void onPreExecute() {
                hideKeyboardAndClearError();
				dialog = new WaitingCancelDialog(DeviceSearchActivity.this, getString(R.string.device_con_devcice_searching));
				dialog.dismissWithCode(25);
			}

			@Override
			protected void onPostExecute(List<WifiItem> wifiList) {
				// If the waiting dialog was already closed, the scan result is thrown away and the
				// list keeps its previous contents.
				if (!dialog.isShowing()){
					return;
				}
				dialog.dismiss();
                VLog.v("DeviceSearchActivity","wifiList size:"+wifiList.size());
                
                // The all-zero bssid placeholder is cleared here only under the Simplified Chinese
                // locale; otherwise it goes on to filterDevices and updateListView.
                if(wifiList.size() == 1 && wifiList.get(0).bssid.equals("00:00:00:00:00:00")
                		&& Locale.SIMPLIFIED_CHINESE.equals(AppConfig.currentLocale)){
                	wifiList.clear();
                	devsListErrorText.setVisibility(View.VISIBLE);
                	
                }else{
                	devsListErrorText.setVisibility(View.GONE);
                	
                }
                
				adapter.notifyDataSetInvalidated();
				// Already-added devices and duplicate SSIDs are dropped before the list is shown.
				devs = filterDevices(wifiList, AppServices.getInstance().deviceManager.getDevices());
                selectedIndex = 0;
				// Restores the previous choice by SSID, ignoring case; if several match, the last
				// one wins, and with no match the first row is chosen.
				for (int i = 0; i < devs.size(); i ++) {
					if (devs.get(i).ssid.equalsIgnoreCase(lastSsid)) {
						selectedIndex = i;
					}
				}
				adapter.notifyDataSetChanged();
				// Also reselects the row, which refreshes the label and password box.
				updateListView();
			}
		});
	}
	
	/** 提示关闭WLAN+的对话框 */
	private void showCloseWlanDialog() {
		// Confirm closes the dialog and opens the Wi-Fi settings; tapping outside also closes it.
		InfoDialog dialog = DialogFactory.createMessageDialog(this, getString(R.string.close_wlan_plus_dialog_conent));
		dialog.cancelable = true;
		dialog.setConfirmClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				EmuiUtils.openWifiSettings();
			}
		});
		dialog.show();

	}

	/**
	 * Keeps access points whose SSID passes the strict model-prefix check, is non-empty, does not
	 * match any existing device's bssid (or, for IOV devices, its third-party bssid), and is not a
	 * repeat of an SSID already kept. Example: two entries with the same SSID and different bssids
	 * keep only the first one seen.
	 */
	public List<WifiItem> filterDevices(List<WifiItem> wifilist, List<Device> devlist) {
		List<WifiItem> wl = new ArrayList<WifiItem>();
		for (WifiItem wi : wifilist) {
			if (DeviceSupport.stripModelPrefixStrict(wi.ssid, null) == null){
				continue;
			}
			if (StringUtils.isEmpty(wi.ssid)){
				continue;
			}
			boolean isGood = true;
			// The whole device list is scanned even after a match; isGood only ever turns false.
			for (Device dev : devlist) {
                if (wi.bssid.equals(dev.bssid)) {
                    isGood = false;
                }
				if (IOVWifiUtils.isSsidStartsWithIOV(dev) && !StringUtils.isEmpty(dev.thirdDeviceBssid) && wi.bssid.equals(dev.thirdDeviceBssid)){
					isGood = false;
				}
			}
            // Duplicate check runs against the output so far, so order in wifilist decides which
            // copy survives.
            for (WifiItem temp : wl) {
                if (wi.ssid.equals(temp.ssid)) {
                    isGood = false;
                    break;
                }
            }
			if (isGood) {
				wl.add(wi);
			}
		}
		return wl;
	}

	/**
	 * Either location permission is enough for onRequestPermissionsResult to start the search.
	 */
	private String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

	public void checkPermissionsAndSearch() {
		// 在android 6.0之前，AndroidManifest里权限申请时直接允许了，6.0之后要判定运行时权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> lackedPermission = new ArrayList<String>();
			for (String str : locationPermissions) {
				if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
					lackedPermission.add(str);
				}
			}

			// 申请权限
			if (!lackedPermission.isEmpty()) { // 有权限没有通过，需要申请
				// Request code 1 must match the check in onRequestPermissionsResult.
				requestPermissions(lackedPermission.toArray(new String[lackedPermission.size()]), 1);

			} else {
				// 说明权限都已经通过，可以做你想做的事情去
				searchDevices();
			}
		} else {
			searchDevices();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Searches if at least one requested permission was granted, e.g. coarse granted and fine
		// denied still searches; any other outcome, including an empty or foreign request, shows
		// the tip toast.
		if (requestCode == 1 && permissions.length > 0) {
			// 验证是否许可权限
			boolean result = false;
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					result = true;
				}
			}
			if (result) {
				// 权限通过，可以去进行想做的事情了
				searchDevices();
				return;
			}
		}
		// 不允许权限，做出适当的提示
		Toast.makeText(this, R.string.request_permissions_result_tip, Toast.LENGTH_LONG).show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed on entry even though the password box exists.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if(AppConfig.isCarVersion()){
			setContentView(R.layout.device_activity_search_layout_4car);
		}else{
			setContentView(R.layout.device_activity_search_layout);
		}
		getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		//设置标题
		getSupportActionBar().setTitle(R.string.activity_title_nearby_device);
		//title居中
		setTitleCenter(getSupportActionBar(), getString(R.string.activity_title_nearby_device));
		
		if(AppConfig.isCarVersion()){
			getSupportActionBar().hide();
		}
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read once here and used by connectDevice's failure handling.
		needCloseWlan = EmuiUtils.isEmuiVersionAboveThree();
		
		// Cached results give an immediate list before the slower fresh scan started at the end of
		// onCreate.
		List<WifiItem> wifiLists = netMgr.wifiHandler.getScanResultList();
		Collections.sort(wifiLists);
		for(int i=0;i<wifiLists.size();i++){
			WifiItem wifiI = wifiLists.get(i);
			VLog.v("DeviceSearchActivity","wifiName"+wifiI.bssid+"wifiSsid"+wifiI.ssid);
		}
		
		 devs = filterDevices(wifiLists,AppServices.getInstance().deviceManager.getDevices());

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		getIntent().getBooleanExtra("isjumpHome", true);
		getSupportActionBar();

		// initViews must run before setListeners, which attaches handlers to the views it finds.
		initViews();
		setListeners();

		// Starts the fresh scan; its result replaces the cached list.
		checkPermissionsAndSearch();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		phoneMgr.removeListener(this);
		AppServices.getInstance().vodManager.unregisterMsgListener(this);
	}

	/**
	 * Listener callback for the two registrations in setListeners; always returns false.
	 */
	@Override
	public boolean msgArrival(int msgWhat, Object obj) {
		switch (msgWhat) {
		// Message from phoneMgr: an ongoing connection attempt is cancelled through its dialog, as
		// if the user pressed cancel.
		case 132353:
			if (isConnecting && progressDialog != null) {
				progressDialog.onCancelClicked();
			}
			break;
		// Message from vodManager with an Integer payload: 1002 forwards a notification through
		// accountService, any other value shows a toast.
		case 201730:
			int operation = (Integer) obj;
			if (operation == 1002) {
				AppServices.getInstance().accountService.notifyMessage(201732, (Object) null);
			} else {
				ToastUtils.showLong(R.string.camera_carnum_null);
			}
			break;
		default:
			break;
			
		}

		return false;
	}

	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh menu item does the same as the car refresh button.
		if (item.getItemId() == R.id.refresh_menu) {
			checkPermissionsAndSearch();
            return true;
		}else if (item.getItemId() == android.R.id.home) {
			// 返回
        	Intent it = new Intent();
            // Behaves like the car back button: cancelled result, then close.
            setResult(RESULT_CANCELED, it);
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
	}
}
