/*
 * Shows the album's folder entries in a two-column grid where each cell has a cover image, a name
 * and a file count, with names and covers loaded off the UI thread through VItemTask. Tapping a
 * cell opens that folder in AlbumThumbActivity, and a long press starts select mode for deleting
 * folders. The folder list comes from the scan manager's imageTask through refreshFolders, which
 * runs from hideOverlay or when msgArrival posts it to the UI handler. enterSelectMode starts an
 * ActionMode and shows the bottom menu; the ActionMode's destroy callback calls exitSelectMode,
 * and both work on the selectMode flag and the selectedFolders set. A confirmed delete copies the
 * selection, leaves select mode, then runs deleteFolders on a VRunnable and asks imageTask to
 * refresh.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity;
import com.bririrex.app.ui.activity.MainActivity;

import app.core.AppServices;
import dialog.BottomDialog;
import dialog.DialogFactory;
import dialog.InfoDialog;
import app.event.handler.EventListLoader;
import app.album.AbsFragment;
import app.album.AlbumFragment;
import app.media.MediaEntry;
import app.download2.MediaScanManager;
import app.service.MsgListener;
import app.track2.TrackManager;
import app.welneria.ToastUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class AlbumPhotosModeView extends AbsHandlerView implements MsgListener {
    private GridView folderGridView;

    /**
     * Set when select mode starts; updateTitle writes the selection count into it, and the delete
     * confirmation finishes it.
     */
    private ActionMode actionMode;

    /** 子目录列表 */
    private List<MediaEntry> folders;

    /** 空视图 */
    private View emptyView;

    /**
     * Pixel height given to every grid cell, computed once in computeCoverSize from the shorter
     * screen side.
     */
    public int coverSize = 0;

    /**
     * MessageFormat pattern that gets the number of selected folders as argument 0.
     */
    private String selectTitleFormat;

    private FolderAdapter folderAdapter;

    /**
     * Folders ticked in select mode; being a HashSet, adding a folder twice keeps one entry, and
     * membership follows MediaEntry's own equals and hashCode.
     */
    private HashSet<MediaEntry> selectedFolders;

    private BottomDialog bottomMenuDialog;

    /**
     * True between enterSelectMode and exitSelectMode; decides whether a tap toggles selection or
     * opens the folder.
     */
    private boolean selectMode = false;

    /**
     * Set when a tap starts AlbumThumbActivity and cleared only in hideOverlay, so further taps
     * before then open nothing.
     */
    private boolean clickLocked = false;

    /**
     * Tells exitSelectMode whether to ask imageTask to refresh; the delete path clears it because
     * it refreshes after deleting instead.
     */
    private boolean needsRefresh = true;
    private AlbumFragment handlerContainer;

    private MainActivity mainActivity;
    /**
     * Source of the folder list read by refreshFolders; initView points it at the scan manager's
     * imageTask.
     */
    private EventListLoader folderProvider;
    private MediaScanManager albumModel;
    private DisplayMetrics displayMetrics;
    private Context hostContext;
    // 存储列表项的相关引用
    public static class FolderViewHolder {
        /**
         * Shared by every holder, so all name and cover tasks are created under one group name.
         */
        public static String groupName = VItemTask.obtainGroupName();

        public MediaEntry   folder;

        public View      itemView;

        public ImageView coverImage;

        public ImageView selectTagImage;

        public TextView  nameText;

        public TextView  countText;

        /**
         * Looks up the folder's path in the background and shows it as the name; it reads the
         * holder's folder field, not the param given to start, so folder must be set before start
         * is called.
         */
        public VItemTask<MediaEntry, String> nameTask = new VItemTask<MediaEntry, String>(groupName) {
                                            @Override
                                            protected String doBackground(MediaEntry param) {
                                                return AppServices.getInstance().mediaScanManager.getMediaPath(folder.key);
                                            }

                                            @Override
                                            protected void doPost(String result) {
                                                setName(result);
                                            }
                                        };

        /**
         * Decodes the whole file at param.item.path with no downsampling; a missing path, an
         * OutOfMemoryError or any other exception yields null, which doPost turns into a
         * placeholder picture.
         */
        public VItemTask<MediaEntry, Bitmap> coverTask = new VItemTask<MediaEntry, Bitmap>(groupName) {

                                            @Override
                                            protected Bitmap doBackground(MediaEntry param) {
                                                Bitmap b = null;
                                                try {
                                                    if (param.item != null && !StringUtils.isEmpty(param.item.path)) {
                                                        b = BitmapFactory.decodeFile(param.item.path);
                                                    }
                                                } catch (OutOfMemoryError e) {
                                                    System.gc();
                                                } catch (Exception e) {
                                                    VLog.e("AlbumPhotosModeView", e);
                                                }
                                                return b;
                                            }

                                            @Override
                                            protected void doPost(Bitmap result) {
                                                if (result != null) {
                                                    coverImage.setImageBitmap(result);
                                                } else {
                                                    // Entry key -50 gets its own placeholder; every
                                                    // other folder without a decoded cover gets the
                                                    // empty-cover picture.
                                                    if(folder.key==-50) {
                                                        coverImage.setImageResource(R.drawable.album_photo_virtual_track_pic);
                                                    }else {
                                                        coverImage.setImageResource(R.drawable.album_folder_null_cover_img);
                                                    }
                                                }
                                            }
                                        };

        /**
         * A null or empty name falls back to the unknown-folder label, so the text is never left
         * blank.
         */
        public void setName(String name) {
            if (StringUtils.isEmpty(name)) {
                name = VApplication.getContext().getString(R.string.album_lable_folder_all_unknown);
            }
            nameText.setText(name);
        }
    };

    /**
     * The context is cast to MainActivity, so any other host context throws; hostContext and
     * mainActivity are set before initView because it uses both.
     */
    public AlbumPhotosModeView(Context ctx) {
        super(ctx);
        hostContext=ctx;
        mainActivity=(MainActivity) ctx;
        initView();
    }

    public AlbumPhotosModeView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        hostContext=ctx;
        mainActivity=(MainActivity) ctx;
        initView();
    }

    /**
     * Reads the folders field on every call, so replacing that list and notifying the adapter is
     * enough to show new content.
     */
    public class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null here, while getView indexes folders without a
            // range check.
            if (position < folders.size() && position >= 0) {
                return folders.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 这里介绍一种优化模式，在构造出convertView之后就通过setTag方法把holder存储到View里面， 当convertView不为空的时候就直接取出！
         * 比如：holder = (ViewHolder) convertView.getTag();
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles cells through the view tag: the holder and both click listeners are
            // attached only when a cell is first inflated, and the listeners find the holder again
            // through getTag.
            FolderViewHolder holder = null;
            View view = convertView;
            if (view == null) {
                holder = new FolderViewHolder();
                // 获取描述图片的视图
                view = View.inflate(hostContext, R.layout.album_griditem_folder_layout, null);
                holder.itemView = view.findViewById(R.id.root);
                holder.coverImage = (ImageView) view.findViewById(R.id.folder_cover_img);
                ImageView tagImage = (ImageView) view.findViewById(R.id.warn_tag_img);
                holder.selectTagImage=(ImageView) view.findViewById(R.id.select_tag_img);
                holder.nameText = (TextView) view.findViewById(R.id.folder_name_text);
                holder.countText = (TextView) view.findViewById(R.id.folder_file_num_text);
                view.setTag(holder);
                view.setOnLongClickListener(itemLongClickListener);
                view.setOnClickListener(itemClickListener);
            } else {
                holder = (FolderViewHolder) view.getTag();
            }
            // Every cell is forced to coverSize tall; new layout params are built only when the
            // item root has none.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, coverSize);
            }
            layoutParams.height = coverSize;
            holder.itemView.setLayoutParams(layoutParams);
            MediaEntry folder = folders.get(position);
            holder.folder = folder;
            // The tag must be reset on each bind because a recycled cell still shows the previous
            // folder's selection state.
            if(selectMode && selectedFolders.contains(folder)) {
                holder.selectTagImage.setVisibility(View.VISIBLE);
            }else {
                holder.selectTagImage.setVisibility(View.GONE);
            }
            // 处理alias，自定义的名字
            if (folder.key > 0) {
                holder.nameTask.start(folder);
            }else {
                String name = "";
                if (folder.key == -20) {
                    name = mainActivity.getString(R.string.album_lable_folder_all_video);
                } else if (folder.key == -10) {
                    name = mainActivity.getString(R.string.album_lable_folder_all_image);
                } else if (folder.key == -40) {
                    name = mainActivity.getString(R.string.album_lable_folder_all_fave);
                } else if (folder.key == -30) {
                    name = mainActivity.getString(R.string.album_lable_folder_all_warn);
                }else if (folder.key == -50) {
                    name = mainActivity.getString(R.string.mine_track);
                }
                holder.setName(name);
            }
            holder.countText.setText(String.valueOf(folder.count));
            // A cover is decoded only for folders with files; an empty folder shows the
            // empty-cover picture, swapped for the track picture when its key is -50.
            if (folder.count > 0) {
                holder.coverTask.start(folder);
            } else {
                holder.coverImage.setImageResource(R.drawable.album_folder_null_cover_img);
                if(folders.get(position).key==-50) {
                    holder.coverImage.setImageResource(R.drawable.album_photo_virtual_track_pic);
                }
            }
            return view;
        }
    };

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // In select mode a tap toggles the folder in selectedFolders and its tag; otherwise it
            // opens the folder only when it holds files, no earlier tap is pending and its key is
            // not -50.
            FolderViewHolder holder = (FolderViewHolder) view.getTag();
            if(selectMode) {
                if(selectedFolders.contains(holder.folder)) {
                    selectedFolders.remove(holder.folder);
                    holder.selectTagImage.setVisibility(View.GONE);
                }else {
                    selectedFolders.add(holder.folder);
                    holder.selectTagImage.setVisibility(View.VISIBLE);
                }
                updateTitle();
            } else if (holder.folder.count > 0) {
                if (clickLocked) {
                    return;
                }
                /* 进入相应的文件列表  */
               if(holder.folder.key!=-50) {
                    clickLocked = true;
                    Intent intent = new Intent();
                    intent.putExtra("file_list_key", holder.folder.key);
                    String title = "";
                    // Fixed entries take their resource label as title and positive keys their
                    // path from the scan manager; any other key sends an empty title.
                    if(holder.folder.key==-20) {
                        title=mainActivity.getString(R.string.album_lable_folder_all_video);
                    }else if(holder.folder.key==-10) {
                        title=mainActivity.getString(R.string.album_lable_folder_all_image);
                    }else if(holder.folder.key==-40) {
                        title=mainActivity.getString(R.string.album_lable_folder_all_fave);
                    }else if(holder.folder.key==-30) {
                        title=mainActivity.getString(R.string.album_lable_folder_all_warn);
                    }else if(holder.folder.key>0) {
                        title=albumModel.getMediaPath(holder.folder.key);
                    }
                    intent.putExtra("title_key", title);
                    intent.setClass(hostContext, AlbumThumbActivity.class);
                    hostContext.startActivity(intent);
                }
            }
        }
    };

    /**
     * Consumes the long press so no ordinary click follows it; enterSelectMode does the selecting
     * itself.
     */
    private OnLongClickListener itemLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            enterSelectMode(v);
            return true;
        }
    };

    /**
     * Drives the action bar shown during select mode; its menu_select item toggles select-all, and
     * the item's checked state decides which way it goes.
     */
    public class SelectModeCallback implements ActionMode.Callback{
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.comm_select_opt_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId()==R.id.menu_select) {
                int icoRid=R.drawable.comm_img_actionbar_checkall_not_nor;
                if(item.isChecked()) {
                    selectAll(false);
                    item.setChecked(false);
                    icoRid=R.drawable.comm_img_actionbar_checkall_not_nor;
                }else {
                    selectAll(true);
                    item.setChecked(true);
                    icoRid=R.drawable.comm_img_actionbar_checkall_nor;
                }
                item.setIcon(icoRid);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action bar by any route, including back, ends select mode through this
            // call.
            exitSelectMode();
        }
    };

    /**
     * Does nothing when already in select mode. It flags MainActivity, shows the bottom menu,
     * stops the thumbnailer and starts the action mode. The final performClick runs after
     * selectMode is true, so the long-pressed cell becomes the first selected folder and the title
     * shows a count of 1.
     */
    private void enterSelectMode(View view) {
        if (selectMode) {
            return;
        }
       mainActivity.onMsg(16908802, true);
        selectMode = true;
        bottomMenuDialog.scheduleShow();
        needsRefresh=true;
        if(AppServices.getInstance().mediaScanManager.thumbnailer!=null) {
            /** 选择模式下停止当前加载任务  */
            AppServices.getInstance().mediaScanManager.thumbnailer.stop();
        }
        actionMode=mainActivity.startSupportActionMode(new SelectModeCallback());
        view.performClick();
    }

    /**
     * Runs on the VRunnable thread and collects image and video records per selected key: -10 all
     * images, -20 all videos, -30 both types with event type 0, -40 both types flagged true,
     * positive keys both types by channel. Key -50 deletes every track instead and, when nothing
     * has been collected yet, sends message 196611 through the scan manager. Each folder's count
     * is set to 0, and all collected records are deleted in one deleteEntities call.
     */
    private void deleteFolders(Collection<MediaEntry> delFolders) {
        List entities = new ArrayList<>();
        for (MediaEntry folder : delFolders) {
            if(folder.key==-10) {
                entities.addAll(albumModel.imageDao.queryAll());
            }else if(folder.key==-20) {
                entities.addAll(albumModel.videoDao.queryAll());
            }else if(folder.key==-30) {
                entities.addAll(albumModel.imageDao.queryByEventType(0));
                entities.addAll(albumModel.videoDao.queryByEventType(0));
            }else if(folder.key==-40) {
                entities.addAll(albumModel.imageDao.queryAllByFlag(true));
                entities.addAll(albumModel.videoDao.queryAllByFlag(true));
            }else if(folder.key==-50){
                VLog.v("AlbumPhotosModeView", "doDeleteFolder KEY_ALL_TRACK");
                TrackManager trackManager = TrackManager.getDefault();
                for (Resfrag track : trackManager.getAllTracks()) {
                    trackManager.deleteTrack(track);
                }
                if(entities.isEmpty()){
                    albumModel.sendMessage(196611, null);
                }
            }else {
                entities.addAll(albumModel.imageDao.queryByChannel(folder.key));
                entities.addAll(albumModel.videoDao.queryByChannel((long) folder.key));
            }
            folder.count=0;
        }
        //删除这些列表对应的图片和视频
        albumModel.deleteEntities(entities);
        ToastUtils.showShort(R.string.album_msg_all_folder_deleted);
    }
    /**
     * 选择/取消全部子目录
     * @param check
     */
    private void selectAll(boolean check) {
        if (check) {
            for (MediaEntry folder : folders) {
                selectedFolders.add(folder);
            }
        } else {
            selectedFolders.clear();
        }
        updateTitle();
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * 退出选择模式
     */
    private void exitSelectMode() {
        mainActivity.onMsg(16908802, false);
        selectMode = false;
        bottomMenuDialog.dismiss();
        selectAll(false);
        if(needsRefresh) {
            /** 退出选择模式后重新加载  */
            AppServices.getInstance().mediaScanManager.imageTask.refresh();
        }
    }

    /**
     * Order matters here: folders must exist before the adapter is attached because getCount reads
     * it, and computeCoverSize needs mainActivity. The two addListener calls route the scan
     * manager's messages into msgArrival.
     */
    private void initView() {
        albumModel = AppServices.getInstance().mediaScanManager;
        folderProvider = albumModel.imageTask;
        folders = new ArrayList<MediaEntry>();
        inflate(hostContext, R.layout.album_handler_photo_grid, this);
        // 获取描述图片的视图
        folderGridView = (GridView) findViewById(R.id.folder_layout_girdView);
        // 设置图片列数
        folderGridView.setNumColumns(2);
        folderAdapter = new FolderAdapter();
        folderGridView.setAdapter(folderAdapter);
        // 不显示滚动条
        folderGridView.setVerticalScrollBarEnabled(false);
        folderGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        computeCoverSize();
        selectTitleFormat = hostContext.getString(R.string.comm_title_choice_nums);
        selectedFolders=new HashSet<MediaEntry>();
        initBottomMenu();
        albumModel.addListener(196611, this);
        albumModel.addListener(198657, this);
    }

    /**
     *  底部菜单弹出框
     */
    private void initBottomMenu() {
        View contentLay = inflate(getContext(), R.layout.album_folder_bottommenu_layout, null);
        bottomMenuDialog = new BottomDialog((Activity) hostContext, contentLay);
        contentLay.findViewById(R.id.root_detele_btn_lay).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if(selectedFolders.isEmpty()) {
                    ToastUtils.showShort(R.string.album_msg_select_zero);
                }else {
                    final InfoDialog dialog = DialogFactory.createMessageDialog(hostContext, hostContext.getString(R.string.album_con_confirm_delete_folder));
                    dialog.cancelable = true;
                    dialog.setConfirmClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // needsRefresh is cleared first and the selection is copied before
                            // exitSelectMode empties it. actionMode.finish then calls
                            // exitSelectMode a second time, which only repeats the clearing
                            // because needsRefresh is already false.
                            needsRefresh=false;
                            final HashSet<MediaEntry> delFolders = new HashSet<MediaEntry>();
                            delFolders.addAll(selectedFolders);
                            exitSelectMode();
                            /*退出actionbar   */
                            if(actionMode!=null) {
                                actionMode.finish();
                            }
                            dialog.dismiss();
                            new VRunnable("doDeleteFolder") {
                                @Override
                                public void vrun() {
                                    deleteFolders(delFolders);
                                    AppServices.getInstance().mediaScanManager.imageTask.refresh();
                                }
                            }.start();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Skipped while the view is hidden, and when imageTask returns the same list instance already
     * shown. The empty view is looked up and attached once. The adapter is invalidated before the
     * swap and notified after it.
     */
    private void refreshFolders() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        List<MediaEntry> entityListDat = folderProvider.getItems(true);
        if (folders == entityListDat) {
            return;
        }
        if (emptyView == null) {
            emptyView = findViewById(R.id.folder_layout_girdView_emptyview);
            emptyView.setVisibility(View.VISIBLE);
            folderGridView.setEmptyView(emptyView);
        }
        folderAdapter.notifyDataSetInvalidated();
        folders = entityListDat;
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * 计算截图视图的大小
     */
    private void computeCoverSize() {
        displayMetrics = getResources().getDisplayMetrics();
        int coverPadding = mainActivity.getResources().getDimensionPixelSize(R.dimen.album_folder_item_cover_padding);
        int horizontalSpacing = mainActivity.getResources().getDimensionPixelSize(R.dimen.album_folder_item_vertical_spacing);
        int minScreenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        coverSize = (minScreenWidth - horizontalSpacing * (2 - 1) - coverPadding * 2) / 2;
    }

    /**
     * Does nothing before an action mode has been started.
     */
    private void updateTitle() {
        if(actionMode!=null) {
            actionMode.setTitle(MessageFormat.format(selectTitleFormat, selectedFolders.size()));
        }
    }

    /**
     * Only unregisters this view from the scan manager, so later messages no longer reach
     * msgArrival; it does not reload the grid.
     */
    @Override
    public void refresh() {
        albumModel.removeListener(this);
    }

    @Override
    public void restoreState(Bundle savedState) {

    }

    @Override
    public void loadData() {

    }

    /**
     * Clears the click lock set when a folder was opened, then reloads the folder list.
     */
    @Override
    public void hideOverlay() {
        clickLocked = false;
        refreshFolders();
    }

    /**
     * The work is posted to the global UI handler because it touches views. Message 196611 is
     * ignored while MainActivity is not shown; otherwise it reloads the folder list. Message
     * 198657 only rebinds the cells. The method always returns false.
     */
    @Override
    public boolean msgArrival(int what, Object obj) {
        Handler handler=VApplication.getApplication().globalUiHanlder;
        switch (what) {
        case 196611:
            VLog.v("AlbumPhotosModeView", "AlbumPhotosModeView activity.isActivityShow() = "+mainActivity.isActivityShow());
            if(!mainActivity.isActivityShow()){
                return false;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshFolders();
                }
            });
            break;
            case 198657:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        folderAdapter.notifyDataSetChanged();
                    }
                });
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * The fragment is cast to AlbumFragment, so any other fragment type throws.
     */
    @Override
    public void setContainer(AbsActionbarActivity activity, AbsFragment fragment, Bundle savedState) {
        handlerContainer=(AlbumFragment) fragment;
    }
}
