// Stand-in for the app's native H.264 decoder library (com.bririrex.app.sdk.utils.decoder). It does
// no decoding: it splits the received stream at NAL start codes, reports the picture size (a fixed
// 1280x720) at the first SPS, and for every picture NAL (IDR or slice) hands out one plain frame
// bitmap, so players reach their first-frame, playing and end states as with the real decoder. The
// frame's colour comes from the picture's first byte, so two streams of other pictures look apart.
package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class AbsH264Decoder implements IDecoder {
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;

    public boolean isInited;
    public volatile int validCacheBitmapNum;
    public int refrshBitmapSlowNum;
    public boolean isNeedDropImage;
    protected IDecoderListener listener;
    protected Surface surface;
    private final LinkedBlockingQueue<byte[]> buffers = new LinkedBlockingQueue<>();
    private final CacheBitmap frame = new CacheBitmap();
    private boolean formatKnown;
    private boolean firstFrame;
    /** Bytes of the last four received, to find start codes split over two buffers. */
    private int window = -1;
    /** A picture NAL's header was the last byte: its next byte colours the frame. */
    private boolean pictureNext;

    public abstract boolean isHwDecode();

    public void init() {
        isInited = true;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDecoderListener(IDecoderListener listener) {
        this.listener = listener;
    }

    @Override
    public void add2buffer(byte[] data, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        buffers.offer(copy);
    }

    /** Handles one received buffer, waiting up to timeoutMs for it; false when none came. */
    public boolean decodeNext(long timeoutMs) throws InterruptedException {
        byte[] data = buffers.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (data == null) {
            return false;
        }
        for (byte b : data) {
            if (pictureNext) {
                pictureNext = false;
                onPicture(b & 0xff);
            }
            window = (window << 8) | (b & 0xff);
            // a byte that follows 00 00 01 is a NAL header; its low five bits are the type
            if ((window & 0xffffff00) == 0x00000100) {
                onNal(b & 0x1f);
            }
        }
        return true;
    }

    private void onNal(int type) {
        if (type == 7 && !formatKnown) {
            formatKnown = true;
            VMediaVideoFormater format = new VMediaVideoFormater();
            format.width = WIDTH;
            format.height = HEIGHT;
            if (listener != null) listener.formatChanged(format);
        } else if (type == 5 || type == 1) {
            pictureNext = true;
        }
    }

    /** The plain frame's colour for a picture whose first byte (after its NAL header) is first. */
    public static int pictureColor(int first) {
        return Color.rgb(first, 96, 255 - first);
    }

    private synchronized void onPicture(int first) {
        if (isNeedDropImage) {
            isNeedDropImage = false;
            return;
        }
        if (frame.bitmap == null) {
            frame.bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        }
        int color = pictureColor(first);
        if (frame.bitmap.getPixel(0, 0) != color) {
            frame.bitmap.eraseColor(color);
        }
        if (frame.isFree) {
            frame.isFree = false;
            frame.dts = System.currentTimeMillis();
            validCacheBitmapNum++;
        }
        if (!firstFrame) {
            firstFrame = true;
            if (listener != null) listener.onDecodeFristFrame(frame);
        }
    }

    public synchronized CacheBitmap getShowCacheBitmap() {
        return frame.isFree ? null : frame;
    }

    @Override
    public void decodeEnd(int code) {
        buffers.clear();
        firstFrame = false;
        formatKnown = false;
        if (listener != null) listener.decodeEnd(code);
    }
}
