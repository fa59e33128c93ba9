package model;

/**
 * The HTTP command transport's address: scheme://ip:port, with commandPrefix before each command.
 */
public class TransportParams extends ConnectInfo {
    public String scheme = "http";
    public String commandPrefix;
}
