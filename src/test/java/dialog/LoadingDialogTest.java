package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cam.pelnoren_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void waitDialogClosesItselfWhenItsTimeIsUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogUtils wait = DialogUtils.createWaitDialog(activity, "checking");
        wait.showWithTimeout(30);

        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(wait.isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(wait.isShowing());
    }

    @Test
    public void dialogsWithOneTagReplaceEachOtherAndCanBeFoundAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog first = new LoadingDialog(activity, "general_single_button_dlg");
        LoadingDialog other = new LoadingDialog(activity, "other_dlg");
        first.show();
        other.show();

        LoadingDialog.prepareTag("general_single_button_dlg");

        assertFalse(first.isShowing());
        assertTrue(other.isShowing());
        assertSame(first, LoadingDialog.findByTag("general_single_button_dlg"));
        LoadingDialog.dismissAll();
        assertFalse(other.isShowing());
    }

    @Test
    public void cancelTappedTwiceCancelsOnceAndStaysCancelled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> cancels = new ArrayList<>();
        WaitingCancelDialog waiting = new WaitingCancelDialog(activity, "connecting");
        waiting.setCallback(arg -> cancels.add(arg));
        waiting.setLoading(true);
        waiting.show();
        ShadowLooper.idleMainLooper();

        View cancel = waiting.findViewById(R.id.cancel_btn);
        cancel.performClick();
        cancel.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(waiting.isCancelled());
        assertEquals(Arrays.<Object>asList(true), cancels);
        assertFalse(waiting.isShowing());
    }

    @Test
    public void delayDialogCountsDownToZero() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> seconds = new ArrayList<>();
        DelayOperateDialog delay = new DelayOperateDialog(activity, "rebooting") {
            @Override
            public void onTimeout(int second) {
                seconds.add(second);
            }
        };
        delay.start(1);
        for (int i = 0; i < 100 && seconds.size() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        delay.dismiss();
        assertEquals(Arrays.asList(1, 0), seconds);
    }
}
