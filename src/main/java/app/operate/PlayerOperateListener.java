/*
 * Per-activity callbacks fired by a video item when its player view resets, switches mode,
 * resumes, or hands off to another player activity.
 */
package app.operate;

import android.app.Activity;

import com.bririrex.app.ui.widget.VVideoView;

public interface PlayerOperateListener {
    void onModeReset(Activity activity, VVideoView player, String videoUrl);
    void onModeSwitch(Activity activity, VVideoView player, String videoUrl, boolean prepare);
    void onResume(Activity activity, VVideoView player, String videoUrl);
    void onJump(Activity activity, VVideoView player, String videoUrl);
}
