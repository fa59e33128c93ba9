package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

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
public class AccountLogonTest {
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
    public void logsOnAtStartAndIsRefusedAWrongPassword() {
        AccountService account = AppServices.getInstance().accountService;
        assertTrue(account.isLogon());
        assertTrue(cloud.state.logons >= 1);
        assertEquals(CloudState.USER_ID, account.getCurrentUser().serverUserId);
        assertTrue(account.cookie.startsWith("JSESSIONID="));

        User intruder = new User();
        intruder.loginName = CloudState.USER;
        intruder.plainPassword = "wrong";
        assertEquals(65541, account.logon(intruder));
        assertFalse(intruder.isLogon);
    }
}
