/*
 * Parses the preferred-APN and carrier content URIs when the class loads; the constructor takes a
 * context and connectivity manager and stores nothing.
 */
package app.apn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

public class ApnHelper {

    // APN content URIs
    static {
        Uri.parse("content://telephony/carriers/preferapn");
        Uri.parse("content://telephony/carriers");
    }

    public ApnHelper(Context context, ConnectivityManager connectivityManager) {

    }
}
