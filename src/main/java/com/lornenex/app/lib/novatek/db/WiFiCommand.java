package com.lornenex.app.lib.novatek.db;

/**
 * One row of the camera command table: a named action and the command code the camera knows it by.
 */
public class WiFiCommand {

    private Long id;
    private String actionName;
    private String actionVal;

    public WiFiCommand(Long id, String actionName, String actionVal) {
        this.id = id;
        this.actionName = actionName;
        this.actionVal = actionVal;
    }

    public WiFiCommand() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionVal() {
        return actionVal;
    }

    public void setActionVal(String actionVal) {
        this.actionVal = actionVal;
    }

}
