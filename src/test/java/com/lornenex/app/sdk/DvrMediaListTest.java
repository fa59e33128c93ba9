package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import android.widget.TextView;

import com.lornenex.app.lib.player.view.YQVideoPlayer;
import com.lornenex.app.sdk.ui.preview.PhotoPreviewAct;
import com.lornenex.app.sdk.ui.preview.UcamPlayerAct;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.media.MediaInfoAct;
import com.lornenex.app.sdk.ui.media.MediaListAdapter;
import com.lornenex.app.sdk.ui.media.MediaListFrag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import standin.dvr.DvrCamera;
import standin.dvr.ShadowDeviceNativeManager;

/**
 * Behind the authorization: the camera's album lists its files, downloads and deletes them, and
 * opens a photo in the preview and a video in the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowDeviceNativeManager.class,
        instrumentedPackages = "com.lornenex.app.lib.device.manager")
public class DvrMediaListTest {
    private DvrCamera camera;
    private MediaInfoAct act;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
        DvrTestSupport.certify(camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        act = Robolectric.buildActivity(MediaInfoAct.class,
                new Intent().putExtra(MediaInfoAct.FILE_TAG, true)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    /** The grid of the album page on show. */
    private RecyclerView grid() {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof MediaListFrag && page.isResumed() && page.getView() != null) {
                    return page.getView().findViewById(R.id.recycler_view_media_list);
                }
            }
        }
        return null;
    }

    private View firstFileCell() {
        act.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        act.getWindow().getDecorView().layout(0, 0, 1080, 1920);
        RecyclerView grid = grid();
        if (grid == null) {
            return null;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.iv_media_thumbnail) != null) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private void selectFirstFile() throws InterruptedException {
        act.findViewById(R.id.tv_media_edit).performClick();
        DvrTestSupport.waitFor(() -> firstFileCell().findViewById(R.id.album_checkbox).getVisibility() == View.VISIBLE);
        firstFileCell().performClick();
        // the pick's whole answer: the cell, then the page's selected count, then its select-all
        // flag (the only video); download and delete read the count
        DvrTestSupport.waitFor(() -> firstFileCell().findViewById(R.id.album_checkbox).isSelected()
                && act.findViewById(R.id.album_selectall_toggle).isSelected());
    }

    @Test
    public void selectedFileIsDeletedOnTheCamera() throws Exception {
        DvrTestSupport.waitFor(() -> firstFileCell() != null);
        int files = camera.files.size();
        selectFirstFile();
        act.findViewById(R.id.album_delete_selected).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        DvrTestSupport.waitFor(() -> camera.files.size() == files - 1);
        assertEquals("4003", camera.received.get(camera.received.size() - 1));
    }

    @Test
    public void deletingTheOnlyVideoInsertsTheNoVideoHint() throws Exception {
        DvrTestSupport.waitFor(() -> firstFileCell() != null);
        int files = camera.files.size();
        selectFirstFile();
        // the rows the adapter tells the grid it holds, as the grid counts them
        RecyclerView.Adapter<?> adapter = grid().getAdapter();
        int[] told = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                told[0] -= itemCount;
            }
        });
        act.findViewById(R.id.album_delete_selected).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        DvrTestSupport.waitFor(() -> camera.files.size() == files - 1);
        DvrTestSupport.waitFor(() -> firstFileCell() == null && grid().findViewById(R.id.tv_no_media_tip) != null);
        TextView hint = grid().findViewById(R.id.tv_no_media_tip);
        assertEquals(act.getString(R.string.album_no_movie_hint), hint.getText().toString());
        assertEquals(adapter.getItemCount(), told[0]);
    }

    @Test
    public void refreshedEntryHasItsRowRebound() throws Exception {
        DvrTestSupport.waitFor(() -> firstFileCell() != null);
        MediaListAdapter adapter = (MediaListAdapter) grid().getAdapter();
        int last = adapter.getItemCount() - 1;
        boolean[] told = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                told[0] |= positionStart <= last && last < positionStart + itemCount;
            }
        });
        // the album's refresh hands back the changed entry alone
        adapter.setDataList(java.util.Collections.singletonList(adapter.getList().get(last)));
        assertTrue(told[0]);
    }

    @Test
    public void tapOnACellBeingRemovedDoesNothing() throws Exception {
        DvrTestSupport.waitFor(() -> firstFileCell() != null);
        selectFirstFile();
        View removed = firstFileCell();
        act.findViewById(R.id.album_delete_selected).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        MediaListAdapter adapter = (MediaListAdapter) grid().getAdapter();
        DvrTestSupport.waitFor(() -> adapter.getList().stream().noneMatch(f -> f.getViewType() == 2));
        // the cell the user touches as it fades out of the grid
        removed.performClick();
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void selectedFileIsDownloaded() throws Exception {
        DvrTestSupport.startDownloadService();
        // the phone's storage has room (Robolectric reports none unless told)
        ShadowStatFs.registerStats(act.getExternalFilesDir(null).getParentFile().getParentFile(), 100000, 90000, 90000);
        DvrTestSupport.waitFor(() -> firstFileCell() != null);
        selectFirstFile();
        act.findViewById(R.id.album_select_download).performClick();
        File downloads = act.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        DvrTestSupport.waitFor(() -> downloaded(downloads) != null);
        File got = downloaded(downloads);
        DvrCamera.CamFile source = camera.files.stream().filter(f -> f.fpath.toLowerCase().endsWith(got.getName().toLowerCase())).findFirst().orElse(null);
        assertNotNull(got.getName(), source);
        assertEquals(source.data.length, got.length());
    }

    private static File downloaded(File dir) {
        if (dir == null || !dir.exists()) {
            return null;
        }
        try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            return files.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && f.length() > 0
                    && !f.getName().endsWith(".temp")).findFirst().orElse(null);
        } catch (java.io.IOException | java.io.UncheckedIOException e) {
            return null;
        }
    }

    /** Opens the file in the first cell of the given tab (0 videos, 1 photos) as the album does. */
    private Intent openFirstFileOfTab(int tab) throws InterruptedException {
        ViewPager2 pages = act.findViewById(R.id.view_pager_media);
        DvrTestSupport.waitFor(() -> firstFileCell() != null);
        pages.setCurrentItem(tab, false);
        DvrTestSupport.waitFor(() -> firstFileCell() != null && pages.getCurrentItem() == tab);
        firstFileCell().performClick();
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void photoOpensInThePreview() throws Exception {
        Intent open = openFirstFileOfTab(1);
        assertEquals(PhotoPreviewAct.class.getName(), open.getComponent().getClassName());
        PhotoPreviewAct preview = Robolectric.buildActivity(PhotoPreviewAct.class, open).setup().get();
        TextView count = preview.findViewById(R.id.tv_img_num);
        DvrTestSupport.waitFor(() -> "1/1".contentEquals(count.getText()));
        ViewPager photos = preview.findViewById(R.id.view_pager_photo_preview);
        assertEquals(1, photos.getAdapter().getCount());
    }

    @Test
    public void videoPlaysInThePlayer() throws Exception {
        Intent open = openFirstFileOfTab(0);
        assertEquals(UcamPlayerAct.class.getName(), open.getComponent().getClassName());
        UcamPlayerAct player = Robolectric.buildActivity(UcamPlayerAct.class, open).setup().get();
        DvrTestSupport.waitFor(() -> player.findViewById(R.id.video_view) != null
                && ((YQVideoPlayer) player.findViewById(R.id.video_view)).isInPlayingState());
        YQVideoPlayer video = player.findViewById(R.id.video_view);
        // streamed from the camera's file server
        assertEquals(camera.baseUrl() + "CARDV/MOVIE/20240102_101112_0001.MP4", video.getUrl());
    }
}
