/*
 * Describes known Wi-Fi device types by vendor and model name with a type code, and picks the best
 * match for a reported vendor and model.
 */
package app.service;

public enum WifiType {
    VYOU_WIFI_NOR("vYou Technology", "DDPai M5", 0),
    NVT_WIFI_NOR("nvt", "", 1),
    DOD_WIFI_NOR("dod", "", 1),
    DOD_WIFI_HUM("dod", "humae", 1),

    Unknown("unknown", "unknown", 0);

    public String vendorName;
    public String modelName;
    public int typeCode;

    WifiType(String vendorName, String modelName, int typeCode){
        this.vendorName = vendorName;
        this.modelName = modelName;
        this.typeCode = typeCode;

    }

    /**
     * Scans in declaration order: a case-insensitive vendor match is remembered and a
     * vendor-plus-model match stops the scan, so ("DOD", "other") ends at DOD_WIFI_HUM. With no
     * vendor match the result is VYOU_WIFI_NOR, not Unknown.
     */
    public static WifiType match(String vendorName, String modelName) {
        WifiType result = VYOU_WIFI_NOR;
        WifiType[] wifiTypes = values();
        for(int i = 0; i < wifiTypes.length; ++i) {
            if (wifiTypes[i].vendorName.equalsIgnoreCase(vendorName)) {
                result = wifiTypes[i];
                if(wifiTypes[i].modelName.equalsIgnoreCase(modelName)) {
                    result = wifiTypes[i];
                    break;
                }
            }
        }
        return result;
    }
}
