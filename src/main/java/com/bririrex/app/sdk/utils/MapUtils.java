package com.bririrex.app.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.device.Device;
import app.events.StatsReporter;
import gps.GpggaInfo;
import gps.GpsRmcInfo;
import gps.SensorData;

/**
 * GPS files, camera time strings and distances.
 * <p>
 * A GPS file holds one record a fix: its event lines ({@code $GPEVT,<type>[,<image name>]}), then
 * the {@code $GPRMC} sentence, then an optional {@code $GPGGA} and an optional {@code $GSENSOR}
 * line. A last {@code $GPSENDTIME,<rate>} line gives the record rate of sport files.
 */
public class MapUtils {
    private static final String TAG = "MapUtils";
    private static final double EARTH_RADIUS = 6371000.0;
    /**
     * A fix that would have moved faster than this (m/s, about 360 km/h) is a jump, not a drive.
     */
    private static final double MAX_SPEED = 100.0;
    /**
     * Thinning distance for level 1, in metres; each level adds as much again.
     */
    private static final double MIN_STEP = 5.0;

    /**
     * Camera time strings are yyyyMMddHHmmss: local time when local is true, else UTC. Returns 0
     * for a string that is not one.
     */
    public static long parseCameraTimeStr(String timeStr, boolean local) {
        try {
            return cameraTimeFormat(local).parse(timeStr).getTime();
        } catch (Exception e) {
            VLog.e(TAG, "parseCameraTimeStr " + timeStr, e);
            return 0;
        }
    }

    /**
     * The reverse of parseCameraTimeStr: utc false formats in local time.
     */
    public static String formatCameraTimeStr(long time, boolean utc) {
        return cameraTimeFormat(!utc).format(time);
    }

