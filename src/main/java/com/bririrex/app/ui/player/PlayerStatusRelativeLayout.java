/*
 * Status overlay that shows a recording icon with a frame animation and an optional warning text.
 * Each method looks up its child view by id on every call, so the layout must contain those ids.
 * startRecordAnimation requires the record icon's background to be an AnimationDrawable.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import app.device.Device;

/**
 * 播放
 */
public class PlayerStatusRelativeLayout extends RelativeLayout {

    public PlayerStatusRelativeLayout(Context context) {
        super(context);
    }

    public PlayerStatusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerStatusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void startRecordAnimation(final Device device) {
		RelativeLayout playerStatusLayout = (RelativeLayout) findViewById(R.id.status_view);
	
		ImageView statusImage = (ImageView) findViewById(R.id.record_stauts_img);
		// The cast throws if the icon's background is any drawable other than an
		// AnimationDrawable.
		AnimationDrawable frameAnimation = (AnimationDrawable)statusImage.getBackground();
		frameAnimation.start();
	
	}

    public void setRecordIconVisible(boolean visible) {
        ImageView statusImage = (ImageView) findViewById(R.id.record_stauts_img);
        statusImage.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setWarnInfo(boolean show, String info) {
        TextView warnInfoView = (TextView) findViewById(R.id.warn_stauts_info);
        if(show){
            warnInfoView.setText(info);
            warnInfoView.setVisibility(VISIBLE);
        }else{
            // Hiding also empties the text, so the old warning is not kept in the view.
            warnInfoView.setText("");
            warnInfoView.setVisibility(GONE);
        }
    }

}
