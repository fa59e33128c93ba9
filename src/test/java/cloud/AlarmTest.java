package cloud;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.bririrex.app.ui.activity.JACAlarmDetailActivity;
import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import alarm.VideoEvent;
import app.core.AppServices;
import app.device.Device;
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
    public void listsTheAlarmsAndOpensOne() {
        Device cam = AppServices.getInstance().userManager.getDevices().get(0);
        List<VideoEvent> alarms = AppServices.getInstance().bootStore.queryAlarms(cam, 1, 20);
        assertEquals(3, alarms.size());
        assertEquals(7, alarms.get(0).getEventType());
        assertEquals(cloud.apiPrefix() + "/files/event_" + alarms.get(0).getEventId() + "_T.jpg", alarms.get(0).getThumbnailUrl());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), JACAlarmDetailActivity.class)
                .putExtra("jac_alarm_detail", alarms.get(0));
        JACAlarmDetailActivity detail = Robolectric.buildActivity(JACAlarmDetailActivity.class, open).setup().get();
        assertEquals("行车碰撞", ((TextView) detail.findViewById(R.id.tv_jac_alarm_detail_event_type)).getText().toString());
    }
}
