package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import app.device.Device;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;
import app.transport.TcpTransport;
import config.Constants;
import model.ConnectInfo;
import remote.CameraCommand;
import remote.QuickMsgHandler;

/** Job: the camera's event list and its messages (the mailbox, and the push channel). */
public class CameraEventsTest extends CameraTest {

    @Test
    public void countsTheEvents() throws Exception {
        Device dev = env.added();
        env.camera.state.addEvent();
        env.camera.state.addEvent();

        assertEquals(0, send(dev, CameraCommand.RES_GET_EVENT_NUM_FOR_STATIS, null).faultNo);

        assertEquals(2, dev.status.imageNum);
    }

    @Test
    public void anEventsPhotoAndClipTakeTheCamerasThumbnailsAsCovers() throws Exception {
        RecordingsTest.startMediaServices(env);
        Device dev = env.added();
        JSONObject event = env.camera.state.addEvent();
        send(dev, CameraCommand.MAIL_CMD, null);

        MediaItem photo = new ImageItem(event.getString("imgname"), dev);
        MediaItem clip = new VideoItem(event.getString("svideoname"), dev);
        for (int i = 0; i < 100 && !(covered(photo) && covered(clip)); i++) Thread.sleep(100);
        assertTrue(covered(photo) && covered(clip));
    }

    /** The cover the lists show: the thumbnail cacheThumb finds. */
    private static boolean covered(MediaItem item) {
        item.cacheThumb();
        return new File(item.cacheImgUrl).length() > 0;
    }

    @Test
    public void mailboxMessageReachesTheDevice() throws Exception {
        Device dev = env.added();
        env.camera.state.post("MSG_RecordStatusChanged", new JSONObject().put("record_status", "off"));

        assertEquals(0, send(dev, CameraCommand.MAIL_CMD, null).faultNo);

        assertFalse(dev.config.enabled);
    }

    @Test
    public void pushedMessageReachesTheDevice() throws Exception {
        Device dev = env.added();
        TcpTransport push = new TcpTransport();
        push.setDataHandler(new QuickMsgHandler(dev));
        push.setUseNio(false);
        ConnectInfo where = new ConnectInfo();
        where.ip = dev.ipAddr;
        where.port = Constants.DEFAULT_PORT;
        push.init(where);
        push.start();
        Thread.sleep(2000); // the camera takes a silent connection for a push client after 1.5 s

        env.camera.state.post("MSG_RecordStatusChanged", new JSONObject().put("record_status", "off"));
        for (int i = 0; i < 50 && dev.config.enabled; i++) Thread.sleep(100);
        push.stop(true);

        assertFalse(dev.config.enabled);
    }
}
