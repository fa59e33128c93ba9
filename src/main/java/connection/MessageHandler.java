package connection;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Receives each arriving MqttMessage together with its topic.
 */
public interface MessageHandler {
    void messageArrived(String topic, MqttMessage message);
}
