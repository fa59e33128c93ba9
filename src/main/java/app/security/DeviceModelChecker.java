/*
 * Looks up a device's model in a fixed table that maps model names to version strings. For a
 * listed model it asks UpdateManager whether the device firmware is lower than the mapped version.
 * Unknown models give false. The table is rebuilt on every call.
 */
package app.security;

import java.util.HashMap;
import java.util.Map;

import app.device.Device;
import app.update3.UpdateManager;

public class DeviceModelChecker {
    public static boolean isSupportedModel(Device device) {
        // Repeated keys replace earlier entries, so the table holds one entry per distinct model
        // name.
        Map<String, String> supportedDeviceModels = new HashMap<>();
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("DDPai Mini_Gazer", "");
        supportedDeviceModels.put("DDPai Mini_Overseas", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("DDPai Mini_Recone", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("", "");
        supportedDeviceModels.put("DDPai M6Plus_RoadEyes", "");
        supportedDeviceModels.put("DDPai M6Plus_Overseas", "");
        supportedDeviceModels.put("VOLVO M6", "");
        supportedDeviceModels.put("VOLVO Mini2", "");
        supportedDeviceModels.put("VOLVO Mini2_Overseas", "");

        // 比较设备固件版本与该型号对应的版本
        if (supportedDeviceModels.containsKey(device.model)) {
            // For a listed model the result is exactly isLowerVersion(device.version, mapped
            // version), with no other check.
            return UpdateManager.isLowerVersion(device.version, supportedDeviceModels.get(device.model));
        }
        return false;
    }
}
