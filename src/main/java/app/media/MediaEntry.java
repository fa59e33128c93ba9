package app.media;

/**
 * One folder of the album list: its key (a device record's id, or -10 photos, -20 videos, -30
 * driving), the item shown as its cover, and how many files it holds.
 */
public class MediaEntry {
    public int key;
    public MediaItem item;
    public int count;
}
