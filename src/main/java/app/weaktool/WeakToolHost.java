package app.weaktool;

/**
 * A screen that keeps weak tools and releases them when it is destroyed.
 */
public interface WeakToolHost {
    void addWeakTool(WeakTool weakTool);

    void removeWeakTool(WeakTool weakTool);
}
