/*
 * Selects and resamples GPS points for a video's time span. filterByTime keeps the points whose
 * second falls inside a window. interpolateGps builds up to sensorFreq points per second of the
 * span: it pads the start with empty entries, copies points that share a second, adds
 * speed-interpolated copies for sparse or skipped seconds, and repeats the last entry at the end.
 * The input is treated as ordered by time, with the last element taken as the latest point.
 */
package app.track;

import android.util.Log;

import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

import app.media.VideoItem;
import gps.GpggaInfo;
import gps.GpsRmcInfo;

public class GprmcUtils {
    /**
     * Returns a new list. The window compares whole seconds and includes both ends. For example,
     * time 10500 and duration 2000 give 10000 to 12000, so a point at 12999 is kept and one at
     * 9999 is dropped. A non-positive time, or a null or empty list, yields an empty result.
     */
    public static List<GpsRmcInfo> filterByTime(List<GpsRmcInfo> gpsInfo, long time, long duration) {
        List<GpsRmcInfo> right = new ArrayList<GpsRmcInfo>();
        Log.i("GprmcUtils", "checkoutGpsInfoByTime:" + time + " " + duration + " " + gpsInfo);
        if (time <= 0 || gpsInfo == null || gpsInfo.isEmpty()) {
            return right;
        }
        long createTime = time;
        long timeEnd = time + duration;
        for (int i = 0; i < gpsInfo.size(); i++) {
            GpsRmcInfo check = gpsInfo.get(i);
            long checkTime2 = check.time / 1000 * 1000;
            if (checkTime2 < createTime / 1000 * 1000 || checkTime2 > timeEnd / 1000 * 1000) {
                continue;
            }
            right.add(check);
        }
        return right;
    }


