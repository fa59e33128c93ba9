package app.transport.base;

/**
 * Takes what a receive thread reads: handleData for each read (the buffer is reused after the
 * call), onReceiveEnd once with the thread's end code (0, 4118 or 4119).
 */
public interface DataHandler {
    void handleData(byte[] data, int len);

    void onReceiveEnd(int state);
}
