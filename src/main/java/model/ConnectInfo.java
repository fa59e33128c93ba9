package model;

/**
 * Where a transport connects: the camera's address and a port.
 */
public class ConnectInfo {
    public String ip;
    public int port;
}
