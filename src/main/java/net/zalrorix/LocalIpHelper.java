/*
 * Finds the local address the OS would use for outgoing traffic by connecting a UDP socket, which
 * sends nothing. It remembers the last value so it can report changes.
 */
package net.zalrorix;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 获取本地IP地址
 */
public final class LocalIpHelper {
    private static String lastIp = "";

    /**
     * @return 获取本地地址，失败返回""。
     */
    public static String getLocalIp() {
        DatagramSocket sock;
        try {
            sock = new DatagramSocket();
            sock.connect(InetAddress.getByName(""), 53);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        // connect选择了一个合适的网络接口和地址。
        InetAddress addr = sock.getLocalAddress();
        // 释放套接字.
        sock.close();
        return addr.getHostAddress();
    }

    /**
     * @return 检查IP地址是否改变
     */
    public static synchronized boolean hasIpChanged() {
        String newIp = getLocalIp();
        // A failed lookup yields the failure value, so switching between success and failure also
        // counts as a change and updates lastIp.
        if (newIp.equals(lastIp)) {
            return false;
        } else {
            lastIp = newIp;
            return true;
        }
    }
}
