/*
 * Receives bytes pushed by a camera, splits them on NUL characters into JSON messages, reorders
 * them and hands each to a MailMsgHandler together with the device. Event-occurred and G-sensor
 * messages jump to the front of the batch, while the rest keep arrival order. handleData is
 * synchronized because it reuses the single pendingMessages list, which it empties at the start of
 * every call.
 */
package remote;

import app.device.Device;
import app.mail.MailMsgHandler;
import app.mail.MailMsgType;
import app.transport.base.DataHandler;

import com.bririrex.app.sdk.utils.VLog;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * 摄像机主动发命令给客户端的处理
 */
public class QuickMsgHandler implements DataHandler {

    /**
     * A one-character string holding the NUL character; as a split pattern it matches literally.
     */
    private static final String delimiter = new String(new byte[]{0});
    private Device device;
    private MailMsgHandler messageDispatcher;
    private LinkedList<JSONObject> pendingMessages = new LinkedList<>();

    /**
     * @param device 链接的设备
     */
    public QuickMsgHandler(Device device) {
        this.device = device;
        messageDispatcher = new MailMsgHandler();
    }

    @Override
    public void onReceiveEnd(int status) {
    }

    @Override
    public synchronized void handleData(byte[] msgBytes, int len) {
        // 将收到的字节数组按分隔符拆分为字符串数组
        String[] msgJstr = null;
        try {
            msgJstr = new String(msgBytes, 0, len, "UTF-8").split(delimiter);
        } catch (Exception e) {
            VLog.e("QuickMsgHandler", e);
            return;
        }

        // Emptying first keeps messages from the previous chunk from being dispatched again.
        pendingMessages.clear();
        for (String msgStr : msgJstr) {
            try {
                JSONObject msgData = new JSONObject(msgStr);
                String msgId = msgData.getString("msgid");

                if(msgId.equals(MailMsgType.MSG_EventOccured.msgName)) {
                    VLog.v("QuickMsgHandler", msgData.toString());
                    // Inserting at index 0 reverses priority messages among themselves: events A
                    // then B in one chunk end up as [B, A, ...].
                    pendingMessages.add(0, msgData);
                } else if(msgId.equals(MailMsgType.MSG_GsensorData.msgName)) {
                    pendingMessages.add(0, msgData);
                } else {
                    pendingMessages.add(msgData);
                }
            } catch (Exception e) {
                // A piece that is not complete JSON or lacks msgid is logged and dropped, and the
                // rest of the chunk is still dispatched; nothing is carried over to the next call.
                VLog.e("QuickMsgHandler", "buff less than msgData!!!!!  " + msgStr, e);
            }
        }
        for(JSONObject msg : pendingMessages) {
            try {
                // Each dispatch has its own catch, so one failing message does not stop the rest.
                messageDispatcher.dispatchMessage(msg, device);
            } catch (Exception e) {
                VLog.e("QuickMsgHandler", "dispatch failed: " + msg, e);
            }
        }
    }
}
