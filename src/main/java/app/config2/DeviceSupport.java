/*
 * Decides which features a connected camera supports, mostly by normalizing its reported model
 * name and checking it against static name lists or the FunctionUtils feature table, and sometimes
 * against the build's product type and the device firmware version. normalizeModelName is the
 * shared step: it drops an "_Overseas" marker and maps the name to a known model or its longest
 * alias. stripModelPrefix and stripModelPrefixStrict remove a WiFi-name prefix and save the
 * removed head on the Device, which restorePrefix later puts back. Two static timestamps, written
 * by their setters, block H.265 and image-quality switches for matching devices within 5000 ms.
 */
package app.config2;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.function.FunctionUtils;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.update3.UpdateManager;

public class DeviceSupport {

    private static long lastSwitchImageQualityTime; // 上次切换图像质量的时间

    private static long lastSwitchH265Time; // 上次切换H265的时间

    /**
     * Aliases for normalizeModelName: an exact match is returned at once, otherwise the longest
     * alias the model starts with is used.
     */
    private static String[] modelAliases = new String[] {
            "","","","",
            "","","","",
            "","","","",
            "",
            ""};
    /**
     * Exact model names that normalizeModelName returns as they are, checked before any alias.
     */
    private static String[] knownModels = new String[] {
            "","",
            "",
            "","",
            "","",
            ""};
    /**
     * Read by isImageQualityModel, which compares the raw model with exact, case-sensitive
     * equality.
     */
    private static String[] specialModels = new String[] {
            ""};

    /**
     * Used by isThumbSupported as whole raw model names: an exact match turns thumbnails off
     * unless the feature table enables them.
     */
    public static String[] modelPrefixes = new String[] {
    		"","","","",};

    /**
     * Raw model names for which isQuickTransportSupported returns false unless the feature table
     * enables quick transport.
     */
    public static String[] quickTransportExcluded = new String[] {
            "","","",
            "","","",};

    /**
     * Normalized names that getModeForModel maps to mode 1, checked only after mode0Models.
     */
    public static String[] mode1Models = new String[] {
    		"","",""};

    /**
     * Normalized names accepted by isImageQualityModelOrBlank.
     */
    public static String[] imageQualityModels = new String[] {
    		"","",""};

    /**
     * Normalized names mapped to mode 0; they are checked first, so a name in both lists gets 0.
     */
    public static String[] mode0Models = new String[] {
    		"","",""};

    public static long getLastSwitchH265Time(){
        return lastSwitchH265Time;
    }


    /**
     * Returns "" for an empty model and the model unchanged for DOD builds. Otherwise it scans the
     * product type's prefixes in order against the lowercased model, saves the matched head on dev
     * when dev is given, and stops at the first match, so an earlier prefix beats a longer later
     * one.
     */
    public static String stripModelPrefix(String model, Device dev) {
        if (StringUtils.isEmpty(model)) {
            return "";
        }

        switch (AppConfig.productType) {
            case Custom_DOD:
                break;
            // These product types record the matched head on dev but leave the model untrimmed.
            case Custom_pelnoren_app:
            case Custom_exetetc_app:
                for(String prefix : AppConfig.productType.prefixes){
                    // A "*" entry ends the scan, so prefixes listed after it are never tried and
                    // the model stays whole.
                    if(prefix.equals("*")){
                        break;
                    }
                    // Only the model is lowercased, so a prefix containing capital letters can
                    // never match.
                    if(model.toLowerCase().startsWith(prefix)){
                        if(dev != null)
                            dev.filtedWifiHead = model.substring(0, prefix.length());
                        break;
                    }
                }
                break;
            default:
                for(String prefix : AppConfig.productType.prefixes){
                    if(prefix.equals("*")){
                        break;
                    }
                    if(model.toLowerCase().startsWith(prefix)){
                        if(dev != null)
                            dev.filtedWifiHead = model.substring(0, prefix.length());
                        // Trimming happens only in this branch: prefix "abc" on model "ABC-X1"
                        // stores "ABC" on dev, keeping the model's own case, and returns "-X1".
                        model = model.substring(prefix.length());
                        break;
                    }
                }
                break;
        }


        return model;
    }

    public static void setLastSwitchH265Time(long time){
        lastSwitchH265Time = time;
    }
    
