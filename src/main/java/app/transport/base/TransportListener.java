package app.transport.base;

/**
 * Told when a receive thread starts and stops.
 */
public interface TransportListener {
    void onStart();

    void onStop();
}
