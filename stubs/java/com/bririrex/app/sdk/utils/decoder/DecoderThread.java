// Stand-in for the app's native H.264 decoder library (com.bririrex.app.sdk.utils.decoder): the
// thread that drives a decoder over the buffers the stream receiver has queued.
package com.bririrex.app.sdk.utils.decoder;

public class DecoderThread extends Thread {
    private final AbsH264Decoder decoder;
    private volatile boolean running = true;

    public DecoderThread(String name, AbsH264Decoder decoder) {
        super(name);
        this.decoder = decoder;
    }

    @Override
    public void run() {
        try {
            while (running) {
                decoder.decodeNext(20);
            }
        } catch (InterruptedException ignored) {
        }
    }

    public void stopDecode() {
        running = false;
        interrupt();
    }
}
