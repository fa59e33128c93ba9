// The app's camera and cloud address settings pointed at the stand-ins on this machine (the host's
// part of a run): the camera's address and ports (its live streams' too), and the cloud's prefixes in the app's local
// config file (config.info, read when the app sets up its storage paths) and its MQTT broker.
// The cloud alone for the tests that need no camera.
package standin;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.api.ApiConfig;
import app.player.PlayerConst;
import app.serverapi.ServerApiConfig;
import config.Constants;
import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

public class Addresses {

    public static void pointAt(Context app, CameraStandIn camera, CloudStandIn cloud) throws IOException {
        Constants.CAMERA_IP = camera.host;
        Constants.DEFAULT_PORT = camera.httpPort();
        Constants.UDP_PORT = camera.udpPort();
        PlayerConst.avDataPort = camera.streamPort();
        PlayerConst.rearAvDataPort = camera.rearStreamPort();
        pointAt(app, cloud);
    }

    public static void pointAt(Context app, CloudStandIn cloud) throws IOException {
        File dir = new File(app.getExternalFilesDir(null), "cacheRoot");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "config.info"))) {
            w.write("server_api_pre_http=" + cloud.apiPrefix() + "\n");
            w.write("server_api_pre_https=" + cloud.apiPrefix() + "\n");
            w.write("server_update_pre=" + cloud.apiPrefix() + "/file/update/\n");
        }
        // as the app loads them from config.info, for the services created before it reads the file
        ServerApiConfig.configure(cloud.apiPrefix(), cloud.apiPrefix(), null, null, null, null, false, false);
        ApiConfig.mqttBrokerUri = cloud.brokerUri();
    }
}
