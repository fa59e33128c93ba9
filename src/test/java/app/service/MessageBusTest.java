package app.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageBusTest {
    private final List<String> received = new ArrayList<>();

    private MsgListener listener(final String name) {
        return new MsgListener() {
            @Override
            public boolean msgArrival(int msgID, Object msgBody) {
                received.add(name + ":" + msgID + ":" + msgBody);
                return false;
            }
        };
    }

    @Test
    public void messageReachesRegisteredListenersButNotRemovedOnes() {
        BaseService service = new BaseService(RuntimeEnvironment.getApplication()) {
            public void createSample() {}
            public void onStart3() {}
            public void onRelease() {}
        };
        MsgListener kept = listener("kept");
        MsgListener removed = listener("removed");
        service.register(131841, kept);
        service.addEventListener(131841, removed);
        service.addMsgListener(65537, removed);
        service.unregister(removed);

        service.notifyMessage(131841, "up");
        service.sendMessage(65537, "locale");

        assertEquals(List.of("kept:131841:up"), received);
    }
}
