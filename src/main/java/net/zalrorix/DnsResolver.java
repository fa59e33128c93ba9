package net.zalrorix;

import java.io.IOException;

public interface DnsResolver {
    /**
     * Resolves the specified host via the given network.
     *
     * @param query   the domain to resolve
     * @param network the network to do DNS
     * @return resolved results
     * @throws IOException throws what ever exception happens
     */
    public DnsRecord[] resolve(DomainQuery query, com.qiniu.android.dns.NetworkInfo network) throws IOException;
}
