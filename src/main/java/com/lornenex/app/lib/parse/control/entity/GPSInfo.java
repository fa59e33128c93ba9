package com.lornenex.app.lib.parse.control.entity;

/**
 * One GPS sample of a recorded video (greenDAO entity of the track database).
 */
public class GPSInfo {

    private Long id;
    private Long v_id;
    private String NSInd;
    private String EWInd;
    private String Latitude;
    private String Longitude;
    private String Speed;
    private String Altitude;
    private String GPS_Sat_Num;
    private String Beidou_Sat_Num;

    public GPSInfo(Long id, Long v_id, String NSInd, String EWInd, String Latitude, String Longitude, String Speed, String Altitude, String GPS_Sat_Num, String Beidou_Sat_Num) {
        this.id = id;
        this.v_id = v_id;
        this.NSInd = NSInd;
        this.EWInd = EWInd;
        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.Speed = Speed;
        this.Altitude = Altitude;
        this.GPS_Sat_Num = GPS_Sat_Num;
        this.Beidou_Sat_Num = Beidou_Sat_Num;
    }

    public GPSInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getV_id() {
        return v_id;
    }

    public void setV_id(Long v_id) {
        this.v_id = v_id;
    }

    public String getNSInd() {
        return NSInd;
    }

    public void setNSInd(String NSInd) {
        this.NSInd = NSInd;
    }

    public String getEWInd() {
        return EWInd;
    }

    public void setEWInd(String EWInd) {
        this.EWInd = EWInd;
    }

    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String Latitude) {
        this.Latitude = Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String Longitude) {
        this.Longitude = Longitude;
    }

    public String getSpeed() {
        return Speed;
    }

    public void setSpeed(String Speed) {
        this.Speed = Speed;
    }

    public String getAltitude() {
        return Altitude;
    }

    public void setAltitude(String Altitude) {
        this.Altitude = Altitude;
    }

    public String getGPS_Sat_Num() {
        return GPS_Sat_Num;
    }

    public void setGPS_Sat_Num(String GPS_Sat_Num) {
        this.GPS_Sat_Num = GPS_Sat_Num;
    }

    public String getBeidou_Sat_Num() {
        return Beidou_Sat_Num;
    }

    public void setBeidou_Sat_Num(String Beidou_Sat_Num) {
        this.Beidou_Sat_Num = Beidou_Sat_Num;
    }

}
