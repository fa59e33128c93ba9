/*
 * Holds one received UDP datagram: its bytes, their count, and the sender's address and port.
 */
package com.bririrex.app.sdk.utils.iovudp;

import app.command.CommandResult;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

public class IOVAsynRspMsg extends CommandResult {
	public byte[] payload;
    public int payloadLength;
    public InetAddress fromAddr;
    public int fromPort;
    
    public IOVAsynRspMsg(byte[] payload,int payloadLength,InetAddress fromAddr,int fromPort){
        // Copies only the first payloadLength bytes, so the caller may reuse its receive buffer
        // afterwards.
        this.payload = new byte[payloadLength];
        System.arraycopy(payload, 0, this.payload, 0, payloadLength);

        this.payloadLength = payloadLength;
        this.fromAddr = fromAddr;
        this.fromPort = fromPort;
    }
    
    @Override
    public String toString() {
    	String dataStr="";
		try {
			// Decodes the copied bytes as UTF-8; if that fails the empty string is returned.
			dataStr = new String(payload,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		}
    	return dataStr;
    }
	
}
