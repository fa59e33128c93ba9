package app.weaktool;

/**
 * A helper tied to a screen's life: its host releases it when the screen goes away.
 */
public interface WeakTool {
    void release();
}
