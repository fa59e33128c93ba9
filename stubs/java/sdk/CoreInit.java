// Stand-in for an unidentified third-party core SDK (package sdk, not served by any registry) that
// the app starts at launch; it has no service behind it, so starting it has nothing to do.
package sdk;

import android.content.Context;

public class CoreInit {
    public static void initialize(Context context) {
    }
}
