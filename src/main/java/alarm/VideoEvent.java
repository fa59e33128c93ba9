/*
 * Holds one recorded video event (capture and server times, position, type, channel, status, file
 * name and URLs) as a Serializable value. Instances sort newest first by capture time through
 * compareTo. equals and hashCode compare all thirteen fields, so two events with the same time
 * sort as equal yet can be unequal.
 */
package alarm;

import java.io.Serializable;

public class VideoEvent implements Comparable<VideoEvent>,Serializable{

    private long time;
    private long serverTime;
    private double latitude;
    private double longitude;
    private double altitude;
    private int eventType;
    private int channel;
    private int status;
    private String fileName;
    private String thumbnailUrl;
    private String hdUrl;
    private String videoUrl;
    private long eventId;

    public int getEventType() {
        return eventType;
    }

    /**
     * Only time is compared, in descending order. With this.time 2000 and another.time 1000 the
     * difference is 1000, so -1 is returned and this event sorts first. A null argument also
     * yields -1.
     */
    @Override
    public int compareTo(VideoEvent another) {
        if(another == null){
            return -1;
        }
        long res = this.time - another.time;
        if(res>0){
            return -1;
        }else if(res == 0){
            return 0;
        }else{
            return 1;
        }
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }



    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setHdUrl(String hdUrl) {
        this.hdUrl = hdUrl;
    }

    public String getHdUrl() {
        return this.hdUrl;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
    /**
     * The argument is not stored in any field.
     */
    public void setReserved(int reserved){

    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getEventId() {
        return this.eventId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
    }


    public long getServerTime() {
        return this.serverTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The classes must match exactly, so an instance of a subclass never equals a VideoEvent.
        if (o == null || VideoEvent.class != o.getClass()) {
            return false;
        }

        VideoEvent that = (VideoEvent) o;

        if (this.eventId != that.eventId) {
            return false;
        }
        if (this.time != that.time) {
            return false;
        }
        if (this.serverTime != that.serverTime) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the doubleToLongBits hashing of the same three fields below.
        if (Double.compare(that.latitude, this.latitude) != 0) {
            return false;
        }
        if (Double.compare(that.longitude, this.longitude) != 0) {
            return false;
        }

        if (Double.compare(that.altitude, this.altitude) != 0) {
            return false;
        }

        if (this.eventType != that.eventType) {
            return false;
        }

        if (this.channel != that.channel) {
            return false;
        }

        if (this.status != that.status) {
            return false;
        }
        // Null-safe comparison: two null values match, but null against non-null does not. The
        // three URL fields below use the same pattern.
        if (this.fileName != null ? !this.fileName.equals(that.fileName) : that.fileName != null) {
            return false;
        }
        if (this.thumbnailUrl != null ? !this.thumbnailUrl.equals(that.thumbnailUrl) : that.thumbnailUrl != null) {
            return false;
        }
        if (this.hdUrl != null ? !this.hdUrl.equals(that.hdUrl) : that.hdUrl != null) {
            return false;
        }
        return !(this.videoUrl != null ? !this.videoUrl.equals(that.videoUrl) : that.videoUrl != null);

    }

    public long getTime() {
        return this.time;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    /**
     * Hashes the same thirteen fields that equals checks, so equal events always hash alike. Each
     * long, and each double's bit pattern, is folded into an int by xoring its high and low
     * halves, then mixed in with the multiplier 31.
     */
    @Override
    public int hashCode() {
        int result = (int) (this.eventId ^ (this.eventId >>> 32));
        result = 31 * result + (this.fileName != null ? this.fileName.hashCode() : 0);
        result = 31 * result + (int) (this.time ^ (this.time >>> 32));
        result = 31 * result + (int) (this.serverTime ^ (this.serverTime >>> 32));
        long temp = Double.doubleToLongBits(this.latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        temp = Double.doubleToLongBits(this.longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        temp = Double.doubleToLongBits(this.altitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        result = 31 * result + this.eventType;
        result = 31 * result + this.channel;
        result = 31 * result + this.status;
        result = 31 * result + (this.thumbnailUrl != null ? this.thumbnailUrl.hashCode() : 0);
        result = 31 * result + (this.hdUrl != null ? this.hdUrl.hashCode() : 0);
        result = 31 * result + (this.videoUrl != null ? this.videoUrl.hashCode() : 0);
        return result;
    }

    /**
     * Lists only the two times, the type and the three URLs. Position, channel, status, fileName
     * and eventId are left out.
     */
    @Override
    public String toString() {

        return "time:" + this.time + " "
                + "serverTime:" + this.serverTime + " "
                + "eventType:" + this.eventType + " "
                + "thumbnailurl:" + this.thumbnailUrl + " "
                + "hdurl:" + this.hdUrl + " "
                + "videourl:" + this.videoUrl ;
    }
}
