package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.MapUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of a GPS file's records and of the distances between fixes. */
public class GpsDistanceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String rmc(String time, String status, String lat, String lon, String knots) {
        return GpsSentenceTest.rmc(time, status, lat, lon, knots);
    }

    @Test
    public void fileRecordsGroupEventsGgaAndSensorWithTheirFix() throws Exception {
        File file = folder.newFile("GPS_20240101120000_2.txt");
        FileWriter writer = new FileWriter(file);
        writer.write("$GPEVT,3,A_20240101120000.jpg\n"
                + rmc("120000.000", "A", "3012.0000", "12000.0000", "10.0") + "\n"
                + "$GPGGA,120000.000,3012.0000,N,12000.0000,E,1,8,1.0,35.5,M,0.0,M,,*00\n"
                + "$GSENSOR,120,-340,980,1704110400\n"
                + rmc("120001.000", "V", "3012.0000", "12000.0000", "0.0") + "\n"
                + "$GSENSOR,1,2,3,1704110401\n"
                + rmc("120002.000", "A", "3012.0100", "12000.0000", "20.0") + "\n"
                + "$GPSENDTIME,1\n");
        writer.close();

        List<TrackPointData> events = new ArrayList<>();
        List<GpsRmcInfo> routes = MapUtils.getRoutesByFlie(null, file, events);
        assertEquals(2, routes.size());
        GpsRmcInfo first = routes.get(0);
        assertEquals(35.5, first.altitude, 1e-9);
        assertEquals(-340, first.sensorData.y);
        assertNotNull(first.trackPoints);
        assertEquals(1, events.size());
        assertEquals(3, events.get(0).type);
        assertEquals(first.time, events.get(0).time);
        assertNull(routes.get(1).sensorData);
        // sport playback keeps the record without a fix for its sensor data
        assertEquals(3, MapUtils.getRoutesByFlie(null, file, null, true).size());
        assertTrue(MapUtils.getRoutesByFlie(null, new File(folder.getRoot(), "none.txt")).isEmpty());
    }

    @Test
    public void distanceIsGreatCircleMetres() {
        GpsRmcInfo a = new GpsRmcInfo(rmc("120000.000", "A", "5321.0000", "00630.0000", "0"));
        GpsRmcInfo b = new GpsRmcInfo(rmc("120100.000", "A", "5322.0000", "00630.0000", "0"));
        // one minute of latitude
        assertEquals(1853.25, MapUtils.getDistance(a, b), 0.5);
        assertEquals(0, MapUtils.getDistance(a, null), 0);
        assertEquals(0, MapUtils.getDistance(a, new GpsRmcInfo(rmc("120100.000", "V", "5322.0000", "00630.0000", "0"))), 0);
    }

    @Test
    public void pointIsKeptWhenFarEnoughAndNoJump() {
        GpsRmcInfo last = new GpsRmcInfo(rmc("120000.000", "A", "3012.0000", "12000.0000", "0"));
        GpsRmcInfo threeMetres = new GpsRmcInfo(rmc("120001.000", "A", "3012.0016", "12000.0000", "0"));
        GpsRmcInfo nineteenMetres = new GpsRmcInfo(rmc("120001.000", "A", "3012.0100", "12000.0000", "0"));
        GpsRmcInfo oneMinuteNorth = new GpsRmcInfo(rmc("120001.000", "A", "3013.0000", "12000.0000", "0"));
        GpsRmcInfo sameHalfMinuteLater = new GpsRmcInfo(rmc("120030.000", "A", "3013.0000", "12000.0000", "0"));

        assertFalse(MapUtils.isPointValid(last, threeMetres));
        assertTrue(MapUtils.isPointValid(last, nineteenMetres));
        // each level thins 5 m more
        assertFalse(MapUtils.isPointValid(last, nineteenMetres, 4));
        // 1853 m in one second is a jump; in 30 s it is a drive
        assertFalse(MapUtils.isPointValid(last, oneMinuteNorth));
        assertTrue(MapUtils.isPointValid(last, sameHalfMinuteLater));
        assertTrue(MapUtils.isPointValid(null, threeMetres));
        assertFalse(MapUtils.isPointValid(last, new GpsRmcInfo(rmc("120001.000", "V", "3012.0100", "12000.0000", "0"))));
    }
}