    private static SimpleDateFormat cameraTimeFormat(boolean local) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setLenient(false);
        if (!local) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sdf;
    }

    public static List<GpsRmcInfo> getRoutesByFlie(Device device, File file) {
        return getRoutesByFlie(device, file, null, false);
    }

    public static List<GpsRmcInfo> getRoutesByFlie(Device device, File file, List<TrackPointData> trackPoints) {
        return getRoutesByFlie(device, file, trackPoints, false);
    }

    /**
     * Reads the records of a GPS file in file order. Records whose fix is invalid are dropped
     * unless keepInvalid (sport playback keeps them for their sensor data). Event points take the
     * time, position and speed of the fix after them and are added to trackPoints when it is given.
     * A missing or unreadable file gives what was read so far.
     */
    public static List<GpsRmcInfo> getRoutesByFlie(Device device, File file, List<TrackPointData> trackPoints, boolean keepInvalid) {
        List<GpsRmcInfo> routes = new ArrayList<>();
        if (file == null || !file.isFile()) {
            return routes;
        }
        SimpleDateFormat sdf = GpsRmcInfo.createTimeFormat();
        ArrayList<TrackPointData> events = null;
        GpsRmcInfo current = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("$GPRMC") || line.startsWith("$GNRMC")) {
                    GpsRmcInfo info = new GpsRmcInfo(line, sdf);
                    if (events != null) {
                        for (TrackPointData point : events) {
                            point.time = info.time;
                            point.latitude = info.valid ? info.getLatitude() : 0;
                            point.longitude = info.valid ? info.getLongitude() : 0;
                            point.speed = info.getSpeed();
                            point.devBssid = device == null ? null : device.bssid;
                        }
                        if (trackPoints != null) {
                            trackPoints.addAll(events);
                        }
                        info.trackPoints = events;
                        events = null;
                    }
                    current = info.valid || keepInvalid ? info : null;
                    if (current != null) {
                        routes.add(current);
                    }
                } else if (line.startsWith("$GPGGA") || line.startsWith("$GNGGA")) {
                    if (current != null) {
                        current.applyGpgga(GpggaInfo.parse(line));
                    }
                } else if (line.startsWith("$GSENSOR")) {
                    if (current != null) {
                        current.sensorData = SensorData.parse(line);
                    }
                } else if (line.startsWith("$GPEVT")) {
                    TrackPointData point = parseEvent(line);
                    if (point != null) {
                        if (events == null) {
                            events = new ArrayList<>();
                        }
                        events.add(point);
                    }
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "getRoutesByFlie " + file, e);
        } finally {
            IoUtils.closeSilently(reader);
        }
        return routes;
    }

    private static TrackPointData parseEvent(String line) {
        String[] toks = line.split(",");
        try {
            TrackPointData point = new TrackPointData();
            point.type = Integer.parseInt(toks[1].trim());
            if (toks.length > 2) {
                point.imgName = toks[2].trim();
            }
            point.originalFlag = line;
            return point;
        } catch (Exception e) {
            VLog.e(TAG, "bad event line " + line, e);
            return null;
        }
    }

    /**
     * Great-circle distance in metres between two valid fixes; 0 when either is missing or
     * invalid.
     */
    public static double getDistance(GpsRmcInfo from, GpsRmcInfo to) {
        if (from == null || to == null || !from.valid || !to.valid) {
            return 0;
        }
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    public static boolean isPointValid(GpsRmcInfo last, GpsRmcInfo point) {
        return isPointValid(last, point, 1);
    }

    /**
     * Whether point is worth keeping after last: it must be a valid fix, no jump (faster than
     * MAX_SPEED from last), and at least level * MIN_STEP metres away from last. Any valid fix is
     * kept after a missing or invalid last.
     */
    public static boolean isPointValid(GpsRmcInfo last, GpsRmcInfo point, int level) {
        if (point == null || !point.valid) {
            return false;
        }
        if (last == null || !last.valid) {
            return true;
        }
        double distance = getDistance(last, point);
        long seconds = Math.abs(point.time - last.time) / 1000;
        if (distance > MAX_SPEED * Math.max(seconds, 1)) {
            return false;
        }
        return distance >= MIN_STEP * level;
    }

    /**
     * The first valid RMC sentence found in a video file (cameras write their NMEA into it), as
     * {latitude, longitude} in signed ddmm.mmmm / dddmm.mmmm form; null when it holds none.
     */
    public static String[] readGpsByVideoFile(String videoPath) {
        if (StringUtils.isEmpty(videoPath) || !new File(videoPath).isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(videoPath));
            byte[] mark = "$G".getBytes();
            StringBuilder sentence = null;
            int matched = 0;
            int b;
            while ((b = in.read()) != -1) {
                if (sentence != null) {
                    if (b < 0x20 || b > 0x7e) {
                        String s = sentence.toString();
                        sentence = null;
                        if (s.startsWith("$GPRMC") || s.startsWith("$GNRMC")) {
                            GpsRmcInfo info = new GpsRmcInfo(s);
                            if (info.valid) {
                                return info.formatPosition("\n").split("\n");
                            }
                        }
                    } else if (sentence.length() < 128) {
                        sentence.append((char) b);
                    } else {
                        sentence = null;
                    }
                    continue;
                }
                matched = b == mark[matched] ? matched + 1 : (b == mark[0] ? 1 : 0);
                if (matched == mark.length) {
                    sentence = new StringBuilder("$G");
                    matched = 0;
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "readGpsByVideoFile " + videoPath, e);
        } finally {
            IoUtils.closeSilently(in);
        }
        return null;
    }

    /**
     * speed is km/h times 1000; the result is whole km/h, or mph when convert and the user chose
     * imperial units.
     */
    public static String formatSpeed(int speed, boolean convert) {
        double kmh = speed / 1000.0;
        if (convert) {
            kmh = LengthUtils.getKmOrMile(kmh);
        }
        return String.valueOf(Math.round(kmh));
    }

    /**
     * metres as km (or miles, as the user chose) with one decimal.
     */
    public static String formatMileage(long meters) {
        return String.format(Locale.US, "%.1f", LengthUtils.getKmOrMile(meters / 1000.0));
    }

    /**
     * Draws the laid-out view scaled to width x height. A failure is reported to reporter's
     * onError and gives null.
     */
    public static Bitmap makeBitmapFromView(View view, int width, int height, StatsReporter reporter) {
        try {
            if (view.getWidth() <= 0 || view.getHeight() <= 0 || width <= 0 || height <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(width / (float) view.getWidth(), height / (float) view.getHeight());
            view.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            VLog.e(TAG, "makeBitmapFromView", e);
            if (reporter != null) {
                reporter.onError("makeBitmapFromView");
            }
            return null;
        }
    }
}
