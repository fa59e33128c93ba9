package websocket;

import org.eclipse.paho.client.mqttv3.internal.SSLNetworkModule;

import javax.net.ssl.SSLSocketFactory;

/**
 * A secure WebSocket connection over Paho's SSL network module: getOutputStream() is the socket's
 * own stream, which FrameOutputStreamB writes each frame to.
 */
class WebSocketServerConnection extends SSLNetworkModule {
    WebSocketServerConnection(SSLSocketFactory factory, String host, int port, String clientId) {
        super(factory, host, port, clientId);
    }
}
