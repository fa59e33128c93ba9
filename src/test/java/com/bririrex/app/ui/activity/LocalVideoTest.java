package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.core.AppServices;
import app.media.VideoItem;
import app.player.AbsMediaPlayer;
import app.player.MediaPlayerWrapper;
import app.player.PlayerConfig;
import app.welneria.ShareUtils;
import standin.ShareTarget;

/** A local video from the album plays, the next button steps to the next file, and share hands on the file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
public class LocalVideoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final LiveScreens s = new LiveScreens();

    @Before
    public void setUp() throws Exception {
        s.start();
        PlayerConfig.cacheSize = -1; // a fresh start: the native player's support not yet checked
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private String clip(String name) throws Exception {
        File f = tmp.newFile(name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + f.getPath()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        LiveScreens.thumbnail(f.getPath());
        return f.getPath();
    }

    @Test
    public void aLocalVideoPlaysAndStepsToTheNext() throws Exception {
        String[] files = {clip("a.mp4"), clip("b.mp4")};
        s.services();
        Intent intent = new Intent(s.phone.app, LocalPlayerActivity.class).putExtra("extra", files).putExtra("position", 0);
        LocalPlayerActivity player = (LocalPlayerActivity) s.phone.launch(intent, 2000);
        assertTrue(LiveScreens.waitFor(() -> player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));

        player.findViewById(R.id.ffwd).performClick();
        assertEquals("file://" + files[1], player.getStrVideoPath());
        assertTrue(LiveScreens.waitFor(() -> player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
    }

    @Test
    public void aTapAtThePicturesCentrePausesItAndShowsThePlayMark() throws Exception {
        String file = clip("p.mp4");
        s.services();
        LocalPlayerActivity player = (LocalPlayerActivity) s.phone.launch(new Intent(s.phone.app, LocalPlayerActivity.class).putExtra("extra", new String[] {file}), 2000);
        assertTrue(LiveScreens.waitFor(() -> player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));

        s.phone.tap("surface_parent"); // the picture's box, upright the top of the screen
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PAUSE, player.mLib.getState());
        assertTrue(player.ivPlayPause.isShown() && player.ivPlayPause.getDrawable() != null);
        Rect picture = new Rect(), mark = new Rect();
        player.findViewById(R.id.surface_parent).getGlobalVisibleRect(picture);
        player.ivPlayPause.getGlobalVisibleRect(mark);
        assertTrue(picture + " holds " + mark, picture.contains(mark));
    }

    @Test
    public void aVideoDeletedFromThePlayerIsGone() throws Exception {
        String file = clip("e.mp4");
        s.services();
        VideoItem row = new VideoItem(new File(file));
        row.downloaded = true;
        AppServices.getInstance().mediaScanManager.videoDao.insert(row);
        s.phone.launch(new Intent(s.phone.app, LocalPlayerActivity.class).putExtra("extra", new String[] {file}), 2000);
        s.phone.tap("more_menu");
        s.phone.tap("more_menu_delete_layout");
        s.phone.tap("confirm_btn");

        assertFalse(new File(file).exists());
    }

    @Test
    public void aFileThePhoneCannotDecodePlaysInTheSoftwarePlayer() throws Exception {
        File f = tmp.newFile("c.mp4"); // no thumbnail: the native player refuses it (4097)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + f.getPath()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        s.services();
        Intent intent = new Intent(s.phone.app, LocalPlayerActivity.class).putExtra("extra", new String[] {f.getPath()});
        LocalPlayerActivity player = (LocalPlayerActivity) s.phone.launch(intent, 2000);

        assertTrue(LiveScreens.waitFor(() -> player.mLib instanceof MediaPlayerWrapper
                && player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
    }

    @Test
    public void aSharedVideoReachesTheShareTargetAsItsFile() throws Exception {
        String file = clip("d.mp4");
        ShareUtils.getInstance().init(s.services().context); // as the splash inits it, the share targets load in the background
        assertTrue(LiveScreens.waitFor(() -> ReflectionHelpers.getField(ShareUtils.getInstance(), "videoTargets") != null, 10_000));
        s.phone.launch(new Intent(s.phone.app, LocalPlayerActivity.class).putExtra("extra", new String[] {file}), 2000);
        s.phone.tap("share_menu");
        s.phone.tap(ShareTarget.LABEL);

        Uri shared = s.phone.follow(1000).getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(file, shared.getPath());
    }

    @Test
    public void aVideoLeftForTheShareTargetGoesOnWhereItWas() throws Exception {
        String file = clip("e.mp4");
        ShareUtils.getInstance().init(s.services().context);
        assertTrue(LiveScreens.waitFor(() -> ReflectionHelpers.getField(ShareUtils.getInstance(), "videoTargets") != null, 10_000));
        LocalPlayerActivity player = (LocalPlayerActivity) s.phone.launch(new Intent(s.phone.app, LocalPlayerActivity.class).putExtra("extra", new String[] {file}), 2000);
        assertTrue(LiveScreens.waitFor(() -> player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
        s.phone.follow(2000);
        s.phone.tap("share_menu");
        s.phone.tap(ShareTarget.LABEL);
        s.phone.follow(500);
        s.phone.back(); // back from the share target: the video plays on from about 2 s of its 10 s
        s.phone.follow(1000);
        assertTrue(LiveScreens.waitFor(() -> player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
        assertTrue("played " + player.mLib.getDuration(), player.mLib.getDuration() < 8000);
    }
}
