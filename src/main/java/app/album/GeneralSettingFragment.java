/*
 * Shows the general app settings: automatic file download on Wi-Fi and during background running.
 * Both switches are loaded from settingsManager.config; each click saves the config through
 * configDao and then broadcasts the new value with sendMessage. The background option's row is
 * shown only while UiStatus.needReboot is true and the Wi-Fi switch is on, and it is checked again
 * after each Wi-Fi toggle.
 */
package app.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cam.pelnoren_app.R;
import com.bririrex.app.ui.widget.switcher.Switch;

import app.config.ConfigManager;
import app.core.AppServices;
import com.bririrex.app.sdk.sync.UiStatus;
import core.MsgIds;

/**
 * 应用设置-常规设置界面
 */
public class GeneralSettingFragment extends AbsFragment {
	private View rootView;
	private ConfigManager settingsManager;
	private Switch autoDownWifiSwitch;
	private Switch autoDownBgSwitch;
	private View autoDownBgLayout;

	private void refreshSwitches() {
		autoDownWifiSwitch.setChecked(settingsManager.config.autoDownFileOnWifi);
		autoDownBgSwitch.setChecked(settingsManager.config.autoDownFileOnBgRun);
	}
	
	private void bindSwitchListeners() {
		autoDownWifiSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	settingsManager.config.autoDownFileOnWifi = autoDownWifiSwitch.isChecked();
            	settingsManager.configDao.update(settingsManager.config);
            	// The row visibility is recomputed before the broadcast, so it follows the value
            	// just saved.
            	updateBgLayoutVisibility();
            	// 通知自动下载设置变更
            	settingsManager.sendMessage(MsgIds.CONFIG_WIFI_AUTO_DOWN_FILE, Boolean.valueOf(settingsManager.config.autoDownFileOnWifi));
            }
        });

		autoDownBgSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	settingsManager.config.autoDownFileOnBgRun = autoDownBgSwitch.isChecked();
            	settingsManager.configDao.update(settingsManager.config);
            	settingsManager.sendMessage(393474, Boolean.valueOf(settingsManager.config.autoDownFileOnBgRun));
            }
        });
	}

	private void updateBgLayoutVisibility() {
		// Both conditions must hold; turning the Wi-Fi switch off hides the background option even
		// though its stored value stays as it was.
		boolean visible = UiStatus.needReboot && autoDownWifiSwitch.isChecked();
		autoDownBgLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public String getTitle() {
		return getResString(R.string.setting_title_app_general);
	}
	
	@Override
	protected boolean shouldShowToolbar() {
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		settingsManager = AppServices.getInstance().configManager;
		rootView = inflater.inflate(R.layout.setting_fragment_app_general_layout, null);
		autoDownWifiSwitch = (Switch)rootView.findViewById(R.id.autodown_onwifi_switch);
		autoDownBgSwitch = (Switch)rootView.findViewById(R.id.autodown_onbg_switch);
		autoDownBgLayout = rootView.findViewById(R.id.autodown_onbg_layout);
		// The switches must be filled before updateBgLayoutVisibility, because it reads the Wi-Fi
		// switch's checked state rather than the config.
		refreshSwitches();
		bindSwitchListeners();
		updateBgLayoutVisibility();
		return rootView;
	}
}
