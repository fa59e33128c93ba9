// Stand-in for the app's native RTSP client and decoder (com.bririrex.app.sdk.utils.decoder). It
// speaks no RTSP: decode() reads raw H.264 from the TCP host and port of the URL
// ([rtsp://]host:port/path) and hands it to the decoder of AbsH264Decoder until decodeEnd or the
// end of the stream; a failed connection is thrown, as the native call fails.
package com.bririrex.app.sdk.utils.decoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class RtspDecoderHandle extends AbsH264Decoder {
    public volatile boolean isStartDecoder;
    private String rtspUrl;
    private volatile Socket socket;
    private volatile boolean stopRequested;

    public void setRtspUrl(String url) {
        this.rtspUrl = url;
    }

    @Override
    public boolean isHwDecode() {
        return false;
    }

    public void decode() throws IOException, InterruptedException {
        String hostPort = rtspUrl.replaceFirst("^rtsp://", "");
        int slash = hostPort.indexOf('/');
        if (slash >= 0) hostPort = hostPort.substring(0, slash);
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port = colon < 0 ? 554 : Integer.parseInt(hostPort.substring(colon + 1));
        stopRequested = false;
        isStartDecoder = true;
        try (Socket s = new Socket(host, port)) {
            socket = s;
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while (!stopRequested && (n = in.read(buf)) > 0) {
                add2buffer(buf, n);
                while (decodeNext(0)) {
                }
            }
        } catch (IOException e) {
            if (!stopRequested) throw e;
        } finally {
            socket = null;
            isStartDecoder = false;
        }
    }

    @Override
    public void decodeEnd(int code) {
        stopRequested = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        super.decodeEnd(code);
    }
}
