package app.core;

import java.util.Locale;

import prefs.Prefs;

/**
 * Static build and product configuration. Values are defaults for this app's product
 * (Custom_pelnoren_app); the few settings the user changes are reloaded from Prefs by
 * refreshConfig.
 */
public class AppConfig {

    /**
     * Products the code base is built for. prefixes are the lower-case Wi-Fi name prefixes of the
     * product's cameras ("*" matches any name); languages are the "ll_CC" UI languages offered.
     */
    public enum ProductType {
        DDPai, DDPai_Car, Youmera, Autoculus, Custom_DOD, Custom_NE, Custom_ami_app, Custom_cre_app,
        Custom_eroad, Custom_exetetc_app, Custom_jac_app, Custom_kupai, Custom_pelnoren_app,
        Custom_philips, Custom_roadeyes, Custom_suning_app, Custom_tuhu_app, Custom_volvo;

        public String[] prefixes = {"ghac_dvr_", "gac_dvr_"};
        public String[] languages = {"en_US", "zh_CN", "zh_TW", "ru_RU", "pt_PT", "es_ES", "de_DE", "it_IT", "fr_FR"};

        /**
         * Model name of the app itself in update checks.
         */
        public String getAppModel() {
            return "android_" + name();
        }

        public String getSecondAppModel() {
            return getAppModel() + "_2";
        }
    }

    public static class Settings {
        public Locale defaultLocale = Locale.getDefault();
    }

    public static ProductType productType = ProductType.Custom_pelnoren_app;
    public static final Settings settings = new Settings();

    /**
     * The only package allowed to run this app (SplashActivity's package check): the manifest's.
     */
    public static final String allowedPackage = "com.cam.pelnoren_app";
    public static String packageName = "com.cam.pelnoren_app";

    public static final String DEFAULT_NAME = "DashCam";
    public static String loginName = "pelnoren_user";
    public static String defaultDevicePassword = "12345678";
    public static String defaultBrand = "";
    public static String[] matchPrefixes = {"ghac_dvr_", "gac_dvr_"};
    public static Locale currentLocale = Locale.getDefault();

    public static boolean debugMode = false;
    public static boolean isDemoMode = false;
    public static boolean overseas = false;
    public static boolean chineseEnv = false;
    public static boolean mapSupported = true;
    public static boolean hasSecondApp = false;
    public static boolean saveErrorFiles = false;
    public static boolean autoDownFileOnWifi = false;
    public static boolean useTestUrl = false;
    public static boolean isTestEnv = false;
    public static boolean collectStatistics = true;
    public static boolean deviceLoggedIn = false;
    public static boolean hasFeatureDevice = false;
    public static boolean apiTest = false;
    public static boolean alarmMode = false;
    public static boolean offlineMode = false;
    public static boolean useLocalServer = false;
    public static boolean useDefaultServer = true;
    public static boolean bindPhoneDisabled = false;
    public static boolean uiAbilityTestEnabled = false;
    public static boolean iovBound = false;
    public static boolean showVersionDesc = true;
    public static boolean hideHotline = false;
    public static boolean useFrameCapture = false;
    public static boolean playerDialSupported = true;
    public static boolean isFirstSportGuide = true;
    public static boolean disableSeekbarPopup = false;
    public static boolean showRxSpeed = false;
    public static boolean simpleUi = false;
    public static boolean thirdPartyMode = false;

    /**
     * 0 metric, 1 English (miles, feet); the spinner position in the advanced settings.
     */
    private static int lengthUnit = 0;

    public static void init(android.content.Context context) {
        refreshConfig();
    }

    /**
     * Reloads the settings kept in Prefs: the length unit and the debug mode.
     */
    public static void refreshConfig() {
        lengthUnit = (Integer) Prefs.get("length_unit_tagint", 0);
        debugMode = (Boolean) Prefs.get("app_debug_mode_tagboolean", false);
    }

    public static int getLengthUnit() {
        return lengthUnit;
    }

    public static void setLengthUnit(int unit) {
        lengthUnit = unit;
    }

    /**
     * Speed unit sent to the camera's OSD: 0 km/h, 1 mph.
     */
    public static int getSpeedUnit() {
        return isImperial() ? 1 : 0;
    }

    public static int getProductTypeValue() {
        return productType.ordinal();
    }

