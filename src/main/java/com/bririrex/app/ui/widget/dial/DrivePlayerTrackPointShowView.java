/*
 * Shows a row of animated icons for driving events that arrive from the track service, one icon
 * per event kind, and hides each icon after a countdown. Events come in through msgArrival and are
 * posted to the handler. showTrackPoint then adds the icon and starts a one-second timer for that
 * kind, while a repeat of a shown kind only adds seconds. Each timer counts its seconds field down
 * and, at zero, sends the handler a message that removes the icon. The seconds fields are only
 * written under the view's own lock, and onDetachedFromWindow tears everything down.
 */
package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cam.pelnoren_app.R;
import app.core.AppServices;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import app.service.MsgListener;
import app.ui3.WeakOwnerHandler;

import java.util.TimerTask;

public class DrivePlayerTrackPointShowView extends LinearLayout  implements MsgListener{
    /**
     * Row the icons are added to and removed from; it is found in initView, so it is set before
     * any event can be shown.
     */
    private LinearLayout trackPointContainer;

    /**
     * Icon for each event kind, or null while that kind is not shown; showTrackPoint uses the null
     * check to choose between adding a new icon and extending the time.
     */
    private ImageView propertyView;
    private ImageView captureView;
    private ImageView turnView;
    private ImageView brakeView;
    private ImageView accelerateView;

    /**
     * One timer per kind, created in the matching start method and set back to null when
     * cancelled.
     */
    private VTimer propertyTimer;
    private VTimer captureTimer;
    private VTimer turnTimer;
    private VTimer brakeTimer;
    private VTimer accelerateTimer;

    /**
     * Seconds left before each icon is hidden; each timer tick decrements it, and the handler
     * checks it again before removing the icon.
     */
    private long propertySeconds;
    private long captureSeconds;
    private long turnSeconds;
    private long brakeSeconds;
    private long accelerateSeconds;

    /**
     * Message codes here differ from the event types in showTrackPoint: 0 is accelerate (type 5),
     * 1 brake (6), 2 turn (4), 3 capture (3) and 4 property (2).
     */
    WeakOwnerHandler<DrivePlayerTrackPointShowView> handler = new WeakOwnerHandler<DrivePlayerTrackPointShowView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Skips the removal if a repeated event added seconds after the timer sent
                    // this message, so the icon stays and the timer keeps counting.
                    if (accelerateSeconds > 0) break;
                    // The timer is cancelled before the icon is removed so it stops sending hide
                    // messages for this kind.
                    cancelAccelerateTimer();
                    trackPointContainer.removeView(accelerateView);
                    accelerateView = null;
                    break;

                case 1:
                    if (brakeSeconds > 0) break;
                    cancelBrakeTimer();
                    trackPointContainer.removeView(brakeView);
                    brakeView = null;
                    break;

