package message;

import android.content.Context;
import android.os.SystemClock;

import com.bririrex.app.sdk.utils.VLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件时长统计：onEventStart 记下开始时间，onEventEnd 记录该事件持续的毫秒数
 */
public final class MessageService {
    private static final String TAG = "MessageService";
    private static final MessageService INSTANCE = new MessageService();

    private final Map<String, Long> started = new HashMap<>();
    private Context context;

    public static MessageService getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context;
    }

    public synchronized void release(Context context) {
        started.clear();
        this.context = null;
    }

    public synchronized void onEventStart(String tag) {
        started.put(tag, SystemClock.elapsedRealtime());
    }

    public synchronized void onEventEnd(String tag) {
        Long start = started.remove(tag);
        if (start != null) {
            VLog.d(TAG, tag + " " + (SystemClock.elapsedRealtime() - start) + "ms");
        }
    }
}
