package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsSentenceTest {
    /** A 13-field RMC fix of 1 Jan 2024, status A unless given. */
    static String rmc(String time, String status, String lat, String lon, String knots) {
        return "$GPRMC," + time + "," + status + "," + lat + ",N," + lon + ",E," + knots + ",90.0,010124,,,A*00";
    }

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

    @Test
    public void gprmcTakesUtcTimePositionAndSpeed() {
        GpsRmcInfo info = new GpsRmcInfo("$GPRMC,092750.000,A,5321.6802,N,00630.3372,W,10.0,31.66,280511,,,A*43");
        assertTrue(info.valid);
        assertEquals(1306574870000L, info.time);
        assertEquals(53.361337, info.getLatitude(), 1e-6);
        assertEquals(-6.50562, info.getLongitude(), 1e-6);
        // 10 knots is 18.52 km/h, rounded to 19 and kept times 1000
        assertEquals(19000, info.getSpeed());
        assertEquals(19, info.getFloorSpeed());
        assertEquals("5321.6802\n-00630.3372", info.formatPosition("\n"));
    }

    @Test
    public void gprmcNeedsStatusAThirteenFieldsAndCoordinates() {
        assertFalse(new GpsRmcInfo(rmc("120000.000", "V", "3012.0000", "12000.0000", "1.0")).valid);
        assertFalse(new GpsRmcInfo("$GPRMC,120000.000,A,3012.0000,N,12000.0000,E,1.0,90.0,010124,,").valid);
        assertFalse(new GpsRmcInfo(rmc("120000.000", "A", "", "12000.0000", "1.0")).valid);
        GpsRmcInfo noFix = new GpsRmcInfo(rmc("120000.000", "V", "3012.0000", "12000.0000", "1.0"));
        assertEquals(0, noFix.getCoordinates()[0], 0);
    }
}
