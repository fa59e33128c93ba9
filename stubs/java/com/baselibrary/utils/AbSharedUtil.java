package com.baselibrary.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for com.baselibrary's AbSharedUtil (not served): reads a string from the app's default
 * SharedPreferences. Only the member this app calls.
 */
public class AbSharedUtil {
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
