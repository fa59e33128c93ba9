package connection;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Receives each arriving MqttMessage together with its string argument.
 */
public interface MessageHandler {
    void messageArrived(String s, MqttMessage message);
}
