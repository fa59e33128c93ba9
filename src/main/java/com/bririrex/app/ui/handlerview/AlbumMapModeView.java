/*
 * Shows a horizontal strip of image thumbnails and opens a full-screen pager when one is tapped.
 * The Bundle constructor runs initOptions at once, while the XML constructor leaves it to
 * setContainer, so albumManager and decodeOptions stay null until then. ImageAdapter builds rows
 * around ThumbHolder, whose VItemTask caches and decodes each thumbnail and then sets it on the
 * row's ImageView. All these tasks share one group name, which trimMemory destroys in one call.
 * Opening the pager also hides the strip.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.widget.VHorizontalListView;

import java.util.ArrayList;
import java.util.List;

import app.album.AbsFragment;
import app.album.AlbumFragment;
import app.core.AppServices;
import app.data.VImageDao;
import app.download2.MediaScanManager;
import app.media.ImageItem;
import app.media.MediaItem;
import app.ui3.WeakOwnerHandler;

public class AlbumMapModeView extends AbsHandlerView {
    private MediaScanManager      albumManager;
    private View                   hlistViewLayout;
    private VHorizontalListView horizontalList;
    private BitmapFactory.Options  decodeOptions;
    private ImageAdapter        adapter;
    private Context                viewContext;

    /**
     * refresh calls cancelAll on this handler and ignores any exception it throws.
     */
    public WeakOwnerHandler<AlbumMapModeView> presenter = new WeakOwnerHandler<AlbumMapModeView>(this) {
    };

    public AlbumMapModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.viewContext = context;
        // Inflating attaches album_handler_mapview to this view, which must happen before the
        // findViewById calls below can find anything.
        LinearLayout.inflate(context, R.layout.album_handler_mapview, this);

        hlistViewLayout    = findViewById(R.id.hlist_view_layout);
        horizontalList     = (VHorizontalListView) findViewById(R.id.horizontal_list_view);
        horizontalList.listView.setVerticalScrollBarEnabled(false);
        horizontalList.listView.setHorizontalScrollBarEnabled(false);

        adapter = new ImageAdapter();
        horizontalList.setAdapter(adapter);
    }

    public AlbumMapModeView(Context context, Bundle savedInstanceState) {
        super(context);
        this.viewContext = context;
        LinearLayout.inflate(context, R.layout.album_handler_mapview, this);

        hlistViewLayout    = findViewById(R.id.hlist_view_layout);
        horizontalList     = (VHorizontalListView) findViewById(R.id.horizontal_list_view);
        horizontalList.listView.setVerticalScrollBarEnabled(false);
        horizontalList.listView.setHorizontalScrollBarEnabled(false);

        adapter = new ImageAdapter();
        horizontalList.setAdapter(adapter);
        // Unlike the XML constructor, this one sets up the media manager and decode options
        // immediately.
        initOptions(savedInstanceState);
    }

    private void setupDefaults() {}

    private void initOptions(Bundle savedInstanceState) {
        albumManager = AppServices.getInstance().mediaScanManager;
        VImageDao mediaDao = albumManager.imageDao;
        int w = viewContext.getResources().getDimensionPixelSize(R.dimen.onroad_nearby_map_thumb_layout_w);
        int thumbW = viewContext.getResources().getDimensionPixelSize(R.dimen.onroad_nearby_map_thumb_img_w);
        decodeOptions = new BitmapFactory.Options();
        // Both dimensions take the same thumbnail image width from resources, so the options
        // describe a square thumbnail.
        decodeOptions.outHeight = thumbW;
        decodeOptions.outWidth = thumbW;
        decodeOptions.inPurgeable = true;
        setupDefaults();
    }

    @Override
    public void setContainer(AbsActionbarActivity containerA, AbsFragment containerF, Bundle savedInstanceState) {
        super.setContainer(containerA, containerF, savedInstanceState);
        AlbumFragment af = (AlbumFragment)containerF;
        // Views built from XML skip initOptions in their constructor and get albumManager and
        // decodeOptions only here; for the Bundle constructor this repeats the setup.
        initOptions(savedInstanceState);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void refresh() {
        // Exceptions from cancelAll are swallowed so a refresh never throws.
        try {
            presenter.cancelAll();
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void hideOverlay() {
        // Only a visible view hides its strip; a hidden one is left as it is.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        hlistViewLayout.setVisibility(GONE);
    }

    static class ThumbHolder {
        /**
         * Static, so every holder's task joins the same group and trimMemory can destroy all of
         * them at once.
         */
        public static String groupName = VItemTask.obtainGroupName();

        public VItemTask<MediaItem, Bitmap> loadTask = new VItemTask<MediaItem, Bitmap>(groupName) {

            @Override
            protected Bitmap doBackground(MediaItem data) {
                try {
                    // A null path returns null, so doPost shows the placeholder image.
                    if (data.path == null) {
                        return null;
                    }
                    // The file decoded is the item's cacheImgUrl, read after cacheThumb runs.
                    data.cacheThumb();
                    return BitmapFactory.decodeFile(data.cacheImgUrl);
                } catch (OutOfMemoryError ex) {
                    // Out of memory and other failures both fall through to return null, which
                    // also ends in the placeholder.
                    System.gc();
                } catch (Exception e) {
                    VLog.e("AlbumMapModeView", e);
                }
                return null;
            }

            @Override
            protected void doPost(Bitmap result) {
                // A null result covers every failure path above, so each failed load shows the
                // empty-cover drawable.
                if (result != null) {
                    thumbView.setImageBitmap(result);
                } else {
                    thumbView.setImageResource(R.drawable.album_folder_null_cover_img);
                }
            }
        };

        ImageView thumbView;
        MediaItem item;
        int position;
    }

    /**
     * Hlistview adapter
     *
     */
    class ImageAdapter extends VHorizontalListView.HorizontalAdapter implements View.OnClickListener {
        /**
         * Starts empty; getItem returns null for any position while it is.
         */
        List<ImageItem> items = new ArrayList<ImageItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items.isEmpty()) {
                return null;
            }
            // Once items is non-empty, a position outside the list throws from List.get.
            return items.get(position);
        }

        @Override
        public View getItemView(int position, View convertView) {
            ThumbHolder holder;
            // A new row gets a new holder as its tag and this adapter as its click listener; a
            // recycled row reuses both, so the holder's existing task is restarted with the new
            // item instead of a new task being made.
            if (convertView == null) {
                convertView = View.inflate(viewContext, R.layout.album_mapmode_listitem, null);
                holder = new ThumbHolder();
                convertView.setTag(holder);
                convertView.setOnClickListener(this);
                holder.thumbView = (ImageView)convertView.findViewById(R.id.content_img);
            } else {
                holder = (ThumbHolder)convertView.getTag();
            }

            // Position is set on each bind so a click on a recycled row opens the item it now
            // shows.
            holder.position = position;
            holder.item = (MediaItem)getItem(position);
            holder.loadTask.start(holder.item);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            ThumbHolder holder = (ThumbHolder)v.getTag();
            // Passes the whole list with the tapped index so the pager can move through every
            // item.
            startImagePager(items, holder.position);
        }
    }

    private void startImagePager(List<ImageItem> itemList, int curItemPos) {
        // Paths are copied in list order, so urls[i] matches item i; with three items and the
        // second tapped, three paths are sent with img_pos 1.
        String[] urls = new String[itemList.size()];
        for (int i = 0; i < itemList.size(); i++) {
            ImageItem item = itemList.get(i);
            urls[i] = item.path;
        }
        // viewContext must be an Activity, since it is cast to one below to start the pager with
        // request code 0.
        Intent intent = new Intent(viewContext, ImagePagerActivity.class);
        intent.putExtra("imgs_extr", urls);
        intent.putExtra("img_pos", curItemPos);
        ((Activity)viewContext).startActivityForResult(intent, 0);
        // 点击列表项目后隐藏横向列表
        hlistViewLayout.setVisibility(View.GONE);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    /** Nothing to keep: restoreState reads nothing back. */
    public void saveState(Bundle outState) {
    }

    /** Drops the thumbnail loads still pending. */
    public void trimMemory() {
        // Destroys every task in the shared thumbnail group, whichever holder started it.
        VItemTask.destroyTaskGroup(ThumbHolder.groupName);
    }
}
