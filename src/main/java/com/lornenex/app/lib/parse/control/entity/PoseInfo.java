package com.lornenex.app.lib.parse.control.entity;

/**
 * One attitude sample of a recorded video (greenDAO entity of the track database).
 */
public class PoseInfo {

    private Long id;
    private Long v_id;
    private String Angle;
    private String Gradient;
    private String Bend;
    private String CenUpDown;
    private String CenRightLeft;
    private String CenForntRear;

    public PoseInfo(Long id, Long v_id, String Angle, String Gradient, String Bend, String CenUpDown, String CenRightLeft, String CenForntRear) {
        this.id = id;
        this.v_id = v_id;
        this.Angle = Angle;
        this.Gradient = Gradient;
        this.Bend = Bend;
        this.CenUpDown = CenUpDown;
        this.CenRightLeft = CenRightLeft;
        this.CenForntRear = CenForntRear;
    }

    public PoseInfo() {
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

    public String getAngle() {
        return Angle;
    }

    public void setAngle(String Angle) {
        this.Angle = Angle;
    }

    public String getGradient() {
        return Gradient;
    }

    public void setGradient(String Gradient) {
        this.Gradient = Gradient;
    }

    public String getBend() {
        return Bend;
    }

    public void setBend(String Bend) {
        this.Bend = Bend;
    }

    public String getCenUpDown() {
        return CenUpDown;
    }

    public void setCenUpDown(String CenUpDown) {
        this.CenUpDown = CenUpDown;
    }

    public String getCenRightLeft() {
        return CenRightLeft;
    }

    public void setCenRightLeft(String CenRightLeft) {
        this.CenRightLeft = CenRightLeft;
    }

    public String getCenForntRear() {
        return CenForntRear;
    }

    public void setCenForntRear(String CenForntRear) {
        this.CenForntRear = CenForntRear;
    }

}
