package app.media;

/**
 * A folder of the album: a camera's album (key = its record id) or a virtual folder (negative
 * keys: -10 photos, -20 videos, -30 collision events), with its first file as cover and its count.
 */
public class MediaEntry {
    public int key;
    public MediaItem item;
    public int count;
}
