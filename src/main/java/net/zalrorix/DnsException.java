package net.zalrorix;

import java.io.IOException;

/**
 * The exception that wraps the error.
 */
public class DnsException extends IOException {

    /**
     * Creates the exception.
     *
     * @param host the host where the error occurs.
     * @param hint the hint message
     */
    public DnsException(String host, String hint) {
        super(host + ": " + hint);
    }
}