                case 2:
                    if (turnSeconds > 0) break;
                    cancelTurnTimer();
                    trackPointContainer.removeView(turnView);
                    turnView = null;
                    break;
                case 3:
                    if (captureSeconds > 0) break;
                    cancelCaptureTimer();
                    trackPointContainer.removeView(captureView);
                    captureView = null;
                    break;
                case 4:
                    if (propertySeconds > 0) break;
                    cancelPropertyTimer();
                    trackPointContainer.removeView(propertyView);
                    propertyView = null;
                    break;
            }
        }
    };

    public DrivePlayerTrackPointShowView(Context context) {
        super(context);
        initView(context);
    }

    public DrivePlayerTrackPointShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DrivePlayerTrackPointShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.widget_player_track_point_layout, this);
        trackPointContainer = (LinearLayout)findViewById(R.id.track_ponint_ll);
        // Registers for event code 721157, the only code msgArrival handles; the listener is
        // removed again in onDetachedFromWindow.
        AppServices.getInstance().trackService.addListener(721157, this);
    }

    // Each event shows its icon for 6 seconds; a repeated event extends the time.
    private synchronized void showTrackPoint(TrackPointData trackPointData){
        // Only types 2 to 6 show an icon; any other type does nothing.
        switch (trackPointData.type){
            case 2:
                if(propertyView == null){
                    propertySeconds = 6;
                    propertyView = new ImageView(getContext());
                    // The drawable is cast to AnimationDrawable and started, so the resource must
                    // be an animation list; a failed cast throws and is logged by the try in
                    // msgArrival.
                    propertyView.setImageResource(R.drawable.sport_player_property_anim);
                    ((AnimationDrawable)propertyView.getDrawable()).start();
                    trackPointContainer.addView(propertyView);
                    startPropertyTimer();
                }else {
                    // Example: a repeat that arrives when 4 seconds are left raises the count to
                    // 10, so the icon stays about ten more seconds without the timer being
                    // restarted.
                    propertySeconds += 6;
                }
                break;
            case 3:
                if(captureView == null){
                    captureSeconds = 6;
                    captureView = new ImageView(getContext());
                    captureView.setImageResource(R.drawable.sport_player_capture_anim);
                    ((AnimationDrawable)captureView.getDrawable()).start();
                    trackPointContainer.addView(captureView);
                    startCaptureTimer();
                }else {
                    captureSeconds += 6;
                }
                break;
            case 4:
                if(turnView == null){
                    turnSeconds = 6;
                    turnView = new ImageView(getContext());
                    turnView.setImageResource(R.drawable.sport_player_turn_anim);
                    ((AnimationDrawable)turnView.getDrawable()).start();
                    trackPointContainer.addView(turnView);
                    startTurnTimer();
                }else {
                    turnSeconds += 6;
                }
                break;
            case 5:
                if(accelerateView == null){
                    accelerateSeconds = 6;
                    accelerateView = new ImageView(getContext());
                    accelerateView.setImageResource(R.drawable.sport_player_accelerate_anim);
                    ((AnimationDrawable)accelerateView.getDrawable()).start();
                    trackPointContainer.addView(accelerateView);
                    startAccelerateTimer();
                }else {
                    accelerateSeconds += 6;
                }
                break;
            case 6:
                if(brakeView == null){
                    brakeSeconds = 6;
                    brakeView = new ImageView(getContext());
                    brakeView.setImageResource(R.drawable.sport_player_brake_anim);
                    ((AnimationDrawable)brakeView.getDrawable()).start();
                    trackPointContainer.addView(brakeView);
                    startBrakeTimer();
                }else {
                    brakeSeconds += 6;
                }
                break;
        }
    }

    /**
     * Ticks start at once and repeat every 1000 ms. From 6, the first six ticks count down to 0,
     * and the seventh, about six seconds in, sends message 0. The lock keeps each tick's check and
     * decrement from interleaving with showTrackPoint adding seconds.
     */
    private void startAccelerateTimer(){
        // Cancelling first means a kind never has two timers running.
        cancelAccelerateTimer();

        accelerateTimer = new VTimer("sport_acc_");
        accelerateTimer.schedule(new TimerTask() {
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (accelerateSeconds <= 0) {
                        handler.sendEmptyMessage(0);
                    } else {
                        accelerateSeconds--;
                    }
                }
            }

        }, 0, 1000);
    }

    /**
     * Same countdown as startAccelerateTimer, for the brake icon, ending with message 1.
     */
    private void startBrakeTimer(){
        cancelBrakeTimer();

        brakeTimer = new VTimer("sport_brake_");
        brakeTimer.schedule(new TimerTask() {
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (brakeSeconds <= 0) {
                        handler.sendEmptyMessage(1);
                    } else {
                        brakeSeconds--;
                    }
                }
            }

        }, 0, 1000);
    }

    /**
     * Same countdown for the turn icon, ending with message 2.
     */
    private void startTurnTimer(){
        cancelTurnTimer();

        turnTimer = new VTimer("sport_turn_");
        turnTimer.schedule(new TimerTask() {
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (turnSeconds <= 0) {
                        handler.sendEmptyMessage(2);
                    } else {
                        turnSeconds--;
                    }
                }
            }

        }, 0, 1000);
    }

    /**
     * Same countdown for the capture icon, ending with message 3.
     */
    private void startCaptureTimer(){
        cancelCaptureTimer();

        captureTimer = new VTimer("sport_capture_");
        captureTimer.schedule(new TimerTask() {
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (captureSeconds <= 0) {
                        handler.sendEmptyMessage(3);
                    } else {
                        captureSeconds--;
                    }
                }
            }

        }, 0, 1000);
    }

    /**
     * Same countdown for the property icon, ending with message 4.
     */
    private void startPropertyTimer(){
        cancelPropertyTimer();

        propertyTimer = new VTimer("sport_property_");
        propertyTimer.schedule(new TimerTask() {
            public void run() {
                synchronized (DrivePlayerTrackPointShowView.this) {
                    if (propertySeconds <= 0) {
                        handler.sendEmptyMessage(4);
                    } else {
                        propertySeconds--;
                    }
                }
            }

        }, 0, 1000);
    }

    /**
     * Cancels the timer, purges its queue and drops the reference, so the start method and
     * onDetachedFromWindow see the kind as stopped; it does nothing if no timer exists.
     */
    private void cancelAccelerateTimer() {
        if (accelerateTimer != null) {
            accelerateTimer.cancel();
            accelerateTimer.purge();
            accelerateTimer = null;
        }
    }

    private void cancelBrakeTimer() {
        if (brakeTimer != null) {
            brakeTimer.cancel();
            brakeTimer.purge();
            brakeTimer = null;
        }
    }

    private void cancelTurnTimer() {
        if (turnTimer != null) {
            turnTimer.cancel();
            turnTimer.purge();
            turnTimer = null;
        }
    }

    private void cancelCaptureTimer() {
        if (captureTimer != null) {
            captureTimer.cancel();
            captureTimer.purge();
            captureTimer = null;
        }
    }

    private void cancelPropertyTimer() {
        if (propertyTimer != null) {
            propertyTimer.cancel();
            propertyTimer.purge();
            propertyTimer = null;
        }
    }

    @Override
    public boolean msgArrival(final int what, final Object data) {
        switch (what) {
            case 721157:
                // Posting through the handler moves the work onto the handler's thread, where the
                // views are changed. Exceptions are logged there rather than thrown, for example
                // when data is not a TrackPointData.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showTrackPoint((TrackPointData)data);
                        } catch (Exception e) {
                            VLog.e("DrivePlayerTrackPointShowView", e);
                        }
                    }
                });
                break;
        }

        // Returns false for every code, including the one handled above.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters first and then clears queued hide messages and posted events, so pending
        // work is dropped before the icons are removed.
        AppServices.getInstance().trackService.removeListener(this);
        handler.removeCallbacksAndMessages(null);
        // The lock is held so no timer tick or showTrackPoint call changes a count or an icon
        // while all five kinds are cancelled and removed.
        synchronized (this) {
            cancelAccelerateTimer();
            trackPointContainer.removeView(accelerateView);
            accelerateView = null;
            cancelBrakeTimer();
            trackPointContainer.removeView(brakeView);
            brakeView = null;
            cancelTurnTimer();
            trackPointContainer.removeView(turnView);
            turnView = null;
            cancelCaptureTimer();
            trackPointContainer.removeView(captureView);
            captureView = null;
            cancelPropertyTimer();
            trackPointContainer.removeView(propertyView);
            propertyView = null;
        }
    }
}