    /**
     * duration arrives in milliseconds and is truncated to whole seconds, so the target size is
     * sensorFreq times those seconds. For example, 60500 ms at 2 per second asks for 120 points.
     * The result is empty when the input is null or empty, or when its last point is earlier than
     * createTime.
     */
    public static List<GpsRmcInfo> interpolateGps(List<GpsRmcInfo> gpsInfo, long createTime, long duration, int sensorFreq) {
        // 按秒计算
        duration = duration / 1000;
        List<GpsRmcInfo> list = new ArrayList<GpsRmcInfo>();
        if (gpsInfo == null || gpsInfo.isEmpty()) {
            return list;
        }
        GpsRmcInfo lastDataGps = gpsInfo.get(gpsInfo.size() - 1);
        if (lastDataGps.time < createTime) {
            VLog.v("GprmcUtils", "lastDataGps.time  < createTime");
            return list;
        }
        // A frequency of 0 is treated as 1, so the target count and the interpolation offsets stay
        // positive.
        sensorFreq = sensorFreq == 0 ? 1 : sensorFreq;
        GpsRmcInfo fistHasDataGps = gpsInfo.get(0);
        VLog.v("GprmcUtils", "fistHasDataGps:" + fistHasDataGps+" "+createTime+" "+duration+" "+sensorFreq);
        int fistDataIndex = 0;
        boolean needAddBeginData = false;
        // 第一个gps时间可能为0，或不在创建时间那一秒，则找第一个不早于创建时间的点
        if (fistHasDataGps.time == 0 || fistHasDataGps.time / 1000 * 1000 != createTime / 1000 * 1000) {
            // This flag is decided from the original first element, before the search below
            // replaces it. It is true when that element has no time, or when it starts in a later
            // second than createTime.
            needAddBeginData = fistHasDataGps.time == 0 || createTime / 1000 * 1000 < fistHasDataGps.time / 1000 * 1000;
            for (int i = 0; i < gpsInfo.size(); i++) {
                if (gpsInfo.get(i).time / 1000 * 1000 >= createTime / 1000 * 1000) {
                    fistHasDataGps = gpsInfo.get(i);
                    fistDataIndex = i;
                    break;
                }
            }
        }

        if (fistHasDataGps.time / 1000 * 1000 < createTime / 1000 * 1000) {
            Log.v("GprmcUtils", "fistHasDataGps.time  != createTime");
            return list;
        }

        // 开头缺少的秒数用空数据填充
        if (needAddBeginData) {
            // Blank entries cover the seconds before the first real point, capped at the full
            // target. For example, createTime 10200 with a first point at 13000 at frequency 2
            // gives |10-13|*2 = 6 blanks.
            long beginCount = Math.abs(createTime / 1000 - fistHasDataGps.time / 1000) * sensorFreq;
            beginCount = Math.min(beginCount, sensorFreq * duration);
            for (int i = 0; i < beginCount; i++) {
                list.add(new GpsRmcInfo());
            }
        }

        long needCount = sensorFreq * duration;
        // If the blanks already fill the target, no real point is used.
        if (list.size() >= needCount) {
            return list;
        }

        int beginFlashPlayIndex = fistDataIndex;
        int i = fistDataIndex;
        // Each outer pass adds one real point, and the inner loop then collects the points that
        // follow it. beginFlashPlayIndex and endFlashPlayIndex end on the last point added, and i
        // ends on the next candidate.
        while (i < gpsInfo.size() && list.size() < needCount) {
            list.add(gpsInfo.get(i));
            beginFlashPlayIndex = i;
            int flashPlayCount = 1;
            long gap = 1;
            int endFlashPlayIndex = i++;
            // 加入同一秒内(或连续秒内)的点
            while (true) {
                if (i < gpsInfo.size()) {
                    // Above one sample per second, points in the same second as the last one added
                    // are appended and counted in flashPlayCount. The first point of a new second
                    // ends the group, and gap holds the seconds between it and the last added
                    // point.
                    if (sensorFreq > 1) {
                        if (gpsInfo.get(i).time / 1000 * 1000 != gpsInfo.get(endFlashPlayIndex).time / 1000 * 1000) {
                            gap = gpsInfo.get(i).time / 1000 - gpsInfo.get(beginFlashPlayIndex).time / 1000;
                            break;
                        }
                        if (list.size() < needCount) {
                            flashPlayCount++;
                            list.add(gpsInfo.get(i));
                            endFlashPlayIndex = i;
                            i++;
                            beginFlashPlayIndex = endFlashPlayIndex;
                            continue;
                        }
                    } else {
                        // At one sample per second, points are appended while each is at most one
                        // second after the previous one. A larger step ends the run and keeps that
                        // gap.
                        gap = gpsInfo.get(i).time / 1000 - gpsInfo.get(beginFlashPlayIndex).time / 1000;
                        if (gap > 1) {
                            break;
                        }
                        if (list.size() < needCount) {
                            list.add(gpsInfo.get(i));
                            endFlashPlayIndex = i;
                            i++;
                            beginFlashPlayIndex = endFlashPlayIndex;
                            continue;
                        }
                    }
                }
                // 没有可继续加入的点，回到最后加入的点
                i = endFlashPlayIndex;
                // With i back on the last added point, which is also beginFlashPlayIndex, the
                // interpolation below sees equal start and end speeds. Any filler copies therefore
                // keep that speed.
                break;
            }

            // 点数不足或有时间间隔时，按速度线性插值
            if (gap > 1 || flashPlayCount < sensorFreq) {
                // offset counts the missing samples: the shortfall in the current second plus
                // sensorFreq for each skipped whole second. For example, frequency 2 with one
                // point at second 10 and the next at second 12 gives 2-1+1*2 = 3 copies. da is
                // then a quarter of the speed change, so speeds step evenly toward the next point.
                int offset = sensorFreq - flashPlayCount + (int) (gap - 1) * sensorFreq;
                float da = (gpsInfo.get(i).speed - gpsInfo.get(beginFlashPlayIndex).speed) / (offset + 1);
                int j = 0;
                while (j < offset && list.size() < needCount) {
                    // Each synthetic point is rebuilt from the source point's RMC sentence and,
                    // when present, its GPGGA sentence, and only its speed is changed. sensorData
                    // is assigned from the source rather than rebuilt.
                    GpsRmcInfo gpsInfo1 = new GpsRmcInfo(gpsInfo.get(beginFlashPlayIndex).getRmcSentence());
                    float speed = gpsInfo1.speed;
                    j++;
                    gpsInfo1.speed = speed + j * da;
                    if (gpsInfo.get(beginFlashPlayIndex).getGpggaSentence() != null) {
                        gpsInfo1.applyGpgga(GpggaInfo.parse(gpsInfo.get(beginFlashPlayIndex).getGpggaSentence()));
                    }
                    gpsInfo1.sensorData = gpsInfo.get(beginFlashPlayIndex).sensorData;
                    list.add(gpsInfo1);
                }
                beginFlashPlayIndex = i;
            }

            // 已到最后一个点，用最后的数据补齐
            if (gpsInfo.get(gpsInfo.size() - 1).time == list.get(list.size() - 1).time) {
                if (list.size() < needCount) {
                    int fillCount = (int) duration * sensorFreq - list.size();
                    for (int k = 0; k < fillCount; k++) {
                        list.add(list.get(list.size() - 1));
                    }
                }

                return list;
            }
        }
        return list;
    }

    public static List<GpsRmcInfo> interpolateGpsForRange(List<GpsRmcInfo> gpsInfo, VideoItem videoItem, int sensorFreq) {
        // startTime and duration are passed through unchanged, so duration must be in
        // milliseconds.
        return interpolateGps(gpsInfo, videoItem.startTime, videoItem.duration, sensorFreq);
    }
}
