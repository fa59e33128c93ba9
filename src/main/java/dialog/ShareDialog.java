/*
 * Builds a bottom-anchored share dialog for one device, showing whether it is shared with friends
 * and open to strangers. It reads share flags from the device's vod record and can query the vod
 * service in the background. A small handler reacts to message 1 by marking the device shared,
 * refreshing the icons and broadcasting a share-state change. Construction order matters: views
 * are inflated first, then the description and state refresh, then the content is installed and
 * listeners are bound. The mobile-network flag of the device hides the third-party share section.
 */
package dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.device2.DeviceManager2;
import app.ui3.WeakOwnerHandler;
import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.switcher.Switch;

public class ShareDialog extends DialogBase {

    private Context context;
    private TextView shareLink;
    private Switch strangerSwitch;
    private LinearLayout weixinFriendButton;
    private LinearLayout weixinCirclesButton;
    private LinearLayout weiboButton;
    private RelativeLayout notAllowShareLayout;
    private ImageView stateIcon;
    private ImageView strangerIcon;
    private ImageView weixinIcon;
    private ImageView weixinCircleIcon;
    private ImageView weiboIcon;
    private RelativeLayout thirdContent;
    private VodService vodService;
    private Device cameraInfo;
    private String shareImgPath;
    private View contentView;
    /**
     * Seconds passed to the base dismissAfter each time show is called.
     */
    private int displaySeconds =90;

