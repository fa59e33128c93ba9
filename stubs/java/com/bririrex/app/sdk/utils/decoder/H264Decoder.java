// Stand-in for the app's native software H.264 decoder (see AbsH264Decoder): frames come out as
// bitmaps that the player draws.
package com.bririrex.app.sdk.utils.decoder;

public class H264Decoder extends AbsH264Decoder {
    @Override
    public boolean isHwDecode() {
        return false;
    }
}
