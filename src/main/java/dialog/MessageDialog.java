package dialog;

import android.content.Context;

/**
 * The two-button message dialog that DialogFactory.createMessageDialog makes.
 */
public class MessageDialog extends InfoDialog {

    public interface ClickListener {
        void onClick();
    }

    public MessageDialog(Context context, String message, int width, int height) {
        super(context, message, width, height);
    }
}
