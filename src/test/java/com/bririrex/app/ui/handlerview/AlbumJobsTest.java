package com.bririrex.app.ui.handlerview;

import static com.bririrex.app.ui.handlerview.AlbumScreens.cellView;
import static com.bririrex.app.ui.handlerview.AlbumScreens.names;
import static com.bririrex.app.ui.handlerview.AlbumScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.ImgFilterDoneActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.activity.ShareVideoFilterActivity;
import com.bririrex.app.ui.widget.seekbar.VideoCropSeekBar;
import com.bririrex.app.ui.activity.MainActivity;
import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import app.album.AlbumFragment;
import app.core.AppConfig;
import app.core.AppServices;
import app.events.VideoOperator;
import app.filter2.VintageFilterGroup;
import standin.GpuImageShadow;
import standin.ShareTarget;
import jp.co.cyberagent.android.gpuimage.GPUImage;

/** The album's jobs, from the home screen on, against the camera and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuImageShadow.class)
public class AlbumJobsTest {
    private final AlbumScreens s = new AlbumScreens();
    private File day1a, day1b, day2;

    @Before
    public void setUp() throws Exception {
        s.start();
        day1a = s.photo("N_20240101120005.jpg");
        day1b = s.photo("N_20240101130000.jpg");
        day2 = s.photo("N_20240102090000.jpg");
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private Activity albumTab(String page) {
        s.phone.launch(3000);
        s.phone.followTo(MainActivity.class, null);
        s.phone.tap("home_tab_album");
        s.phone.follow(500);
        s.phone.tap(page);
        return s.phone.follow(1500);
    }

    /** The newest photo opened in the viewer, its bar (which starts hidden) shown by a tap. */
    private void photoWithItsBar() {
        cellView(albumTab("Photos"), "N_20240102090000.jpg").performClick();
        s.phone.follow(1000);
        s.phone.tap("image");
        s.phone.follow(500);
    }

    @Test
    public void theAlbumListsThePhotosOnDiskByDayNewestFirst() {
        Activity home = albumTab("Photos");

        assertEquals(Arrays.asList("N_20240102090000.jpg", "N_20240101130000.jpg", "N_20240101120005.jpg"), names(home));
        assertTrue(s.phone.screen().contains("09:00:00 (tv_time)"));
    }

    @Test
    public void aPhotoOpensAndSwipesToTheNextAndBack() {
        Activity home = albumTab("Photos");
        cellView(home, "N_20240102090000.jpg").performClick();
        Activity pager = s.phone.follow(1000);

        assertTrue(pager instanceof ImagePagerActivity);
        assertEquals("N_20240102090000.jpg", ((AppCompatActivity) pager).getSupportActionBar().getTitle());
        s.phone.tap("image"); // a tap on the photo shows the bar the viewer hid
        s.phone.follow(500);
        assertTrue(((AppCompatActivity) pager).getSupportActionBar().isShowing());
        s.phone.drag("pager", "0.9,0.8->0.1"); // below the photo, above the bottom bar
        s.phone.follow(500);
        assertEquals("N_20240101130000.jpg", ((AppCompatActivity) pager).getSupportActionBar().getTitle());
        s.phone.drag("pager", "0.1,0.8->0.9");
        s.phone.follow(500);
        assertEquals("N_20240102090000.jpg", ((AppCompatActivity) pager).getSupportActionBar().getTitle());
    }

    @Test
    public void selectedPhotosAreDeleted() {
        s.phone.launch(3000);
        s.phone.followTo(MainActivity.class, null);
        s.phone.current().startActivity(new Intent(s.phone.app, AlbumThumbActivity2New.class).putExtra("file_list_key", -10));
        Activity album = s.phone.follow(1500);

        cellView(album, "N_20240101120005.jpg").performLongClick();
        cellView(album, "N_20240101130000.jpg").performClick();
        assertEquals(android.view.View.GONE, s.bottomMenu().findViewById(R.id.video_filter_btn_lay).getVisibility());
        s.bottomMenu().findViewById(R.id.file_delete_btn_lay).performClick();
        s.phone.tap("confirm_btn");
        s.phone.follow(2000);

        assertEquals(Arrays.asList("N_20240102090000.jpg"), names(album));
        assertFalse(day1a.exists());
        assertFalse(day1b.exists());
        assertTrue(day2.exists());
        assertNull(AppServices.getInstance().mediaScanManager.imageDao.findByPath(day1a.getAbsolutePath()));
    }

    @Test
    public void aFilteredPhotoIsSavedIntoTheAlbum() {
        photoWithItsBar();
        s.phone.tap("file_filter_btn_lay");
        s.phone.follow(1000);
        s.phone.tap("Vintage");
        waitFor(() -> GpuImageShadow.rendered != null, 3000);
        s.phone.menu("action_save_btn");
        Activity done = s.phone.follow(1000);

        assertTrue(GpuImageShadow.rendered instanceof VintageFilterGroup);
        assertTrue(done instanceof ImgFilterDoneActivity);
        String saved = done.getIntent().getStringExtra("save_img_url");
        assertTrue(saved, new File(saved).getName().startsWith("N_20240102090000_"));
        assertTrue(new File(saved).length() > 0);
        assertNotNull(AppServices.getInstance().mediaScanManager.imageDao.findByPath(saved));
    }

    @Test
    public void aPhotoIsHandedToTheSystemShare() {
        photoWithItsBar();
        s.phone.tap("file_share_btn_lay");
        s.phone.follow(500);
        s.phone.tap(ShareTarget.LABEL); // the phone's app that takes a shared file

        Intent shared = shadowOf(s.phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(ShareTarget.class.getName(), shared.getComponent().getClassName());
        assertEquals(Uri.parse("file://" + day2.getAbsolutePath()), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPhotoIsMadeAFavouriteAndBackInTheViewer() {
        photoWithItsBar();
        s.phone.tap("file_fave_btn_lay");
        s.phone.follow(500);

        assertTrue(AppServices.getInstance().mediaScanManager.imageDao.findByPath(day2.getAbsolutePath()).isFave);
        s.phone.tap("file_fave_btn_lay");
        s.phone.follow(500);
        assertFalse(AppServices.getInstance().mediaScanManager.imageDao.findByPath(day2.getAbsolutePath()).isFave);
    }

    @Test
    public void anEventAlbumCutsTheSelectedVideoAndLeavesThePhoto() throws Exception {
        s.photo("G_20240101110000.jpg");
        File video = s.video("G_20240101120000_10.mp4", 4096);
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 36), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        s.phone.launch(3000);
        s.phone.followTo(MainActivity.class, null);
        waitFor(() -> AppServices.getInstance().mediaScanManager.videoDao.queryByEventType(0).size() == 1, 5000);
        // the album of the event photos and videos together
        s.phone.current().startActivity(new Intent(s.phone.app, AlbumThumbActivity2New.class).putExtra("file_list_key", -30));
        Activity album = s.phone.follow(1500);

        cellView(album, "G_20240101120000_10.mp4").performLongClick();
        cellView(album, "G_20240101110000.jpg").performClick();
        s.bottomMenu().findViewById(R.id.video_filter_btn_lay).performClick();

        Intent crop = shadowOf(s.phone.app).getNextStartedActivity();
        assertEquals(ShareVideoCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Arrays.asList(video.getAbsolutePath()), Arrays.asList(crop.getStringArrayExtra("all_res_list")));
    }

    @Test
    public void aLocalVideoIsTrimmed() throws Exception {
        File video = s.video("20240101120000_0010.mp4", 4096);
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 36), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

        Activity home = albumTab("Videos");
        cellView(home, "20240101120000_0010.mp4").performLongClick();
        s.bottomMenu().findViewById(R.id.video_filter_btn_lay).performClick();
        ShareVideoCropActivity crop = (ShareVideoCropActivity) s.phone.follow(1500);
        // the cut bar shows the video's frames
        VideoCropSeekBar bar = crop.findViewById(R.id.videoCropSeekBar);
        waitFor(() -> bar.getCropThumbnailView().getChildCount() > 0, 5000);
        assertTrue(bar.getCropThumbnailView().getChildCount() > 0);
        // The stand-in decoder's frame of the cut, for its cover.
        String cutPath = VideoOperator.getCropVideoTargetName(video.getAbsolutePath(), 0, 2000);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(cutPath), 0,
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        crop.setCropStart(0);
        crop.setCropEnd(2000);
        crop.findViewById(R.id.share_video_next).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(s.phone.app).peekNextStartedActivity()) != null, 5000);

        assertEquals(ShareVideoFilterActivity.class.getName(), next[0].getComponent().getClassName());
        File cut = new File(next[0].getStringExtra("share_filter_crop_videopath"));
        assertEquals(cutPath, cut.getAbsolutePath());
        assertEquals(4096, cut.length());
        assertTrue(video.exists());

        // saved: the cut joins the album's videos beside the original
        ShareVideoFilterActivity filter = (ShareVideoFilterActivity) s.phone.followTo(ShareVideoFilterActivity.class, null);
        filter.findViewById(R.id.share_video_save_bt).performClick();
        waitFor(() -> AppServices.getInstance().mediaScanManager.videoDao.queryByType(new int[]{0}).size() == 2, 5000);
        s.phone.follow(500);
        // the album's video page lists what this query finds
        assertTrue(AppServices.getInstance().mediaScanManager.videoDao.queryByType(new int[]{0}).get(0).name.startsWith("f_video_"));
    }

    @Test
    public void theOldAlbumsMapTabStillShowsThePhotos() {
        s.phone.launch(3000);
        AppCompatActivity home = (AppCompatActivity) s.phone.followTo(MainActivity.class, null);
        AlbumFragment album = new AlbumFragment();
        home.getSupportFragmentManager().beginTransaction().add(R.id.home_fragment_container, album).commitNow();
        // the tab bar shows in the Chinese environment; the album has the photos' mode view alone
        AppConfig.chineseEnv = true;
        try {
            album.getCustomView().findViewById(R.id.custom_map_text).performClick();
        } finally {
            AppConfig.chineseEnv = false;
        }
        assertEquals(View.VISIBLE, ((ViewGroup) album.getView()).getChildAt(0).getVisibility());
    }
}
