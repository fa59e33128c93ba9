/*
 * Declares callbacks for a state change, a text message and a new list of playback states.
 */
package app.player;

import java.util.List;

/**
 * 播放器监听
 */
public interface PlayerListener {
    void onStateChanged();

    void onMessage(String message);

    void onItemsChanged(List<? extends PlaybackState> items);
}
