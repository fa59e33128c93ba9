package app.ui.dialog;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import com.bririrex.app.ui.activity.MainActivity;

import standin.Hosts;
import standin.Phone;

/** The app's global notices: once started, it tells the user which Wi-Fi the phone joined. */
@RunWith(RobolectricTestRunner.class)
public class WifiNoticeTest {
    private final Phone phone = new Phone();
    private Hosts hosts;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts(phone);
        hosts.joinHomeWifi();
    }

    @After
    public void tearDown() {
        hosts.close();
    }

    @Test
    public void joiningAWifiIsAnnounced() {
        phone.launch(3000);
        phone.followTo(MainActivity.class, null);
        phone.joinWifi("CafeWifi", "02:00:00:00:00:02",
                Collections.singletonList(Phone.network("CafeWifi", "02:00:00:00:00:02")));
        phone.follow(500);

        assertEquals("Connected to CafeWifi", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }
}
