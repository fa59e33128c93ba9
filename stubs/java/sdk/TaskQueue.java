// Stand-in for an unidentified third-party core SDK's task queue (package sdk, not served by any
// registry): it keeps its folder and runs no tasks of its own.
package sdk;

import java.io.File;

public class TaskQueue {
    public TaskQueue(String dir, int capacity) {
        if (dir != null) {
            new File(dir).mkdirs();
        }
    }
}
