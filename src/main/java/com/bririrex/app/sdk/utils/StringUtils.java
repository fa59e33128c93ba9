package com.bririrex.app.sdk.utils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** Equal strings, two nulls included. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNetworkUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Non-empty and only the digits 0-9. */
    public static boolean isNumbers(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean isNumeric(String str) {
        return isNumbers(str);
    }

    /** Only printable ASCII (space to '~'); an empty string passes. */
    public static boolean isAscallChars(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }

    public static String md5hash(String str) {
        return MD5Utils.md5hash(str);
    }

    /** null, and the "null" that JSONObject.optString gives for a JSON null, become "". */
    public static String removeNull(String str) {
        if (str == null || "null".equals(str)) {
            return "";
        }
        return str;
    }

    /** Drops the double quotes Android puts around an SSID. */
    public static String removeDoubleQue(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() >= 2 && str.startsWith("\"") && str.endsWith("\"")) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    /** Removes spaces, tabs and line breaks. */
    public static String replaceBlank(String str) {
        if (str == null) {
            return "";
        }
        return str.replaceAll("\\s", "");
    }

    /** Whether a folder name (FileUtils.forceTrimFileName of a bssid) reads as a bssid: 12 hex digits. */
    public static boolean isAbleToWifiBssid(String str) {
        return str != null && str.matches("[0-9a-fA-F]{12}");
    }

    /** "aabbccddeeff" back to "aa:bb:cc:dd:ee:ff" (case kept, so forceTrimFileName gives the folder name again). */
    public static String toWifiBssid(String str) {
        if (!isAbleToWifiBssid(str)) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(str, i, i + 2);
        }
        return sb.toString();
    }

    public static String getOnePointNum(double num) {
        return String.format(Locale.US, "%.1f", num);
    }

    public static void sort(List<String> list, boolean ascending) {
        if (list == null) {
            return;
        }
        if (ascending) {
            Collections.sort(list);
        } else {
            Collections.sort(list, Collections.<String>reverseOrder());
        }
    }
}
