package com.lornenex.app.lib.parse.control.entity;

/**
 * One OBD sample of a recorded video (greenDAO entity of the track database).
 */
public class OBDInfo {

    private Long id;
    private Long v_id;
    private String Rotate_Speed;
    private String Throttle;
    private String Intake_Pressure;

    public OBDInfo(Long id, Long v_id, String Rotate_Speed, String Throttle, String Intake_Pressure) {
        this.id = id;
        this.v_id = v_id;
        this.Rotate_Speed = Rotate_Speed;
        this.Throttle = Throttle;
        this.Intake_Pressure = Intake_Pressure;
    }

    public OBDInfo() {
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

    public String getRotate_Speed() {
        return Rotate_Speed;
    }

    public void setRotate_Speed(String Rotate_Speed) {
        this.Rotate_Speed = Rotate_Speed;
    }

    public String getThrottle() {
        return Throttle;
    }

    public void setThrottle(String Throttle) {
        this.Throttle = Throttle;
    }

    public String getIntake_Pressure() {
        return Intake_Pressure;
    }

    public void setIntake_Pressure(String Intake_Pressure) {
        this.Intake_Pressure = Intake_Pressure;
    }

}
