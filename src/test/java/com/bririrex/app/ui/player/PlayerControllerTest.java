package com.bririrex.app.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A player overlay shown without a timeout stays shown, even after an earlier timed show. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
    @Test
    public void showKeepsTheOverlayAfterATimedShow() {
        AbsPlayerController ctrl = new AbsPlayerController(null, null, new View(RuntimeEnvironment.getApplication())) {
            @Override protected void onClick(View v) { }
            @Override protected void initViews(View contentView) { }
            @Override public void onVisibilityChanged(boolean visible) { }
            @Override public void onPrepareShow() { }
        };
        ctrl.showWithDelay(3000);
        ctrl.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ctrl.isShowing());
        assertEquals(View.VISIBLE, ctrl.view.getVisibility());
    }
}