    public ShareDialog(Context context, Device camera) {
        super(context, "share_camera_to_friend");
        // On message 1 it sets vodDevice.isShared, re-runs refreshShareState and notifies the vod
        // manager with APP_SHARE_STATE_CHANGE and a null payload.
        new WeakOwnerHandler<ShareDialog>(this) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    ShareDialog.this.cameraInfo.vodDevice.isShared = true;
                    ShareDialog.this.refreshShareState();
                    AppServices.getInstance().vodManager.notifyMessage(MsgIds.APP_SHARE_STATE_CHANGE, (Object) null);
                }
            }
        };
        this.context = context;
        // Base-class flag, set before the views are built.
        cancelable = true;
        this.cameraInfo = camera;
        DeviceManager2 deviceManager = AppServices.getInstance().deviceManager;
        vodService = AppServices.getInstance().vodManager;

        // 设置Dialog的显示样式
        Window window = getWindow();
        // Anchors the window to the bottom edge and applies the mystyle animation style.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);

        // Must precede setSize, which installs contentView, and refreshShareState, whose
        // post-execute step writes to these views.
        initViews();
        updateShareDescription();
        refreshShareState();

        // 设置横向占满屏幕
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        bindClickListeners();
    }

    private void initViews() {
        // 初始化View控件
        contentView = getLayoutInflater().inflate(R.layout.dialog_share_camera, null);
        shareLink = (TextView)contentView.findViewById(R.id.cancel_friends_share_Link);
        strangerSwitch = (Switch)contentView.findViewById(R.id.allow_stranger_switch);
        weixinFriendButton = (LinearLayout)contentView.findViewById(R.id.weixin_friend_button);
        weixinCirclesButton =(LinearLayout)contentView.findViewById(R.id.weixin_friend_circles_button);
        weiboButton = (LinearLayout)contentView.findViewById(R.id.weibo_friends_button);
        notAllowShareLayout = (RelativeLayout)contentView.findViewById(R.id.not_allow_share_friends_rl);
        thirdContent =(RelativeLayout)contentView.findViewById(R.id.third_content);

        stateIcon = (ImageView)contentView.findViewById(R.id.state_icon);
        strangerIcon = (ImageView)contentView.findViewById(R.id.state_stranger_icon);
        weixinIcon= (ImageView)contentView.findViewById(R.id.winxin_frds_icon);
        weixinCircleIcon = (ImageView)contentView.findViewById(R.id.weixin_frds_circle_icon);
        weiboIcon = (ImageView)contentView.findViewById(R.id.weibo_share_icon);

        // Mobile-network devices hide the third-party share section; others show it.
        if(cameraInfo.isMobileNetwork()) {
            thirdContent.setVisibility(View.GONE);
        } else {
            thirdContent.setVisibility(View.VISIBLE);
        }
    }

    private void updateShareDescription() {
        shareImgPath = cameraInfo.getShowName();
        VLog.d("VDialog", "shareImgPath:"+shareImgPath);
        String title;
        String content;
        Resources res =context.getResources();
        // Picks the title and description string pair by network type.
        if(cameraInfo.isMobileNetwork()){
            title = res.getString(R.string.camera_2G_share_title);
            content = res.getString(R.string.camera_2G_share_des);
        }else{
            title = res.getString(R.string.camera_4G_share_title);
            content = res.getString(R.string.camera_4G_share_des);
        }
    }

    private void bindClickListeners() {
        // 设置监听事件
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    default:
                        break;
                }
            }
        };
        shareLink.setOnClickListener(listener);
        weixinFriendButton.setOnClickListener(listener);
        weixinCirclesButton.setOnClickListener(listener);
        weiboButton.setOnClickListener(listener);
        strangerSwitch.setOnClickListener(listener);

        final WeixinShareHandler weixinShareHandler = new WeixinShareHandler();
        final WeixinCircleShareHandler weixinCircleShareHandler = new WeixinCircleShareHandler();
        final WeiboShareHandler weiboShareHandler = new WeiboShareHandler();
    }

    private void refreshShareState() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Runs off the UI thread; a return code of 0 from queryShareState is treated as
                // shared.
                boolean shared = (vodService.queryShareState(ShareDialog.this.cameraInfo.vodDevice) ==0);
                return shared;
            }

            @Override
            protected void onPostExecute(final Boolean isShared) {
                // The UI follows the isShared and isPublic fields on vodDevice. When shared, it
                // shows an underlined cancel link built through Html.fromHtml.
                if (ShareDialog.this.cameraInfo.vodDevice.isShared) {
                    shareLink.setVisibility(View.VISIBLE);
                    String des = context.getResources().getString(R.string.device_cancel_share_camera);
                    String html = "<u>" + des + "</u>";
                    shareLink.setText(Html.fromHtml(html));
                    stateIcon.setImageResource(R.drawable.device_sharedlg_friends_nor);
                } else {
                    shareLink.setVisibility(View.GONE);
                    stateIcon.setImageResource(R.drawable.device_sharedlg_friends_gray);
                }
                // The switch state and the stranger icon both mirror isPublic.
                if (ShareDialog.this.cameraInfo.vodDevice.isPublic) {
                    strangerSwitch.setChecked(true);
                    strangerIcon.setImageResource(R.drawable.device_sharedlg_stranger_nor);
                } else {
                    strangerSwitch.setChecked(false);
                    strangerIcon.setImageResource(R.drawable.device_sharedlg_stranger_gray);
                }
            };
        });
    }

    public void setSize(int width, int height) {

        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }
    public void setFriendsShareEnabled(boolean shareable) {
        // True shows the restriction layout with gray icons; false hides it and uses the normal
        // icons.
        if(shareable) {
            notAllowShareLayout.setVisibility(View.VISIBLE);
            weixinIcon.setImageResource(R.drawable.weixin_friends_icon_gray);
            weixinCircleIcon.setImageResource(R.drawable.weixin_friends_circle_icon_gray);
            weiboIcon.setImageResource(R.drawable.weibo_gray_icon);
        } else {
            notAllowShareLayout.setVisibility(View.GONE);
            weixinIcon.setImageResource(R.drawable.weixin_friends_icon_nor);
            weixinCircleIcon.setImageResource(R.drawable.weixin_friends_circle_icon_nor);
            weiboIcon.setImageResource(R.drawable.weibo_nor_icon);
        }
    }

    private class WeixinShareHandler {

    }

    private class WeixinCircleShareHandler {

    }

    private class WeiboShareHandler {
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // Calls the base dismissAfter with 90 seconds, then enables the back key and outside
        // touches as ways to cancel.
        super.dismissAfter(displaySeconds);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

}
