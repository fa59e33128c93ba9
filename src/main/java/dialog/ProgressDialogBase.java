package dialog;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

/**
 * Dialog with a title, a progress bar and a progress text.
 */
public class ProgressDialogBase extends DialogBase {
    private final View contentView;
    private final ProgressBar progressBar;
    private final TextView progressText;

    public ProgressDialogBase(Context context, int max, String title) {
        super(context, "progress_dlg");
        contentView = View.inflate(context, R.layout.dialog_progress_base, null);
        ((TextView) contentView.findViewById(R.id.progress_dialog_title)).setText(title);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_dialog_bar);
        progressText = (TextView) contentView.findViewById(R.id.progress_dialog_text);
        progressBar.setMax(max);
        setContentView(contentView);
    }

    public void setSize(int width, int height) {
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    /** The bar at progress before anything is counted; the text stays. */
    public void onProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgress(int progress, String text) {
        progressBar.setProgress(progress);
        progressText.setText(text);
    }

    /**
     * "current / total" in readable sizes, for example "1.20 MB / 3.40 MB".
     */
    protected String formatProgress(long total, long current) {
        return Formatter.formatFileSize(ownerContext, current) + " / " + Formatter.formatFileSize(ownerContext, total);
    }
}
