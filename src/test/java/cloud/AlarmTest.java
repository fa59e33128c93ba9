package cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.ui.activity.JACAlarmActivity;
import com.bririrex.app.ui.activity.JACAlarmDetailActivity;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;
import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import alarm.VideoEvent;
import app.core.AppServices;
import app.device.Device;
import app.player.AbsMediaPlayer;
import standin.Hosts;
import standin.Phone;
import standin.PhoneMedia;
import standin.ValidSurfaceShadow;
import standin.VideoSizeShadow;
import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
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
    @Config(shadows = {ValidSurfaceShadow.class, VideoSizeShadow.class})
    public void listsTheAlarmsAndPlaysOnesVideo() throws Exception {
        Device cam = AppServices.getInstance().deviceManager.getDevices().get(0);
        List<VideoEvent> alarms = AppServices.getInstance().alarmManager.queryAlarms(cam, 1, 20);
        assertEquals(3, alarms.size());
        assertEquals(7, alarms.get(0).getEventType());
        assertEquals(cloud.apiPrefix() + "/files/event_" + alarms.get(0).getEventId() + "_T.jpg", alarms.get(0).getThumbnailUrl());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), JACAlarmDetailActivity.class)
                .putExtra("jac_alarm_detail", alarms.get(0));
        JACAlarmDetailActivity detail = Robolectric.buildActivity(JACAlarmDetailActivity.class, open).setup().get();
        assertEquals("行车碰撞", ((TextView) detail.findViewById(R.id.tv_jac_alarm_detail_event_type)).getText().toString());

        // its video plays (on mobile data, once the user agrees)
        PhoneMedia.install(); // the phone's player reads the video's length from its header
        detail.findViewById(R.id.rl_jac_alarm_detail_video).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        NetworkPlayerActivity player = Robolectric.buildActivity(NetworkPlayerActivity.class, play).setup().get();
        AbsMediaPlayer lib = ReflectionHelpers.getField(player, "mLib");
        for (int i = 0; i < 400 && lib.getState() != AbsMediaPlayer.PlayerState.PLAYER_PLAYING; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, lib.getState());
        // its screen shows the clip's length, and its picture once the cover is taken away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00:10", ((TextView) player.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.GONE, player.findViewById(R.id.frame_cover_image).getVisibility());
    }

    @Test
    public void theListDropsTheAlarmItsDetailDeletes() {
        Phone phone = new Phone();
        phone.joinWifi(Hosts.HOME_SSID, Hosts.HOME_BSSID, Collections.singletonList(Phone.network(Hosts.HOME_SSID, Hosts.HOME_BSSID)));
        phone.launch(new Intent(phone.app, JACAlarmActivity.class), 3000);
        phone.tap("行车碰撞");
        phone.followTo(JACAlarmDetailActivity.class, null);
        phone.menu("delete_menu");
        phone.tap("confirm_btn");
        // the detail closes and answers the list, which drops the alarm
        Activity list = phone.followTo(JACAlarmActivity.class, null);
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(list, "alarms")).size());
    }
}
