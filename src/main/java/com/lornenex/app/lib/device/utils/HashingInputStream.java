/*
 * Abstract InputStream that can push its own bytes into a MessageDigest one at a time through
 * read(). HexDigestUtils checks for this type and calls the no-length feed instead of reading the
 * stream into its own buffer.
 */
package com.lornenex.app.lib.device.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

abstract class HashingInputStream extends InputStream {
    HashingInputStream() {
    }

    public void feedDigest(MessageDigest messageDigest) throws IOException {
        int read;
        do {
            read = this.read();
            if (read == -1) {
                return;
            }

            // read returns 0 to 255, and the cast keeps those low 8 bits, so 255 becomes byte -1
            // with the same bit pattern.
            messageDigest.update((byte)read);
        } while (true);
    }

    /**
     * Stops after length bytes or at end of stream, whichever comes first; a length of zero or
     * less feeds nothing.
     */
    public void feedDigest(MessageDigest messageDigest, int length) throws IOException {
        int i = 0;

        while(i < length) {
            int read = this.read();
            if (read == -1) {
                return;
            }

            messageDigest.update((byte)read);
            ++i;
        }

    }
}
