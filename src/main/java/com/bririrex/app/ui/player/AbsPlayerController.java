/*
 * Base class for a player overlay controller that shows and hides one view and tells registered
 * listeners when its visibility changes. showWithDelay marks the controller as showing and makes
 * the view visible. It may also post a delayed FADE_OUT message to hideHandler, whose handler
 * calls dismiss(false). Subclasses supply onPrepareShow, onVisibilityChanged, initViews and
 * onClick, and init() must be called after construction to bind the views. release() drops any
 * pending fade and the listeners, then dismisses if the controller is still showing.
 */
package com.bririrex.app.ui.player;

import android.os.Message;
import android.view.View;

import app.callback.ResultCallback;
import app.player.AbsMediaPlayer;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import app.ui3.WeakOwnerHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsPlayerController {
    private boolean isShowing = false;
    protected AbsActionbarActivity activity;
    public View view;
    private List<VisibilityListener> listeners = new ArrayList<>();
    protected AbsMediaPlayer mpLib;
    private static final int FADE_OUT = 1;
    /**
     * Holds the controller through WeakOwnerHandler; FADE_OUT is the only message it handles, and
     * that message dismisses without a delay.
     */
    private WeakOwnerHandler<AbsPlayerController> hideHandler = new WeakOwnerHandler<AbsPlayerController>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    dismiss(false);
                    break;
            }
        }
    };

    public AbsPlayerController(AbsActionbarActivity activity, AbsMediaPlayer callback, View view) {
        this.activity = activity;
        this.view = view;
        this.mpLib = callback;
    }

    /**释放资源*/
    public void release() {
        // Removing the pending FADE_OUT first stops a queued fade from calling dismiss after
        // release.
        hideHandler.removeMessages(FADE_OUT);
        hideHandler.cancelAll();
        // Listeners are cleared before the final dismiss, so that dismiss notifies no one.
        listeners.clear();
        if(isShowing()) {
            dismiss(false);
        }
    }

    /**显示*/
    public void show() { showWithDelay(0);}

    /**带延时显示*/
    public void showWithDelay(int timeOut) {
        // timeOut 0 means the view stays until dismissed. Any call replaces a pending fade; for
        // example, showWithDelay(3000) called twice hides 3000 ms after the second call.
        onPrepareShow();
        isShowing = true;
        setViewVisible(true);
        hideHandler.removeMessages(FADE_OUT);
        if (timeOut != 0) {
            Message msg = hideHandler.obtainMessage(FADE_OUT);
            hideHandler.sendMessageDelayed(msg, timeOut);
        }
        onShown();
        // Listeners are told after onShown, in the order they were added.
        for (VisibilityListener l : listeners) {
            l.onVisibilityChanged(true);
        }
    }

    protected abstract void onClick(View v);

    /** Finds the controller's views in its view. */
    protected abstract void initViews(View contentView);

    public void init() {
        initViews(view);
    }

    /**内部监听器*/
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public void addVisibilityListener(VisibilityListener listener) {
        // Duplicates are not filtered, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    public void setPlayer(AbsMediaPlayer callback) {
        this.mpLib = callback;
    }

    /**消失*/
    public void dismiss(boolean delayed) {
        onVisibilityChanged(delayed);
        setViewVisible(false);
        for (VisibilityListener l : listeners) {
            l.onVisibilityChanged(false);
        }
        // The flag turns false only after the listeners run, so a listener that calls isShowing()
        // during dismiss still sees true.
        isShowing = false;
    }

    /**
     * Dismisses, then passes false to a non-null callback; the return value is true in every case.
     */
    public boolean dismissWithCallback(boolean delayed, ResultCallback callback) {
        dismiss(delayed);
        if(null != callback) {
            callback.callBack(false);
        }
        return true;
    }

    public void hideView() {
        onClick(view);
        setViewVisible(false);
    }

    public abstract void onVisibilityChanged(boolean visible);

    protected void setViewVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**显示前回调*/
    public abstract void onPrepareShow();

    /**是否显示中*/
    public boolean isShowing() {
        return isShowing;
    }

    public boolean canAutoHide() {
        return true;
    }

    public void onShown() {

    }

}
