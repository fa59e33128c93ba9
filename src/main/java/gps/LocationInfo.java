/*
 * Holds one location's coordinates and address parts, and turns them into display strings whose
 * order depends on the locale language. The parts come either from direct field writes or from the
 * slash-separated string constructor, which also fills address. Each formatting method uses a
 * Chinese layout when locale is null or its language is "zh", and a local-first, comma-separated
 * layout otherwise. Each one falls back to address when its own result comes out empty.
 */
package gps;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;
import java.util.Locale;

/**
 * Gps数据封装实体
 */
public class LocationInfo {

    /**
     * 纬度
     */
    public double lat;

    /**
     * 经度
     */
    public double lng;

    /**
     * gps坐标系类型
     */
    public int gpsType = 0;

    /**
     * Fallback text for all formatting methods and the only field hasAddress checks; the string
     * constructor fills it with the input minus its slashes.
     */
    public String address = "";
    public String country = "";
    public String poiName = "";
    public String province = "";
    public String city = "";
    public int cityCode;
    public String district = "";
    public List<String> business;
    public String street = "";
    public String streetNumber = "";
    /**
     * Chooses the layout of every formatting method; a null locale is treated the same as language
     * "zh".
     */
    public Locale locale;

    public LocationInfo() {

    }

    /**
     * @param gpsInfos 格式：province/city/district[/street[/streetnumber]]
     */
    public LocationInfo(String gpsInfos) {
        // Parts must come in the order province, city, district, street, street number. Fewer than
        // three parts makes the indexing throw, which is caught and logged, and the fields already
        // set are kept. Because split drops trailing empty strings, "A/B/" has only two parts.
        // Example: "A/B/C/D" gives address "ABCD" and street "D", and streetNumber stays "".
        try {
            String[] strs = gpsInfos.split("/");
            // Set before any indexing, so address survives even when the input has too few parts;
            // a null input already fails at split and leaves every field at its default.
            address = gpsInfos.replace("/", "");
            province = strs[0];
            city = strs[1];
            district = strs[2];
            if (strs.length > 3)
                street = strs[3];
            if (strs.length > 4)
                streetNumber = strs[4];

        } catch (Exception e) {
            VLog.v("VLocationInfo", "create location exception: " + gpsInfos);
        }
    }

    /**
     * 获取完整地址
     *
     * @return
     */
    public String getFullAddress() {
        String full = "";
        // Chinese order runs from province down to street number with no separators, and city is
        // skipped when it equals province, so province "P", city "P", district "D" gives "PD".
        String lang = locale != null ? locale.getLanguage() : "zh";
        if (lang.equals("zh")) {
            // 中文：省份/城市/区县/街道/门牌号
            if (province != null)
                full = province;
            if (!StringUtils.isEqual(city, province)) {
                if (city != null) {
                    if (StringUtils.isEmpty(full))
                        full = city;
                    else
                        full = full + city;
                }
            }
            if (district != null)
                full = full + district;
            if (street != null)
                full = full + street;
            if (streetNumber != null)
                full = full + streetNumber;
        } else {
            // 其他语言的：街道号/街道/区县/城市/州省/国家
            if (!StringUtils.isEmpty(streetNumber))
                full = streetNumber + " ";
            if (!StringUtils.isEmpty(street))
                full += street;
            if (!StringUtils.isEmpty(district))
                full += (StringUtils.isEmpty(full) ? "" : ", ") + district;
            if (!StringUtils.isEmpty(city))
                full += (StringUtils.isEmpty(full) ? "" : ", ") + city;
            if (!StringUtils.isEqual(city, province)
                    && !StringUtils.isEmpty(province)) {
                if (StringUtils.isEmpty(full))
                    full = province;
                else
                    full += ", " + province;
            }
            if (!StringUtils.isEmpty(country))
                full += ", " + country;
        }
        // Either branch ends empty when no part is set, so the raw address is returned instead.
        if (StringUtils.isEmpty(full))
            full = address;

        return full;
    }

