package com.lornenex.app;

import static org.junit.Assert.assertEquals;

import com.lornenex.app.lib.device.module.CmdWiFiInfo;
import com.lornenex.app.lib.device.module.DvrFileListInfo;
import com.lornenex.app.lib.device.module.DvrInfoCmdList;
import com.lornenex.app.lib.device.module.PreviewVideoUrlInfo;
import com.lornenex.app.lib.device.module.WiFiMenuValueInfo;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

/** The camera's XML replies, read as the module reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrXmlReplyTest {

    @Test
    public void fileListGivesNamePathSizeTimeAndLock() throws Exception {
        DvrFileListInfo list = new Persister().read(DvrFileListInfo.class, "<LIST><ALLFile><File><NAME>a.MP4</NAME>"
                + "<FPATH>A:\\CARDV\\MOVIE\\a.MP4</FPATH><SIZE>5000000000</SIZE><TIMECODE>1</TIMECODE>"
                + "<TIME>2024/01/02 10:11:12</TIME><ATTR>33</ATTR></File></ALLFile><ALLFile><File><NAME>b.JPG</NAME>"
                + "<FPATH>A:\\CARDV\\PHOTO\\b.JPG</FPATH><SIZE>4</SIZE><TIME>2024/01/02 10:15:00</TIME><ATTR>32</ATTR>"
                + "</File></ALLFile></LIST>");
        assertEquals(2, list.getAllFile().size());
        assertEquals("A:\\CARDV\\MOVIE\\a.MP4", list.getAllFile().get(0).getFile().getFpath());
        assertEquals(5000000000L, list.getAllFile().get(0).getFile().getSize());
        assertEquals(33, list.getAllFile().get(0).getFile().getAttr());
        assertEquals("2024/01/02 10:15:00", list.getAllFile().get(1).getFile().getTime());
    }

    @Test
    public void statusRepliesPairEachCmdWithItsStatus() throws Exception {
        WiFiMenuValueInfo info = new Persister().read(WiFiMenuValueInfo.class,
                "<Function><Cmd>2002</Cmd><Status>1</Status><Cmd>2007</Cmd><Status>0</Status></Function>");
        assertEquals("2007", info.getCmd().get(1));
        assertEquals("0", info.getStatus().get(1));
        assertEquals("1", info.getStatus().get(0));
    }

    @Test
    public void supportedCommandsWifiAndLiveUrl() throws Exception {
        assertEquals(3, new Persister().read(DvrInfoCmdList.class,
                "<Function><Cmd>2001</Cmd><Cmd>3012</Cmd><Cmd>8011</Cmd></Function>").getCmd().size());
        CmdWiFiInfo wifi = new Persister().read(CmdWiFiInfo.class, "<LIST><SSID>CAM</SSID><PASSPHRASE>pw</PASSPHRASE></LIST>");
        assertEquals("CAM", wifi.getSsid());
        assertEquals("pw", wifi.getPassphrase());
        assertEquals("rtsp://h/live", new Persister().read(PreviewVideoUrlInfo.class,
                "<Function><Cmd>2019</Cmd><Status>0</Status><MovieLiveViewLink>rtsp://h/live</MovieLiveViewLink></Function>")
                .getMovieLiveViewLink());
    }
}
