package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.device.Device;
import app.player.AbsMediaPlayer;

/** The live-view jobs against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = live.ValidSurfaceShadow.class)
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
}
