/*
 * Dialog whose show and dismiss catch and log any exception instead of throwing it, and which is
 * created with touches outside the window not cancelling it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;

import com.bririrex.app.sdk.utils.VLog;

public class SafeDialog extends Dialog {

    public SafeDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Outside touches do not close the dialog.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            VLog.e("AbsDialog.dismiss()", "dismiss dialog exception: ", e);
        }
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            VLog.e("AbsDialog.show()", "dismiss dialog exception: ", e);
        }
    }
}
