package com.lordenor.lib.net.body;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A file upload body that reports its progress to the handler: message what 0, arg1 the percent
 * sent.
 */
public class UploadFileRequestBody extends RequestBody {
    private final File mFile;
    private final Handler mHandler;

    public UploadFileRequestBody(File file, Handler handler) {
        mFile = file;
        mHandler = handler;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long sent = 0;
        int last = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(mFile)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                sink.write(buffer, 0, len);
                sent += len;
                int percent = total == 0 ? 100 : (int) (sent * 100 / total);
                if (percent != last && mHandler != null) {
                    last = percent;
                    mHandler.sendMessage(Message.obtain(mHandler, 0, percent, 0));
                }
            }
        }
    }
}
