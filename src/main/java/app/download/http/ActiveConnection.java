/*
 * Wraps an HttpURLConnection with a sequential id and a mutable content length, and tracks live
 * instances in one static set shared by every instance. register and unregister add and remove
 * entries under a lock on that set. Equality and hashing use only the id, so set membership
 * follows the id.
 */
package app.download.http;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A holder for connections that are active.
 */
public class ActiveConnection {
    public final int id;
    public long contentLength;
    public final HttpURLConnection connection;

    /**
     * Shared by all instances; getAndIncrement hands out ids 1, 2, 3 in creation order, even
     * across threads.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(1);
    private static final HashSet<ActiveConnection> activeConnections = new HashSet<ActiveConnection>();

    public ActiveConnection(String url, HttpURLConnection connection) {
        this.connection = connection;
        this.id = idCounter.getAndIncrement();
        long created = System
                .currentTimeMillis();
    }

    public ActiveConnection unregister() {
        synchronized (activeConnections) {
            activeConnections.remove(this);
        }

        return this;
    }

    public ActiveConnection register() {
        synchronized (activeConnections) {
            activeConnections.add(this);
        }

        return this;
    }

    /**
     * Compares the id only, matching hashCode, so two wrappers with the same id count as one set
     * entry.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (ActiveConnection.class != obj.getClass())
            return false;
        ActiveConnection other = (ActiveConnection) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }
}
