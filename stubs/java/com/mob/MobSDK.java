// Stand-in for the share/SMS SDK's entry point (com.mob, not served by any registry): there is no
// vendor service behind it, so initialising it only keeps the application context.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static void init(Context ctx, String key, String secret) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }
}
