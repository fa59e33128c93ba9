/*
 * Lets the user change either the wifi name or the wifi password of one device.
 * setDeviceAndSettingType picks which, and must be called before the views are built. onCreateView
 * shows only the matching section, fills it from the device and attaches watchers that filter the
 * name and color the password length hints. Save (optionally after a confirmation dialog) runs
 * submitSettings, which validates input and passes an SSID and password pair to saveAccount.
 * saveAccount sends the change to the device on a background task, stores it locally, restarts the
 * device wifi and reconnects the phone; its result code decides the feedback, including a possible
 * rebootDevice.
 */
package app.album;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import app.apn.WifiHandler;
import app.command.CommandResult;
import app.core.AppConfig;
import app.core.AppConfig.ProductType;
import app.core.AppServices;
import app.config2.DeviceSupport;
import app.device.Device;
import app.device.DeviceMaps;
import app.device2.DeviceManager2;
import dialog.DelayOperateDialog;
import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.InfoDialog;
import app.media.DeviceRecord;
import app.welneria.ToastUtils;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.service.ShakeHandsService;

import java.text.MessageFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * the account fragment of device
 */
public class UsernameFragment extends AbsFragment {

	/**
	 * Assigned only in setDeviceAndSettingType; saveAccount, rebootDevice and
	 * onOptionsItemSelected all use it without a null check.
	 */
	private DeviceManager2 deviceManager;

	/**
	 * Read by findViews and fillViews while the view is built, so it must be set before
	 * onCreateView runs; saveAccount overwrites its ssid or third fields on success.
	 */
	private Device device;
	/** the setting view type(name or password) */
	private String currentSettingView = "setting_username";

	/**
	 * Set in findViews. They show the length counters that the password watchers and focus
	 * listeners format and recolor.
	 */
	private TextView newPasswordLimitView;
	private TextView confirmPasswordLimitView;
	private EditText nameEdit;
	/**
	 * Shows device.filtedWifiHead, and fillViews fills it only for the two custom product types.
	 */
	private TextView prefixView;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
   /**
    * Looked up only in the car version and left null otherwise; every use sits behind the same
    * isCarVersion check.
    */
   private  TextView titleView;


