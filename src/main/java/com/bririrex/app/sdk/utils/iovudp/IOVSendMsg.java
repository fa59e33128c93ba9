/*
 * Carries one outgoing UDP message and its destination, which defaults to the device's address and
 * port.
 */
package com.bririrex.app.sdk.utils.iovudp;

import app.device.Device;

import remote.CameraCommand;

import java.net.InetAddress;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class IOVSendMsg implements Delayed {
    public String sendCmdStr;
    public Object paramObj;
    public Device device;
    public String payloadStr;
    public InetAddress dstAddr;
    public int dstPort;
    public CameraCommand sendCmd;
    protected int channelId = 0;
    
    public IOVSendMsg(Device device){
    	this.device = device;
    	dstAddr = device.getAddress();
    	dstPort = this.device.port;
    }

    public IOVSendMsg(Device device,String data) {
		this.device = device;
		this.payloadStr = data;
    	dstAddr = device.getAddress();
    	dstPort = this.device.port;
	}

	/**
	 * Every message compares equal and reports no delay, so a DelayQueue releases each one as soon
	 * as it is added and imposes no order among them.
	 */
	@Override
    public int compareTo(Delayed o) {
        return 0;
    }
    
    @Override
    public long getDelay(TimeUnit unit) {
        return 0;
    }
    
    /**
     * Encodes payloadStr with the platform default charset; a null payloadStr yields an empty
     * array.
     */
    public byte[] getPayload(){
        if(null != payloadStr)
        {
            return payloadStr.getBytes();
        }
        else
        {
            return new byte[0];
        }
    }
}
