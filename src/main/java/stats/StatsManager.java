package stats;

import android.content.Context;

/**
 * 统计 SDK 入口：保存应用 Context
 */
public final class StatsManager {
    private static final StatsManager INSTANCE = new StatsManager();

    private Context context;

    public static StatsManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }
}
