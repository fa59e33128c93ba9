package process;

import android.content.Intent;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.sync.BgProcessService;

/**
 * Prepares the background process for a reboot: the running background service is stopped, so the
 * start that follows creates it afresh.
 */
public class ProcessHelper {

    public static void prepare() {
        VApplication app = VApplication.getApplication();
        app.stopService(new Intent(app, BgProcessService.class));
    }
}
