package com.pelnoren.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lordenor.lib.utils.BaseUtils;

/**
 * The cloud API's view of the application: its context and version name.
 */
public class App extends Application {

    public static Context getContext() {
        return BaseUtils.getContext();
    }

    public static String getVersionName() {
        Context context = getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
