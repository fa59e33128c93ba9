/*
 * Blends an ARGB overlay bitmap in place onto a YUV 4:2:0 semi-planar frame, and reads big-endian
 * unsigned 32-bit values. overlayFrame copies the bitmap's pixels into a static cache, reloading
 * only when forced or when the cache check fails. It then passes the cached pixels to
 * encodeYUV420SP. That method converts each pixel that differs from the background key to YUV and
 * alpha-blends it into the frame bytes.
 */
package com.bririrex.app.sdk.utils.video.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.bririrex.app.sdk.utils.VLog;

public class VideoUtil {

    /**
     * Static cache of the last loaded overlay, shared by every call to overlayFrame; the frame
     * size encodeYUV420SP uses comes from these dimensions.
     */
    private static int overlayBackgroundColor;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int[] overlayArgb;

    private static boolean isOverlayReady() {
        // The cache counts as ready only when a non-negative key colour, positive dimensions and a
        // non-empty pixel array are all present.
        return overlayBackgroundColor >= 0 && overlayWidth > 0 && overlayHeight > 0
                && overlayArgb != null && overlayArgb.length > 0;
    }

    /**
     * Width and height must match both the argb array and the frame: the Y plane is width*height
     * bytes, followed by interleaved chroma pairs written U first, then V. Pixels equal to
     * backgroundColor are skipped and leave the frame untouched; only their write indexes advance.
     */
    public static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int backgroundColor, int width,
                                      int height) {
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;

        int a, R, G, B, Y, U, V;
        int index = 0;
        int encodeNum = 0, uncodeNum = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                if (argb[index] == backgroundColor) {
                    uncodeNum++;
                    yIndex++;
                    // Chroma is shared by a 2x2 block, so a U/V pair is consumed only on even rows
                    // at even pixel indexes; a skipped pixel there must still step over both
                    // bytes.
                    if (j % 2 == 0 && index % 2 == 0) {
                        uvIndex++;
                        uvIndex++;
                    }
                } else {
                    encodeNum++;
                    a = (argb[index] & 0xff000000) >>> 24;
                    R = (argb[index] & 0xff0000) >> 16;
                    G = (argb[index] & 0xff00) >> 8;
                    B = (argb[index] & 0xff) >> 0;

                    // get the YUV color
                    Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                    // blend with the existing pixel by alpha, then clamp
                    Y = ((Y - 16) * a + (255 - a) * (((yuv420sp[yIndex] & 0xff)) - 16) >> 8) + 16;
                    // The blend weights the new value by alpha and the old frame byte by
                    // 255-alpha; clamping keeps the result inside a byte.
                    Y = Y < 0 ? 0 : Y;
                    Y = Y > 255 ? 255 : Y;
                    yuv420sp[yIndex++] = (byte) Y;
                    if (j % 2 == 0 && index % 2 == 0) {
                        U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                        U = ((U - 128) * a + (255 - a) * (((yuv420sp[uvIndex]) & 0xff) - 128) >> 8) + 128;
                        U = U < 0 ? 0 : U;
                        U = U > 255 ? 255 : U;
                        yuv420sp[uvIndex++] = (byte) U;
                        V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                        V = ((V - 128) * a + (255 - a) * (((yuv420sp[uvIndex]) & 0xff) - 128) >> 8) + 128;
                        V = V < 0 ? 0 : V;
                        V = V > 255 ? 255 : V;
                        yuv420sp[uvIndex++] = (byte) V;
                    }
                }
                index++;
            }
        }

        Log.v("VideoUtil", "encodeYUV420SP frameSize = " + frameSize + ", yuv420sp.size = "
                + yuv420sp.length + ", encodeNum = " + encodeNum + ", uncodeNum = " + uncodeNum);
    }

    /**
     * Errors are logged and swallowed, so a failed overlay leaves the frame as it was.
     */
    public static void overlayFrame(byte[] yuv420sp, Bitmap overlay, boolean forceReloadOverlay) {
        {
            try {
                long t1 = System.currentTimeMillis();
                if (forceReloadOverlay || !isOverlayReady()) {
                    // An RGB_565 bitmap has no alpha, so opaque black is used as the transparent
                    // key; other configs use fully transparent black (0).
                    overlayBackgroundColor = overlay.getConfig() == Bitmap.Config.RGB_565 ? 0xff000000 : 0;
                    overlayWidth = overlay.getWidth();
                    overlayHeight = overlay.getHeight();

                    // argb
                    try {
                        // The pixel array is reused when its size still fits, so repeated reloads
                        // of a same-sized overlay do not allocate.
                        if (overlayArgb == null || overlayArgb.length != overlayWidth
                                * overlayHeight) {
                            overlayArgb = new int[overlayWidth * overlayHeight];
                        }
                        overlay.getPixels(overlayArgb, 0, overlayWidth, 0, 0, overlayWidth,
                                overlayHeight);
                    } catch (OutOfMemoryError e) {
                        // On OutOfMemoryError it requests collection and retries the allocation
                        // and copy once.
                        System.gc();
                        VLog.e("VideoUtil", "OutOfMemoryError");
                        if (overlayArgb == null
                                || overlayArgb.length != overlayWidth * overlayHeight) {
                            overlayArgb = new int[overlayWidth * overlayHeight];
                        }
                        overlay.getPixels(overlayArgb, 0, overlayWidth, 0, 0, overlayWidth,
                                overlayHeight);
                    } catch (Exception e) {
                        VLog.e("VideoUtil", e);
                    }

                    Log.v("VideoUtil", "overlay.getConfig() = " + overlay.getConfig()
                            + ", overlayWidth = " + overlayWidth + ", overlayHeight = "
                            + overlayHeight + ", overlayArgb.length = " + overlayArgb.length);
                }
                long t2 = System.currentTimeMillis();
                Log.v("showFrame__1", " " + (t2 - t1));
                encodeYUV420SP(yuv420sp, overlayArgb, overlayBackgroundColor, overlayWidth,
                        overlayHeight);
                long t3 = System.currentTimeMillis();
                Log.v("showFrame__2", " " + (t3 - t1));
            } catch (Exception e) {
                VLog.e("VideoUtil", e.toString());
            }
        }
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258, and FF FF FF FF gives 4294967295 because each byte
     * is masked in a long. pos+3 must be inside data.
     */
    public static long readUint32(byte[] data, int pos) {
        return (((long) data[pos + 0] << 24) & 0xff000000L)
                | (((long) data[pos + 1] << 16) & 0xff0000L)
                | (((long) data[pos + 2] << 8) & 0xff00L) | (data[pos + 3] & 0xff);
    }
}
