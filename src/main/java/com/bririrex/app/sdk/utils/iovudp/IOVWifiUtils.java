/*
 * Locates the camera on the network and manages which network identity a Device uses.
 * getThirdPartyWifi first probes the fixed camera address over HTTP through isConnectCamera. If
 * that fails, it starts sendUDPBroadcast, which runs a background thread with two timers: one
 * sends the broadcast payload once a second, the other polls the UDP transport every 100 ms for a
 * reply carrying an address. Both timers finish by setting isSendUdpBroadcast, which the caller
 * spins on, and any address found is left in ipAddress. All of this state lives in static fields,
 * so every caller shares it. swap and wifiIsNearby exchange a device's active ssid, bssid,
 * password and address with its stored third-party set, based on the app mode and a Wi-Fi scan.
 */
package com.bririrex.app.sdk.utils.iovudp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device2.DeviceManager2;
import app.apn.WifiHandler;
import app.service.ProtocolManager;
import transport.CmdTransport;
import config.Constants;
import model.ConnectInfo;
import app.command.CommandResult;
import app.command.JsonRequest;
import app.command.SynCmdRequest;
import model.TransportParams;
import remote.CameraCommand;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IOVWifiUtils {
    private static final String TAG = "IOVWifiUtils";
    // Converts full-width characters to their half-width forms
    public static String ToDBC(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Code 12288 is the full-width ideographic space and becomes an ASCII space; other
            // full-width forms in 65281..65374 move down by 65248, e.g. 'Ａ' (65313) minus 65248
            // gives 65, 'A'. Other characters are kept, and a null str throws
            // NullPointerException.
            if (chars[i] == 12288) {
                chars[i] = ' ';
            } else {
                char c = chars[i];
                if (c > 65280 && c < 65375) {
                    chars[i] = (char) (c - 65248);
                }
            }
        }
        return new String(chars);
    }
    /**
     * Reads the current Wi-Fi connection through the app-wide context held by AppServices.
     */
    public static WifiInfo getWifiInfo() {
        return ((WifiManager) AppServices.getInstance().context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }
    public static String intToIp(int ip) {
        int part1 = ip & 255;
        int part2 = (ip >> 8) & 255;
        int part3 = (ip >> 16) & 255;
        int part4 = (ip >> 24) & 255;
        return part1 + "." + part2 + "." + part3 + "." + part4;
    }
    public static String getBroadcastIpAddress() {
        String ip = intToIp(getWifiInfo().getIpAddress());
        String substring = ip.substring(0, ip.lastIndexOf(".") + 1);
        return substring + "255";
    }

    /**
     * Returns true only when the host answers the base-info command with JSON whose "nickname"
     * field is non-empty; any other reply or an exception counts as no camera.
     */
    public static boolean isConnectCamera(String strAddr) {
        boolean ret = false;
        CmdTransport cmdTransport = new HotHttpTransport();
        TransportParams transportParams;

        // Up to three attempts, with a 300 ms pause after each failed one, so a host that never
        // answers costs at least 900 ms plus transport time.
        for (int i = 3; i > 0; i--) {
            transportParams = new TransportParams();
            transportParams.commandPrefix = ProtocolManager.getInstance().getCommandPrefix(0);
            transportParams.ip = strAddr;
            transportParams.port = Constants.DEFAULT_PORT;
            try {
                cmdTransport.init(transportParams);
                SynCmdRequest request = new SynCmdRequest(new Device());
                CameraCommand cameraCmd = CameraCommand.HOSTSPOT_GET_BASE_INFO;
                request.command = cameraCmd;
                request.cmd = cameraCmd.apiName;
                request.paramStr = "";
                request.method = Constants.defaultModeValue;

                CommandResult rst = cmdTransport.sendSynCmd(request);
                // A non-JSON result, or one without a nickname, falls through to the pause and the
                // next attempt.
                if (rst != null && (rst instanceof JsonRequest)) {
                    String nicknameStr = ((JsonRequest) rst).json.optString("nickname");
                    if (!TextUtils.isEmpty(nicknameStr)) {
                        ret = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                VLog.v("IOVWifiUtils", "isConnectCamera fail:");
            }
            TimeUtils.sleep(300);
        }
        VLog.v("IOVWifiUtils", "isConnectCamera:" + ret);
        if (ret) return true;
        return false;
    }

    /**
     * Finds the camera address by UDP broadcast when the phone is on a third-party network, then
     * stores it in device.ipAddr. This blocks the calling thread until the broadcast ends,
     * which can take about 30 s, so it must not run on the UI thread.
     */
    public static void getThirdPartyWifi(Device device, boolean forceReload) {
        // Each early return below leaves device.ipAddr unchanged; the returns after this one also
        // leave thirdPartyMode false, because it is cleared first.
        if (DeviceManager2.busy) return;
        AppConfig.thirdPartyMode = false;
        if (AppConfig.isCameraWifiOnly()) return;
        if (device.isCameraMode()) {
            if (!forceReload)
                return;
        }
        // On a forced reload, a camera that answers at the fixed address ends the search, unless
        // the app is restricted to third-party Wi-Fi.
        if (forceReload && (!AppConfig.isThirdWifiOnly()) && isConnectCamera(Constants.CAMERA_IP))
            return;
        AppConfig.thirdPartyMode = true;
        // These must be reset before the broadcast starts, because the loop below waits for the
        // background timers to set isSendUdpBroadcast; a stale true would let it return at once
        // with an old or null ipAddress.
        isReceiveIp = false;
        isSendUdpBroadcast = false;
        ipAddress = null;
        sendUDPBroadcast(device);
        // Blocks in 300 ms steps until a reply arrives, the 30 sends run out, or
        // DeviceManager2.busy stops the timers.
        while (!isSendUdpBroadcast) {
            TimeUtils.sleep(300);
        }

        String ipStr = ipAddress;
        // With no reply, ipAddress is null and device.ipAddr becomes null, except for the
        // Custom_ami_app product, which gets a fixed fallback address.
        if (TextUtils.isEmpty(ipAddress)
                && AppConfig.productType == AppConfig.ProductType.Custom_ami_app) {
            ipStr = "192.168.1.20";
        }

        device.ipAddr = ipStr;
    }

    /**
     * Address parsed from the last broadcast reply; null until one arrives.
     */
    public static String ipAddress;
    /**
     * Number of send ticks so far; either timer sets it to 30 so the send timer stops on its next
     * tick.
     */
    public static int sendUDPCount;
    public static void sendUDPBroadcast(final Device device) {
        VLog.v(TAG, "sendUDPBroadcast-start");
        // The counter restarts at zero for each broadcast, and a fresh transport replaces any
        // earlier one.
        sendUDPCount = 0;
        startUDPTransport();
        final Device msgDevice = new Device();

        final IOVSendMsg msg = new IOVSendMsg(msgDevice);
        msg.payloadStr = Constants.UDP_PAYLOAD;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    msg.dstAddr = InetAddress.getByName(getBroadcastIpAddress());
                } catch (UnknownHostException e) {
                    VLog.e(TAG, e);
                }
                msg.dstPort = Constants.UDP_PORT;

                // The first tick runs at once, then every 1000 ms. Counts 0 to 29 each send a
                // packet, so 30 packets go out, and the tick at about 30 s stops the transport and
                // both timers.
                udpSendTimer = new Timer();
                udpSendTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VLog.v(TAG, "udpReceiveTimer-sendUDPCount:" + sendUDPCount);
                        // Forcing the count to 30 sends this tick straight to the stop branch.
                        if (DeviceManager2.busy) {
                            sendUDPCount = 30;
                        }
                        if (sendUDPCount++ < 30) {
                            udpTransport.send(msg, false);
                        } else {
                            stopUDPTransport();
                            cancel();
                            if (udpReceiveTimer != null) udpReceiveTimer.cancel();
                            isSendUdpBroadcast = true;
                        }
                    }
                }, 0, 1000);

                udpReceiveTimer = new Timer();
                // Polls every 100 ms; a null or empty reply list just waits for the next poll.
                udpReceiveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // When busy is set, the poll shuts everything down itself rather than
                        // waiting for the send timer, and ipAddress stays as it was.
                        if (DeviceManager2.busy) {
                            sendUDPCount = 30;
                            stopUDPTransport();
                            cancel();
                            udpSendTimer.cancel();

                            isSendUdpBroadcast = true;
                            return;
                        } else if (udpTransport.getasynReceiveRspMsgs() == null) {
                            return;
                        } else if (udpTransport.getasynReceiveRspMsgs().size() <= 0) {
                            return;
                        }

                        Iterator<IOVAsynRspMsg> msgItr = udpTransport.getasynReceiveRspMsgs().iterator();
                        while (msgItr.hasNext()) {
                            IOVAsynRspMsg rspMsg = msgItr.next();
                            String msgStr = rspMsg.toString();
                            // Only replies whose text contains the payload followed by a colon are
                            // taken; others are skipped, and the first match ends the search.
                            if (msgStr.contains(Constants.UDP_PAYLOAD + ":")) {
                                msgStr = rspMsg.toString();
                                VLog.v(TAG, "\u6536\u5230IP\u5730\u5740" + msgStr);
                                sendUDPCount = 30;
                                stopUDPTransport();
                                cancel();
                                udpSendTimer.cancel();

                                ipAddress = msgStr.substring(msgStr.lastIndexOf(":") + 1, msgStr.length());
                                isSendUdpBroadcast = true;
                                isReceiveIp = true;
                                return;
                            }
                        }
                    }
                }, 0, 100);
            }
        }).start();
    }
    /**
     * Volatile so the spin loop in getThirdPartyWifi sees a write made on a timer thread.
     */
    public static volatile boolean isSendUdpBroadcast = false;
    public static volatile boolean isReceiveIp = false;

    /**
     * Binds the UDP transport to the broadcast address and UDP_PORT. A failure is only logged, so
     * udpTransport may hold a transport that was never started.
     */
    public static void startUDPTransport() {
        VLog.v(TAG, "startUDPTransport-start");
        try {
            udpTransport = new IOVUdpTransport();
            ConnectInfo connectInfo = new ConnectInfo();
            connectInfo.ip = getBroadcastIpAddress();
            VLog.v(TAG, "getBroadcastIpAddress:" + connectInfo.ip);
            connectInfo.port = Constants.UDP_PORT;
            udpTransport.init(connectInfo);
            udpTransport.start();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Copies the field to a local so the null check, the isRunning check and the stop call all act
     * on one instance; a transport that is not running is left alone.
     */
    public static void stopUDPTransport() {
        IOVUdpTransport transport = udpTransport;
        if (transport != null && transport.isRunning) {
            transport.stop();
        }
    }

    private static IOVUdpTransport udpTransport;
    private static Timer udpReceiveTimer;
    private static Timer udpSendTimer;

    /**
     * True when the device is not in camera mode or third-party mode is on; false only for camera
     * mode with third-party mode off.
     */
    public static boolean isSsidStartsWithIOV(Device device) {
        if (!device.isCameraMode() || AppConfig.thirdPartyMode) {
            return true;
        }
        return false;
    }

    /**
     * Exchanges the active network fields with the stored third-party ones. If the stored address
     * is empty and third-party mode is off, the active address becomes Constants.CAMERA_IP. Swapping back
     * then moves that value into thirdAlias, so two swaps do not restore an empty stored
     * address.
     */
    public static void swap(Device device) {
        // The active values are saved in locals before they are overwritten, so they can be moved
        // into the third-party fields; wifiPassword pairs with thirdName and ipAddr with
        // thirdAlias.
        String ssid = device.ssid;
        String name = device.wifiPassword;
        String bssid = device.bssid;
        String ip = device.ipAddr;

        device.ssid = device.thirdSsid;
        device.wifiPassword = device.thirdName;
        device.bssid = device.thirdDeviceBssid;
        device.ipAddr = device.thirdAlias;
        if (StringUtils.isEmpty(device.thirdAlias) && !AppConfig.thirdPartyMode) {
            device.ipAddr = Constants.CAMERA_IP;
        }

        device.thirdSsid = ssid;
        device.thirdName = name;
        device.thirdDeviceBssid = bssid;
        device.thirdAlias = ip;

        VLog.v(TAG, "swap  thirdDeviceSsid:" + device.thirdSsid + "  ssid:" + device.ssid + " ipAddrStr:"+ device.ipAddr);
    }

    /**
     * Nothing happens without a stored third-party SSID, and a missing active SSID always triggers
     * a swap with no further checks.
     */
    public static void wifiIsNearby(Device device) {
        if (null == device.thirdSsid) {
            return;
        }
        if (null == device.ssid) {
            VLog.v(TAG, "null == device.ssid swap");
            swap(device);

            return;
        }

        // When the app is restricted to one kind of Wi-Fi, a device whose mode does not match that
        // kind is swapped without scanning.
        if (AppConfig.isThirdWifiOnly()) {
            if (device.isCameraMode()) {
                swap(device);
            }
            return;
        }
        if (AppConfig.isCameraWifiOnly()) {
            if (!device.isCameraMode()) {
                swap(device);
            }
            return;
        }

        // The 2 s sleep gives the scan time to produce results before they are read, and it blocks
        // the calling thread.
        AppServices.getInstance().phoneManager.statManager.wifiHandler.startScan();
        VThreadUtil.sleep(2000);

        boolean iot_wifi = false;
        boolean thrid_wifi = false;
        boolean camera = false;

        // In camera mode a swap happens only when the stored third-party network (same SSID and
        // BSSID) is in range and the camera's own network is not; finding the camera network ends
        // the loop at once.
        if (device.isCameraMode()) {
            AppServices.getInstance().phoneManager.statManager.wifiHandler.getScanResultList();
            List<WifiHandler.WifiItem> list = AppServices.getInstance().phoneManager.statManager.wifiHandler.getScanResults();
            Iterator<WifiHandler.WifiItem> def = list.iterator();
            while (def.hasNext()) {
                WifiHandler.WifiItem wifiData = def.next();
                if (wifiData.ssid.equals(device.ssid) && wifiData.bssid.equals(device.bssid)) {
                    camera = true;
                    break;
                } else if (wifiData.ssid.equals(device.thirdSsid) && wifiData.bssid.equals(device.thirdDeviceBssid)) {
                    thrid_wifi = true;
                }
            }
            VLog.v(TAG, "wifiIsNearby camera" + ":" + camera + " " + thrid_wifi);
            if (camera || !thrid_wifi) {
                return;
            }
            swap(device);
            return;
        }

        if (device.isCameraMode()) {
            return;
        }
        // Outside camera mode, the swap happens when the stored third-party SSID and BSSID both
        // appear in the scan; otherwise the fields stay as they are.
        AppServices.getInstance().phoneManager.statManager.wifiHandler.getScanResultList();
        List<WifiHandler.WifiItem> wifiList = AppServices.getInstance().phoneManager.statManager.wifiHandler.getScanResults();
        Iterator<WifiHandler.WifiItem> wifidatas = wifiList.iterator();
        while (wifidatas.hasNext()) {
            WifiHandler.WifiItem i = wifidatas.next();
            if (i.ssid.equals(device.thirdSsid) && i.bssid.equals(device.thirdDeviceBssid)) {
                iot_wifi = true;
                break;
            }
        }
        VLog.v(TAG, "wifiIsNearby third:" + iot_wifi);
        if (!iot_wifi) {
            return;
        }
        swap(device);
    }
}
