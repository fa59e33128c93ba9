package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsSentenceTest {
    @Test
    public void gpggaTakesTimePositionAndAltitude() {
        GpggaInfo info = GpggaInfo.parse("$GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,*76");
        assertTrue(info.valid);
        assertEquals("092750.000", info.time);
        assertEquals("5321.6802", info.latitude);
        assertEquals("00630.3372", info.longitude);
        assertEquals(61.7, info.altitude, 1e-9);
    }

    @Test
    public void gpggaWithoutAltitudeIsInvalid() {
        GpggaInfo info = GpggaInfo.parse("$GPGGA,092750.000,5321.6802,N");
        assertFalse(info.valid);
        assertEquals(10000.00, info.altitude, 1e-9);
        assertFalse(GpggaInfo.parse(null).valid);
    }
}
