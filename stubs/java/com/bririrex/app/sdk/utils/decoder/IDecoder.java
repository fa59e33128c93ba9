// Stand-in for the app's native H.264 decoder library (com.bririrex.app.sdk.utils.decoder): the
// interface the stream receiver feeds.
package com.bririrex.app.sdk.utils.decoder;

public interface IDecoder {
    void add2buffer(byte[] data, int len);

    void decodeEnd(int code);
}
