/*
 * Encodes and decodes single WebSocket frames. The stream constructor reads the header and, for
 * binary frames, the extended length, optional mask key and payload, unmasking it; a close opcode
 * only marks the frame closed, and any other opcode is rejected. toBytes writes the first header
 * byte, a length field sized by the payload length, a fresh 4-byte mask and the masked payload,
 * using the public static helpers below.
 */
package websocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public class WebSocketFrame {

    /** The most a frame needs to carry: the largest MQTT packet, 268435455 bytes after a 5-byte header. */
    private static final int MAX_PAYLOAD = 268435455 + 5;

    /**
     * True only for frames read with opcode 0x8; those carry no payload, so getPayload returns
     * null for them.
     */
    private boolean closed = false;

    /**
     * toBytes passes masked to writeHeaderByte, where it sets the high bit of the first byte; the
     * payload is masked regardless.
     */
    public WebSocketFrame(byte opcode, boolean masked, byte[] payload) {
        this.opcode = opcode;
        this.masked = masked;
        this.payload = payload;
    }

    /**
     * Create a frame from raw incoming websocket data
     *
     * @param in  the conn input stream
     */
    public WebSocketFrame(InputStream in) throws IOException {
        this.parseHeaderByte((byte) in.read());
        byte isMasked = 0;
        if (opcode == 0x2) {
            //read in the length byte and the mask indicator
            byte b2 = (byte) in.read();
            // The high bit flags a mask key; the low seven bits are the length itself or a marker:
            // 126 means a 2-byte length follows, 127 an 8-byte one.
            isMasked = (b2 & 0x80) != 0 ? (byte) 1 : (byte) 0;
            b2 = (byte) (b2 & 0x7F);

            int additionalLength = 0;
            long payloadLength = 0;

            if (b2 == 0x7E) {
                additionalLength = 2;
            } else if (b2 == 0x7F) {
                additionalLength = 8;
            }
            if (additionalLength > 0) {
                payloadLength = 0;
            } else {
                payloadLength = b2;
            }

            //read in the remaining bytes for the real length
            while (--additionalLength >= 0) {
                // Big-endian: for a 2-byte length 0x01 0x00 the first byte shifts by 8 and the
                // second by 0, giving 256. A read past end of stream returns -1, which becomes
                // 0xff here.
                payloadLength |= ((long) (in.read() & 0xff)) << (8 * additionalLength);
            }
            // An 8-byte length with its top bit set comes out negative and is rejected along with
            // anything above MAX_PAYLOAD, which keeps the int casts below valid.
            if (payloadLength < 0 || payloadLength > MAX_PAYLOAD) {
                throw new IOException("Invalid Frame: Payload length: " + payloadLength);
            }

            byte[] maskKey = null;
            if (isMasked != 0) {
                //read in the 4-byte mask key
                maskKey = new byte[4];
                int maskIdx = 0;
                // read may return fewer bytes than asked, so the loop runs until all four key
                // bytes are in.
                while (maskIdx < 4) {
                    int maskRead = in.read(maskKey, maskIdx, 4 - maskIdx);
                    if (maskRead < 0) {
                        throw new IOException("Invalid Frame: unexpected end of stream");
                    }
                    maskIdx += maskRead;
                }
            }

            payload = new byte[(int) payloadLength];

            int idx = 0;
            int len = (int) payloadLength;
            // Same partial-read loop; len shrinks by what was read so no call writes past the
            // array. A zero length skips the loop.
            while (idx != payload.length) {
                int bytesRead = in.read(payload, idx, len);
                if (bytesRead < 0) {
                    throw new IOException("Invalid Frame: unexpected end of stream");
                }
                idx += bytesRead;
                len -= bytesRead;
            }

            if (isMasked != 0) {
                for (int i = 0; i < payload.length; i++) {
                    // The key repeats every four bytes, e.g. payload byte 5 is XORed with
                    // maskKey[1].
                    payload[i] ^= maskKey[i % 4];
                }
            }
        } else if (opcode == 0x8) {
            // Only the first header byte of a close frame is consumed here.
            closed = true;
        } else {
            throw new IOException(new StringBuffer().
                    append("Invalid Frame: Opcode: ").
                    append(this.opcode).toString());
        }
    }

    /**
     * Parse the high bit and the opcode of the first header byte.
     */
    private void parseHeaderByte(byte b) {
        this.masked = (b & 0x80) != 0;
        this.opcode = (byte) (b & 0x0F);
    }

    /**
     * The low four bits carry the opcode and -128 sets the high bit, e.g. opcode 0x2 with
     * finalfragment true gives 0x82.
     */
    public static void writeHeaderByte(ByteBuffer buf, byte opcode, boolean finalfragment) {

        byte b0 = 0;
        b0 |= opcode & 0xF;
        if (finalfragment)
            b0 |= -128;
        buf.put(b0);
    }

    /**
     * Picks the shortest form: below 126 fits the 7-bit field, up to 0xFFFF uses marker 126 plus 2
     * bytes, larger uses 127 plus 8 bytes whose upper four are zero. E.g. 300 becomes 0x7E 0x01
     * 0x2C, with the mask bit or'd into the first.
     */
    private static void writeLength(ByteBuffer buf, int length, boolean masked) {
        if (length < 0)
            throw new IllegalArgumentException("Length cannot be negative");
        int maskbit = masked ? -128 : 0;

        if (length > 0xFFFF) {
            buf.put((byte) (maskbit | 0x7F));
            buf.put((byte) 0);
            buf.put((byte) 0);
            buf.put((byte) 0);
            buf.put((byte) 0);
            buf.put((byte) (length >> 24 & 0xFF));
            buf.put((byte) (length >> 16 & 0xFF));
            buf.put((byte) (length >> 8 & 0xFF));
            buf.put((byte) (length & 0xFF));
        } else if (length < 126) {
            buf.put((byte) (maskbit | length));
        } else {
            buf.put((byte) (maskbit | 0x7E));
            buf.put((byte) (length >> 8));
            buf.put((byte) (length & 0xFF));
        }
    }

    /**
     * A non-null mask sets the mask bit and follows the length; it must be 4 bytes to fit the size
     * toBytes allocates.
     */
    public static void writeHeader(ByteBuffer buf, int length, byte[] mask) {
        if (mask != null) {
            writeLength(buf, length, true);
            buf.put(mask);
        } else {
            writeLength(buf, length, false);
        }
    }

    public static byte[] generateMask() {
        // Each of the four bytes comes from nextInt(255), so ranges 0 to 254.
        Random gen = new Random();
        return new byte[]{
                (byte) gen.nextInt(255),
                (byte) gen.nextInt(255),
                (byte) gen.nextInt(255),
                (byte) gen.nextInt(255)
        };
    }

    /**
     * Encodes this frame with a freshly generated mask; the payload
     * is masked in place.
     */
    public byte[] toBytes() {
        // 6 covers the first header byte, the short length byte and the 4-byte mask; 8 or 2 more
        // bytes match writeLength's extended forms. E.g. a 200-byte payload needs 200 + 6 + 2 =
        // 208 bytes.
        int payloadLen = payload.length + 6;
        if (payload.length > 0xffff) payloadLen += 8;
        else if (payload.length >= 126) payloadLen += 2;
        ByteBuffer buf = ByteBuffer.allocate(payloadLen);
        writeHeaderByte(buf, opcode, masked);
        byte[] mask = generateMask();
        writeHeader(buf, payload.length, mask);
        for (int i = 0; i < payload.length; i++) {
            // Because payload is overwritten, getPayload afterwards returns masked bytes, and a
            // second toBytes call masks those again with a new key.
            payload[i] = (byte) (payload[i] ^ mask[i % 4]);
            buf.put(payload[i]);
        }
        ((Buffer) buf).flip();
        // The buffer is filled exactly to its capacity, so array() returns the whole encoded
        // frame; flip does not change that.
        return buf.array();
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isClosed() {
        return closed;
    }

    private byte opcode;
    private boolean masked;
    private byte[] payload;
}