	/**
	 * Keeps the name field limited to text accepted by StringUtils.isAscallChars by reverting any
	 * rejected edit to the last accepted value.
	 */
	private final TextWatcher nameWatcher = new TextWatcher() {
		// Updated only when the whole text passes the check. Text set by fillViews is not seen
		// here, because bindListeners attaches the watcher later, so this stays empty until the
		// user's first edit.
		String lastValid = "";

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (StringUtils.isAscallChars(s.toString())) {
				lastValid = s.toString();
			} else if (StringUtils.isAscallChars(lastValid)) {
				// Example: "cam1" is accepted, then a rejected character is typed, so the text
				// becomes "cam1" again with the cursor at its end. The setText call runs this
				// watcher once more; the restored text passes, so it stops there. If lastValid
				// also fails, the rejected text is left in place.
				nameEdit.setText(lastValid);
				nameEdit.setSelection(lastValid.length());
			}
		}
	};

	private final TextWatcher newPasswordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only resets the counter to gray for lengths 8 to 31; red comes from the focus
			// listener. A 32-character value, which the length filter allows, leaves the current
			// color unchanged.
			if (s.length() >= 8 && s.length() < 32) {
				newPasswordLimitView.setTextColor(ContextCompat.getColor(activity, R.color.color_afafaf));
			}

			// The counter string is rebuilt with the current length on every edit, whatever the
			// color.
			newPasswordLimitView.setText(MessageFormat.format(getString(R.string.device_wifi_password_limit_txt), s.length()));
		}
	};

	/**
	 * Flags a too-short new password only when the field loses focus: under 8 characters turns the
	 * counter red, and regaining focus always resets it to gray.
	 */
	private final View.OnFocusChangeListener newPasswordFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if (newPasswordEdit.getText().length() >= 8) {
					return;
				}

				newPasswordLimitView.setTextColor(ContextCompat.getColor(activity, R.color.color_FF4B53));
			} else {
				newPasswordLimitView.setTextColor(ContextCompat.getColor(activity, R.color.color_afafaf));
			}
		}
	};

	/**
	 * Same rules as newPasswordWatcher, applied to the confirmation field and its own counter.
	 */
	private final TextWatcher confirmPasswordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() >= 8 && s.length() < 32) {
				confirmPasswordLimitView.setTextColor(ContextCompat.getColor(activity, R.color.color_afafaf));
			}

			confirmPasswordLimitView.setText(MessageFormat.format(getString(R.string.device_wifi_password_limit_txt), s.length()));
		}
	};

	/**
	 * Same as newPasswordFocusListener, for the confirmation field.
	 */
	private final View.OnFocusChangeListener confirmPasswordFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if (confirmPasswordEdit.getText().length() >= 8) {
					return;
				}

				confirmPasswordLimitView.setTextColor(ContextCompat.getColor(activity, R.color.color_FF4B53));
			} else {
				confirmPasswordLimitView.setTextColor(ContextCompat.getColor(activity, R.color.color_afafaf));
			}
		}
	};

	/**
	 * Runs the whole save as an AsyncTask. doInBackground returns 0 for success, -1 when an
	 * exception is caught, or one of the three local codes. onPostExecute turns that code into
	 * dialogs, toasts, navigation or a reboot.
	 */
	private void saveAccount(final String wifiSsid, final String wifiPassword) {
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
			// The three values only need to differ from each other, from 0 and from -1;
			// onPostExecute compares against them by identity.
			int faultCode = 13579;
			int rebootCode = 24680;
			int switchWifiFailCode = 12345;

			@Override
			protected void onPreExecute() {
				// This loading dialog is closed later through DialogUtils.dismissLoading, in
				// onPostExecute or in rebootDevice.
				DialogUtils.create(getActivity(), getResString(R.string.comm_waiting)).show();
				// Handshakes and relation sync are paused for the whole task and restored at the
				// start of onPostExecute on every result path, including -1.
				ShakeHandsService.setEnabled(false);
				deviceManager.relationSyncPaused = true;
			}

			@Override
			protected Integer doInBackground(Object... params) {

				try {
					// When bindedPhoneFlag is empty, the default_user parameter is saved to the
					// device with the string "null" before the account itself is sent.
					if (StringUtils.isEmpty(device.bindedPhoneFlag)) {
						DeviceMaps uiConfigMaps = new DeviceMaps();
						uiConfigMaps.stringMap.put("default_user", "null");
						deviceManager.saveParams(device, uiConfigMaps);
					}
					int faultNo;
					// With wifiType 1 only the edited field is sent to the device. With wifiType 0
					// name and password are sent together as JSON. Any other type skips the device
					// call and counts as success.
					if (device.wifiType == 1) {
						// user name
						if (currentSettingView.equals("setting_username")) {
							faultNo = deviceManager.setAuthUserName(device, wifiSsid).faultNo;
						} else if (currentSettingView.equals("setting_password")) {
							faultNo = deviceManager.setAuthPassword(device, wifiPassword).faultNo;
						} else {
							faultNo = 0;
						}
					} else if (device.wifiType == 0) {
						// Both values are always sent. submitSettings fills the field that was not
						// edited from the device's stored values.
						JSONObject object = new JSONObject();
						object.put("username", wifiSsid);
						object.put("password", wifiPassword);
						faultNo = deviceManager.setAuthUser(device, object.toString()).faultNo;

					} else {
						faultNo = 0;
					}

					// Returning here leaves the local device record and the phone's networks
					// untouched.
					if (faultNo != 0) {
						return faultCode;
					}

					// Looked up by bssid before device.ssid is overwritten below, and only when
					// the name changes. Otherwise -1 goes to removeNetwork.
					int lastNetId = -1;
					if (!device.ssid.equals(wifiSsid)) {
						lastNetId = wifiNetworkManager.getNetworkIdForBssid(device.bssid);
					}

					// A password-change statistic is recorded only when the new password differs
					// from the stored one. The comparison uses wifiPassword or thirdName, chosen
					// by the same IOV check used for the writes below.
					if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
						if (!StringUtils.isEqual(device.wifiPassword, wifiPassword)) {
							AppServices.getInstance().countTracker.addStatusInfo(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_UPDATE_PASSWORD, device.devUuid,
									StatisticConstant.STATUS_CAMERA_PASSWORD.CHANGE.value), true);
						}
					} else {
						if (!device.thirdName.equals(wifiPassword)) {
							AppServices.getInstance().countTracker.addStatusInfo(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_UPDATE_PASSWORD, device.devUuid,
									StatisticConstant.STATUS_CAMERA_PASSWORD.CHANGE.value), true);
						}
					}

					// device config save success
					if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
						device.ssid = wifiSsid;
						device.wifiPassword = wifiPassword;
					} else {
						device.thirdSsid = wifiSsid;
						device.thirdName = wifiPassword;
					}

					// Persists the updated device fields before the record rename and the wifi
					// restart, so a later reboot or reconnect failure keeps the new values stored.
					deviceManager.deviceDao.update(device);

					// Only the first record with the device's bssid is renamed.
					List<DeviceRecord> records = AppServices.getInstance().mediaScanManager.recordDao.queryByBssid(device.bssid);
					if (!records.isEmpty()) {
						DeviceRecord deviceRecord = records.get(0);
						// The name always comes from device.ssid, which this method changes only
						// for devices that are not IOV.
						deviceRecord.name = DeviceSupport.stripModelPrefix(device.ssid, device);
						AppServices.getInstance().mediaScanManager.recordDao.update(deviceRecord);
					}

					// reboot the camera wifi
					if (!DeviceSupport.normalizeModelName(device.model).equalsIgnoreCase("DDPai X720") && deviceManager.rebootWifi(device).faultNo != 0) {
						return rebootCode;
					}

					if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
						// Forgets the phone's old network only after the restart succeeded or was
						// skipped.
						wifiNetworkManager.removeNetwork(lastNetId);
					}
					deviceManager.dispatchMessage(262915, null);

					// Both custom product types stop here, without waiting for or reconnecting to
					// the device.
					if (AppConfig.productType == ProductType.Custom_exetetc_app) {
						return 0;
					}

					if (AppConfig.productType == ProductType.Custom_pelnoren_app) {
						return 0;
					}

					// Blocks this background thread for 8 seconds to give the device wifi time to
					// come back; leaf nodes then finish without reconnecting.
					TimeUtils.sleep(8000);
					if (device.isLeafNode()) {
						return 0;
					}

					WifiHandler wifiHandler = AppServices.getInstance().phoneManager.statManager.wifiHandler;
					if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
						// Up to three connect attempts, each followed by a 20-second wait for the
						// new SSID and the device IP, with 5-second pauses between them. The worst
						// case is 8 + 20 + 5 + 20 + 5 + 20 = 78 seconds of waiting before
						// switchWifiFailCode. IOV devices skip this and go straight to enableWifi.
						wifiHandler.connectToWifi(wifiSsid, wifiPassword, 3);
						if (!wifiHandler.waitForWifi(wifiSsid, 20000, device.ipAddr)) {
							TimeUtils.sleep(5000);
							wifiHandler.connectToWifi(wifiSsid, wifiPassword, 3);
						}

						if (!wifiHandler.waitForWifi(wifiSsid, 20000, device.ipAddr)) {
							TimeUtils.sleep(5000);
							wifiHandler.connectToWifi(wifiSsid, wifiPassword, 3);

							if (!wifiHandler.waitForWifi(wifiSsid, 20000, device.ipAddr)) {
								return switchWifiFailCode;
							}
						}
					}
					wifiHandler.enableWifi();
					deviceManager.dispatchMessage(262916, null);
				} catch (Exception e) {
					VLog.e("SettingDeviceAccountFragment", e);
					return -1;
				}

				return 0;
			}

			@Override
			protected void onPostExecute(Integer resultCode) {

				ShakeHandsService.setEnabled(true);
				deviceManager.relationSyncPaused = false;

				// Standard products whose wifiType is not 1 land here. The loading dialog stays up
				// on rebootCode while the fragment is visible, because rebootDevice dismisses it when
				// it finishes.
				if (AppConfig.productType != ProductType.Custom_exetetc_app && AppConfig.productType != ProductType.Custom_pelnoren_app && device.wifiType != 1) {
					// Example: resultCode is rebootCode while the fragment is visible, so the
					// dialog stays up and rebootDevice closes it.
					if (resultCode != rebootCode || !isVisible()) {
						DialogUtils.dismissLoading();
					}

					if (!isVisible()) {
						return;
					}

					// Default message; the faultCode and -1 branch keeps it and falls through to
					// the toast at the end.
					int message = R.string.comm_msg_save_failed;

					if (resultCode == faultCode || resultCode == -1) {
						// set failed
						message = R.string.comm_msg_save_failed;
					} else if (resultCode == rebootCode) {
						// reboot wifi failed
						rebootDevice();
						return;
					} else if (resultCode == switchWifiFailCode) {
						// After a failed reconnect the device is disconnected and the screen
						// closes, but the toast still reports the switchover failure.
						deviceManager.disconnectDevice(device);
						// switch wifi failed
						message = R.string.setting_msg_switchover_wifi_fail;
						goBack();
					} else {
						// On success the screen closes first, then a success toast is shown and
						// the updated device is dispatched to listeners.
						goBack();
						// set success
						ToastUtils.showShort(R.string.comm_msg_save_success);

						// modify device info
						deviceManager.dispatchMessage(262657, device);
						return;
					}

					ToastUtils.showShort(message);
					return;
				}

				// Custom products and wifiType 1 land here. Every result except faultCode and -1,
				// including rebootCode and switchWifiFailCode, is treated as success and
				// disconnects the device.
				DialogUtils.dismissLoading();
				// faultCode or -1 only shows a failure toast; every other code dispatches a
				// message and disconnects the device.
				if (resultCode == faultCode || resultCode == -1) {
					ToastUtils.showShort(R.string.comm_msg_save_failed);
				} else {
					deviceManager.dispatchMessage(262917, null);
					deviceManager.disconnectDevice(device);
				}
			}
		});
	}

	/**
	 * Asks for confirmation before saving. Only the confirm button calls submitSettings, and
	 * cancelling skips the save. The dialog is attached to the application's current activity, not
	 * to this fragment's activity.
	 */
	private void showModifyInfoDialog() {
		InfoDialog dialog = DialogFactory.createMessageDialog(VApplication.getApplication().curActivity, getResString(R.string.setting_double_main_device_modify_info_tip));
		dialog.cancelable = true;
		dialog.setConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSettings();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Reached only from saveAccount's rebootCode branch, while the loading dialog is still
	 * showing. It reboots the whole device and then either finishes the activity on failure or
	 * runs a 35-second countdown before finishing.
	 */
	private void rebootDevice() {
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {
				CommandResult result = deviceManager.rebootDevice(device);
				return result.faultNo;
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				DialogUtils.dismissLoading();

				if (!isVisible()) {
					return;
				}

				// Runs whether or not the reboot succeeded, as long as the fragment is still
				// visible.
				deviceManager.disconnectDevice(device);

				if (resultCode != 0) {
					ToastUtils.showShort(R.string.setting_msg_reboot_device_fail);
					// reboot failed
					getActivity().finish();
					return;
				}

				final String waitText = getResString(R.string.setting_con_reboot_device_wait);
				// Example: waitText is formatted with 35 for the first message, and each onTimeout
				// call reformats it with the remaining second count.
				int second = 35;
				String message = String.format(waitText, second);

				DelayOperateDialog dialog = new DelayOperateDialog(getActivity(), message) {

					@Override
					public void onTimeout(int second) {
						// If the user has left the screen, the dialog just closes: no message is
						// dispatched and the activity is not finished.
						if (!isVisible()) {
							dismiss();
							return;
						}

						if (second > 0) {
							setMessage(String.format(waitText, second));
						} else {
							// At zero the dialog closes, the device is dispatched to listeners and
							// the hosting activity ends.
							dismiss();
							deviceManager.dispatchMessage(262913, device);
							// end activity
							getActivity().finish();
						}
					}
				};
				// The countdown starts only if the screen is still shown and its activity is not
				// finishing.
				if (isVisible() && !getActivity().isFinishing()) {
					dialog.start(second);
				}
			}
		});

	}

	/**
	 * Prefills the name field without the model prefix, using ssid or thirdSsid by the IOV check.
	 * For the two custom products the field is overwritten with ssid minus filtedWifiHead, and the
	 * head goes into prefixView.
	 */
	private void fillViews() {
		if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
			nameEdit.setText(DeviceSupport.stripModelPrefix(device.ssid, device));
		} else {
			nameEdit.setText(DeviceSupport.stripModelPrefix(device.thirdSsid, device));
		}

		if (AppConfig.productType == ProductType.Custom_exetetc_app) {
			prefixView.setText(device.filtedWifiHead);
			// Requires ssid to be at least as long as filtedWifiHead. Example: a 4-character head
			// on a 10-character ssid leaves the last 6 characters in the field.
			nameEdit.setText(device.ssid.substring(device.filtedWifiHead.length()));
		} else if (AppConfig.productType == ProductType.Custom_pelnoren_app) {
			prefixView.setText(device.filtedWifiHead);
			nameEdit.setText(device.ssid.substring(device.filtedWifiHead.length()));
		}
		nameEdit.setHint(getResString(R.string.setting_hint_camera_new_name));
		newPasswordEdit.setHint(getResString(R.string.setting_hint_camera_new_pwd));
		confirmPasswordEdit.setHint(getResString(R.string.setting_hint_camera_confirm_pwd));
	}

	private void bindListeners() {
		nameEdit.addTextChangedListener(nameWatcher);
		newPasswordEdit.addTextChangedListener(newPasswordWatcher);
		newPasswordEdit.setOnFocusChangeListener(newPasswordFocusListener);
		confirmPasswordEdit.addTextChangedListener(confirmPasswordWatcher);
		confirmPasswordEdit.setOnFocusChangeListener(confirmPasswordFocusListener);

		confirmPasswordEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter hides the keyboard; returning false lets the key event continue to normal
				// handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					hideKeyboard();
				}

				return false;
			}
		});

		if (AppConfig.isCarVersion()) {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.cancle_btn:
							break;
						case R.id.confirm_btn:
							break;
					}
				}
			};
			rootView.findViewById(R.id.cancle_btn).setOnClickListener(onClickListener);
			rootView.findViewById(R.id.confirm_btn).setOnClickListener(onClickListener);

		}
	}

	/**
	 * Inflated in onCreateView; findViews and bindListeners read it, so they must run after
	 * inflation.
	 */
	private View rootView;

	private void findViews() {
		nameEdit = (EditText) rootView.findViewById(R.id.edit_name);
		prefixView = (TextView) rootView.findViewById(R.id.tv_camera_pre);
		newPasswordLimitView = (TextView) rootView.findViewById(R.id.tv_device_new_password_limit);
		newPasswordEdit = (EditText) rootView.findViewById(R.id.edit_new_password);
		confirmPasswordEdit = (EditText) rootView.findViewById(R.id.edit_confire_password);
		confirmPasswordLimitView = (TextView) rootView.findViewById(R.id.tv_device_confirm_password_limit);

		// The name limit leaves room for the device's wifi head. Example: a 4-character head
		// allows 28 characters, so head plus name stays within 32.
		nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32 - device.filtedWifiHead.length())});
		newPasswordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		confirmPasswordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

		// Both sections are hidden first and only the one for currentSettingView is shown; an
		// unknown type leaves both hidden.
		rootView.findViewById(R.id.setting_device_name_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.setting_device_password_layout).setVisibility(View.GONE);
        if(AppConfig.isCarVersion()) {
			titleView = (TextView) rootView.findViewById(R.id.title);
		}
		if (currentSettingView.equals("setting_username")) {
			rootView.findViewById(R.id.setting_device_name_layout).setVisibility(View.VISIBLE);
			VLog.v("SettingDeviceAccountFragment", "currSettingView is SETTING_NAME");
            if(AppConfig.isCarVersion()) {
				titleView.setText(R.string.setting_lable_camera_name);
			}
		} else if (currentSettingView.equals("setting_password")) {
			rootView.findViewById(R.id.setting_device_password_layout).setVisibility(View.VISIBLE);
			VLog.v("SettingDeviceAccountFragment", "currSettingView is SETTING_PASSWORD");
			if(AppConfig.isCarVersion()) {
				titleView.setText(R.string.setting_lable_device_password);
			}
			// The password counters start at length 0, because the watchers only update them on
			// edits.
			newPasswordLimitView.setText(MessageFormat.format(getString(R.string.device_wifi_password_limit_txt), 0));
			confirmPasswordLimitView.setText(MessageFormat.format(getString(R.string.device_wifi_password_limit_txt), 0));

		}
	}

	// ******************************* interfaces ***********************************//

	public void setDeviceAndSettingType(Device device, String type) {

		// The service lookup happens here rather than in a lifecycle method, so this call is what
		// makes deviceManager usable.
		deviceManager = AppServices.getInstance().deviceManager;

		this.device = device;
		currentSettingView = type;
	}

	// ************************************ outside interfaces ************************//

	@Override
	public String getTitle() {
		// Returns null for any type other than the two known ones.
		if (currentSettingView.equals("setting_username")) {
			return getResString(R.string.setting_title_camera_authname);
		} else if (currentSettingView.equals("setting_password")) {
			return getResString(R.string.setting_title_camera_password);
		}
		return null;
	}

	@Override
	protected boolean shouldShowToolbar() {
		return false;
	}

	/**
	 * Validates the visible section and builds a full name and password pair: the edited value
	 * from the form and the other from the device's stored fields, chosen by the IOV check. It
	 * returns without saving on invalid input or an unknown type.
	 */
	protected void submitSettings() {
		String wifiSsid, wifiPassword;
		if (currentSettingView.equals("setting_username")) {
			String name = nameEdit.getText().toString().trim();
			if (StringUtils.isEmpty(name)) {
				name = "";
			}

			// The prefix is restored before validation, but the length rule below counts only the
			// trimmed name the user typed.
			wifiSsid = DeviceSupport.restorePrefix(name, device);
			// Example: "  a " trims to "a", length 1, so an error is shown and focus moves to the
			// name field; 23 or more characters fail the same way.
			if (name.length() < 2 || name.length() > 22) {
				nameEdit.setError(this.getResString(R.string.modify_device_wifi_name_tips));
				nameEdit.requestFocus();
				return;
			}

			hideKeyboard();
			if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
				wifiPassword = device.wifiPassword;
			} else {
				wifiPassword = device.thirdName;
			}

		} else if (currentSettingView.equals("setting_password")) {
			String password = newPasswordEdit.getText().toString();
			if (StringUtils.isEmpty(password)) {
				password = "";
			}

			String confirm = confirmPasswordEdit.getText().toString();
			if (StringUtils.isEmpty(confirm)) {
				confirm = "";
			}

			// No maximum is checked here; the InputFilter set in findViews already caps both
			// fields at 32.
			if (password.length() < 8) {
				newPasswordEdit.setError(MessageFormat.format(getResString(R.string.wifi_pwd_noblank), 8));
				newPasswordEdit.requestFocus();
				return;
			}

			// Exact comparison with no trimming, so a trailing space in only one field makes them
			// differ.
			if (!password.equals(confirm)) {
				confirmPasswordEdit.setError(getResString(R.string.setting_other_camera_confirm_pwd_error));
				confirmPasswordEdit.requestFocus();
				return;
			}

			hideKeyboard();

			if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
				wifiSsid = device.ssid;
			} else {
				wifiSsid = device.thirdSsid;
			}

			// confirm equals password here, so either could be sent.
			wifiPassword = confirm;
		} else {
			return;
		}

		saveAccount(wifiSsid, wifiPassword);
	}

	public void hideKeyboard() {
		// Hidden by each field's window token in turn, so whichever field holds focus, its
		// keyboard gets closed.
		inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(newPasswordEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
	}

	// **************************************** override functions **********************//

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_save, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent; the car version gets its own layout, which must contain the
		// same view ids that findViews uses.
		rootView = inflater.inflate(AppConfig.isCarVersion() ? R.layout.setting_fragment_device_account_layout_car : R.layout.setting_fragment_device_account_layout, null);
		// The order matters: fillViews needs the views from findViews, and bindListeners comes
		// last so the prefilled text skips the watchers.
		findViews();
		fillViews();
		bindListeners();
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Only the text watchers are detached. The null checks cover a fragment whose views were
		// never created.
		super.onDestroy();
		if (nameEdit != null) {
			nameEdit.removeTextChangedListener(nameWatcher);
		}

		if (newPasswordEdit != null) {
			newPasswordEdit.removeTextChangedListener(newPasswordWatcher);
		}

		if (confirmPasswordEdit != null) {
			confirmPasswordEdit.removeTextChangedListener(confirmPasswordWatcher);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save_btn) {
			// A root node whose first child is not connected, and which is not a relay device,
			// needs the user's confirmation before saving; other devices save at once.
			if (device.isRootNode() && !device.getFirstChild().isConnected && !device.isRelayDevice()) {
				showModifyInfoDialog();
			} else {
				submitSettings();
			}

			// Save is always reported as handled, even when validation in submitSettings rejects
			// the input.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Hides the keyboard before the fragment pauses, so it does not stay on screen after
		// leaving.
		hideKeyboard();
		super.onPause();
	}

}
