package standin.dvr;

import android.content.Context;

import com.lordenor.lib.net.AbNetDelegate;
import com.lornenex.app.lib.device.manager.DeviceNativeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.reactivex.rxjava3.core.Observable;

/**
 * Stand-in for the module's native device-manager library (libyqnovatek, not in the project),
 * as a Robolectric shadow of its Java bridge DeviceNativeManager: loads no library, keeps the
 * manager id it is given and reports the one camera family the module speaks. Tests that reach
 * the bridge (the download service) name it in @Config(shadows) with the bridge's package
 * instrumented.
 */
@Implements(DeviceNativeManager.class)
public class ShadowDeviceNativeManager {
    public static volatile int managerId = -1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void _initManager(Context context) {
    }

    @Implementation
    protected static void _setManager(int id) {
        managerId = id;
    }

    @Implementation
    protected static Observable<String> _getNovatekSupport(AbNetDelegate.Builder builder) {
        return Observable.just("success_novatek");
    }

    @Implementation
    protected static Observable<String> _getHiCamSupport(AbNetDelegate.Builder builder) {
        return Observable.error(new IllegalStateException("not supported"));
    }
}
