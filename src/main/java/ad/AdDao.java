package ad;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.media2.MediaInfo;

/**
 * The splash ads kept between runs, one row per ad, in the "ad" preferences.
 */
public class AdDao {
    private final SharedPreferences prefs;

    public AdDao(Context context) {
        prefs = context.getSharedPreferences("ad", Context.MODE_PRIVATE);
    }

    public List<MediaInfo> queryAll() {
        List<MediaInfo> list = new ArrayList<>();
        try {
            JSONArray rows = new JSONArray(prefs.getString("ads", "[]"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                MediaInfo info = new MediaInfo();
                info.title = row.optString("title", null);
                info.path = row.optString("path", null);
                info.width = row.optInt("width");
                info.height = row.optInt("height");
                info.rotation = row.optInt("rotation");
                info.size = row.optLong("size");
                info.duration = row.optLong("duration");
                info.type = row.optInt("type");
                list.add(info);
            }
        } catch (JSONException e) {
            // A damaged store reads as empty.
        }
        return list;
    }

    public void insert(MediaInfo info) {
        List<MediaInfo> list = queryAll();
        list.add(info);
        save(list);
    }

    /**
     * The service keeps one ad, so the update replaces the first row.
     */
    public void update(MediaInfo info) {
        List<MediaInfo> list = queryAll();
        if (list.isEmpty()) {
            list.add(info);
        } else {
            list.set(0, info);
        }
        save(list);
    }

    private void save(List<MediaInfo> list) {
        JSONArray rows = new JSONArray();
        try {
            for (MediaInfo info : list) {
                rows.put(new JSONObject().put("title", info.title).put("path", info.path)
                        .put("width", info.width).put("height", info.height)
                        .put("rotation", info.rotation).put("size", info.size)
                        .put("duration", info.duration).put("type", info.type));
            }
        } catch (JSONException e) {
            return;
        }
        prefs.edit().putString("ads", rows.toString()).apply();
    }
}
