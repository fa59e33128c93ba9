/*
 * Callbacks that receive the Device on disconnect and on onStop2.
 */
package app.security;

import app.device.Device;

public interface PlaybackListener {
    void onDeviceDisconnected(Device device);
    void onStop2(Device device);
}
