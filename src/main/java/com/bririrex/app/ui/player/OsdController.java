/*
 * Shows an on-screen view and hides it again after a run of timed ticks, driven by refreshHandler,
 * which the constructor adds to the shared libvlc EventHandler. show() makes the view visible,
 * resets the tick count and posts an immediate tick; each tick reposts itself every
 * refreshInterval while the view stays visible. hide() or the tick limit stops the loop. Other
 * message codes hide the view (1), post message 3 three seconds later (4), or set pendingShow and
 * post a tick (265). unregister() takes the handler off EventHandler again.
 */
package com.bririrex.app.ui.player;

import android.os.Message;
import android.view.View;

import com.bririrex.app.sdk.utils.VLog;

import org.videolan.libvlc.EventHandler;

import app.ui3.WeakOwnerHandler;
import app.player.AbsMediaPlayer;

/**
 * osd控制器
 */
public class OsdController{
    /**
     * Tick period in ms. show() and the auto-hide reset refreshCount, so the OSD hides on the 11th
     * tick, 5000 ms after the last show().
     */
    protected int     refreshInterval = 500;
    /**
     * Counts ticks since the last show() or auto-hide; it is incremented on every tick, even when
     * the view is already hidden.
     */
    protected int     refreshCount    = 0;
    /**
     * Its state is checked on each tick, but the playing and non-playing branches repost at the
     * same interval; null is allowed.
     */
    protected AbsMediaPlayer mediaPlayer;
    protected boolean pendingShow;
    protected boolean locked          = false;
    public int        widthOffset;
    public int        heightOffset;
    /**
     * When false, show() does nothing; hide() and the ticks are not affected.
     */
    public boolean    showEnabled     = true;
    /**
     * The shared instance from EventHandler.getInstance(); when it is null, nothing is registered
     * or removed.
     */
    private EventHandler     eventHandler;
    /**
     * May be null; show and hide then skip the view, and isShowing reports false, so ticks stop at
     * once.
     */
    private View             osdView;

    public OsdController(AbsMediaPlayer player, View osdView) {
        this.osdView = osdView;
        this.mediaPlayer = player;
        // refreshHandler is already set here, because field initializers run before the
        // constructor body even though its declaration comes last.
        registerHandler();
    }
    
    private void registerHandler() {
        eventHandler = EventHandler.getInstance();
        if (eventHandler != null) {
            eventHandler.addHandler(refreshHandler);
        }
    }
    
    public void setPendingShow(boolean pendingShow) {
        this.pendingShow = pendingShow;
    }
    
    public void hide() {
        if (osdView != null) {
            osdView.setVisibility(View.GONE);
        }
        if (refreshHandler != null) {
            // Pending ticks are dropped so the loop stops; a message 3 queued by message 4 is not
            // removed.
            refreshHandler.removeMessages(2);
        }
    }
    
    public void setShowEnabled(boolean enabled) {
        showEnabled = enabled;
    }
    
    public boolean isShowing() {
        return osdView != null && osdView.getVisibility() == View.VISIBLE;
    }
    
    public void scheduleRefresh() {
        // Posts one tick after refreshInterval ms; ticks already queued stay, but the next tick
        // removes them.
        refreshHandler.sendEmptyMessageDelayed(2, refreshInterval);
    }
    
    /**
     * 显示逻辑
     */
    public void show() {
        if (!showEnabled) {
            return;
        }
        // The reset restarts the auto-hide countdown, so each show() keeps the view up for another
        // full run.
        refreshCount = 0;
        if (osdView != null) {
            osdView.setVisibility(View.VISIBLE);
        }
        if (refreshHandler != null) {
            //先将信息更新，然后开启定时任务检测显示和隐藏
            refreshHandler.sendEmptyMessage(2);
        }
    }

    /**
     * 移除回掉
     */
    public void unregister() {
        // Takes the handler off the shared EventHandler, which otherwise keeps a reference to it
        // after the controller is done.
        if (eventHandler != null) {
            eventHandler.removeHandler(refreshHandler);
        }
    }
    
    /**
     * 播放进度改变中回调
     * 
     * @param progress
     */
    public void onSeekChanged(int progress) {
        throw new NullPointerException();
    }

    /**
     * 播放进度改变回调
     * 
     * @param progress
     */
    public void onProgressChanged(int progress) {
        throw new NullPointerException();
    }

    
    /**
     * 空闲回调
     */
    public void onIdle() {
        throw new NullPointerException();
    }
    
    /**
     * Runs the tick loop and the other message codes on the handler's thread.
     */
    public WeakOwnerHandler<OsdController> refreshHandler = new WeakOwnerHandler<OsdController>(this) {
                                                              @Override
                                                              public void handleMessage(Message msg) {
                                                                  switch (msg.what) {
                                                                      case 2:
                                                                          // Queued ticks are cleared first, so a show() or
                                                                          // message 265 arriving mid-loop does not start a
                                                                          // second chain.
                                                                          refreshHandler
                                                                                  .removeMessages(2);
                                                                          refreshCount++;
                                                                          // A hidden view ends the loop, since nothing is
                                                                          // reposted.
                                                                          if (!isShowing()) {
                                                                              // OSD已隐藏
                                                                              return;
                                                                          }
                                                                          // On the eleventh tick the view is hidden and the
                                                                          // count reset; the tick below is still reposted, and
                                                                          // that next tick sees the hidden view and stops.
                                                                          if (refreshCount > 10) {
                                                                              VLog.v("OsdController", "mRefreshCount hide OSD.");
                                                                              hide();
                                                                              refreshCount = 0;
                                                                          }
                                                                          // When not playing, the tick reposts through
                                                                          // sendEmptyMessageDelayed directly; when playing, it
                                                                          // goes through scheduleRefresh. Both wait
                                                                          // refreshInterval, so the countdown runs either way.
                                                                          if (mediaPlayer != null
                                                                                  && mediaPlayer.getState() != AbsMediaPlayer.PlayerState.PLAYER_PLAYING) {
                                                                              refreshHandler
                                                                                      .sendEmptyMessageDelayed(
                                                                                              2,
                                                                                              refreshInterval);
                                                                              return;
                                                                          }
                                                                          scheduleRefresh();
                                                                          break;
                                                                      case 1:
                                                                          hide();
                                                                          break;
                                                                      case 4:
                                                                          // Message 4 queues message 3 after 3000 ms, and
                                                                          // message 3 calls onIdle.
                                                                          refreshHandler
                                                                                  .sendEmptyMessageDelayed(3, 3000L);
                                                                          break;
                                                                      case 265:
                                                                          // Message 265 marks a pending show and posts a tick;
                                                                          // that tick stops at once if the view is hidden.
                                                                          pendingShow = true;
                                                                          scheduleRefresh();
                                                                          break;
                                                                      case 3:
                                                                          onIdle();
                                                                          break;
                                                                  }
                                                              }
                                                          };

}
