/*
 * Reacts to a lost MQTT connection by starting the client's reconnect cycle, but only when
 * automatic reconnect was enabled at construction. It marks the client's comms as resting and
 * flags the client as reconnecting before calling startReconnect. Every other callback is a no-op.
 */
package connection;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class ReconnectCallback implements MqttCallbackExtended {
    private final boolean automaticReconnect;
    final ClientImpl client;

    ReconnectCallback(ClientImpl client, boolean automaticReconnect) {
        this.client = client;
        this.automaticReconnect = automaticReconnect;
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
    }

    @Override
    public void connectionLost(Throwable cause) {
        // With automatic reconnect off, a lost connection is left for other callbacks to handle.
        if (automaticReconnect) {
            client.comms.setRestingState(true);
            client.reconnecting = true;
            // 尝试重连
            client.startReconnect();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

}
