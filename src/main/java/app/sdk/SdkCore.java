package app.sdk;

import android.content.Context;

/**
 * 统计/消息 SDK 的公共状态：应用 Context 与开关
 */
public final class SdkCore {
    private static final SdkCore INSTANCE = new SdkCore();

    private Context context;
    private boolean enabled;

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Context getContext() {
        return context;
    }

    public void reset() {
        enabled = false;
        context = null;
    }
}
