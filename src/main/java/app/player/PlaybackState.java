package app.player;

/**
 * Plain mutable holder. The default speed of 1 is the normal rate.
 */
public class PlaybackState {
    public long position = 0;
    public long duration = 0;
    public float speed = 1f;
    public String text = "";
}
