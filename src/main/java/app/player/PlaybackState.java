package app.player;

/**
 * Plain mutable holder of one recorded file: its name, start and end times, and the rate it was
 * recorded at (scale 1 is the normal rate).
 */
public class PlaybackState {
    public long startTime = 0;
    public long endTime = 0;
    public float scale = 1f;
    public String name = "";
}
