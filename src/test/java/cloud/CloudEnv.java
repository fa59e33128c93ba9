package cloud;

import org.robolectric.RuntimeEnvironment;

import app.core.AppServices;
import standin.Addresses;
import standin.Hosts;
import standin.cloud.CloudStandIn;

/**
 * Starts the cloud stand-in on free loopback ports, points the app's cloud settings at it (the
 * config.info keys the app reads, and the default broker) and brings the app's services up; they
 * log on by themselves.
 */
final class CloudEnv {
    private CloudEnv() {
    }

    static CloudStandIn start() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start();
        Addresses.pointAt(RuntimeEnvironment.getApplication(), cloud);
        AppServices app = Hosts.startServices(RuntimeEnvironment.getApplication());
        // the app logs on by itself at start (AccountService's auto log-on)
        for (int i = 0; i < 200 && !app.accountService.isLogon(); i++) {
            Thread.sleep(50);
        }
        return cloud;
    }

    static void stop(CloudStandIn cloud) {
        AppServices app = AppServices.getInstance();
        if (app.vodManager != null) {
            app.vodManager.stopStatusQuery(null);
            app.vodManager.disconnectMqtt();
        }
        cloud.stop();
    }
}
