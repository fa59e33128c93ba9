package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.media.MediaInfoAct;
import com.lornenex.app.sdk.ui.media.MediaListFrag;
import com.lornenex.app.sdk.ui.preview.LivePreviewAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.dvr.DvrCamera;

/**
 * Behind the authorization: a file picked in the album of the camera's first disk is copied to its
 * second disk, with the camera's progress shown until it completes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrDiskCopyTest {
    private DvrCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
        camera.disks = 2;
        DvrTestSupport.certify(camera);
        DvrTestSupport.startSocketService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    private static View layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        return v;
    }

    /** The first file's cell in the album page on show. */
    private static View firstFileCell(MediaInfoAct act) {
        layout(act.getWindow().getDecorView());
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof MediaListFrag && page.isResumed() && page.getView() != null) {
                    RecyclerView grid = page.getView().findViewById(R.id.recycler_view_media_list);
                    for (int i = 0; i < grid.getChildCount(); i++) {
                        if (grid.getChildAt(i).findViewById(R.id.iv_media_thumbnail) != null) {
                            return grid.getChildAt(i);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void pickedFileIsCopiedToTheOtherDisk() throws Exception {
        // the live preview opens the album of the disk picked in its disk dialog
        LivePreviewAct preview = Robolectric.buildActivity(LivePreviewAct.class).setup().get();
        DvrTestSupport.waitFor(preview.findViewById(R.id.dvr_rec_toggle)::isEnabled);
        preview.findViewById(R.id.btn_remote_media).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        DvrTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.radio_group) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        Intent[] open = new Intent[1];
        DvrTestSupport.waitFor(() -> (open[0] = shadowOf(preview).getNextStartedActivity()) != null);
        MediaInfoAct act = Robolectric.buildActivity(MediaInfoAct.class, open[0]).setup().get();

        DvrTestSupport.waitFor(() -> firstFileCell(act) != null);
        act.findViewById(R.id.tv_media_edit).performClick();
        DvrTestSupport.waitFor(() -> firstFileCell(act).findViewById(R.id.album_checkbox).getVisibility() == View.VISIBLE);
        firstFileCell(act).performClick();
        // the pick's whole answer: the cell, then the page's selected count, then its select-all
        // flag (the only video); the more-action reads the count
        DvrTestSupport.waitFor(() -> firstFileCell(act).findViewById(R.id.album_checkbox).isSelected()
                && act.findViewById(R.id.album_selectall_toggle).isSelected());
        act.findViewById(R.id.album_more_action).performClick();
        Fragment album = act.getSupportFragmentManager().getFragments().get(0);
        DialogFragment[] sheet = new DialogFragment[1];
        DvrTestSupport.waitFor(() -> (sheet[0] = (DialogFragment) album.getChildFragmentManager()
                .findFragmentByTag("AlbumFileOperationActionFrag")) != null && sheet[0].getView() != null);
        RecyclerView actions = (RecyclerView) layout(sheet[0].getView()).findViewById(R.id.recycler_action_list);
        actions.getChildAt(0).performClick();

        DvrTestSupport.waitFor(() -> camera.files.stream().anyMatch(f -> f.fpath.equals("B:\\CARDV\\MOVIE\\20240102_101112_0001.MP4")));
        DvrTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.file_progressBar) != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        DvrTestSupport.waitFor(() -> !progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.file_progressBar)).getProgress());
        assertTrue(((TextView) progress.findViewById(R.id.tv_file_target)).getText().toString().endsWith("SD2（1/1）"));
        // a copy: the first disk still holds the file
        assertTrue(camera.files.stream().anyMatch(f -> f.fpath.equals("A:\\CARDV\\MOVIE\\20240102_101112_0001.MP4")));
    }
}
