/*
 * Shows the app's advanced settings: auto Wi-Fi control, debug mode, data collection, time format,
 * distance unit, cache size with clearing, and per-device one-key report switches. onCreateView
 * inflates the layout, binds views, fills each control from the stored config and then attaches
 * listeners; clicks write straight back to the config, Prefs or AppConfig. Report switches share
 * reportSwitchListener, which goes through toggleOneKeyReport to make sure of a connection first
 * and then through a login check before enableOneKeyReport or disableOneKeyReport runs. The report
 * area is rebuilt in onResume once a background pass over the devices finishes.
 */
package app.album;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.widget.listview.NoScrollListView;
import com.bririrex.app.ui.widget.switcher.Switch;

import app.config.ConfigManager;
import app.device3.ConnectCallback;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device2.DeviceManager2;
import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.InfoDialog;
import dialog.LoadingDialog;
import app.locale.LanguageMgr;
import app.locale.LocaleFeatures;
import app.locale.TimeFormat;
import app.player.PlayerConfig;
import prefs.Prefs;
import app.config2.DeviceSupport;
import app.welneria.LoginChecker;
import app.welneria.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用设置-高级设置界面
 */
public class AdvancedSettingFragment extends AbsFragment implements View.OnClickListener {
	private View rootView;
	private Switch autoWifiSwitch;
	private Switch debugModeSwitch;
	private Switch collectDataSwitch;
	private ConfigManager settingsManager;
	private TextView cacheSizeText;
	private View waitProgress;
	private Spinner timeFormatSpinner;
	private Spinner unitSpinner;
	/**
	 * Time format names in the default and Russian wording; each gets the "auto" entry at index 0,
	 * and positions are always resolved against timeFormatItems, so the two lists are expected to
	 * be parallel.
	 */
	private List<String> timeFormatItems;
	private List<String> timeFormatItemsRu;
	private List<String> unitItems;

	private LinearLayout reporterLayout;
	private Switch oneKeyReportSwitch;
	private NoScrollListView moreDevList;
	private ImageView moreLineImage;
	private DeviceManager2 deviceManager;
	private DeviceReportAdapter deviceAdapter;
	/**
	 * The only reportable device when exactly one is shown; otherwise the list adapter holds the
	 * devices.
	 */
	private Device singleDevice;

