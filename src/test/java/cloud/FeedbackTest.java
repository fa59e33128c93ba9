package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.pelnoren.app.api.ApiHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.core.AppServices;
import app.feedback2.FeedbackService;
import standin.cloud.CloudStandIn;
import standin.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private CloudStandIn cloud;
    private String hostUrl;

    @Before
    public void setUp() throws Exception {
        cloud = CloudEnv.start();
        hostUrl = ApiHelper.HOST_URL;
        ApiHelper.HOST_URL = cloud.apiPrefix();
    }

    @After
    public void tearDown() {
        ApiHelper.HOST_URL = hostUrl;
        CloudEnv.stop(cloud);
    }

    @Test
    public void sendsFeedbackAndReadsTheReply() throws Exception {
        FeedbackService feedback = AppServices.getInstance().feedbackService;
        assertFalse(feedback.hasNewMessages());

        String sent = ApiHelper.getInstance().userfeedback("Remote view stops", "", CloudState.NICK, "", "" + CloudState.USER_ID);
        long id = new JSONObject(sent).getJSONObject("data").getLong("id");

        List<FeedbackMsg> msgs = feedback.syncMessages();
        FeedbackMsg reply = msgs.get(msgs.size() - 1);
        assertTrue(reply.isNew);
        assertEquals(id, reply.feedbackId);
        assertTrue(reply.msg.contains("Remote view stops"));
        assertEquals(reply.msg, feedback.feedbackMsgDao.queryByThemeAndMsgId(id, reply.id).msg);
    }
}
