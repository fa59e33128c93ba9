/*
 * Loads one stored settings record when the service is released and keeps it in config, which the
 * other methods read and write back through configDao. onRelease takes the first stored row or, on
 * an empty store, inserts a default and re-reads it, then adds one to the use count, saves it and
 * passes config to the phone manager. configDao is only created in onRelease, so every method that
 * saves through it depends on onRelease having run first. Several methods also read config without
 * a null check.
 */
package app.config;

import android.content.Context;

import com.bririrex.app.sdk.utils.VLog;

import java.util.List;
import java.util.Locale;

import app.core.AppConfig;
import app.core.AppServices;
import app.config3.AppConfigProvider;
import app.device.handler.DeviceFlags;
import app.locale.LanguageMgr;
import app.config4.VConfig;
import app.service.BaseService;
import app.status.StorageManager;

public class ConfigManager extends BaseService {

    public VConfig config;

    public AppConfigProvider configDao;

    public ConfigManager(Context context) {
        super(context);
    }

    @Override
    public void createSample() {
    }

    @Override
    public void onRelease() {
        // 缓存操作类对象
        configDao = new AppConfigProvider(context);

        // Any exception from querying, inserting or updating is only logged. config may then be
        // null or unsaved, and it is still passed to the phone manager below.
        try {
            List<VConfig> configList = configDao.queryAll();
            if (configList.size() > 0) {
                config = configList.get(0);
            } else {
                // 如果第一次运行则数据库为空，创建默认配置并添加到数据库
                config = new VConfig();
                configDao.insert(config);
                // Re-reading makes config the row as the provider returns it. If the query is
                // still empty, the unsaved default object is kept.
                configList = configDao.queryAll();
                if (!configList.isEmpty())
                    config = configList.get(0);
            }
            // Counted once per onRelease call, so a stored count of 3 is saved as 4.
            config.appUseTimes = config.appUseTimes + 1;
            // 修改用户使用APP次数
            configDao.update(config);
        } catch (Exception e) {
            VLog.e("ConfigMgr", e);
        }

        AppServices.getInstance().phoneManager.setConfigStore(config);
    }

    @Override
    public void onStart3() {
    }

    /**
     * Adds one to crashNum, not to the use count. It does nothing when no settings are loaded.
     */
    public void incrementUsage() {
        if (config == null) return;
        config.crashNum = config.crashNum + 1;
        configDao.update(config);
    }

    /**
     * Both flags get the same value, so isEnabled afterwards returns enable without checking the
     * connection. config must already be loaded.
     */
    public void setEnabled(boolean enable) {
        config.autoConnect = enable;
        config.enableDebug = enable;
        configDao.update(config);
    }

    /**
     * The app's storage folder: the one kept in the settings, else the phone's storage root.
     */
    public String getDefaultPath() {
        if (config != null && config.appStoragePath != null) {
            return config.appStoragePath;
        }
        return StorageManager.getStorageRoot();
    }

    /**
     * Keeps the app's storage folder in the settings; the first run saves the default one.
     */
    public void initPaths(String path) {
        // Skips the write when the path is already stored. path must be non-null, since equals is
        // called on it.
        if (config == null || path.equals(config.appStoragePath)) {
            return;
        }
        config.appStoragePath = path;
        configDao.update(config);
    }

    public Locale getLocale() {
        Locale curLocale;
        // With no stored language, the app-wide default locale is used.
        if (config == null || config.language == null) {
            curLocale = AppConfig.settings.defaultLocale;
        } else {
            curLocale = new Locale(config.language, config.country);
        }
        return curLocale;
    }

    public boolean setLocale(Locale locale) {
        // Saves only when LanguageMgr accepted the locale. With no loaded record, it inserts a new
        // one that holds only the language and country.
        if (LanguageMgr.setLanguage(context, locale) == true) {
            // 存储值
            if (config != null) {
                config.language = locale.getLanguage();
                config.country = locale.getCountry();
                configDao.update(config);
            } else {
                config = new VConfig();
                config.language = locale.getLanguage();
                config.country = locale.getCountry();
                configDao.insert(config);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isEnabled() {
        boolean enabled = false;
        // When the two flags agree, that value wins. When they differ, the connection state picks:
        // connected returns autoConnect, otherwise enableDebug. For example, autoConnect true,
        // enableDebug false and not connected gives false.
        if (config.autoConnect == config.enableDebug) {
            enabled = config.autoConnect;
        } else {
            if (DeviceFlags.isConnected(null)) {
                enabled = config.autoConnect;
            } else {
                enabled = config.enableDebug;
            }
        }
        return enabled;
    }
}
