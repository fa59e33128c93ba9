/*
 * Immutable lookup request: a hostname with HTTP and cache switches and a TTL. The one-argument
 * constructor turns both switches off and sets TTL to 0.
 */
package net.zalrorix;

/**
 * The domain query.
 */
public final class DomainQuery {
    public final String hostname;
    public final int ttl;
    public final boolean useHttp;
    public final boolean useCache;

    public DomainQuery(String hostname) {
        this(hostname, false, false, 0);
    }

    public DomainQuery(String hostname, boolean useHttp, boolean useCache, int ttl) {
        this.hostname = hostname;
        this.useCache = useCache;
        this.useHttp = useHttp;
        this.ttl = ttl;
    }
}
