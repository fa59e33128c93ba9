package cloud;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.api.ApiConfig;
import app.core.AppServices;
import app.serverapi.ServerApiConfig;
import app.status.StorageManager;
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
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cacheRoot");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "config.info"))) {
            w.write("server_api_pre_http=" + cloud.apiPrefix() + "\nserver_api_pre_https=" + cloud.apiPrefix() + "\n");
        }
        ServerApiConfig.configure(cloud.apiPrefix(), cloud.apiPrefix(), null, null, null, null, false, false);
        ApiConfig.mqttBrokerUri = cloud.brokerUri();
        AppServices.getInstance().reset();
        AppServices app = AppServices.getInstance();
        app.context = RuntimeEnvironment.getApplication();
        app.handler = new Handler(Looper.getMainLooper());
        app.createManagers();
        app.initAll();
        // the app logs on by itself at start (AccountService's auto log-on)
        for (int i = 0; i < 200 && !app.mediaManager.isLogon(); i++) {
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
