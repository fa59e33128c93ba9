package connection;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.logging.Logger;
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Paho's asynchronous MQTT client with the reconnect cycle that ReconnectCallback starts when the
 * connection is lost and ReconnectListener ends or reschedules after each attempt.
 */
public class ClientImpl extends MqttAsyncClient implements Connection {
    static final String className = ClientImpl.class.getName();
    static final Logger logger = LoggerFactory.getLogger(LoggerFactory.MQTT_CLIENT_MSG_CAT, className);
    static int reconnectDelay = 1000;

    final ClientComms comms = super.comms;
    boolean reconnecting;
    private MqttConnectOptions options;
    private ReconnectCallback reconnectCallback;
    private Timer reconnectTimer;

    public ClientImpl(String serverURI, String clientId) throws MqttException {
        super(serverURI, clientId, new MemoryPersistence());
    }

    /**
     * Connects; with automaticReconnect a lost connection is tried again, the delay doubling
     * after each failure.
     */
    public IMqttToken connect(MqttConnectOptions options, boolean automaticReconnect) throws MqttException {
        this.options = options;
        reconnectCallback = new ReconnectCallback(this, automaticReconnect);
        IMqttToken token = connect(options);
        comms.setReconnectCallback(reconnectCallback);
        return token;
    }

    @Override
    public String getId() {
        return getClientId();
    }

    void startReconnect() {
        reconnectTimer = new Timer("MQTT Reconnect: " + getClientId());
        reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
    }

    void stopReconnect() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        reconnectDelay = 1000;
        reconnecting = false;
    }

    void scheduleReconnect(int delay) {
        if (reconnectTimer != null) {
            reconnectTimer.schedule(new ReconnectTask(), delay);
        }
    }

    private class ReconnectTask extends TimerTask {
        @Override
        public void run() {
            final ReconnectListener listener = new ReconnectListener(ClientImpl.this);
            try {
                connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        listener.onSuccess(new Token(token));
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable exception) {
                        listener.onFailure(new Token(token), exception);
                    }
                });
                comms.setReconnectCallback(reconnectCallback);
            } catch (MqttException e) {
                logger.fine(className, "attemptReconnect", "804", null, e);
            }
        }
    }

    /** A Paho token seen as an AsyncToken of this connection. */
    private class Token implements AsyncToken {
        private final IMqttToken token;

        Token(IMqttToken token) {
            this.token = token;
        }

        @Override
        public void setMessageId(long messageId) {
            ((MqttToken) token).internalTok.setMessageID((int) messageId);
        }

        @Override
        public IMqttAsyncClient getClient() {
            return token.getClient();
        }

        @Override
        public Connection getConnection() {
            return ClientImpl.this;
        }

        @Override
        public int[] getReasonCodes() {
            return token.getGrantedQos();
        }
    }
}
