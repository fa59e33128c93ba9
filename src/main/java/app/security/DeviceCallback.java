package app.security;

/**
 * A device-event callback registered with DeviceManager2.
 */
public interface DeviceCallback {
}
