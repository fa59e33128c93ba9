// Stand-in for the app's native H.264 decoder library (com.bririrex.app.sdk.utils.decoder): what a
// decoder reports to its player.
package com.bririrex.app.sdk.utils.decoder;

public interface IDecoderListener {
    void decodeEnd(int code);

    void formatChanged(VMediaVideoFormater format);

    void onDecodeFristFrame(CacheBitmap bitmap);
}
