package cloud;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import app.account.AccountService;
import app.core.AppServices;
import standin.cloud.CloudStandIn;
import standin.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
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
    public void readsTheUsersInformation() throws Exception {
        AccountService account = AppServices.getInstance().accountService;

        User info = account.queryUserInfo(account.getCurrentUser());
        assertEquals(CloudState.NICK, info.nickName);
        assertEquals(CloudState.CLOUD_NAME, info.cloudName);
        assertEquals(2, info.grade.level);
        assertEquals(120, info.point.totalPoints);
    }
}
