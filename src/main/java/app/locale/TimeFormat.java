/*
 * Holds sets of date and time patterns, read one JSON object per line from an asset into a shared
 * static list, and tracks which set is current. loadFormats must run before selectFormat or
 * getCurrent are used. It fills the list, adds a built-in en_US set if nothing valid was read,
 * then selects again using the tag saved in preferences. An empty tag means automatic choice by
 * the language tag; a non-empty one is matched against each full pattern.
 */
package app.locale;

import android.content.Context;

import prefs.Prefs;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeFormat {
    public final String langTag;
    public final String fullFormat;
    public final String fullFormatRu;
    public final String dateFormat;
    public final String timeFormat;
    public final String lessSecondFormat;
    public final String lessYearSecondFormat;
    public final String dayFormat;
    /**
     * Cleared when the constructor cannot parse its input; loadFormats drops such lines.
     */
    private boolean valid = true;
    private static TimeFormat current;
    public final static ArrayList<TimeFormat> formats = new ArrayList<>();

    public static TimeFormat getCurrent() {
        return current;
    }

    public static void loadFormats(Context cxt) {
        BufferedReader reader = null;
        try {
            //读取，反序列化
            InputStream is = cxt.getAssets().open("custom_time_format");
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                TimeFormat f = new TimeFormat(line);
                if (f.valid) {
                    formats.add(f);
                }
            }
        } catch (IOException exc) {
            VLog.e("VTimeFormat.init", exc);
        } finally {
            IoUtils.closeSilently(reader);
        }
        //使用缺省的
        if (formats.isEmpty()) {
            // Added without a validity check, so the list is never empty after loading and
            // formats.get(0) in selectFormat has an entry.
            TimeFormat.formats.add(new TimeFormat("{\"langStr\"=\"en_US\", \"full\"=\"M/d/yyyy h:mm:ss a\", \"date\"=\"M/d/yyyy\", \"time\"=\"h:mm:ss a\", \"less_second\"=\"M/d/yyyy h:mm a\", \"less_year_second\"=\"M/d h:mm a\", \"less_second_time\"=\"h:mm a\",\"day\"=\"M/d\"}"));
        }

        //根据之前保存的格式选择自定义格式
        String tag = (String) Prefs.get("time_format_current_tagstring", "");
        selectFormat(tag);
    }

    public static boolean selectFormat(String tag) {
        boolean success = true;
        boolean find = false;
        if (StringUtils.isEmpty(tag)) {//使用默认
            for (TimeFormat format : formats) {
                // Matches by suffix of the current tag. Example: "zh_CN" matches a set whose
                // langStr is "zh_CN" or "CN", and a set with an empty langStr matches any tag. The
                // first match in list order wins.
                if (LanguageMgr.getCurrentLanguageTag().endsWith(format.langTag)) {
                    current = format;
                    find = true;
                    break;
                }
            }
            if (find) {
                Prefs.put("time_format_current_tagstring", "");
                VLog.i("VTimeFormat.setDefault()", "set auto success");
            }
        } else {
            for (TimeFormat format : formats) {
                // A manual tag matches when it ends with a set's full pattern; the matched pattern
                // is then saved back.
                if (tag.endsWith(format.fullFormat)) {
                    TimeFormat.current = format;
                    find = true;
                    break;
                }
            }

            if (find) {
                Prefs.put("time_format_current_tagstring", current.fullFormat);
                VLog.i("VTimeFormat.setDefault()", "set manual success");
            }
        }
        // With no match, an earlier choice is kept and the first set is used only if nothing was
        // chosen yet; false is returned either way.
        if (!find) {
            if (current == null) {
                current = formats.get(0);
            }
            success = false;
            VLog.i("VTimeFormat.setDefault()", tag + " set fail");
        }
        return success;

    }

    public static ArrayList<String> getFullFormatNames() {
        //去重
        HashSet<String> names = new HashSet<>();
        for (TimeFormat f : formats) {
            names.add(f.fullFormat);
        }
        ArrayList<String> fullFormatNames = new ArrayList<>();
        fullFormatNames.addAll(names);
        //排序
        StringUtils.sort(fullFormatNames, true);
        return fullFormatNames;
    }

    public static ArrayList<String> getFullFormatRuNames() {
        ArrayList<String> fullFormatNames = getFullFormatNames();
        ArrayList<String> fullFormatNamesRu = new ArrayList<>();
        // Keeps the sorted order and takes full_ru from the first set with each pattern. An empty
        // pattern gets no entry, so this list can be shorter than the names list.
        for (String t : fullFormatNames) {
            for (TimeFormat f : formats) {
                if (!StringUtils.isEmpty(t) && t.equals(f.fullFormat)) {
                    fullFormatNamesRu.add(f.fullFormatRu);
                    break;
                }
            }
        }

        return fullFormatNamesRu;
    }

    public static String getSavedTag() {
        return (String) Prefs.get("time_format_current_tagstring", "");
    }

    public TimeFormat(String jsonStr) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            valid = false;
            // A line that fails to parse leaves an empty object, so every field reads as an empty
            // string.
            jobj = new JSONObject();
        }
        langTag = jobj.optString("langStr");
        fullFormat = jobj.optString("full");
        fullFormatRu = jobj.optString("full_ru");
        dateFormat = jobj.optString("date");
        timeFormat = jobj.optString("time");
        lessSecondFormat = jobj.optString("less_second");
        lessYearSecondFormat = jobj.optString("less_year_second");
        jobj.optString("less_second_time");
        dayFormat = jobj.optString("day");
    }
}
