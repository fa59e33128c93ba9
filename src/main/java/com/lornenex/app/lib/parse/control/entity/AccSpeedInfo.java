package com.lornenex.app.lib.parse.control.entity;

/**
 * One speed and acceleration sample of a recorded video (greenDAO entity of the track database).
 */
public class AccSpeedInfo {

    private Long id;
    private Long v_id;
    private String speed;
    private String accX;
    private String accY;
    private String accZ;

    public AccSpeedInfo(Long id, Long v_id, String speed, String accX, String accY, String accZ) {
        this.id = id;
        this.v_id = v_id;
        this.speed = speed;
        this.accX = accX;
        this.accY = accY;
        this.accZ = accZ;
    }

    public AccSpeedInfo() {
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

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getAccX() {
        return accX;
    }

    public void setAccX(String accX) {
        this.accX = accX;
    }

    public String getAccY() {
        return accY;
    }

    public void setAccY(String accY) {
        this.accY = accY;
    }

    public String getAccZ() {
        return accZ;
    }

    public void setAccZ(String accZ) {
        this.accZ = accZ;
    }

}
