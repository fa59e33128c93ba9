// Part of the cloud stand-in (stands in for the vendor's cloud service and the 4G cameras behind
// it): each 4G camera of CloudState is an MQTT client on the stand-in's broker, subscribed to the
// commands the app publishes to "0/<uuid>/...". It answers as the app's VallafenMsgHandler reads:
// OnlineStatus on "0" (wake-up), the play address on "device/zhibo/playUrl/<uuid>", status, capture,
// camera switch and standby results with the request's msgid.
package standin.cloud;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraSide {
    public static final String CAMERA_PASSWORD = "camera-pass";

    private final CloudState state;
    private final List<MqttClient> clients = new ArrayList<>();
    /** Every command the cameras received, as "<uuid> <action>". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private int httpPort;
    /** Replies go out from here, not from Paho's callback thread. */
    private final ExecutorService replies = Executors.newSingleThreadExecutor();

    public CameraSide(CloudState state) {
        this.state = state;
    }

    public synchronized void connect(String brokerUri, int httpPort) throws Exception {
        this.httpPort = httpPort;
        for (final CloudState.Camera cam : state.cameras.values()) {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setUserName(cam.uuid);
            options.setPassword(CAMERA_PASSWORD.toCharArray());
            // a camera connects again when the broker drops it at once, on a new client: the
            // dropped one stays busy disconnecting and refuses to connect
            for (int tries = 1; ; tries++) {
                MqttClient client = client(brokerUri, cam);
                clients.add(client); // disconnect() closes it also when the connect fails
                try {
                    client.connect(options);
                    client.subscribe("0/" + cam.uuid + "/#", 1);
                    break;
                } catch (MqttException e) {
                    if (tries == 3 || e.getReasonCode() != MqttException.REASON_CODE_CONNECTION_LOST) {
                        throw e;
                    }
                }
            }
        }
    }

    /** The camera's MQTT client, answering the commands that arrive. */
    private MqttClient client(String brokerUri, final CloudState.Camera cam) throws MqttException {
        final MqttClient client = new MqttClient(brokerUri, cam.uuid, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, final MqttMessage message) {
                replies.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onCommand(client, cam, new JSONObject(new String(message.getPayload(), "UTF-8")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        return client;
    }

    public synchronized void disconnect() {
        for (MqttClient c : clients) {
            try {
                if (c.isConnected()) {
                    c.disconnectForcibly(500, 500);
                }
                c.close();
            } catch (Exception e) {
                // the broker may already be gone
            }
        }
        clients.clear();
    }

    private void onCommand(MqttClient client, CloudState.Camera cam, JSONObject cmd) throws Exception {
        String action = cmd.optString("action");
        String msgid = cmd.optString("msgid");
        received.add(cam.uuid + " " + action);
        if (!cam.online) {
            return;
        }
        JSONObject reply = new JSONObject().put("from", cam.uuid);
        switch (action) {
            case "getOnlineStatus":
                publish(client, "0", reply.put("OnlineStatus", 1));
                break;
            case "startLive":
                cam.live = true;
                publish(client, "device/zhibo/playUrl/" + cam.uuid, reply.put("playUrl", cam.playUrl()));
                break;
            case "stopLive":
                cam.live = false;
                break;
            case "querryStatus":
                JSONObject status = new JSONObject().put("livetraf", cam.live ? 2048 : 0).put("livetime", 0)
                        .put("speed", cam.speed).put("gps", 1).put("lat", cam.latitude).put("lon", cam.longitude)
                        .put("latd", 0).put("rearState", 1).put("remoteOptCam", cam.cam)
                        .put("useddir", 0).put("usedfree", 0).put("mic", 1);
                publish(client, "0", reply.put("msg", new JSONObject().put("status", status).toString()));
                break;
            case "capture":
                publish(client, "0", reply.put("msg", new JSONObject().put("action", "captureRst").put("msgid", msgid)
                        .put("result", "ok").put("url", "http://127.0.0.1:" + httpPort + "/files/capture_" + msgid + ".jpg")
                        .toString()));
                break;
            case "switchCam":
                cam.cam = cmd.optInt("cam");
                publish(client, "0", new JSONObject().put("msg", new JSONObject().put("action", "switchCamRst")
                        .put("msgid", msgid).put("rst", 1).toString()));
                break;
            case "startStandBy":
                cam.workStatus = 2;
                publish(client, "0", reply.put("msg", new JSONObject().put("action", "startStandByRst")
                        .put("msgid", msgid).put("result", "ok").toString()));
                break;
            default:
                break;
        }
    }

    private void publish(MqttClient client, String topic, JSONObject body) throws Exception {
        MqttMessage m = new MqttMessage(body.toString().getBytes("UTF-8"));
        m.setQos(1);
        client.publish(topic, m);
    }
}
