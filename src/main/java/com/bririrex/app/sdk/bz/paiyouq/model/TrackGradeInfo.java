package com.bririrex.app.sdk.bz.paiyouq.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 驾驶评分规则: the points the server takes off a drive for each event of a type.
 */
public class TrackGradeInfo {
    private static final Map<Integer, TrackGradeInfo> gradeInfos = new HashMap<>();

    public int type;
    public float score;

    public static TrackGradeInfo parseJson(JSONObject json) {
        TrackGradeInfo info = new TrackGradeInfo();
        info.type = json.optInt("type");
        info.score = (float) json.optDouble("score", 0);
        return info;
    }

    public static void saveGradeInfos(Set<TrackGradeInfo> infos) {
        synchronized (gradeInfos) {
            gradeInfos.clear();
            for (TrackGradeInfo info : infos) {
                gradeInfos.put(info.type, info);
            }
        }
    }

    /** Points taken off for num events of the type: 0 or less. */
    public static float computeScore(int type, int num) {
        synchronized (gradeInfos) {
            TrackGradeInfo info = gradeInfos.get(type);
            return info == null ? 0 : -info.score * num;
        }
    }
}