    /**
     * Blocks only H.265 devices, and only while fewer than 5000 ms have passed since the stored
     * switch time: stored 10000 and clock 13000 give 3000, so false; at clock 15000 it returns
     * true.
     */
    public static boolean isH265SwitchAllowed(Device dev) {
        if (isH265Device(dev) && (System.currentTimeMillis() - getLastSwitchH265Time() < 5000)) {
            VLog.v("VerConstant", "isAllowSwitchH265Now System.currentTimeMillis() - getLastSwitchH265() = " + (System.currentTimeMillis() - getLastSwitchH265Time()));
            return false;
        }

        return true;
    }

    public static boolean matchesPrefixList(String devWifiName) {
        // Quotes are removed first, then each prefix is tested against the lowercased name; unlike
        // the strip methods, "*" is skipped rather than ending the loop, so it never matches by
        // itself.
        devWifiName = StringUtils.removeDoubleQue(devWifiName);
        for(String prefix : AppConfig.matchPrefixes){
            if(prefix.equals("*")){
                continue;
            }
            if(devWifiName.toLowerCase().startsWith(prefix)){
                return true;
            }
        }
        return false;
    }

    public static long getLastSwitchImageQualityTime() {
        return lastSwitchImageQualityTime;
    }


    /**
     * Like stripModelPrefix but stricter: "*" accepts the model unchanged, a matching prefix is
     * trimmed, and no match returns null. There is no empty check, so for non-DOD builds the model
     * must not be null. E.g. prefixes {"abc"} on "XYZ1" give null, while {"abc","*"} give "XYZ1".
     */
    public static String stripModelPrefixStrict(String model, Device dev) {
        String result = model;

        switch (AppConfig.productType) {
            case Custom_DOD:
                break;
            default:
                boolean match = false;
                for(String prefix : AppConfig.productType.prefixes){
                    if(prefix.equals("*")){
                        // "*" 时保留原型号
                        match = true;
                        break;
                    }
                    if(model.toLowerCase().startsWith(prefix)){
                        if(dev != null)
                            dev.filtedWifiHead = model.substring(0, prefix.length());
                        model = model.substring(prefix.length());
                        match = true;
                        break;
                    }
                }
                // Reaching the end without a prefix or "*" marks the name as not accepted,
                // signalled by null; DOD builds skip this and keep the initial result.
                if(!match){
                    result = null;
                }else{
                    result = model;
                }
                break;
        }

        return result;
    }

    public static void setLastSwitchImageQualityTime(long time) {
        lastSwitchImageQualityTime = time;
    }


    /**
     * Same 5000 ms window as isH265SwitchAllowed, keyed on isImageQualityDevice and the
     * image-quality timestamp.
     */
    public static boolean isImageQualitySwitchAllowed(Device dev) {
        if (isImageQualityDevice(dev) && (System.currentTimeMillis() - getLastSwitchImageQualityTime() < 5000)) {
            VLog.v("VerConstant", "isAllowSwitchImageQualityNow System.currentTimeMillis() - getLastSwitchImageQuality() = " + (System.currentTimeMillis() - getLastSwitchImageQualityTime()));
            return false;
        }

        return true;
    }

    public static boolean isBlankModel(String model) {
        // Empty input returns false before any name comparison.
        if (StringUtils.isEmpty(model)) {
            return false;
        }

        if (model.equals("")|| model.equals("")) {
            return true;
        }

        return false;
    }

    public static boolean isNotCarEdition() {
        // False only for the car product type; every other build counts as not the car edition.
        switch (AppConfig.productType) {
            case DDPai_Car:
                return false;
            default:
                return true;
        }
    }

    /**
     * Reverses the trimming done by the strip methods by putting back the head they saved: head
     * "ABC" and model "-X1" give "ABC-X1". dev must not be null.
     */
    public static String restorePrefix(String model, Device dev) {
        return dev.filtedWifiHead + model;
    }
    
    public static boolean isUnknownDevice(Device dev) {
        String model = getModelName(dev);
        if ("".equals(model)
                || "".equals(model)) {
            return true;
        }

        return false;
    }
    
    public static boolean isSupport1296P(String devModle) {
        // Returns true whenever isNotSupprotFunction returns false for the normalized model; the
        // same negated pattern drives the 2K, 2K+, SIM card and 4G awaken checks.
        if (!FunctionUtils.isNotSupprotFunction(normalizeModelName(devModle), "function_support_1296p")) {
            VLog.i("VerConstant", "isSuport1296P devModle = " + devModle + ", modeMatchMethod(devModle) = " + normalizeModelName(devModle + ", true"));
            return true;
        } else {
            VLog.i("VerConstant", "isSuport1296P devModle = " + devModle + ", modeMatchMethod(devModle) = " + normalizeModelName(devModle + ", false"));
            return false;
        }
    }
    
