/*
 * Tracks whether a mode is on and when it last came on; each switch sends the device manager one
 * message id with the new flag, and disabling keeps startMillis.
 */
package app.playback;

import app.core.AppServices;

public  class StateToggle {

    public boolean enabled;

    public long startMillis;

    public StateToggle() {
        startMillis = 0;
        enabled = false;
    }

    public void enable(){
        this.enabled = true;
        this.startMillis = System.currentTimeMillis();
        AppServices.getInstance().deviceManager.notifyMessage(264449, this.enabled);
    }

    public void disable(){
        this.enabled = false;
        System.currentTimeMillis();
        AppServices.getInstance().deviceManager.notifyMessage(264449, this.enabled);
    }

}
