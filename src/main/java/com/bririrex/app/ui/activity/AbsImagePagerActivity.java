/*
 * Shows a swipeable full-screen gallery of image URLs passed in the launching intent, and leaves
 * loading each picture to the subclass through loadImage. ImagePagerAdapter inflates one PhotoView
 * page per URL and tags the page with that view, so teardown, touch-region checks and zoom resets
 * can find it, and it recycles bitmaps when pages leave. Tapping a photo switches between a hidden
 * state, with the action bar hidden and immersive mode on, and a shown state that hides itself
 * again after autoHideDelayMs through hideBarsTask posted on uiHandler. The current position and
 * the URL list survive recreation through onSaveInstanceState and onCreate.
 */
package com.bririrex.app.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import app.core.AppConfig;
import app.core.AppServices;
import app.welneria.ScreenUtils;
import app.ui3.WeakOwnerHandler;
import dialog.DialogFactory;
import dialog.InfoDialog;

import java.util.ArrayList;

import org.videolan.libvlc.Util;

/**
 * 抽象的图片查看器页面
 */
public abstract class AbsImagePagerActivity extends AbsMediaPageActivity implements PhotoViewPager.OnInterceptTouchListener,
        View.OnClickListener {

    protected PhotoViewPager viewPager;
    protected ArrayList<String> imageUrls;
    protected DisplayMetrics displayMetrics;
    private View rootView;
    private InfoDialog confirmDialog;
    private ActionBar actionBar = null;
    private View currentView = null;
    /**
     * Delay before shown bars hide again; with 6000, the action bar disappears six seconds after a
     * tap shows it, unless a page change restarts the count.
     */
    private long autoHideDelayMs = 6000;
    /**
     * True while the action bar is hidden; only setBarsVisible writes it, and toggleBars, the page
     * listener and the system UI listener read it to decide whether a hide timer applies.
     */
    private boolean barsHidden = false;
    /**
     * Last system UI visibility the listener handled; starting at -1 makes the first callback
     * always count, and later repeats of the same value are ignored.
     */
    private int lastSystemUiVisibility = -1;
    /**
     * Read from the "img_opt" extra with default 0 and kept for subclasses; it is not restored
     * from saved state.
     */
    protected int displayOption = 0;
    /**
     * Here it only carries hideBarsTask, since handleMessage is empty; onDestroy calls cancelAll
     * on it after teardown.
     */
    public WeakOwnerHandler<AbsImagePagerActivity> uiHandler = new WeakOwnerHandler<AbsImagePagerActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Builds one page per entry of imageUrls, and getCount reads that list directly, so the list
     * must be non-null before the adapter is set.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        ImagePagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            Object item = view.getTag();
            // A page's bitmap is recycled only if it exists, is not yet recycled and
            // shouldRecycleBitmaps allows it; release runs in every case, and the view is removed
            // from the pager last.
            if ((item != null) && (item instanceof PhotoView)) {
                PhotoView photoView = (PhotoView) item;
                if ((photoView.getPhoto() != null) && (!photoView.getPhoto().isRecycled())) {
                    if (shouldRecycleBitmaps()) {
                        photoView.getPhoto().recycle();
                    }
                }
                photoView.release();
            }
            ((ViewPager) container).removeView(view);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        /** POSITION_NONE,使图片显示的时候,每张图片都会刷新一下 */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image, view, false);
            PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
            photoView.setMaxInitialScale(1f);
            photoView.setZoomable(true);
            photoView.setOnClickListener(toggleClickListener);

            // An OutOfMemoryError while loading is caught after a gc request, so the page is still
            // added, possibly without its picture, and the gallery keeps running.
            try {
                loadImage(imageUrls.get(position), photoView);
            } catch (OutOfMemoryError e) {
                System.gc();
            }

            // The tag links the page to its PhotoView; destroyItem, onDestroy, getTouchRegion and
            // setPrimaryItem all read it back.
            imageLayout.setTag(photoView);
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // When the primary page changes, the previous page's zoom is reset, so returning to it
            // shows the whole image; currentView then tracks the page that getTouchRegion
            // inspects.
            if ((currentView != null) && (currentView != object) && (currentView.getTag() != null)
                    && (currentView.getTag() instanceof PhotoView)) {
                ((PhotoView) currentView.getTag()).resetZoom();
            }
            currentView = (View) object;
        }

        @Override
        public void startUpdate(View container) {
        }

    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public PhotoViewPager.TouchRegion getTouchRegion(float x, float y) {
        // Combines the current PhotoView's left and right tests: a point in both regions gives
        // BOTH, a point in one gives LEFT or RIGHT, and with no current page both stay false and
        // the result is NONE.
        boolean left = false, right = false;
        if (currentView != null) {
            left = ((PhotoView) currentView.getTag()).inLeftRegion(x, y);
            right = ((PhotoView) currentView.getTag()).inRightRegion(x, y);
        }
        if (left) {
            if (right) {
                return PhotoViewPager.TouchRegion.BOTH;
            }
            else {
                return PhotoViewPager.TouchRegion.LEFT;
            }
        }
        else {
            if (right) {
                return PhotoViewPager.TouchRegion.RIGHT;
            }
            else {
                return PhotoViewPager.TouchRegion.NONE;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_activity_pager_layout);

        displayMetrics = ScreenUtils.getDisplayMetrics(this);

        rootView = findViewById(R.id.root);
        // The launching intent must carry extras holding the "imgs_extr" list; "img_pos" picks the
        // first page shown and defaults to 0.
        Bundle bundle = getIntent().getExtras();
        int pagerPosition = bundle.getInt("img_pos", 0);
        imageUrls = bundle.getStringArrayList("imgs_extr");
        displayOption = bundle.getInt("img_opt", 0);

        // After recreation, the saved position and list replace the intent values, so the user
        // returns to the page they left.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt("STATE_POSITION");
            imageUrls = savedInstanceState.getStringArrayList("STATE_URLS");
        }

        actionBar = getSupportActionBar();
        applyActionBarTheme();
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setOnPageChangeListener(pageChangeListener);

        viewPager.setOnInterceptTouchListener(this);
        // Runs after the adapter is attached, so the position is applied against the loaded list.
        viewPager.setCurrentItem(pagerPosition);

        confirmDialog = DialogFactory
                .createMessageDialog(this, getString(R.string.album_con_confirm_delete_file));
        // Lets the user dismiss the delete-confirmation dialog.
        confirmDialog.cancelable = true;

        // The visibility listener is attached only when the same check used in setBarsVisible
        // passes, so both sides agree on whether system UI flags are in play.
        if ((Util.isICSOrLater()) && (ScreenUtils.hasSystemUiSupport())) {
            VLog.v("AbsImagePagerActivity", "set setOnSystemUiVisibilityChangeListener.");
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (lastSystemUiVisibility == visibility) {
                        return;
                    }

                    if ((visibility == 0) && (barsHidden)) {
                        // System bars came back while the local bars are hidden: restart the auto-hide timer.
                        cancelAutoHide();
                        scheduleAutoHide();
                    }

                    lastSystemUiVisibility = visibility;
                }
            });

        }
        isAutoGrivate = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pages still attached to the pager are torn down with the same recycle and release steps
        // as destroyItem before all views are removed.
        if (viewPager != null) {
            viewPager.destroyDrawingCache();
            int count = viewPager.getChildCount();
            PhotoView photoView;
            Object item;
            for (int i = 0; i < count; i++) {
                View v = viewPager.getChildAt(i);
                item = v.getTag();
                if ((item != null) && (item instanceof PhotoView)) {
                    photoView = (PhotoView) item;
                    if ((photoView.getPhoto() != null) && (!photoView.getPhoto().isRecycled())) {
                        if (shouldRecycleBitmaps()) {
                            photoView.getPhoto().recycle();
                        }
                    }
                    photoView.release();
                }
            }
            viewPager.removeAllViews();
            viewPager = null;
        }
        // Nulling rootView and cancelling the handler keep any later bar change away from views
        // that are being torn down.
        rootView = null;
        uiHandler.cancelAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onPageChanged(int position) {
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            onPageChanged(position);
            // The timer restarts on a page change only while the bars are shown, so each swipe
            // keeps them up for another full delay.
            if (!barsHidden) {
                cancelAutoHide();
                scheduleAutoHide();
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleBars();
        }
    };
    /**
     * Passing true to setBarsVisible hides the action bar and enables immersive mode, so when the
     * delay ends this task hides the bars.
     */
    private Runnable hideBarsTask = new Runnable() {
        @Override
        public void run() {
            setBarsVisible(true, true);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts with the bars hidden and no hide timer pending.
        setBarsVisible(true, false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate under the same keys.
        bundle.putInt("STATE_POSITION", viewPager.getCurrentItem());
        bundle.putStringArrayList("STATE_URLS", imageUrls);
    }

    /**
     * set action bar background
     */
    private void applyActionBarTheme() {
        // The theme colour is set only when the resource updater's autoRefresh is on and the
        // product type matches that one value.
        if (AppServices.getInstance().resourceUpdater.autoRefresh) {
            if (AppConfig.productType == AppConfig.ProductType.DDPai) {
                actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this,R.color.theme_menu_color));
            }
        }
    }

    private void cancelAutoHide() {
        uiHandler.removeCallbacks(hideBarsTask);
    }

    private void scheduleAutoHide() {
        // Removing first keeps at most one hide task pending, so repeated calls only push the
        // deadline back.
        uiHandler.removeCallbacks(hideBarsTask);
        uiHandler.postDelayed(hideBarsTask, autoHideDelayMs);
    }

    protected void setActionBarTitle(String title) {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        // A title that StringUtils.isEmpty reports as empty is shown as a blank title.
        if (StringUtils.isEmpty(title)) {
            actionBar.setTitle("");
        }
        else {
            actionBar.setTitle(title);
        }
    }

    /**
     * Subclasses fill imageView for url; instantiateItem calls it once for each new page and
     * catches an OutOfMemoryError it throws.
     */
    protected abstract void loadImage(String url, final PhotoView imageView);

    /**
     * Passing true hides the action bar, turns on immersive mode where supported and cancels any
     * timer; passing false reverses that and starts the hide timer if scheduleHide is set.
     * barsHidden copies the argument, so it is true exactly while the bars are hidden.
     */
    protected void setBarsVisible(boolean visible, boolean scheduleHide) {
        // Returns early once onDestroy has cleared rootView, which also covers a hide task that
        // fires late.
        if (rootView == null) {
            return;
        }
        barsHidden = visible;
        if (visible) {
            actionBar.hide();
            if ((Util.isICSOrLater()) && (ScreenUtils.hasSystemUiSupport())) {
                ScreenUtils.setImmersive(this, viewPager, true, true);
            }
            cancelAutoHide();
        }
        else {
            if ((Util.isICSOrLater()) && (ScreenUtils.hasSystemUiSupport())) {
                ScreenUtils.setImmersive(this, viewPager, false, true);
            }
            actionBar.show();
            if (scheduleHide) {
                scheduleAutoHide();
            }
        }
    }

    /**
     * Consulted by both destroyItem and onDestroy; a subclass can return false to keep bitmaps
     * alive when pages go away.
     */
    protected boolean shouldRecycleBitmaps() {
        return true;
    }

    public void toggleBars() {
        // From hidden, this shows the bars and schedules the auto-hide; from shown, it hides them
        // at once.
        setBarsVisible(!barsHidden, true);
    }

}
