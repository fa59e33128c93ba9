/*
 * Shows one of four load states by toggling a status image and a progress bar inflated from a
 * layout. NORMAL shows only the progress bar; the other three states show the image with a
 * drawable chosen for that state. The starting state can come from the xml attribute status, which
 * is read before initView so that setStatus applies it once the views exist.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cam.pelnoren_app.R;

public class VLoadStatusView extends FrameLayout {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_NORMAL = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISH = 3;

    private ImageView statusImage;
    private ProgressBar progressBar;

    private int status = STATUS_NONE;

    public VLoadStatusView(Context context) {
        super(context);
        initView(context);
    }

    public VLoadStatusView(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VLoadStatusView);
        // Keeps STATUS_NONE when the attribute is absent.
        status = array.getInt(R.styleable.VLoadStatusView_status, status);
        array.recycle();
        initView(context);

    }

    void initView(Context context) {
        inflate(context, R.layout.widget_load_status_layout, this);
        statusImage = (ImageView)findViewById(R.id.status_img);
        progressBar = (ProgressBar)findViewById(R.id.status_bar);
        setStatus(status);
    }

    /**
     * Any value other than the four constants returns early, leaving both the field and the views
     * unchanged.
     */
    public void setStatus(int status) {
        if(status == STATUS_NONE || status == STATUS_NORMAL
                || status == STATUS_ERROR || status == STATUS_FINISH){
            this.status = status;
        }else {
            return;
        }

        switch (status){
            case STATUS_NONE:
                statusImage.setImageResource(R.drawable.load_status_none);
                statusImage.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                break;
            case STATUS_NORMAL:
                statusImage.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                break;
            case STATUS_ERROR:
                statusImage.setImageResource(R.drawable.load_status_error);
                statusImage.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                break;
            case STATUS_FINISH:
                statusImage.setImageResource(R.drawable.load_status_finish);
                statusImage.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                break;
        }
    }
}
