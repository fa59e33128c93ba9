/*
 * Reads two byte ranges as one stream: first the given slice of the first array, then the slice of
 * the second. Each byte is returned as an unsigned value from 0 to 255 and -1 marks the end.
 */
package app.io;

import java.io.InputStream;

public class ConcatInputStream extends InputStream {
    
    private byte[] firstBuf;
    private byte[] secondBuf;
    private int firstOffset;
    private int secondOffset;
    private int firstLength;
    private int secondLength;
    /**
     * Counts bytes read across both ranges; the second range starts when it reaches firstLength.
     */
    private int position = 0;
    
    public ConcatInputStream(byte[] firstBuf, int firstOffset, int firstLength, byte[] secondBuf, int secondOffset, int secondLength) {
        this.firstBuf = firstBuf;
        this.secondBuf = secondBuf;
        this.firstOffset = firstOffset;
        this.secondOffset = secondOffset;
        this.firstLength = firstLength;
        this.secondLength = secondLength;
    }
    
    @Override
    public int read() {
        int data;
        if(position < firstLength) {
            data = firstBuf[firstOffset + position];
        }else if(position < firstLength + secondLength) {
            // Subtracting firstLength maps the shared position into the second slice, e.g. with
            // firstLength 4, position 6 reads secondBuf[secondOffset + 2].
            data = secondBuf[secondOffset + position - firstLength];
        }else {
            // The position stops growing at the end, so every later call also returns -1.
            return -1;
        }
        
        // Java bytes are signed, so a stored -1 becomes 255.
        if(data < 0)
            data += 256;
        
        ++position;
        return data;
    }

}
