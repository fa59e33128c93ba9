/*
 * Same framing as FrameOutputStream for a server-side connection: each flush drains the buffer
 * under its lock into one masked binary frame and flushes the connection's stream; unflushed
 * writes stay buffered.
 */
package websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

class FrameOutputStreamB extends ByteArrayOutputStream {
    final WebSocketServerConnection owner;

    FrameOutputStreamB(WebSocketServerConnection connection) {
        super();
        owner = connection;
    }

    @Override
    public void flush() throws IOException {
        ByteBuffer payload;
        synchronized (this) {
            payload = ByteBuffer.wrap(toByteArray());
            reset();
        }
        WebSocketFrame frame = new WebSocketFrame((byte) 0x2, true, payload.array());
        byte[] bytes = frame.toBytes();
        owner.getOutputStream().write(bytes);
        owner.getOutputStream().flush();
    }
}