    /**
     * 获取前几个层级的地址：
     * zh：省份/城市/区县/街道
     * 其他语言的：国家/州省/城市/区县/街道，输出时地方的在前
     *
     * @param count 地址层数
     * @param sep   中文地址各层级之间的分隔符
     * @return
     */
    public String getAddressLevels(int count, String sep) {
        String formatAddr = "";
        // Counts only parts actually added, and the method returns as soon as that count reaches
        // count. A count of zero or less still returns the first available level, and a count
        // above the available levels returns them all.
        int layerCount = 0;
        String lang = locale != null ? locale.getLanguage() : "zh";
        if (lang.equals("zh")) {
            if (province != null) {
                formatAddr = province;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                formatAddr += sep + city;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
            if (!StringUtils.isEmpty(district)) {
                formatAddr += sep + district;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
            if (!StringUtils.isEmpty(street)) {
                formatAddr += sep + street;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
        } else {
            // This walk starts at the country and prepends each finer part with ", ", ignoring
            // sep; with count 2, country "Z" and province "Y" the result is "Y, Z".
            if (!StringUtils.isEmpty(country)) {
                formatAddr += country;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
            if (!StringUtils.isEmpty(province)) {
                formatAddr = StringUtils.isEmpty(formatAddr) ? province : province + ", " + formatAddr;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                formatAddr = city + ", " + formatAddr;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
            if (!StringUtils.isEmpty(district)) {
                formatAddr = district + ", " + formatAddr;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
            if (!StringUtils.isEmpty(street)) {
                formatAddr = street + ", " + formatAddr;
                layerCount++;
                if (count <= layerCount)
                    return formatAddr;
            }
        }
        if (StringUtils.isEmpty(formatAddr))
            formatAddr = address;

        return formatAddr;
    }

    /**
     * 获取地址，并用指定分隔符分隔开 zh：省份/城市 其他语言：城市/省份/国家
     *
     * @param sep
     * @return
     */
    public String getJoinedAddress(String sep) {
        // Same coarse-to-fine walk as getAddressLevels with no level limit, stopping at city; here
        // the non-Chinese branch joins with sep, so sep "-" with city "X", province "Y", country
        // "Z" gives "X-Y-Z".
        String formatAddr = "";
        String lang = locale != null ? locale.getLanguage() : "zh";
        if (lang.equals("zh")) {
            if (province != null)
                formatAddr = province;
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city))
                formatAddr += sep + city;
        } else {
            if (!StringUtils.isEmpty(country))
                formatAddr += country;
            if (!StringUtils.isEmpty(province))
                formatAddr = StringUtils.isEmpty(formatAddr) ? province : province + sep + formatAddr;
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city))
                formatAddr = city + sep + formatAddr;
        }
        if (StringUtils.isEmpty(formatAddr))
            formatAddr = address;

        return formatAddr;
    }

    /**
     * 获取街道级地址，zh：省份城市·街道（无街道时用区县）
     *
     * @return
     */
    public String getStreetAddress() {
        String full = "";
        String lang = locale != null ? locale.getLanguage() : "zh";
        // Province and city are joined directly, then a middle dot and the street, or the district
        // when street is empty; province "P", city "C", street "S" gives "PC·S".
        if (lang.equals("zh")) {
            if (province != null)
                full = province;
            if (!StringUtils.isEqual(city, province)) {
                if (city != null)
                    full += city;
            }
            if (!StringUtils.isEmpty(street))
                full += "\u00b7" + street;
            else if (!StringUtils.isEmpty(district))
                full += "\u00b7" + district;
        } else {
            // Starts with street, or district when street is empty, then adds city, province
            // (unless equal to city) and country after commas.
            if (!StringUtils.isEmpty(street))
                full += street;
            else if (!StringUtils.isEmpty(district))
                full += district;
            if (!StringUtils.isEmpty(city))
                full += ", " + city;
            if (!StringUtils.isEqual(city, province)
                    && !StringUtils.isEmpty(province)) {
                if (StringUtils.isEmpty(full))
                    full = province;
                else
                    full += ", " + province;
            }
            if (!StringUtils.isEmpty(country))
                full += ", " + country;
        }
        if (StringUtils.isEmpty(full))
            full = address;

        return full;
    }

    /**
     * Looks only at address, so an instance whose parts were set directly while address is still
     * "" reports false.
     */
    public boolean hasAddress() {
        return !StringUtils.isEmpty(address);
    }

    @Override
    public String toString() {
        // Debug text; country, poiName and locale are not included.
        return "VLocationInfo [lat=" + lat + ", lng=" + lng + ", address="
                + address + ", province=" + province + ", city=" + city
                + ", cityCode=" + cityCode
                + ", district=" + district + ", business=" + business
                + ", street=" + street + ", street_number=" + streetNumber
                + ", gpsType = " + gpsType + "]";
    }
}
