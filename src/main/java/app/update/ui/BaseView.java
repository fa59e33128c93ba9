/*
 * Base for view helpers that keeps a Context, a root View and the shared WifiNetworkManager from
 * AppServices, and resolves view ids and string resources through them. The constructor calls
 * setView, so findView needs a non-null root.
 */
package app.update.ui;

import android.content.Context;
import android.view.View;

import app.core.AppServices;
import app.status.WifiNetworkManager;

public abstract class BaseView {

    protected Context context;
    protected WifiNetworkManager presenter;
    protected View view;

    public BaseView(Context context, View root) {
        this.context = context;
        this.presenter = AppServices.getInstance().phoneManager.statManager;
        setView(root);
    }

    public View findView(int id) {
        return view.findViewById(id);
    }

    public String getFormattedString(int resId, Object... args) {
        return context.getString(resId, args);
    }

    protected void setView(View root) {
        this.view = root;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }
}
