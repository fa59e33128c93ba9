// Stand-in for org.videolan.libvlc.EventHandler of the old libVLC Android API, which no served
// artifact carries: an event bus. A player reports an event code (259 buffering, 260 playing, 261
// paused, 262 stopped, 265 end, 266 error, 274 vout, 4097 unsupported, ...) with an optional Bundle,
// and every registered Handler gets a Message whose what is the code and whose obj is the Bundle.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventHandler {
    private static final EventHandler instance = new EventHandler();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public static EventHandler getInstance() {
        return instance;
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public void callback(int event, Bundle data) {
        for (Handler handler : handlers) {
            handler.sendMessage(Message.obtain(handler, event, data));
        }
    }
}
