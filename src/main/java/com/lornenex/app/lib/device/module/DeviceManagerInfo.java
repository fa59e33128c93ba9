/*
 * Plain mutable holder that pairs an id with two int settings, manager and useNet. Both settings
 * are 0 unless set by the constructor or a setter.
 */
package com.lornenex.app.lib.device.module;

public class DeviceManagerInfo {
    private long id;
    private int manager = 0;
    private int useNet = 0;

    public DeviceManagerInfo() {
    }

    /**
     * Sets all three fields at once; an explicit 0 gives the same result as the defaults.
     */
    public DeviceManagerInfo(long id, int manager, int useNet) {
        this.id = id;
        this.manager = manager;
        this.useNet = useNet;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getManager() {
        return manager;
    }

    public void setManager(int manager) {
        this.manager = manager;
    }

    public int getUseNet() {
        return useNet;
    }

    public void setUseNet(int useNet) {
        this.useNet = useNet;
    }
}
