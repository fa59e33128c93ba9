package app.status;

/**
 * The base of the phone-side helpers that PhoneManager holds: network, storage, scene and power.
 */
public abstract class BaseStorage {
}
