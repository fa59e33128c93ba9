/*
 * Forwards transport data to a decoder: each received chunk goes into the decoder's buffer, and
 * the end of a stream id is reported through decodeEnd.
 */
package app.player;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.decoder.IDecoder;

import app.transport.base.DataHandler;

public class AvDataHandler implements DataHandler {
    private IDecoder decoder = null;

    public AvDataHandler(IDecoder decoder) {
        this.decoder = decoder;
        VLog.d("AVDataHandler","decodeThread stsart");
    }

    @Override
    public void onReceiveEnd(int id) {
        decoder.decodeEnd(id);
    }

    @Override
    public void handleData(byte[] data,int len) {
        decoder.add2buffer(data,len);
    }
    
}
