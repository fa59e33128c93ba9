package com.bririrex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ui.dialog.UiMsgHandler;

/**
 * The application (the manifest names it). It holds the main-thread handler every part posts to
 * and the activity currently in front.
 */
public class VApplication extends Application {
    private static VApplication instance;

    public Handler globalUiHanlder;
    /**
     * Set by the activities in onResume; the context for global dialogs.
     */
    public Activity curActivity;
    /**
     * Cleared once the splash screen has run its start-up.
     */
    public boolean isNeedInitSplash = true;
    /**
     * Set once the services are initialised (the splash calls initMsgHandler after
     * AppServices.initAll).
     */
    public boolean isInited;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        globalUiHanlder = new Handler(Looper.getMainLooper());
    }

    public static VApplication getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Starts the global message handling (popups for service messages); called once the services
     * are initialised.
     */
    public void initMsgHandler() {
        isInited = true;
        new UiMsgHandler(this);
    }

    public void startUIAbilityTest() {
    }
}
