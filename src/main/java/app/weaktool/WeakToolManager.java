package app.weaktool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a host's tools by weak reference, so a tool the host no longer uses can be collected.
 */
public class WeakToolManager {
    private final List<WeakReference<WeakTool>> tools = new ArrayList<>();

    public synchronized void addWeakTool(WeakTool tool) {
        if (tool != null && indexOf(tool) < 0) {
            tools.add(new WeakReference<>(tool));
        }
    }

    public synchronized void removeWeakTool(WeakTool tool) {
        int index = indexOf(tool);
        if (index >= 0) {
            tools.remove(index);
        }
    }

    /**
     * Releases every tool still alive; with clear, the manager forgets them too.
     */
    public synchronized void release(boolean clear) {
        for (WeakReference<WeakTool> ref : tools) {
            WeakTool tool = ref.get();
            if (tool != null) {
                tool.release();
            }
        }
        if (clear) {
            tools.clear();
        }
    }

    private int indexOf(WeakTool tool) {
        for (int i = 0; i < tools.size(); i++) {
            if (tools.get(i).get() == tool) {
                return i;
            }
        }
        return -1;
    }
}
