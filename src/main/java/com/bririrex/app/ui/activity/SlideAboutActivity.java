/*
 * An "about" screen showing the app version, the camera firmware version, an update-check area and
 * a badge for unread feedback. onCreate fills the version texts and click listeners once. onResume
 * creates the UpdateCheckHandler on first use, resumes it, starts a background feedback check and
 * reapplies menu visibility. onPause and onDestroy then forward to that same handler, so they
 * depend on onResume having created it. Which rows stay visible is decided from AppConfig's
 * product type and from whether the contact strings in resources are empty.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import app.update.ui.UpdateCheckHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SlideAboutActivity extends AbsActionbarActivity implements View.OnClickListener {
    private ImageView feedbackNewIcon;
    /**
     * Created lazily in onResume and kept for the activity's life, then used by onPause and
     * onDestroy.
     */
    private UpdateCheckHandler updateChecker;
    private TextView versionText;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_about);

        setContentView(R.layout.silde_activity_about_layout);
        // A transparent window background together with gesture support, both set up by the base
        // class.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setGestureEnable(true);

        TextView nameText = findViewById(R.id.app_name_text);
        versionText = findViewById(R.id.app_version_text);
        feedbackNewIcon = findViewById(R.id.feedback_new_icon);
        showAppVersion();
        initListener();
        updateCameraVersion();
    }

    /**
     * 摄像版本展示
     */
    private void updateCameraVersion() {
        // Simple builds leave the camera version block untouched.
        if (AppConfig.isSimpleVersion()) {
            return;
        }
        // Without any displayed device the whole camera section is hidden, which also keeps
        // cameraList below from being empty.
        if (AppServices.getInstance().deviceManager.getDisplayDevices().isEmpty()) {
            findViewById(R.id.camera_version_layout).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.camera_version_layout).setVisibility(View.VISIBLE);
        if (AppServices.getInstance().deviceManager.getDisplayDevices().isEmpty()) {
            findViewById(R.id.camera_version_see_mode).setVisibility(View.GONE);
        }
        TextView cameraVerText = findViewById(R.id.camera_version_text);
        findViewById(R.id.camera_version_see_mode).setOnClickListener(this);
        // With no current device, the most recently accessed of the displayed devices is used. The
        // list is copied so sorting does not reorder the manager's own list.
        Device dev = AppServices.getInstance().deviceManager.getCurrentDevice();
        if (dev == null) {
            List<Device> cameraList = new ArrayList<>();
            cameraList.addAll(AppServices.getInstance().deviceManager.getDisplayDevices());
            sortCameraVersions(cameraList);
            dev = cameraList.get(0);
        }
        // A child device shows its parent's version; a device with no parent shows its own.
        Device mainDev = dev.getParentDev() != null ? dev.getParentDev() : dev;
        // The version text is prefixed with a fixed separator character, matching showAppVersion.
        String versiionStr = "\uFF1A" + mainDev.version;
        cameraVerText.setText(versiionStr);
    }

    public static void sortCameraVersions(List<Device> cameraList) {
        if (cameraList == null) {
            return;
        }
        // Sorts newest first by lastAccessDate. For example, dates 100 and 200 put the device with
        // 200 at index 0. A null on either side compares equal, so nulls keep their position
        // relative to their neighbours.
        Collections.sort(cameraList, new Comparator<Device>() {
            @Override
            public int compare(Device camera1, Device camera2) {
                if (camera1 != null && camera2 != null) {
                    if (camera1.lastAccessDate > camera2.lastAccessDate) {
                        return -1;
                    } else if (camera1.lastAccessDate < camera2.lastAccessDate) {
                        return 1;
                    } else
                        return 0;
                }
                return 0;
            }

        });
    }

    private void showAppVersion() {
        final String versionStr = AppServices.getInstance().tag;
        // The configured tag is shown, followed by the ver_des string only when showVersionDesc is
        // set.
        String text = "\uFF1A" + versionStr + (AppConfig.showVersionDesc ? getString(R.string.ver_des) : "");
        versionText.setText(text);
    }

    /**
     * 
     * <p>
     * Description: 根据配置，显示或者隐藏菜单项
     * 
     */
    private void updateMenuVisibility() {
        // Runs on every resume. The FAQ row is hidden first, whatever the product type.
        findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
        if (!LocaleFeatures.isSimplifiedChineseStoreEdition(null)) {
            findViewById(R.id.new_function_layout).setVisibility(View.GONE);
        }

        String site = getString(R.string.app_main_website);
        String callStr = getString(R.string.app_server_call);
        String eMail = getString(R.string.app_feedback_email);
        String copyRightStr = getString(R.string.app_copyright_explain);

        // Each contact row is shown only when its resource string is non-empty. The hotline row is
        // also hidden when hideHotline is set.
        findViewById(R.id.app_main_website_layout).setVisibility(StringUtils.isEmpty(site) ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_server_hotline_layout).setVisibility(StringUtils.isEmpty(callStr) || AppConfig.hideHotline ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_e_mail_layout).setVisibility(StringUtils.isEmpty(eMail) ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_copyright_text).setVisibility(StringUtils.isEmpty(copyRightStr) ? View.GONE : View.VISIBLE);

        // Only the first matching product type applies, and isDefaultProduct is checked only if
        // none of the named types match. These branches only hide rows; they never show them
        // again.
        if (AppConfig.productType == AppConfig.ProductType.Youmera || AppConfig.productType == AppConfig.ProductType.Autoculus) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
            if (AppConfig.isHideFeedback()) {
                findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            }
        } else if (AppConfig.productType == AppConfig.ProductType.Custom_kupai || AppConfig.productType == AppConfig.ProductType.Custom_eroad) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        } else if (AppConfig.productType == AppConfig.ProductType.Custom_philips) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
            findViewById(R.id.version_check_layout).setVisibility(View.GONE);
        } else if (AppConfig.productType == AppConfig.ProductType.Custom_NE) {
            findViewById(R.id.app_treaty_text).setVisibility(View.GONE);
        } else if (AppConfig.productType == AppConfig.ProductType.Custom_DOD) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        } else if (AppConfig.productType == AppConfig.ProductType.Custom_volvo) {
            findViewById(R.id.new_function_layout).setVisibility(View.GONE);
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            findViewById(R.id.app_server_hotline_layout).setVisibility(View.GONE);
            findViewById(R.id.app_e_mail_layout).setVisibility(View.GONE);
            findViewById(R.id.app_main_website_layout).setVisibility(View.GONE);
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.app_ubk_recomment_layout).setVisibility(View.GONE);
        } else if (AppConfig.isDefaultProduct()) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        updateChecker.unregisterListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateChecker.onViewPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler must exist before onViewResumed is called; after the first resume the null
        // check keeps the same instance.
        initUpdateChecker();
        updateChecker.onViewResumed();
        checkFeedbackNew();
        updateMenuVisibility();
    }

    private void initListener() {
        findViewById(R.id.new_function_layout).setOnClickListener(this);
        findViewById(R.id.feedback_layout).setOnClickListener(this);
        findViewById(R.id.app_faq_layout).setOnClickListener(this);
        findViewById(R.id.app_treaty_text).setOnClickListener(this);
        findViewById(R.id.app_ubk_recomment_layout).setOnClickListener(this);
    }

    private void initUpdateChecker() {
        if (updateChecker == null) {

            updateChecker = new UpdateCheckHandler(this, findViewById(R.id.version_check_layout));
        }
    }

    /**
     * 
     * <p>
     * Description:判断是否有最新的反馈 返回
     * 
     */
    private void checkFeedbackNew() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // Runs off the main thread. Any exception counts as no new messages, so the
                    // badge is hidden.
                    return AppServices.getInstance().feedbackService.hasNewMessages();
                } catch (Exception e) {

                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The result can arrive after the screen has been closed or hidden. In that case
                // the badge is not touched.
                if (isFinishing() || !isActivityShow()) {
                    return;
                }
                feedbackNewIcon.setVisibility(result ? View.VISIBLE : View.GONE);
            }
        });
    }

}
