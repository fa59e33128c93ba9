package com.bririrex.app.ui.handlerview;

import static com.bririrex.app.ui.handlerview.AlbumScreens.cellView;
import static com.bririrex.app.ui.handlerview.AlbumScreens.cells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.activity.MainActivity;
import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;


/** How the album groups its files by day, and the rules of its select mode. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {
    private final AlbumScreens s = new AlbumScreens();
    private String today;

    @Before
    public void setUp() throws Exception {
        s.start();
        today = "N_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "000001.jpg";
        s.photo(today);
        s.photo("N_20240101120005.jpg");
        s.photo("N_20240101130000.jpg");
        s.phone.launch(3000);
        s.phone.followTo(MainActivity.class, null);
        s.phone.current().startActivity(new Intent(s.phone.app, AlbumThumbActivity2New.class).putExtra("file_list_key", -10));
        s.phone.follow(1500);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void filesOfOneDayShareAHeaderAndTodayIsNamedSo() {
        List<AlbumListDisplay.ItemHolder> cells = cells(s.phone.current());

        assertEquals(today, cells.get(0).file.name);
        assertEquals("Today", cells.get(0).file.dayTitle);
        assertNotEquals(cells.get(0).file.dayIndex, cells.get(1).file.dayIndex);
        assertEquals(cells.get(1).file.dayIndex, cells.get(2).file.dayIndex);
        assertEquals(cells.get(1).file.dayTitle, cells.get(2).file.dayTitle);
    }

    @Test
    public void selectModeCountsTheTappedFilesAndLeavesEmpty() {
        Activity album = s.phone.current();
        TextView count = album.findViewById(R.id.custom_select_num);

        cellView(album, "N_20240101120005.jpg").performLongClick();
        assertEquals("1 selected", count.getText().toString());
        cellView(album, "N_20240101130000.jpg").performClick();
        assertEquals("2 selected", count.getText().toString());
        cellView(album, "N_20240101130000.jpg").performClick();
        assertEquals("1 selected", count.getText().toString());

        s.phone.tap("custom_select_all");
        assertEquals("3 selected", count.getText().toString());

        s.phone.back();
        AlbumListDisplay list = (AlbumListDisplay) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(list.isSelectMode());
        assertTrue(list.selectedFiles.isEmpty());
    }
}
