// Stand-in for the app's MediaCodec H.264 decoder (see AbsH264Decoder): a hardware decoder renders
// into the Surface it is given, so the player draws nothing itself.
package com.bririrex.app.sdk.utils.decoder;

public class MdCodecH264 extends AbsH264Decoder {
    @Override
    public boolean isHwDecode() {
        return true;
    }
}
