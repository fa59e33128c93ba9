package stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.service.BaseService;
import app.statistics.StatisticCountTable;
import app.statistics.StatisticStatusTable;

import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

import java.util.List;

/**
 * 统计服务：功能使用次数累加到 statisticcount 表，设备设置状态记入 statisticstatus 表（同一设备同一项只留最新值）。
 */
public class CountTracker extends BaseService {

    public CountTracker(Context context) {
        super(context);
    }

    @Override
    public void createSample() {
    }

    @Override
    public void onStart3() {
    }

    @Override
    public void onRelease() {
    }

    /** 累加一项计数 */
    public synchronized void addCount(StatisticCountInfo info) {
        if (info == null || info.name == null) {
            return;
        }
        try {
            long count = info.count;
            Cursor c = context.getContentResolver().query(StatisticCountTable.CONTENT_URI, new String[]{"_id", "count"},
                    "name=?", new String[]{info.name}, null);
            long id = -1;
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    count += c.getLong(1);
                }
                c.close();
            }
            ContentValues values = new ContentValues();
            values.put("name", info.name);
            values.put("code", info.code);
            values.put("config_type", info.configType);
            values.put("count", count);
            values.put("date", info.date);
            values.put("is_need_update", 1);
            if (id < 0) {
                context.getContentResolver().insert(StatisticCountTable.CONTENT_URI, values);
            } else {
                context.getContentResolver().update(StatisticCountTable.CONTENT_URI, values, "_id=?", new String[]{"" + id});
            }
        } catch (Exception e) {
            VLog.e(tag, e);
        }
    }

    public void addCountInfo(StatisticCountInfo info) {
        addCount(info);
    }

    public void addStatistic(StatisticCountInfo info) {
        addCount(info);
    }

    public void addStatisticCount(StatisticCountInfo info) {
        addCount(info);
    }

    public void count(StatisticCountInfo info) {
        addCount(info);
    }

    public void log(StatisticCountInfo info) {
        addCount(info);
    }

    public void record(StatisticCountInfo info) {
        addCount(info);
    }

    public void recordCount(StatisticCountInfo info) {
        addCount(info);
    }

    public void recordStatistic(StatisticCountInfo info) {
        addCount(info);
    }

    public void report(StatisticCountInfo info) {
        addCount(info);
    }

    /** 记下设备的一组设置状态 */
    public void report(List<StatisticStatusInfo> infos) {
        for (StatisticStatusInfo info : infos) {
            addStatusInfo(info, true);
        }
    }

    /** 记下设备的一项设置状态；needUpdate 为 true 时等待上报 */
    public synchronized void addStatusInfo(StatisticStatusInfo info, boolean needUpdate) {
        try {
            ContentValues values = new ContentValues();
            values.put("name", info.name);
            values.put("code", info.code);
            values.put("config_type", info.configType);
            values.put("uuid", info.uuid);
            values.put("type", info.type);
            values.put("config_value", info.configValue);
            values.put("is_need_update", needUpdate ? 1 : 0);
            String[] args = new String[]{info.name, info.uuid};
            if (context.getContentResolver().update(StatisticStatusTable.CONTENT_URI, values, "name=? and uuid=?", args) <= 0) {
                context.getContentResolver().insert(StatisticStatusTable.CONTENT_URI, values);
            }
        } catch (Exception e) {
            VLog.e(tag, e);
        }
    }

    /** 设备返回的 on/off 转成统计值 */
    public String parseSwitch(String value) {
        return "on".equals(value) ? StatisticConstant.STATUS_ON_OFF.ON.value : StatisticConstant.STATUS_ON_OFF.OFF.value;
    }

    /** 取整数值，缺省为 -1000 */
    public int parseInt(JSONObject json, String key) {
        return json.optInt(key, -1000);
    }
}
