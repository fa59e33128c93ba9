package dialog;

import android.content.Context;
import android.view.View;

import com.cam.pelnoren_app.R;

import app.device.Device;
import app.media.VideoItem;

/**
 * Asks which of the camera's streams a crop is cut from: streamType 0 is the main stream, 1 the
 * small one. Either choice closes the dialog and calls the confirm listener.
 */
public class StreamSelectDialog extends LoadingDialog {

    public interface OnConfirmListener {
        void onConfirm();
    }

    public int streamType = 0;
    private OnConfirmListener confirmListener;

    public StreamSelectDialog(Context context, VideoItem cropTask, Device device) {
        super(context, "stream_select_dlg");
        setButtonStyle(ButtonStyle.TWO_BUTTON_VIEW, true);
        setMessage(context.getString(R.string.core_stream_select));
        setButtonText(context.getString(R.string.core_stream_main));
        setCancelText(context.getString(R.string.core_stream_small));
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(0);
            }
        });
        setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(1);
            }
        });
    }

    private void choose(int type) {
        streamType = type;
        dismiss();
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }
}
