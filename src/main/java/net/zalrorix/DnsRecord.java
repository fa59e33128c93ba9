/*
 * One resolved value with its record type, TTL and fetch time in seconds. Expiry compares
 * timestamp plus TTL against a clock in seconds.
 */
package net.zalrorix;

/**
 * The domain resolving result.
 */
public final class DnsRecord {
    public final String value;
    public final int type;
    public final int ttl;
    public final long timestamp; // as seconds

    public DnsRecord(String value, int type, int ttl, long timestamp) {
        this.value = value;
        this.type = type;
        // TTLs below 600 are raised to 600, so a record with ttl 30 fetched at t=1000 stays
        // unexpired until now exceeds 1600.
        this.ttl = (ttl < 600) ? 600 : ttl;
        this.timestamp = timestamp;
    }

    public boolean isCname() {
        // Type 5 is the CNAME record type in DNS.
        return type == 5;
    }

    public boolean isExpiredAt(long now) {
        return (timestamp + ttl < now);
    }

    public boolean isExpired() {
        return isExpiredAt(System.currentTimeMillis() / 1000);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof DnsRecord))
            return false;
        DnsRecord oth = (DnsRecord) obj;
        return value.equals(oth.value) && type == oth.type && ttl == oth.ttl
                && timestamp == oth.timestamp;
    }
}
