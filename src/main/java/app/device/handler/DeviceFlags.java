/*
 * Static checks that decide what a device supports or is doing, from the global product
 * configuration and from fields on the device (model, version, mode, login flag). The methods that
 * take a device read only that device, except that isLoginChecked, isConnected and isRecordingMode
 * scan every device in deviceManager when given null. Version checks drop the first character of
 * the device version string and compare the rest against a fixed threshold with
 * CommonUtil.versionCompare.
 */
package app.device.handler;

import com.bririrex.app.sdk.utils.CommonUtil;

import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppConfig.ProductType;
import app.core.AppServices;
import app.device.Device;

public class DeviceFlags {

    /**
     * True for either of two custom product types, or when AppConfig reports an extra custom
     * brand.
     */
    public static boolean isCustomBrand() {
        return ProductType.Custom_philips == AppConfig.productType
                || ProductType.Custom_volvo == AppConfig.productType
                || AppConfig.isExtraCustomBrand();
    }

    /**
     * A null device means "any device known to deviceManager". With no devices the result is false.
     * isConnected and isRecordingMode follow the same rule.
     */
    public static boolean isLoginChecked(Device deviceModel) {
        if (deviceModel != null) {
            return deviceModel.loginCheck;
        }
        boolean flag = false;
        // Uses |= instead of returning early, so every device is visited; the result is true if
        // any device has loginCheck set.
        for (Device model : AppServices.getInstance().deviceManager.getDevices()) {
            flag |= model.loginCheck;
        }
        return flag;
    }

    public static boolean supportsVersion(Device deviceModel) {
        ProductType productType = ProductType.Custom_NE;
        // Only the NE product type or an NE-compatible configuration gets past here; all others
        // return false without reading the device.
        if (productType != AppConfig.productType && !AppConfig.isNeCompatible()) {
            return false;
        }
        String currentVer = deviceModel.version.substring(1);
        String expectedVer = "3.0.2.30";
        return CommonUtil.versionCompare(currentVer, expectedVer) >= 0;
    }

    public static boolean isConnected(Device deviceModel) {
        if (deviceModel != null) {
            // Connection is judged by isPendingLogin; the null-device scan below returns on the
            // first device for which it is true.
            return deviceModel.isPendingLogin();
        }
        for (Device model : AppServices.getInstance().deviceManager.getDevices()) {
            if (model.isPendingLogin()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCameraModel(Device deviceModel) {
        return DeviceSupport.isQuickTransportSupported(deviceModel.model);
    }

    public static boolean isRecordingMode(Device deviceModel) {
        if (deviceModel != null) {
            return deviceModel.mode == 1;
        }
        boolean flag = false;
        for (Device model : AppServices.getInstance().deviceManager.getDevices()) {
            // True if any device reports a mode equal to 1.
            flag |= model.mode == 1;
        }
        return flag;
    }

    public static Boolean checkSupport(Device deviceModel) {
        // Returns a boxed Boolean that starts at false, so a device matching neither branch gives
        // false rather than null.
        Boolean result = false;
        // Default products need thumbnail support for the model; the NE branch below is tried only
        // when this condition fails, and it requires one specific normalized model name. Both
        // branches use the same version threshold after dropping the first character.
        if (AppConfig.isDefaultProduct() && DeviceSupport.isThumbSupported(deviceModel.model)) {
            String currentVer = deviceModel.version.substring(1);
            String expectedVer = "3.0.2.0";
            result = CommonUtil.versionCompare(currentVer, expectedVer) >= 0;
        } else {
            ProductType productType = ProductType.Custom_NE;
            if (productType == AppConfig.productType &&
                    "DDPai X720".equals(DeviceSupport.normalizeModelName(deviceModel.model))) {
                String currentVer = deviceModel.version.substring(1);
                String expectedVer = "3.0.2.0";
                result = CommonUtil.versionCompare(currentVer, expectedVer) >= 0;
            }
        }
        return result;
    }

    /**
     * A camera whose live frame shows the driving dashboard (GPS and speed); the cameras that
     * keep GPS hidden (model mode 1) get the plain frame.
     */
    public static boolean isHorizontalFrame(Device deviceModel) {
        return DeviceSupport.getModeForModel(deviceModel.model) != 1;
    }
}
