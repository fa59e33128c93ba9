package com.bririrex.app.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import app.account.AccountService;
import app.core.AppServices;
import app.device.Device;
import app.device.db.DeviceDao;
import app.feedback.FeedbackDao;
import app.feedback.FeedbackMsgDao;

/** What the app saves through VYProvider is there again after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreJobsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** A new provider instance on the same database file, as when the app starts again. */
    private void restart() {
        Robolectric.setupContentProvider(VYProvider.class, DdpContract.contentUri.getAuthority());
    }

    @Test
    public void addedCameraIsFoundAfterRestartAndDeletingRemovesIt() {
        Device dev = new Device();
        dev.devUuid = "uuid-7";
        dev.bssid = "00:11:22:33:44:66";
        dev.ssid = "CAM_X1_4466";
        dev.wifiPassword = "12345678";
        dev.model = "X1";
        // DeviceManager2.addDevices saves a camera so.
        new DeviceDao(context).insert(dev);

        restart();
        List<Device> devices = new DeviceDao(context).queryAll();
        assertEquals(1, devices.size());
        Device found = devices.get(0);
        assertEquals("uuid-7", found.devUuid);
        assertEquals("CAM_X1_4466", found.ssid);
        assertEquals("12345678", found.wifiPassword);
        assertEquals("X1", found.model);

        // DeviceManager2.removeDevices deletes by bssid.
        new DeviceDao(context).deleteByBssid(dev.bssid);
        restart();
        assertTrue(new DeviceDao(context).queryAll().isEmpty());
    }

    @Test
    public void userLogOnStateIsKept() {
        // AccountService.logon inserts the user it logged on; a lock is written back by update.
        User user = new User();
        user.loginName = "driver@example.org";
        user.plainPassword = "secret";
        user.serverUserId = 42;
        user.lastLoginDate = 1700000000000L;
        UserDao userDao = new UserDao(context);
        userDao.insert(user);
        user.status = 4;
        user.lockTime = 1700000600000L;
        userDao.update(user);

        restart();
        // AccountService.createSample takes the first stored user as the current one.
        List<User> users = new UserDao(context).queryAll();
        assertEquals(1, users.size());
        User kept = users.get(0);
        assertEquals("driver@example.org", kept.loginName);
        assertEquals("secret", kept.plainPassword);
        assertEquals(42, kept.serverUserId);
        assertFalse(kept.isManualLogout);
        assertEquals(4, kept.status);
        assertEquals(1700000600000L, kept.lockTime);
    }

    @Test
    public void feedbackAndItsMessagesAreKept() {
        AccountService accounts = new AccountService(context);
        accounts.userDao = new UserDao(context);
        AppServices.getInstance().accountService = accounts;
        User user = new User();
        user.loginName = "driver@example.org";
        accounts.userDao.insert(user);

        Feedback feedback = new Feedback();
        feedback.id = 7;
        feedback.user = user;
        feedback.feedbackDes = "No sound in videos";
        feedback.feedbackDate = new Date(1700000000000L);
        feedback.status = Feedback.FEEDBACK_STATUS.OPEN;
        new FeedbackDao(context).insert(feedback);
        FeedbackMsg answer = new FeedbackMsg();
        answer.id = 2;
        answer.feedbackId = 7;
        answer.msg = "Turn the microphone on in the settings";
        answer.commitDate = 1700000900000L;
        answer.isNew = true;
        answer.replyToUser = user;
        FeedbackMsg question = new FeedbackMsg();
        question.id = 1;
        question.feedbackId = 7;
        question.msg = "No sound in videos";
        question.commitDate = 1700000000000L;
        question.user = user;
        FeedbackMsgDao msgDao = new FeedbackMsgDao(context);
        msgDao.insert(question);
        msgDao.insert(answer);

        restart();
        Feedback kept = new FeedbackDao(context).queryByFeedbackId(7);
        assertNotNull(kept);
        assertEquals("No sound in videos", kept.feedbackDes);
        assertEquals(Feedback.FEEDBACK_STATUS.OPEN, kept.status);
        assertEquals("driver@example.org", kept.user.loginName);
        assertEquals(2, kept.msgList.size());
        FeedbackMsg keptAnswer = new FeedbackMsgDao(context).queryByThemeAndMsgId(7, 2);
        assertTrue(keptAnswer.isNew);
        assertEquals("Turn the microphone on in the settings", keptAnswer.msg);
    }
}
