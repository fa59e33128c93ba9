/*
 * Shows a full-width progress dialog for storage formatting, choosing a car-mode layout when the
 * app config asks for one. The constructor must inflate the views before sizing, because sizing
 * installs the inflated view as the dialog content. Callers then push progress values, which
 * update both the bar and a percent label.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppConfig;
import com.cam.pelnoren_app.R;

public class FormattingDialog extends DialogBase {
    /**
     * Upper bound for accepted progress values; values outside 0..maxProgress are dropped by
     * setProgress.
     */
    private int maxProgress = 100;
    private View contentView;
    private ProgressBar progressBar;
    private TextView percentView;
    public FormattingDialog(Context context, String tag) {
        super(context, tag);
        // Must run before setSize, which passes contentView to setContentView and would get null
        // otherwise.
        initViews();
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    private void initViews() {
        int resId = R.layout.dialog_sdcard_formatting_waiting;
        if (AppConfig.isCarMode()) {
            resId = R.layout.dialog_sdcard_formatting_waiting_car;
        }
        // Inflated without a parent, so the layout params come only from setSize.
        contentView = getLayoutInflater().inflate(resId, null);
        percentView = (TextView)contentView.findViewById(R.id.formatting_percent);
        progressBar = (ProgressBar)contentView.findViewById(R.id.formatting_bar);
    }
    
    /**
     * Can be called again later to re-apply the same content view with new width and height.
     */
    public void setSize(int width, int height) {
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }
    
    public void setProgress(int progress) {
        // Out-of-range input is ignored rather than clamped. For example, 42 sets the bar to 42
        // and shows "42%", while -1 or 101 leaves both views unchanged.
        if(progress < 0 || progress > maxProgress){
            return;
        }
        progressBar.setProgress(progress);
        percentView.setText(progress + "%");
    }
}
