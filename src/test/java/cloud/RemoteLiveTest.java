package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.cam.pelnoren_app.R;
import com.pili.pldroid.player.widget.PLVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppServices;
import app.device.Device;
import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteLiveTest {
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
    public void wakesTheCameraOverMqttAndPlaysTheAddressItSends() throws Exception {
        VodService vod = AppServices.getInstance().vodManager;
        Device cam = AppServices.getInstance().deviceManager.getDevices().get(0);

        assertEquals(0, vod.doRemoteLive());
        assertTrue(vod.wokenUp);
        assertTrue(cloud.cameras.received.contains(cam.devUuid + " getOnlineStatus"));

        // on the wake-up the home screen subscribes the play address and opens the player
        vod.mqttClient.subscribe("device/zhibo/playUrl/" + cam.devUuid);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RemoteLiveQiniuPlayerActivity.class)
                .putExtra("extra_uuid", cam.devUuid).putExtra("extra_bssid", cam.bssid);
        RemoteLiveQiniuPlayerActivity player = Robolectric.buildActivity(RemoteLiveQiniuPlayerActivity.class, open).setup().get();
        PLVideoView video = player.findViewById(R.id.video_player_view);
        for (int i = 0; i < 200 && video.getVideoPath() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(cloud.cameras.received.contains(cam.devUuid + " startLive"));
        assertEquals(cloud.state.cameras.get(cam.devUuid).playUrl(), video.getVideoPath());
    }
}
