// The app's Application (com.bririrex.app.VApplication, as the manifest names it) on a phone whose
// shared storage is mounted, as a phone's is. Robolectric reports external storage removed until
// told otherwise, and the app then keeps its album and folders under Environment.getDataDirectory()
// (/data, the real disk) instead of the sandbox's temp dirs. Named in robolectric.properties.
package standin;

import android.os.Environment;

import com.bririrex.app.VApplication;

import org.robolectric.shadows.ShadowEnvironment;

public class PhoneApp extends VApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
