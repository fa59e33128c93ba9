package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.about.AboutAct;
import com.lornenex.app.sdk.ui.device.PlayerCoreSettingFrag;
import com.lordenor.lib.mvp.BaseMvpPresenter;
import com.lordenor.lib.mvp.MvpFragment;
import com.lordenor.lib.mvp.MvpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The about page's player core choice: a core picked in its list is the one the about page shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrPlayerCoreTest {
    @Test
    public void aChosenPlayerCoreIsKept() throws Exception {
        AboutAct about = Robolectric.buildActivity(AboutAct.class).setup().get();
        String[] cores = about.getResources().getStringArray(R.array.pref_entries_player);
        about.findViewById(R.id.ll_player_choose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = about.findViewById(R.id.recycler_player_core_list);
        DvrTestSupport.waitFor(() -> list.getAdapter().getItemCount() == cores.length);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.getChildAt(1).performClick();
        DvrTestSupport.waitFor(() -> list.getChildAt(1).findViewById(R.id.iv_is_selected).getVisibility() == View.VISIBLE);

        about.onBackPressed();
        TextView chosen = about.findViewById(R.id.tv_player_choose);
        DvrTestSupport.waitFor(() -> cores[1].contentEquals(chosen.getText()));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_is_selected).getVisibility());
    }

    @Test
    public void aTapRightAfterTheListChangesIsIgnored() throws Exception {
        AboutAct about = Robolectric.buildActivity(AboutAct.class).setup().get();
        about.findViewById(R.id.ll_player_choose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = about.findViewById(R.id.recycler_player_core_list);
        DvrTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        // the list is replaced; the rows have no position until the next layout
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.iv_is_selected).getVisibility());
    }

    /** A page that opens the player list for a result and counts the results it gets. */
    public static class ResultCounter extends MvpFragment<MvpView, BaseMvpPresenter<MvpView>> implements MvpView {
        static int results;

        @Override
        public BaseMvpPresenter<MvpView> createPresenter() {
            return new BaseMvpPresenter<>(requireContext(), null);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(requireContext());
        }

        @Override
        public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
            results++;
        }

        @Override
        public void showError(int errorCode, String throwableContent, Throwable throwable) {
        }

        @Override
        public void showLoading(int loading, boolean isShow) {
        }
    }

    @Test
    public void turningThePhoneGivesNoResultBeforeTheListCloses() throws Exception {
        ActivityController<AboutAct> controller = Robolectric.buildActivity(AboutAct.class).setup();
        ResultCounter starter = new ResultCounter();
        ResultCounter.results = 0;
        controller.get().getSupportFragmentManager().beginTransaction().add(R.id.fl_content, starter).commitNow();
        starter.startForResult(new PlayerCoreSettingFrag(), 7);
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ResultCounter.results);
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ResultCounter.results);
    }
}
