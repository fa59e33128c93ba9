package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.ui.player.LiveMediaController;
import com.bririrex.app.ui.widget.TimeSeekbar;
import com.cam.pelnoren_app.R;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import app.device.Device;
import app.locale.TimeFormat;
import app.player.AbsMediaPlayer;
import app.status.StorageManager;

/** The live-view jobs against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ValidSurfaceShadow.class)
public class LiveViewTest {
    private final LiveScreens s = new LiveScreens();

    @Before
    public void setUp() throws Exception {
        s.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void theLiveViewPlaysTheCamerasStream() {
        Device dev = s.connect();
        LivePlayerActivity live = s.liveView(dev);

        assertTrue(LiveScreens.waitFor(() -> live.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
    }

    @Test
    public void aCameraOfTheOtherCommandSetGetsTheControlsToo() {
        Device dev = s.connect();
        dev.apiType = 1;
        LivePlayerActivity live = s.liveView(dev);

        assertTrue(live.mediaCtrl != null && live.findViewById(R.id.timeseek_bar) != null);
    }

    /** A minute's recording on the card from two minutes ago, on a phone that plays a minute's file; its start. */
    private long recordingsFromTwoMinutesAgo() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        TimeFormat.loadFormats(s.phone.app); // as the splash screen does
        long start = (System.currentTimeMillis() / 1000 - 120) * 1000;
        for (File old : s.camera.state.sdDir.listFiles((d, n) -> n.startsWith("N_"))) {
            old.delete(); // an earlier test's, over the same minutes
        }
        s.camera.state.recordings.record(new Date(start), 60, 2000);
        return start;
    }

    /** The live view, playing. */
    private LivePlayerActivity playing() {
        LivePlayerActivity live = s.liveView(s.connect());
        assertTrue(LiveScreens.waitFor(() -> live.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
        return live;
    }

    @Test
    @Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
    public void aTouchBringsTheControlsAndTheTimeBarDraggedBackPlaysThatRecording() throws Exception {
        long start = recordingsFromTwoMinutesAgo();
        s.camera.state.recordings.record(new Date(start + 60_000), 60, 2000);
        LivePlayerActivity live = playing();
        assertTrue(LiveScreens.waitFor(() -> live.findViewById(R.id.timeseek_bar).isEnabled(), 10_000)); // it asked for them
        s.phone.turn("land");

        s.phone.tap("content_lay"); // the picture
        s.phone.follow(500);
        assertTrue(live.mediaCtrl.isShowing() && live.mediaCtrl.view.isShown());
        s.phone.drag("timeseek_bar", "0.3");
        assertTrue(LiveScreens.waitFor(() -> "playback".equals(s.camera.state.playMode.mode) && !live.mediaCtrl.isLive(), 5000));

        // It plays on from there, and a point in the other recording plays from its time on too,
        // also when the file's switch starts late, as on a busy phone.
        long first = live.mediaCtrl.getPlayTime();
        assertTrue(LiveScreens.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return live.mediaCtrl.getPlayTime() > first;
        }, 10_000));
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> { VThreadUtil.sleep(300); r.run(); }).start());
        if (!live.mediaCtrl.isShowing()) {
            s.phone.tap("content_lay");
            s.phone.follow(500);
        }
        s.phone.drag("timeseek_bar", "0.8");
        assertTrue(LiveScreens.waitFor(() -> live.mediaCtrl.getPlayTime() > first + 30, 5000));
        long chosen = live.mediaCtrl.getPlayTime();
        LiveScreens.waitFor(() -> false, 1500); // the switch to the other file
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(live.mediaCtrl.getPlayTime() + " " + chosen, live.mediaCtrl.getPlayTime() >= chosen + 2);
    }

    @Test
    @Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
    public void aSwitchBackWhileTheTimeBarsPopupsAreUpClosesThemAndPlaysThatTime() throws Exception {
        long start = recordingsFromTwoMinutesAgo();
        LivePlayerActivity live = playing();
        TimeSeekbar bar = live.findViewById(R.id.timeseek_bar);
        assertTrue(LiveScreens.waitFor(bar::isEnabled, 10_000)); // it asked for the recordings
        s.phone.turn("land");
        s.phone.tap("content_lay"); // the picture: the controls, and a second later the time bar's popups
        s.phone.follow(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timeBarPopupShown());

        ((LiveMediaController) live.mediaCtrl).switchPlayback(bar.getProgressForTimeBounded(start / 1000 + 30), -1);
        assertTrue(LiveScreens.waitFor(() -> !bar.isEnabled(), 1000)); // held while it switches
        assertTrue(LiveScreens.waitFor(() -> bar.isEnabled() && !live.mediaCtrl.isLive(), 5000));
        assertFalse(timeBarPopupShown());
    }

    private static boolean timeBarPopupShown() {
        return WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(w -> w.findViewById(R.id.text_info) != null);
    }

    @Test
    public void backFromTheRecordingsListAndTheCropScreenTheLiveViewPlaysAgainWithItsControls() throws Exception {
        TimeFormat.loadFormats(s.phone.app); // as the splash screen does
        s.camera.state.recordings.record(new Date(System.currentTimeMillis() - 120_000), 60, 2000);
        LivePlayerActivity live = playing();
        // The recordings list, then the cut button's crop screen, which hides the controls first.
        for (Object[] way : new Object[][] {{"menu_down_file", PlaybackVideoListActivity.class}, {"menu_palyback_2k_crop_btn", VideoCropActivity.class}}) {
            s.phone.tap((String) way[0]);
            assertTrue(((Class<?>) way[1]).isInstance(s.phone.followTo((Class<?>) way[1], null)));

            s.phone.back();
            s.phone.followTo(LivePlayerActivity.class, null);
            assertTrue(way[0].toString(), LiveScreens.waitFor(() -> live.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING
                    && !live.findViewById(R.id.waitting_text).isShown() && live.findViewById(R.id.menu_palyback_2k_crop_btn).isShown()
                    && live.findViewById(R.id.timeseek_bar).isShown(), 10_000));
        }
    }

    @Test
    public void aSnapshotLandsInTheAlbumsFolder() {
        LivePlayerActivity live = playing();
        File album = new File(StorageManager.getPackageDirFor(live.dev, 0));

        live.frameVerShow.findViewById(R.id.menu_snapshot_mode_layout).performClick();

        assertTrue(LiveScreens.waitFor(() -> album.list((d, n) -> n.endsWith(".jpg")).length == 1, 5000));
    }

    @Test
    public void theRecordButtonStopsAndStartsRecording() {
        LivePlayerActivity live = playing();
        TextView rec = live.frameVerShow.findViewById(R.id.player_menu_rec);

        rec.performClick();
        assertTrue(LiveScreens.waitFor(() -> !s.camera.state.recording && !live.dev.config.enabled
                && "Not recording".equals(rec.getText().toString()), 5000));
        Drawable stopped = rec.getBackground().getCurrent();
        rec.performClick();
        assertTrue(LiveScreens.waitFor(() -> s.camera.state.recording && live.dev.config.enabled
                && "Recording".equals(rec.getText().toString()), 5000));
        assertNotSame(stopped, rec.getBackground().getCurrent());
    }

    @Test
    public void theSwitchButtonTurnsToTheRearCameraAndBack() {
        s.camera.state.rearCam = true;
        LivePlayerActivity live = playing();
        Device front = live.dev;
        View sw = live.frameVerShow.findViewById(R.id.media_switch_btn);
        assertTrue(LiveScreens.waitFor(() -> front.getFirstChild() != null && front.getFirstChild().isConnected, 5000));

        sw.performClick();
        assertTrue(LiveScreens.waitFor(() -> s.camera.rearViewers == 1 && front.getTopDev() == front.getFirstChild()
                && live.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
        sw.performClick();
        assertTrue(LiveScreens.waitFor(() -> s.camera.viewers == 2 && front.getTopDev() == front
                && live.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
    }
}
