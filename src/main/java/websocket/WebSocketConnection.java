package websocket;

import org.eclipse.paho.client.mqttv3.internal.TCPNetworkModule;

import javax.net.SocketFactory;

/**
 * A WebSocket connection over Paho's TCP network module: getOutputStream() is the socket's own
 * stream, which FrameOutputStream writes each frame to.
 */
class WebSocketConnection extends TCPNetworkModule {
    WebSocketConnection(SocketFactory factory, String host, int port, String clientId) {
        super(factory, host, port, clientId);
    }
}
