/*
 * Plain mutable record of one media item's title, path, size, dimensions, rotation, duration and
 * type. Equality compares every field except rotation, treating two null paths or titles as equal,
 * and hashCode mixes the same set of fields so equal objects always hash alike.
 */
package app.media2;

public class MediaInfo {
    public String title;
    public String path;
    public int width;
    public int height;
    public int rotation;
    public long size;
    public long duration;
    public int type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MediaInfo.class != o.getClass()) return false;
        MediaInfo mi = (MediaInfo) o;
        if(type != mi.type)
            return false;
        if(this.size != mi.size)
            return false;
        if(this.duration != mi.duration)
            return false;
        if(this.width != mi.width)
            return false;
        if(this.height != mi.height)
            return false;
        if (this.path != null ? !this.path.equals(mi.path) : mi.path != null)
            return false;
        if(this.title != null ? !this.title.equals(mi.title) : mi.title != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = type;
        // Folds the 64-bit value into an int by XORing its high and low halves, so both halves
        // affect the hash.
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
