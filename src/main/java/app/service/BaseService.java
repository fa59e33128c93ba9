/*
 * Gives services a shared in-process message bus: callers register MsgListener objects under
 * integer message ids with a priority, and dispatchMessage hands a payload to each listener for
 * that id from highest to lowest priority, optionally stopping at the first that returns true.
 * Every read and write of the listener table synchronizes on the listeners map, and listener
 * callbacks also run while that lock is held. Subclasses supply the abstract lifecycle methods and
 * get the Context passed to the constructor.
 */
package app.service;

import android.content.Context;

import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class BaseService {

    protected Context context;
    /**
     * Overwritten in the constructor with the runtime class's simple name, so log lines name the
     * concrete subclass rather than this default.
     */
    public String tag = "AbsService";
    /**
     * Message id to its subscribers, each list kept sorted by priority; the map itself is the lock
     * for all listener operations.
     */
    private Map<Integer, List<ListenerEntry>> listeners;
    /**
     * Read by addListener so a late subscriber can receive the value stored for its id.
     */
    private Map<Integer, Object> stickyMessages;//粘性消息

    public BaseService(Context context) {
        this.context = context;
        initFields();
    }

    private void initFields() {
        tag = getClass().getSimpleName();
        listeners = new LinkedHashMap<>();
        stickyMessages = new LinkedHashMap<>();
    }

    public abstract void createSample();

    public abstract void onStart3();

    public void addListener(int msgId, int priority, MsgListener listener) {
        if(listener == null) {
            return;
        }
        synchronized(listeners) {
            // Lists are created lazily per id and stay in the map even after they become empty.
            List<ListenerEntry> subscribers = listeners.get(msgId);
            if(subscribers == null) {
                subscribers = new ArrayList<ListenerEntry>();
                listeners.put(msgId, subscribers);
            }
            boolean contain = false;
            // Duplicates are detected with equals, so re-adding an existing listener keeps its
            // original priority instead of updating it.
            for(ListenerEntry se : subscribers ) {
                if(se.listener.equals(listener)) {
                    contain = true;
                    break;
                }
            }
            if(!contain) {
                subscribers.add(new ListenerEntry(priority, listener));
                // Re-sorting after each add keeps dispatch order; the sort is stable, so equal
                // priorities stay in registration order.
                Collections.sort(subscribers);
            }
            /**发送粘性消息*/
            Object stickyMsg = stickyMessages.get(msgId);
            // Runs even when the listener was already registered, and its return value is ignored.
            if(stickyMsg != null){
                listener.msgArrival(msgId, stickyMsg);
            }
        }
    }

    public void dispatchMessage(int msgId, Object msgData) {
        dispatchMessage(msgId, msgData, true);
    }

    /**
     * With eat true, delivery stops at the first listener returning true; with eat false, every
     * listener is called whatever it returns.
     */
    public void dispatchMessage(int msgId, Object msgData,boolean eat) {
        // this message id is not logged
        if (msgId != 721156) {
            VLog.v(tag, "IMsgArrival msgID: 0x" + Integer.toHexString(msgId) + "  msgData: " + msgData);
        }

        List<ListenerEntry> subscribers;
        synchronized(listeners) {
            subscribers = listeners.get(msgId);
            if(subscribers == null) {
                return;
            }

            boolean isHandle = false;
            // Iterating a copy lets a callback on this thread add or remove listeners without a
            // ConcurrentModificationException.
            for(ListenerEntry subscriber : new ArrayList<ListenerEntry>(subscribers)) {
                try {
                    /**监听者是否吞该事件 **/
                    boolean intercept = subscriber.listener.msgArrival(msgId, msgData);
                    isHandle = intercept;
                }catch (Exception e){
                    // A throwing listener is logged and skipped; isHandle keeps its earlier value,
                    // which is false whenever eat is true, so delivery continues.
                    VLog.e(tag, e);
                }
                if(isHandle && eat){
                    return;
                }
            }
        }
    }


    /**
     * Priority 0 is the lowest allowed, so these listeners run after any registered with a higher
     * priority.
     */
    public void addListener(int msgId, MsgListener listener) {
        addListener(msgId, 0, listener);
    }

    public void removeListener(MsgListener listener) {
        if(listener == null) {
            return;
        }
        synchronized(listeners) {
            Iterator<Entry<Integer, List<ListenerEntry>>> it = listeners.entrySet().iterator();
            while(it.hasNext()) {
                Entry<Integer, List<ListenerEntry>> entry = it.next();
                List<ListenerEntry> l = entry.getValue();
                ListenerEntry removeEntry = null;
                // addListener allows at most one entry per listener per id, so removing the first
                // match clears it; when none matches, remove(null) changes nothing.
                for(ListenerEntry subscriber : l) {
                    if(subscriber.listener.equals(listener)) {
                        removeEntry = subscriber;
                        break;
                    }
                }
                l.remove(removeEntry);
            }
        }
    }

    public void removeListener(int msgId, MsgListener listener) {
        synchronized(listeners) {
            // The null check sits inside the lock, but has the same effect as checking first.
            if(listener == null || !listeners.containsKey(msgId)) {
                return;
            }

            List<ListenerEntry> l = listeners.get(msgId);
            ListenerEntry removeEntry = null;
            for(ListenerEntry subscriber : l) {
                if(subscriber.listener.equals(listener)) {
                    removeEntry = subscriber;
                    break;
                }
            }
            l.remove(removeEntry);
        }
    }

    private static class ListenerEntry implements Comparable<ListenerEntry> {
        public MsgListener listener;
        private int priority = 0;

        public ListenerEntry(int priority, MsgListener listener) {
            // Priorities are clamped to 0..1000, e.g. -3 becomes 0 and 2000 becomes 1000.
            if(priority < 0) {
                priority = 0;
            }else if(priority > 1000) {
                priority = 1000;
            }

            this.priority = priority;
            this.listener = listener;
        }

        /**
         * Reversed ordering: a higher priority compares as smaller, so priorities 5, 0 and 1000
         * sort as 1000, 5, 0.
         */
        @Override
        public int compareTo(ListenerEntry another) {
            if(another == null) {
                return -1;
            }

            if(another.priority > this.priority) {
                return 1;
            }else if(another.priority < this.priority) {
                return -1;
            }else {
                return 0;
            }
        }

    }

    public abstract void onRelease();

    // The names callers use for addListener, removeListener and dispatchMessage.

    public void register(int msgId, MsgListener listener) { addListener(msgId, listener); }

    /**
     * Every alias forwards unchanged, keeping the same null handling, duplicate check and default
     * priority 0.
     */
    public void registerListener(int msgId, MsgListener listener) { addListener(msgId, listener); }

    public void registerMsgListener(int msgId, MsgListener listener) { addListener(msgId, listener); }

    public void registerMsgListener(int msgId, int priority, MsgListener listener) { addListener(msgId, priority, listener); }

    public void addEventListener(int msgId, MsgListener listener) { addListener(msgId, listener); }

    public void addEventListener(int msgId, int priority, MsgListener listener) { addListener(msgId, priority, listener); }

    public void addMsgListener(int msgId, MsgListener listener) { addListener(msgId, listener); }

    public void unregister(MsgListener listener) { removeListener(listener); }

    public void unregisterListener(MsgListener listener) { removeListener(listener); }

    public void unregisterMsgListener(MsgListener listener) { removeListener(listener); }

    public void removeMsgListener(MsgListener listener) { removeListener(listener); }

    /**
     * Two-argument dispatch aliases use eat true, stopping at the first listener that returns
     * true.
     */
    public void notifyMessage(int msgId, Object msgData) { dispatchMessage(msgId, msgData); }

    public void notifyMessage(int msgId, Object msgData, boolean eat) { dispatchMessage(msgId, msgData, eat); }

    public void notifyMsg(int msgId, Object msgData) { dispatchMessage(msgId, msgData); }

    public void postMessage(int msgId, Object msgData) { dispatchMessage(msgId, msgData); }

    public void sendMessage(int msgId, Object msgData) { dispatchMessage(msgId, msgData); }

    public void postAlarm(int msgId, Object msgData) { dispatchMessage(msgId, msgData); }

}
