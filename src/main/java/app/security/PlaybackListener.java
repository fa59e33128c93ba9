package app.security;

import app.device.Device;

public interface PlaybackListener {
    void onStart2(Device device);
    void onStop2(Device device);
}
