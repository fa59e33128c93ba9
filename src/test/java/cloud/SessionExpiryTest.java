package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.AccountService;
import app.core.AppServices;
import standin.cloud.CloudStandIn;
import standin.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudEnv.start();
    }

    @After
    public void tearDown() {
        CloudEnv.stop(cloud);
    }

    @Test
    public void anExpiredSessionLogsOnAgain() throws Exception {
        AccountService account = AppServices.getInstance().accountService;
        String oldCookie = account.cookie;
        // let the calls the app makes after its log-on finish first
        for (int n = -1; n != cloud.requests.size(); Thread.sleep(500)) {
            n = cloud.requests.size();
        }
        int logons = cloud.state.logons;

        cloud.state.expireSessions();
        try {
            account.queryUserInfo(account.getCurrentUser());
            fail("the expired session was accepted");
        } catch (Exception expected) {
            // the server answered 629144: the app logs on again
        }
        // background calls that meet the expired session log on again too
        assertTrue(cloud.state.logons > logons);
        assertEquals(CloudState.NICK, account.queryUserInfo(account.getCurrentUser()).nickName);
        org.junit.Assert.assertNotEquals(oldCookie, account.cookie);
    }
}
