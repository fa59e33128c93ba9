/*
 * Base for views embedded in an album screen: subclasses supply loadData, refresh, restoreState
 * and hideOverlay, while the host may also call setContainer, onResume and onPause, which do
 * nothing here. Each constructor keeps the passed context so getString resolves through it, and
 * postToGlobalHandler hands work to the application's shared UI handler.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bririrex.app.VApplication;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

import app.album.AbsFragment;
import app.core.AppServices;
import app.status.WifiNetworkManager;

/**
 * 相册界面handlerview接口定义，抽象类
 */
public abstract class AbsHandlerView extends LinearLayout {
    /**
     * Stored so subclasses and getString can resolve resources through the context given at
     * construction.
     */
    protected Context context;

    public AbsHandlerView(Context context) {
        super(context);
        this.context = context;
        WifiNetworkManager w = AppServices.getInstance().phoneManager.statManager;
    }

    /**
     * use by xml
     *
     * @param context
     * @param attrs
     */
    public AbsHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // isInEditMode is true in the layout editor preview, and returning early there keeps the
        // preview from reaching AppServices.
        if (isInEditMode()) {
            return;
        }
        WifiNetworkManager w = AppServices.getInstance().phoneManager.statManager;
    }

    public AbsHandlerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        WifiNetworkManager w = AppServices.getInstance().phoneManager.statManager;
    }

    /**
     * Empty by default; subclasses override it to take their host activity or fragment and the
     * saved state.
     */
    public void setContainer(AbsActionbarActivity containerA, AbsFragment containerF, Bundle savedInstanceState) {
    }

    public abstract void loadData();

    public abstract void refresh();

    public void onResume() {
    }

    public void onPause() {
    }

    public abstract void restoreState(Bundle savedInstanceState);

    public abstract void hideOverlay();

    public String getString(int resid) {
        return context.getString(resid);
    }

    /**
     * A null runnable is ignored rather than posted.
     */
    public void postToGlobalHandler(Runnable r) {
        if (r != null) {
            VApplication.getApplication().globalUiHanlder.post(r);
        }
    }
}