    /**
     * 0 Chinese, 1 English, 2 any other language.
     */
    public static int getLanguage() {
        return isChineseLanguage() ? 0 : isEnglishLanguage() ? 1 : 2;
    }

    public static boolean isChineseLanguage() {
        return currentLocale != null && "zh".equals(currentLocale.getLanguage());
    }

    public static boolean isEnglishLanguage() {
        return currentLocale != null && "en".equals(currentLocale.getLanguage());
    }

    public static boolean isEnglish() {
        return isEnglishLanguage();
    }

    public static boolean isDefaultLanguage() {
        return isChineseLanguage();
    }

    public static boolean isChinaLocale() {
        return currentLocale != null && "CN".equals(currentLocale.getCountry());
    }

    public static boolean isCarVersion() {
        return productType == ProductType.DDPai_Car;
    }

    public static boolean isCarMode() {
        return isCarVersion();
    }

    public static boolean isCarTheme() {
        return isCarVersion();
    }

    public static boolean isCarDevice() {
        return isCarVersion();
    }

    public static boolean isFixedLandscape() {
        return isCarVersion();
    }

    public static boolean isCustomProject() {
        return productType.name().startsWith("Custom_");
    }

    public static boolean isCustomVersion() {
        return isCustomProject();
    }

    public static boolean isDefaultProduct() {
        return productType == ProductType.DDPai;
    }

    public static boolean isVolvo() {
        return productType == ProductType.Custom_volvo;
    }

    public static boolean isNeCompatible() {
        return productType == ProductType.Custom_NE;
    }

    public static boolean isImperial() {
        return lengthUnit == 1;
    }

    public static boolean isLengthUnitSupported() {
        return true;
    }

    public static boolean isUnitOverride() {
        return isLengthUnitSupported();
    }

    public static boolean isSimpleMode() {
        return simpleUi;
    }

    public static boolean isSimpleVersion() {
        return simpleUi;
    }

    public static boolean isMapHidden() {
        return !mapSupported;
    }

    public static boolean isCloudEnabled() {
        return !offlineMode;
    }

    public static boolean isCollectDataSupported() {
        return collectStatistics;
    }

    public static boolean isCollectTipEnabled() {
        return collectStatistics;
    }

    public static boolean isLocaleFeatureEnabled() {
        return !overseas;
    }

    public static boolean isHideWechat() {
        return overseas;
    }

    public static boolean isHideWeibo() {
        return overseas;
    }

    public static boolean isSystemShareOnly() {
        return overseas;
    }

    public static boolean isNewStyle() {
        return true;
    }

    public static boolean isAutoCheckUpdate() {
        return true;
    }

    public static boolean isUpdateEnabled() {
        return true;
    }

    public static boolean isNetworkMonitored() {
        return true;
    }

    public static boolean isProductSupported() {
        return true;
    }

    public static boolean isScanEnabled() {
        return true;
    }

    public static boolean isShareEnabled() {
        return true;
    }

    public static boolean isShareSupported() {
        return true;
    }

    public static boolean isFilterEnabled() {
        return true;
    }

    public static boolean isCameraWifiOnly() {
        return false;
    }

    public static boolean isCreateActiveEnabled() {
        return false;
    }

    public static boolean isDualScreenEdition() {
        return false;
    }

    public static boolean isPartnerEdition() {
        return false;
    }

    public static boolean isStoreEdition() {
        return false;
    }

    public static boolean isExtraCustomBrand() {
        return false;
    }

    public static boolean isFilterInstagram() {
        return false;
    }

    public static boolean isFullScreenMode() {
        return false;
    }

    public static boolean isHardDecodeForced() {
        return false;
    }

    public static boolean isHideFeedback() {
        return false;
    }

    public static boolean isHourLabelStyle() {
        return false;
    }

    public static boolean isKeepRemoteFile() {
        return false;
    }

    public static boolean isLargeScreen() {
        return false;
    }

    public static boolean isLowPerformance() {
        return false;
    }

    public static boolean isOfflineImage() {
        return false;
    }

    public static boolean isOverlayEnabled() {
        return false;
    }

    public static boolean isReportHidden() {
        return false;
    }

    public static boolean isRestrictedBuild() {
        return false;
    }

    public static boolean isSupportShareDdpaiSquare() {
        return false;
    }

    public static boolean isThirdWifiOnly() {
        return false;
    }

    public static boolean needCheckMainUser() {
        return false;
    }

    public static boolean needCheckSuperDownload() {
        return false;
    }
}
