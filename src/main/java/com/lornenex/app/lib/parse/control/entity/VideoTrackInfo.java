/*
 * Holds one track point of a video: position, speed, angle, several text fields and a flag, plus
 * video_id linking it to its video and track_id as its database key. VideoTrackInfoDao fills it
 * through the eleven-argument constructor or the setters and reads it back through the getters;
 * the object itself checks nothing.
 */
package com.lornenex.app.lib.parse.control.entity;

public class VideoTrackInfo {
    /**
     * Null until the row is inserted; VideoTrackInfoDao then sets it from the new row id and
     * treats null as having no key yet.
     */
    private Long track_id;
    private float latitude;
    private float longitude;
    private String rmc;
    private boolean isZXS;
    /**
     * Nullable here, but the table column is NOT NULL and the DAO unboxes it when binding, so it
     * must be set before the entity is saved.
     */
    private Long video_id;
    private float speed;
    private String nsind;
    private String ewind;
    private String status;
    private float angle;
    /**
     * Parameter order is the table's column order, which VideoTrackInfoDao.readEntity relies on
     * when it builds entities from a cursor.
     */
    public VideoTrackInfo(Long track_id, float latitude, float longitude,
            String rmc, boolean isZXS, Long video_id, float speed, String nsind,
            String ewind, String status, float angle) {
        this.track_id = track_id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rmc = rmc;
        this.isZXS = isZXS;
        this.video_id = video_id;
        this.speed = speed;
        this.nsind = nsind;
        this.ewind = ewind;
        this.status = status;
        this.angle = angle;
    }
    /**
     * Gives an empty entity to fill with setters; floats start at 0, the flag at false and the
     * object fields at null.
     */
    public VideoTrackInfo() {
    }
    public float getAngle() {
        return this.angle;
    }
    public String getEwind() {
        return this.ewind;
    }
    public boolean getIsZXS() {
        return this.isZXS;
    }
    public float getLatitude() {
        return this.latitude;
    }
    public float getLongitude() {
        return this.longitude;
    }
    public String getNsind() {
        return this.nsind;
    }
    public String getRmc() {
        return this.rmc;
    }
    public float getSpeed() {
        return this.speed;
    }
    public String getStatus() {
        return this.status;
    }
    public Long getTrack_id() {
        return this.track_id;
    }
    public Long getVideo_id() {
        return this.video_id;
    }
    public void setAngle(float angle) {
        this.angle = angle;
    }
    public void setEwind(String ewind) {
        this.ewind = ewind;
    }
    public void setIsZXS(boolean isZXS) {
        this.isZXS = isZXS;
    }
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
    public void setNsind(String nsind) {
        this.nsind = nsind;
    }
    public void setRmc(String rmc) {
        this.rmc = rmc;
    }
    public void setSpeed(float speed) {
        this.speed = speed;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public void setTrack_id(Long track_id) {
        this.track_id = track_id;
    }
    public void setVideo_id(Long video_id) {
        this.video_id = video_id;
    }

    @Override
    public String toString() {
        // String fields appear in single quotes, so a null prints as 'null' and an empty string as
        // ''.
        return "VideoTrackInfo{" +
                "track_id=" + track_id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", rmc='" + rmc + '\'' +
                ", isZXS=" + isZXS +
                ", video_id=" + video_id +
                ", speed=" + speed +
                ", nsind='" + nsind + '\'' +
                ", ewind='" + ewind + '\'' +
                ", status='" + status + '\'' +
                ", angle=" + angle +
                '}';
    }
}
