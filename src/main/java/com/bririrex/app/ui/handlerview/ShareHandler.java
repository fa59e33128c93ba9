/*
 * Shows a bottom popup grid of share options and runs the chosen one after login and account-lock
 * checks. getShareList builds the option list from feature flags and stores it in the static
 * shareList and in the adapter. The handler registers for GPS_STATE_CHANGE in its constructor and
 * rebuilds the list on each one, until refresh unregisters it. showShareDialog opens the popup
 * with a staggered slide-in and tints the status bar. The cancel button, a tap on the root view, a
 * lock rejection, a false share check and performShare all end in closeShareDialog, which
 * dismisses the popup and restores the theme color.
 */
package com.bririrex.app.ui.handlerview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.locale.LocaleFeatures;
import app.service.MsgListener;
import app.welneria.LoginChecker;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;
import app.ui2.CustomPopupWindow;
import app.ui2.ElasticEvaluator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShareHandler extends AbsHandlerView implements MsgListener{
    /**
     * Created on the constructing thread, so it posts to that thread's Looper; animateItemsIn uses
     * it for the delayed per-item reveals.
     */
    private Handler handler = new Handler();
    private Activity activity;
    private GridView gridView;
    private ImageView cancelButton;
    private View shareView;
    private CustomPopupWindow shareDialog;
    private ShareAdapter adapter;
    /**
     * Static, so all ShareHandler instances share it; each constructor call and each
     * GPS_STATE_CHANGE message replaces it. performShare reads this list rather than the
     * adapter's, so both must be replaced together.
     */
    private static ArrayList<ShareType> shareList;
    /**
     * One share option: typeId names the action whatever its grid position, while typeStringId and
     * typeImageId are the label and icon resource ids.
     */
    public static class ShareType {
        public int typeId;
        public int typeStringId;
        public int typeImageId;

        ShareType(int typeId, int typeStringId, int typeImageId) {
            this.typeId = typeId;
            this.typeStringId = typeStringId;
            this.typeImageId = typeImageId;
        }

        @Override
        public String toString() {
            return "VType [typeStringId=" + typeStringId + ", typeImageId=" + typeImageId + "]";
        }
    }

    public ShareHandler(Activity activity) {
        super(activity);
        // Registration happens before any view is built; refresh removes it.
        AppServices.getInstance().trackService.registerMsgListener(MsgIds.GPS_STATE_CHANGE, this);
        this.activity = activity;

        // The list must exist before the adapter below is created, because the adapter holds this
        // same list object.
        shareList = getShareList();

        shareView = View.inflate(activity, R.layout.onroad_share_handler, null);
        gridView = (GridView) shareView.findViewById(R.id.share_gridview);
        cancelButton = (ImageView) shareView.findViewById(R.id.cancle_btn);
        shareDialog = new CustomPopupWindow(activity, shareView);
        shareDialog.setBlurBackground(true);

        adapter = new ShareAdapter(shareList, 0);
        gridView.setAdapter(adapter);

        // Runs last because the listeners need cancelButton, shareView and shareDialog to be set
        // already.
        bindClickListeners();
    }

    /**
     * The grid adapter is also the click listener for every item view it inflates. Each view's tag
     * holds its ItemHolder, so a click can find the position it currently shows.
     */
    public class ShareAdapter extends BaseAdapter implements View.OnClickListener {
        HashSet<ItemHolder> holders = new HashSet<ItemHolder>();
        List<ShareType> types;
        /**
         * Only the item at this position gets an enabled icon; getSelectType reads it too.
         */
        int selectedIndex = 0;

        public ShareAdapter(List<ShareType> types, int selectedIndex) {
            this.types = types;
            this.selectedIndex = selectedIndex;
        }

        //执行分享操作
        public void performShare(View view) {
            // getView rewrites the holder's position on every bind, so a recycled view reports the
            // item it currently shows.
            int curIndex = ((ItemHolder)view.getTag()).position;
            // Matches on typeId, not position, because turned-off features drop entries and shift
            // positions. With trace and exposure off, create-active sits at index 2 but keeps
            // typeId 4.
            if (shareList.get(curIndex).typeId == 4) {//创建活动
                if (hasTemporaryContact()) {
                    onAccountReady();
                } else {
                    onContactMissing();
                }
            }
            // Runs for every type, so the dialog closes even when no branch above acted.
            closeShareDialog();
        }

        public void setShareList(List<ShareType> types) {
            this.types = types;
        }

        @Override
        public ShareType getItem(int position) {
            // Returns null for a null list or an out-of-range position instead of throwing.
            if (types != null && position >= 0 && types.size() > position) {
                return types.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return types == null ? 0 : types.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new item view only when there is none to recycle and caches its views in an
         * ItemHolder set as the tag; recycled views only rebind position, text and icon.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            if (convertView == null) {
                holder = new ItemHolder();
                holder.itemView = View.inflate(context, R.layout.item_share_layout, null);
                holder.label = (TextView) holder.itemView.findViewById(R.id.txt_type_item);
                holder.icon = (ImageView) holder.itemView.findViewById(R.id.img_type_item);
                convertView = holder.itemView;
                convertView.setTag(holder);
                convertView.setOnClickListener(this);
                holders.add(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            holder.position = position;
            holder.icon.setEnabled(position == selectedIndex);
            holder.label.setText(getItem(position).typeStringId);
            holder.icon.setImageResource(getItem(position).typeImageId);
            return convertView;
        }

        /**
         * Hands the action to ShareUtils.checkAndShare with a login callback; when that call
         * returns false, the dialog is closed here.
         */
        @Override
        public void onClick(final View view) {
            LoginChecker.LoginCallback callback = new LoginChecker.LoginCallback() {
                @Override
                public void onResult(boolean isLogin) {
                    // A locked account gets a toast and no share. The toast is the lock message
                    // formatted into limt_error_tip when that message is non-empty, otherwise the
                    // generic limit string.
                    if (AppServices.getInstance().accountService.isAccountLocked()) {
                        if (!StringUtils.isEmpty(AppServices.getInstance().accountService.getLockMessage())) {
                            ToastUtils.showLong(MessageFormat.format(getString(R.string.limt_error_tip),
                                AppServices.getInstance().accountService.getLockMessage()));
                        } else {
                            ToastUtils.showLong(R.string.account_share_commit_limt_error);
                        }
                        closeShareDialog();
                    } else {
                        performShare(view);
                    }
                }
            };
            if (!ShareUtils.checkAndShare(activity, callback)) {
                closeShareDialog();
                return;
            }
        }

        class ItemHolder {
            View itemView;
            TextView label;
            ImageView icon;
            int position;
        }
    }

    //动画效果
    private void animateItemsIn(final ViewGroup container) {
        // The popup is shown first, then the loop is posted to the container so it runs after the
        // grid has laid out its children.
        shareDialog.showAtBottom();
        container.post(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < container.getChildCount(); i++) {
                    final View child = container.getChildAt(i);
                    // Every child except one with the cancel button id is hidden now and revealed
                    // later.
                    if (child.getId() != R.id.cancle_btn) {
                        child.setVisibility(View.INVISIBLE);
                        // Each child is revealed i * 50 ms later, so the third child (i = 2)
                        // starts at 100 ms and the items cascade in order.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                child.setVisibility(View.VISIBLE);
                                // Slides the child from 600 px below its place up to 0 over 300
                                // ms, with the motion shaped by an ElasticEvaluator set to
                                // progress 150.
                                ValueAnimator anim = ObjectAnimator.ofFloat(child, "translationY",
                                    new float[] { 600, 0 });
                                anim.setDuration(300);
                                ElasticEvaluator evaluator = new ElasticEvaluator();
                                evaluator.setProgress(150);
                                anim.setEvaluator(evaluator);
                                anim.start();
                            }
                        }, i * 50);

                    }
                }
            }
        });
    }

    private void onAccountReady(){
    }

    /**
     * Picture and video are always added. Trace, exposure and create-active are added only when
     * their locale or config check passes, so positions vary while typeIds stay 0 to 4.
     */
    private static ArrayList<ShareType> getShareList() {
        ArrayList<ShareType> types = new ArrayList<ShareType>();
        ShareType type0 = new ShareType(0, R.string.share_picture_title, R.drawable.onroad_share_pic);
        ShareType type1 = new ShareType(1, R.string.share_video_title, R.drawable.onroad_share_video);
        ShareType type2 = new ShareType(2, R.string.share_trace_title, R.drawable.onroad_share_track);
        ShareType type3 = new ShareType(3, R.string.share_exposure_title, R.drawable.onroad_share_report);
        ShareType type4 = new ShareType(4, R.string.create_active, R.drawable.onroad_share_active);
        types.add(type0);
        types.add(type1);
        if (LocaleFeatures.isCustomFeatureEnabled(null)) {
            types.add(type2);
        }
        if (LocaleFeatures.isSimplifiedChinesePartnerEdition(null)) {
            types.add(type3);
        }
        if (AppConfig.isCreateActiveEnabled()) {
            types.add(type4);
        }
        return types;
    }


    //临时联系人是否非空
    private boolean hasTemporaryContact() {
        return !StringUtils.isEmpty(AppServices.getInstance().accountService.getCurrentUser().getTemporaryContact());
    }

    private void onContactMissing(){
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {}

    /**
     * Unregisters from GPS_STATE_CHANGE, so after this call the share list no longer rebuilds.
     */
    @Override
    public void refresh() {
        AppServices.getInstance().trackService.unregisterMsgListener(this);
    }

    /**
     * Returns the option at the adapter's selectedIndex (0 from the constructor), or null when the
     * list is too short.
     */
    public ShareType getSelectType(){
        return adapter.getItem(adapter.selectedIndex);
    }

    /**
     * The activity must be an AbsActionbarActivity or the cast throws; this restores the color
     * that showShareDialog replaced.
     */
    public void closeShareDialog(){
        shareDialog.dismiss();
        ((AbsActionbarActivity)activity).changeStatusBarColor(R.color.comm_theme_color);
    }

    public void bindClickListeners(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShareDialog();
            }
        });
        shareView.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShareDialog();
            }
        });
    }

    public boolean isShareShowing(){
        return shareDialog.isShowing();
    }

    /**
     * Animates the grid's children in and sets the status bar to white_alpha59 while the popup is
     * open.
     */
    public void showShareDialog(){
        animateItemsIn(gridView);
        ((AbsActionbarActivity)activity).changeStatusBarColor(R.color.white_alpha59);
    }

    @Override
    public void hideOverlay() {
    }

    @Override
    public void loadData() {
    }

    /**
     * On GPS_STATE_CHANGE, re-runs the feature checks, swaps the new list into both shareList and
     * the adapter, and redraws the grid. It returns false for every message.
     */
    @Override
    public boolean msgArrival(int what, Object obj) {
        if (what == MsgIds.GPS_STATE_CHANGE) {
            ArrayList<ShareType> list = getShareList();
            shareList = list;
            adapter.setShareList(list);
            adapter.notifyDataSetChanged();
        }
        return false;
    }

}
