/*
 * Sends one request over a fresh TCP connection and returns the first line of the reply in a
 * CommandResult; the socket lives only for this call and is closed in the finally block.
 */
package app.transport;

import com.bririrex.app.sdk.utils.VLog;

import app.command.CommandResult;
import app.command.Request2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class TcpSocketUtils {

	public static CommandResult sendRequest(InetAddress host, int port, Request2 request) {

		CommandResult result = new CommandResult();
		Socket sock = null;
		try {
			sock = new Socket(host, port);
			// A server that sends no line within 60000 ms makes readLine throw, which yields
			// faultNo 4117.
			sock.setSoTimeout(60000);// 单位毫秒
			sock.setTcpNoDelay(true);
			// Linger of 100 seconds makes close() wait, up to that limit, for unsent data to be
			// delivered.
			sock.setSoLinger(true, 100);
			sock.setKeepAlive(true);

			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			OutputStream out = sock.getOutputStream();
			out.write(request.toBytes());
			out.flush();

			StringBuilder response = new StringBuilder();
			String line;
			// Only one line is read: anything after the first line break is discarded, and a reply
			// with no bytes leaves dataStr an empty string.
			if ((line = in.readLine()) != null) {
				response.append(line);
			}
			VLog.v("TCPSocketUtils","receive respond:" + response);
			result.dataStr = response.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
			result.faultNo = 4117;
		} finally {
			try {
				if(sock != null){
					sock.close();
				}
			} catch (IOException e) {
				VLog.e("TCPSocketUtils",e.getMessage(),e);
			}
		}
		return result;
	}
}
