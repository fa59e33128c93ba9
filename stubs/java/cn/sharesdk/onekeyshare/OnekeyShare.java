// Stand-in for the share SDK's share sheet (cn.sharesdk, not served by any registry): a plain list
// dialog of the entries the app adds (the phone's apps); each entry runs the app's own listener,
// which hands the file on to the system's share (ACTION_SEND). The vendor platforms are absent.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {
    private final List<String> labels = new ArrayList<>();
    private final List<View.OnClickListener> listeners = new ArrayList<>();

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        labels.add(label);
        listeners.add(listener);
    }

    public void addHiddenPlatform(String name) {
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setText(String text) {
    }

    public void setImagePath(String imagePath) {
    }

    public void setFilePath(String filePath) {
    }

    public void setCallback(PlatformActionListener callback) {
    }

    public void setSilent(boolean silent) {
    }

    public void show(Context context) {
        final View anchor = new View(context);
        new AlertDialog.Builder(context)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    dialog.dismiss();
                    listeners.get(which).onClick(anchor);
                })
                .show();
    }
}