    public static boolean isVyApiDevAppSupported() {
        // Only DOD builds consult the feature table, under the key "app"; every other product type
        // returns true.
        switch (AppConfig.productType) {
            case Custom_DOD:
                return !FunctionUtils.isNotSupprotFunction("app", "function_isVyApiDevApp");
            default:
                return true;
        }
    }
    
    public static boolean isUnlabeledDevice(Device dev) {
        String model = getModelName(dev);
        if ("".equals(model)
                || "".equals(model)) {
            return true;
        }

        return false;
    }

    public static boolean isSupport2K(String model) {
        return !FunctionUtils.isNotSupprotFunction(normalizeModelName(model), "function_support_2k");
    }

    public static boolean isHeaderMatched(Device dev) {
        // True when UpdateManager judges dev.version lower than the fixed threshold version.
        if (UpdateManager.isLowerVersion(dev.version, "")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 2K+
     */
    public static boolean isSupport2KPlus(String devModle) {
        return !FunctionUtils.isNotSupprotFunction(normalizeModelName(devModle), "function_support_2kplus");
    }

    public static boolean isModelUnnamed(Device dev) {
        if (normalizeModelName(dev.model).equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isSupportSimCard(String devModle) {
        // An empty model returns false before the feature lookup.
        if (StringUtils.isEmpty(devModle)) {
            return false;
        }
        return !FunctionUtils.isNotSupprotFunction(normalizeModelName(devModle), "function_support_sim_card");
    }

    /** Models whose download counts its first 5 MiB before the file's own bytes arrive. */
    public static boolean hasDownloadOffset(Device dev) {
        // Uses the positive isSupprotFunction test, unlike the negated checks, so the result is
        // true only when that lookup says yes, not merely when isNotSupprotFunction says no.
        return FunctionUtils.isSupprotFunction(normalizeModelName(dev.model), "function_download_offset");
    }

    public static boolean hasMode1Device(Device dev) {
        // With a device, only its model is checked; with null, every device known to the device
        // manager is scanned, and an empty list gives false.
        if (dev != null) {
            return getModeForModel(dev.model) == 1;
        } else {
            for (Device e : AppServices.getInstance().deviceManager.getDevices()) {
                if (getModeForModel(e.model) == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isImageQualityModel(String model) {
        if (StringUtils.isEmpty(model)) {
            return false;
        }
        
        // Exact, case-sensitive match on the raw name, with no normalization.
        for (String e : specialModels) {
            if (e.equals(model)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSupport4GAwaken(Device device) {
        // A null device or empty model is rejected before the lookup.
        if (device == null || StringUtils.isEmpty(device.model)) {
            return false;
        } else {
            return !FunctionUtils.isNotSupprotFunction(normalizeModelName(device.model), "function_support_4g_awaken");
        }
    }

    public static boolean isAlwaysSupported(String model) {
        return true;
    }

    /**
     * The checks run in order: type must be 0, firmware must not be below the threshold, then the
     * feature table decides. When it reports no support, a case-insensitive deny list on the raw
     * model still lets other models through. dev must not be null.
     */
    public static boolean isMultiDownloadAllowed(Device dev) {
        if (dev.type != 0) {
            return false;
        }

        if (UpdateManager.isLowerVersion(dev.version, "")) {
            return false;
        }

        if (!FunctionUtils.isNotSupprotFunction(normalizeModelName(dev.model), "function_support_multidownload")) {
            return true;
        } else { // 黑名单中的型号不支持多文件下载
            return !(dev.model.equalsIgnoreCase("Skyworth Coopai")
            		|| dev.model.equalsIgnoreCase("")
                    || dev.model.equalsIgnoreCase("")
                    || dev.model.equalsIgnoreCase("Eroad M5")
                    || dev.model.equalsIgnoreCase("")
            );
        }
    }

    public static boolean isQuickTransportSupported(String model) {
        if (model == null) {
            return false;
        }

        // An enabled feature flag wins over the exclusion list, and models in neither fall through
        // to true.
        if (FunctionUtils.isSupprotFunction(normalizeModelName(model), "function_support_quicktransport")) {
            return true;
        }

        for (String e : quickTransportExcluded) {
            if (e.equals(model)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isThumbModeDevice(Device device) {
        boolean isThumbMode = false;
        if (device != null && !StringUtils.isEmpty(device.model)) {
            String mode = normalizeModelName(device.model);
            VLog.v("VerConstant", "mode match = " + mode);
            // The first four tests use the normalized name, while the last two read the raw model
            // and the SSID.
            if (mode.startsWith("") || mode.startsWith("")
                    || mode.startsWith("") || mode.startsWith("")
                    || device.model.startsWith("") || device.ssid.endsWith("")) {
                isThumbMode = true;
            }
        }

        return isThumbMode;
    }

    public static boolean isThumbSupported(String model) {
        if (model == null) {
            return false;
        }

        // Same order as isQuickTransportSupported: flag first, then the raw-name list in
        // modelPrefixes, else true.
        if (FunctionUtils.isSupprotFunction(normalizeModelName(model), "function_thumb")) {
            return true;
        }

        for (String e : modelPrefixes) {
            if (e.equals(model)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null becomes "". After removing "_Overseas", an exact known model is returned, then an exact
     * alias, else the longest alias the name starts with. With aliases "M1" and "M1 Pro", "M1
     * Pro_Overseas X" becomes "M1 Pro X" and then "M1 Pro".
     */
    public static String normalizeModelName(String model) {
        if (model == null) {
            return "";
        }

        // Every occurrence is removed, so a name carrying the marker is looked up the same way as
        // the name without it.
        if (model.contains("_Overseas")) {
            model = model.replace("_Overseas", "");
        }

        for (int i = 0; i < knownModels.length; ++i) {
            if (model.equals(knownModels[i])) {
                return model;
            }
        }


        String longestKnown = model;
        int maxLength = 0;
        for (int i = 0; i < modelAliases.length; ++i) {
            if (model.equals(modelAliases[i])) {
                return modelAliases[i];
            }

            // The strict > keeps the earlier alias when two of equal length match, and a model
            // with no matching alias comes back as given.
            if (model.startsWith(modelAliases[i]) && modelAliases[i].length() > maxLength) {
                longestKnown = modelAliases[i];
                maxLength = modelAliases[i].length();
            }
        }

        return longestKnown;
    }

    public static boolean isH265Device(Device dev) {
        String model = getModelName(dev);
        if ("".equals(model) || "".equals(model)) {
            return true;
        }

        return false;
    }

    public static boolean isImageQualityModelOrBlank(String model) {
        // Normalized lookup first, then isBlankModel on the raw value.
        for (String e : imageQualityModels) {
            if (e.equals(normalizeModelName(model))) {
                return true;
            }
        }

        if (isBlankModel(model)) {
            return true;
        }

        return false;
    }

    public static boolean isImageQualityDevice(Device dev) {
        String model = getModelName(dev);
        if ("".equals(model) || "".equals(model)) {
            return true;
        }

        return false;
    }

    /**
     * 根据型号返回模式：0、1，未匹配时返回-1
     */
    public static int getModeForModel(String model) {
        // mode0Models is scanned first, so it wins over mode1Models; the blank check maps to 1 and
        // anything else to -1, which hasMode1Device treats as not mode 1.
        for (String e : mode0Models) {
            if (e.equals(normalizeModelName(model))) {
                return 0;
            }
        }

        for (String e : mode1Models) {
            if (e.equals(normalizeModelName(model))) {
                return 1;
            }
        }

        if (isBlankModel(model)) {
            return 1;
        }

        return -1;
    }

    public static boolean isMp4Supported(Device dev) {
        // A non-zero type or a deny-listed raw model rules MP4 out first; otherwise the feature
        // flag must be set and the firmware must not be below the threshold.
        if (dev.type != 0 || "Skyworth Coopai".equalsIgnoreCase(dev.model)
        		|| "".equalsIgnoreCase(dev.model)
                || "".equalsIgnoreCase(dev.model)
                || "Eroad M5".equalsIgnoreCase(dev.model)) {
            return false;
        }

        return FunctionUtils.isSupprotFunction(DeviceSupport.normalizeModelName(dev.model), "function_support_mp4") && !UpdateManager.isLowerVersion(dev.version, "");
    }

    public static String getModelName(Device device) {
        // A null device is mapped to the empty name instead of throwing, so the device checks that
        // call this accept null.
        if (device == null) {
            return "";
        }

        return normalizeModelName(device.model);
    }

    /**
     * Whether the build starts the third-party SDKs (map and share) at launch.
     */
    public static boolean isThirdPartyEnabled() {
        return AppConfig.isShareEnabled();
    }
}