	/**
	 * Shared by the single report switch and every list row switch, all of which use the id
	 * onekey_report_switch and carry their Device as the view tag. The switch's state at click
	 * time is taken as the request: checked asks for enable, unchecked asks for disable.
	 */
	View.OnClickListener reportSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.onekey_report_switch) {
				Device tmDevice = (Device) view.getTag();
				final Switch sw = (Switch) view;
				if (sw.isChecked()) {
					toggleOneKeyReport(true, false, tmDevice, sw);
				} else {
					toggleOneKeyReport(false, true, tmDevice, sw);
				}
			}
		}
	};

	/**
	 * Runs after the login check. A non-zero result code counts as failure: a toast is shown and,
	 * while the fragment is still visible, the switch is set back on.
	 */
	private void disableOneKeyReport(final Device device, final Switch sw) {
		LoginChecker.checkLogin(activity, new LoginChecker.LoginCallback() {
			@Override
			public void onResult(boolean isSuccess) {
				SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
					@Override
					protected Integer doInBackground(Object... params) {
						return 0;
					}

					@Override
					protected void onPostExecute(Integer code) {
						if (code != 0) {
							ToastUtils.showLong(R.string.comm_msg_set_failed);
							if (isVisible()) {
								sw.setChecked(true);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * 操作前先检查设备连接，未连接需要连接上设备
	 * @param enable 开启
	 * @param disable 关闭
	 */
	private void toggleOneKeyReport(final boolean enable, final boolean disable, final Device device, final Switch sw) {
		// In onPreConn, when needWifiConn is true the action runs at once and true is returned;
		// otherwise loading dialogs are closed and a wait message is shown for 10000 ms (10 s).
		// When onConnectResult reports Wi-Fi failure the switch is reset to !enable, its state
		// before the click: a user who just turned it on sees it go off again.
		wifiNetworkManager.ensureInternet(new ConnectCallback() {
			@Override
			public boolean onPreConn(boolean needWifiConn, boolean needInternetConn) {
				if (needWifiConn) {
					if (enable) {
						enableOneKeyReport(device, sw);
					} else if(disable) {
						disableOneKeyReport(device, sw);
					}
				} else {
					LoadingDialog.dismissAll();
					DialogUtils.create(getContext(), getString(R.string.comm_con_wait_internet_switch))
							.dismissAfter(10000);
				}
				return needWifiConn;
			}

			@Override
			public void onConnectResult(boolean wifiSuccess, boolean internetSuccess) {
				if (!wifiSuccess) {
					sw.setChecked(!enable);
					ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
				} else {
					if (enable) {
						enableOneKeyReport(device, sw);
					} else if(disable) {
						disableOneKeyReport(device, sw);
					}
				}
				LoadingDialog.dismissAll();
			}

			@Override
			public boolean onConnecting() {
				return false;
			}

			@Override
			public void onException(int type) {

			}
		});
	}

	/**
	 * The async request is sent only when the current user has a non-empty temporary contact, a
	 * non-null and strictly valid secrecyInfo, and the device needs no SIM-enable tip; otherwise
	 * applyReportState(device) runs. Without a current user the switch is turned back off.
	 * device.simCardInfo must not be null here.
	 */
	private void enableOneKeyReport(final Device device, final Switch sw) {
		LoginChecker.checkLogin(activity, new LoginChecker.LoginCallback() {
			@Override
			public void onResult(boolean isSuccess) {
				User u = AppServices.getInstance().accountService.getCurrentUser();
				if (u == null) {
					if (isVisible()) {
						sw.setChecked(false);
					}
					return;
				}
				if (!StringUtils.isEmpty(u.getTemporaryContact()) &&
						u.secrecyInfo != null && u.secrecyInfo.isStrictValid()
						&& !device.simCardInfo.isNeedSimEnableTip()) {
					// A false result counts as failure: a toast is shown and, if the fragment is
					// visible, the switch goes back off.
					SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Object... params) {
							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (!result) {
								ToastUtils.showLong(R.string.comm_msg_set_failed);
								if (isVisible()) {
									sw.setChecked(false);
								}
							}
						}
					});
				}else {
					applyReportState(device);
				}
			}
		});
	}

	private void applyReportState(Device source) {
	}

	/**
	 * Reads settingsManager, so onCreateView must assign it first. Fills every control from stored
	 * values before bindListeners runs, so these setChecked calls do not go through onClick.
	 */
	private void initSettingItems() {
		// auto wifi
		autoWifiSwitch.setChecked(settingsManager.config.autoWifiCtrl);

		//调试模式
		debugModeSwitch.setChecked(AppConfig.debugMode);

		collectDataSwitch.setChecked(settingsManager.isEnabled());

		timeFormatItems = TimeFormat.getFullFormatNames();
		// The "auto" label is prepended, so a stored format at index 2 of the names list ends up
		// at spinner position 3.
		timeFormatItems.add(0, getResString(R.string.setting_other_auto_time_format));
		timeFormatItemsRu = TimeFormat.getFullFormatRuNames();
		timeFormatItemsRu.add(0, getResString(R.string.setting_other_auto_time_format));
		ArrayAdapter<String> timeFormatAdapter = new ArrayAdapter<>(getActivity(), R.layout.comm_spinner_simple_item,
				"ru_RU".equals(LanguageMgr.getCurrentLanguageTag()) ? timeFormatItemsRu : timeFormatItems);
		timeFormatAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		timeFormatSpinner.setAdapter(timeFormatAdapter);
		// indexOf gives -1 for an unknown or missing saved tag; the check below turns that into 0,
		// the "auto" entry.
		int currentTimeFormatIndex  = timeFormatItems.indexOf(TimeFormat.getSavedTag());
		timeFormatSpinner.setSelection(currentTimeFormatIndex > 0 ? currentTimeFormatIndex : 0);
		timeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Remembers the last applied position so the revert below, which fires this listener
			// again, stops at the equality check.
			int selectedPosition = currentTimeFormatIndex > 0 ? currentTimeFormatIndex : 0;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (selectedPosition == position) {
					return;
				}
				// Position 0 is "auto" and is passed as null; any other position is looked up in
				// timeFormatItems, whichever list is on screen. On failure the spinner goes back
				// to the last position that was applied.
				boolean succ = TimeFormat.selectFormat(position == 0 ? null : timeFormatItems.get(position));
				if (succ) {
					selectedPosition = position;
					// 通知时间格式已变更
					LanguageMgr.getInstance().sendMessage(65538, TimeFormat.getCurrent());
				} else {
					timeFormatSpinner.setSelection(selectedPosition);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// 距离单位
		if(AppConfig.isLengthUnitSupported()) {
			rootView.findViewById(R.id.setting_unit_layout).setVisibility(View.VISIBLE);
			// Spinner positions double as the stored unit value: 0 is metric, 1 is English.
			unitItems = new ArrayList<>();
			unitItems.add(getResString(R.string.setting_unit_metric));
			unitItems.add(getResString(R.string.setting_unit_english));
			ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(getActivity(), R.layout.comm_spinner_simple_item,
					unitItems);
			unitAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			unitSpinner.setAdapter(unitAdapter);
			final int lengthUnit = AppConfig.getLengthUnit();
			// A stored value that is not positive selects metric (0).
			unitSpinner.setSelection(lengthUnit > 0 ? lengthUnit : 0);
			unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				int selectedPosition = lengthUnit > 0 ? lengthUnit : 0;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (selectedPosition == position) {
						return;
					}
					selectedPosition = position;
					// The position is written to Prefs and to AppConfig before any device sync, so
					// the local setting changes even when no device is reachable.
					Prefs.putInt("length_unit_tagint", position);
					AppConfig.setLengthUnit(position);

					Device currentDevice = AppServices.getInstance().deviceManager.getCurrentDevice();
					// The unit is synced only to a connected current device whose bssid, ssid and
					// ipAddr match the phone's current Wi-Fi. The sync runs off the UI thread.
					if (currentDevice != null && currentDevice.isConnected
							&& AppServices.getInstance().phoneManager.statManager.wifiHandler
							.checkCameraWifiMatch(currentDevice.bssid, currentDevice.ssid, currentDevice.ipAddr)) {
						if(!AppConfig.isLengthUnitSupported()) {
							return;
						}
                        // syncSpeedUnit is handed the device captured above and runs on a
                        // background thread, not the UI thread.
                        SystemUtils.asyncTaskExec(new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                AppServices.getInstance().deviceManager.syncSpeedUnit(currentDevice);
                                return null;
                            }
                        });
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		} else {
			rootView.findViewById(R.id.setting_unit_layout).setVisibility(View.GONE);
		}

		//cache
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Long>() {
			@Override
			protected Long doInBackground(Object... params) {
				return AppServices.getInstance().phoneManager.storageManager.getCacheSize();
			}
			
			@Override
			protected void onPreExecute() {
				waitProgress.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected void onPostExecute(Long result) {
				if (!isVisible()) {
					return;
				}
				cacheSizeText.setText(FileUtils.showFileSize(result));
				waitProgress.setVisibility(View.GONE);
			};
		});
		
	}

	/**
	 * The layout depends on how many filtered online devices there are: none hides the report
	 * area; one shows the single switch, checked from isMainType and tagged with that device; two
	 * or more show a list with one switch per device instead.
	 */
	private void refreshDeviceReport() {
		List<Device> showDevices = deviceManager.filterDevices(deviceManager.getOnlineDevices());
		if (showDevices.size() == 0) {
			reporterLayout.setVisibility(View.GONE);
		} else if(showDevices.size() == 1) {
			reporterLayout.setVisibility(View.VISIBLE);
			oneKeyReportSwitch.setVisibility(View.VISIBLE);
			moreDevList.setVisibility(View.GONE);
			moreLineImage.setVisibility(View.GONE);
			singleDevice = showDevices.get(0);
			oneKeyReportSwitch.setChecked(singleDevice.isMainType());
			oneKeyReportSwitch.setOnClickListener(reportSwitchListener);
			oneKeyReportSwitch.setTag(singleDevice);
		} else {
			reporterLayout.setVisibility(View.VISIBLE);
			oneKeyReportSwitch.setVisibility(View.GONE);
			moreDevList.setVisibility(View.VISIBLE);
			moreLineImage.setVisibility(View.VISIBLE);
			deviceAdapter = new DeviceReportAdapter(showDevices);
			moreDevList.setAdapter(deviceAdapter);
		}
	}
	
	/**
	 * The report switches get reportSwitchListener in refreshDeviceReport and in the adapter, not
	 * here.
	 */
	private void bindListeners() {
		autoWifiSwitch.setOnClickListener(this);
		debugModeSwitch.setOnClickListener(this);
		collectDataSwitch.setOnClickListener(this);
		rootView.findViewById(R.id.clear_cache_ly).setOnClickListener(this);
	}

	private void bindViews() {
		autoWifiSwitch = (Switch) rootView.findViewById(R.id.auto_wifi_ctrl_switch);
		debugModeSwitch = (Switch) rootView.findViewById(R.id.debug_mode_switch);
		collectDataSwitch = (Switch) rootView.findViewById(R.id.collect_data_switch);
		cacheSizeText = (TextView) rootView.findViewById(R.id.cache_size_text);
		waitProgress = rootView.findViewById(R.id.wait_progress);
		timeFormatSpinner = (Spinner) rootView.findViewById(R.id.time_format_spinner_model);
		unitSpinner = (Spinner) rootView.findViewById(R.id.unit_spinner_model);
		reporterLayout = (LinearLayout)rootView.findViewById(R.id.ll_reporter);
		oneKeyReportSwitch = (Switch)rootView.findViewById(R.id.onekey_report_switch);
		moreDevList = (NoScrollListView)rootView.findViewById(R.id.more_dev_lv);
		moreLineImage = (ImageView)rootView.findViewById(R.id.more_line);
		// The data collection row is shown only when AppConfig says the feature is supported; its
		// switch is bound above either way.
		if(AppConfig.isCollectDataSupported()) {
			rootView.findViewById(R.id.collect_data_layout).setVisibility(View.VISIBLE);
		}else {
			rootView.findViewById(R.id.collect_data_layout).setVisibility(View.GONE);
		}
	}
	
	@Override
	public String getTitle() {
		return getResString(R.string.setting_title_app_advanced);
	}
	
	@Override
	protected boolean shouldShowToolbar() {
		return false;
	}
	
	/**
	 * Each switch's new state is read with isChecked() and saved at once: auto Wi-Fi goes to the
	 * config DAO, debug mode to Prefs plus the log and player verbosity, data collection to
	 * settingsManager. Clearing the cache first asks for confirmation.
	 */
	@Override
	public void onClick(final View v) {
		if(v.getId() == R.id.auto_wifi_ctrl_switch){
			settingsManager.config.autoWifiCtrl = autoWifiSwitch.isChecked();
			settingsManager.configDao.update(settingsManager.config);
		} else if(v.getId() == R.id.debug_mode_switch) {
			AppConfig.debugMode = debugModeSwitch.isChecked();
			Prefs.put("app_debug_mode_tagboolean", AppConfig.debugMode);
			VLog.updateLevel(AppConfig.debugMode);
			PlayerConfig.setVerbose(AppConfig.debugMode);
		} else if(v.getId() == R.id.collect_data_switch) {
			settingsManager.setEnabled(collectDataSwitch.isChecked());
		} else if(v.getId() == R.id.clear_cache_ly) {
			final InfoDialog dialog = DialogFactory.createMessageDialog(getActivity(), getResString(R.string.clear_cache_confirm));
			dialog.setConfirmClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The cache is cleared on a background thread; afterwards the size text is set
					// to 0 rather than measured again, and only while the fragment is still
					// visible.
					SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Long>() {
						@Override
						protected Long doInBackground(Object... params) {
							AppServices.getInstance().phoneManager.storageManager.clearCache();
							return 0L;
						}
						
						@Override
						protected void onPreExecute() {
							waitProgress.setVisibility(View.VISIBLE);
						}
						
						@Override
						protected void onPostExecute(Long result) {
							if (!isVisible()) {
								return;
							}
							cacheSizeText.setText(FileUtils.showFileSize(0L));
							waitProgress.setVisibility(View.GONE);
						};
					});
				}
			});
			dialog.cancelable = true;
			dialog.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		settingsManager = AppServices.getInstance().configManager;
		// rootView and deviceManager must be set before bindViews and initSettingItems, which read
		// them.
		rootView = inflater.inflate(R.layout.setting_fragment_app_advanced_layout, null);
		deviceManager = AppServices.getInstance().deviceManager;
		bindViews();
		initSettingItems();
		bindListeners();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The report area is refreshed only when this check passes; the background step copies and
		// logs the device list, then refreshDeviceReport runs on the UI thread in onPostExecute.
		if(LocaleFeatures.isSimplifiedChinesePartnerEdition(null)){
			SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... param) {
					List<Device> list = new ArrayList<>();
					list.addAll(AppServices.getInstance().deviceManager.getDevices());
					VLog.w("SettingAppAdvancedFragment", "devs："+list.toString());
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					refreshDeviceReport();
				}
			});
		}
	}

	/**
	 * Caches the row views so getView does not look them up again when a row is reused.
	 */
	static class ReportViewHolder {
		TextView nameText;
		Switch reportSwitch;
	}

	/**
	 * Holds the list it is given as is; getCount and getView read it directly.
	 */
	private class DeviceReportAdapter extends BaseAdapter {
		private List<Device> devices;
		public DeviceReportAdapter(List<Device> devs) {
			this.devices = devs;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReportViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.onekey_report_more_dev_item, null);
				holder = new ReportViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.device_name);
				holder.reportSwitch = (Switch) convertView.findViewById(R.id.onekey_report_switch);
				convertView.setTag(holder);
			} else {
				holder = (ReportViewHolder) convertView.getTag();
			}
			Device dev = devices.get(position);
			// When IOVWifiUtils.isSsidStartsWithIOV holds for the device, its thirdSsid is shown
			// as the name, otherwise its ssid; both go through stripModelPrefix.
			if (IOVWifiUtils.isSsidStartsWithIOV(dev)) {
				holder.nameText.setText(DeviceSupport.stripModelPrefix(dev.thirdSsid, dev));
			} else {
				holder.nameText.setText(DeviceSupport.stripModelPrefix(dev.ssid, dev));
			}
			// The switch state, tag and listener are reset on every bind because recycled rows
			// still hold the previous device.
			holder.reportSwitch.setChecked(dev.isMainType());
			holder.reportSwitch.setTag(dev);
			holder.reportSwitch.setOnClickListener(reportSwitchListener);
			return convertView;
		}
	}
}
