package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.cam.pelnoren_app.R;

import app.core.AppServices;
import app.device.Device;
import standin.cloud.CameraSide;
import standin.cloud.CloudStandIn;

/** A 4G camera's call request pops up over the app, and accepting it answers the camera. */
@RunWith(RobolectricTestRunner.class)
public class CallRequestTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudEnv.start();
        AppServices.getInstance().vodManager.syncLocalToServer(false);
    }

    @After
    public void tearDown() {
        CloudEnv.stop(cloud);
    }

    @Test
    public void aCallRequestIsAccepted() throws Exception {
        VodService vod = AppServices.getInstance().vodManager;
        Device cam = AppServices.getInstance().deviceManager.getDevices().get(0);
        assertEquals(0, vod.connectCloud(true));
        // what the splash does once the services are up, and a screen in front
        VApplication.getApplication().initMsgHandler();
        Robolectric.buildActivity(SlideSettingActivity.class).setup();

        MqttClient camera = new MqttClient(cloud.brokerUri(), "call-test", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(cam.devUuid);
        options.setPassword(CameraSide.CAMERA_PASSWORD.toCharArray());
        camera.connect(options);
        JSONObject call = new JSONObject().put("action", "call").put("msgid", "m1").put("cid", cam.vodDevice.deviceCId)
                .put("nick", "Alice").put("fname", "user-2").put("userid", 2);
        camera.publish("0", new MqttMessage(new JSONObject().put("from", cam.devUuid).put("msg", call).toString().getBytes()));
        camera.disconnect();

        Dialog[] dialog = new Dialog[1];
        for (int i = 0; i < 200 && dialog[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            dialog[0] = d != null && d.isShowing() && d.findViewById(R.id.yes_iv) != null ? d : null;
            Thread.sleep(50);
        }
        assertEquals("Alice", ((android.widget.TextView) dialog[0].findViewById(R.id.requester_nickname_tv)).getText().toString());
        dialog[0].findViewById(R.id.yes_iv).performClick();
        for (int i = 0; i < 200 && !cloud.cameras.received.contains(cam.devUuid + " accept"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(cloud.cameras.received.contains(cam.devUuid + " accept"));
    }
}
