/*
 * Sends device commands as single HTTP requests and downloads device files over HTTP, both against
 * a base URL built in init from the connection's scheme, address and port. init must run first,
 * since every URL is baseUrl plus a path. sendSynCmd builds the command path, opens a GET or POST,
 * attaches the session id, reads the status and body, and hands them to a parser chosen by the
 * session's response format. Parsers are created lazily and cached per format, so one instance per
 * format is reused across calls.
 */
package com.bririrex.app.sdk.utils.iovudp;

import android.util.SparseArray;

import com.bririrex.app.sdk.utils.VLog;

import config.Constants;

import errors.MessageException;

import app.http.HttpRequest;

import listeners.DownloadListener;
import listeners.UploadCallback;

import app.command.CommandResult;
import model.ConnectInfo;
import app.command.Request2;
import app.command.SynCmdRequest;
import model.TransportParams;

import app.download.http.HttpDownloader;
import app.http.JsonResponseParser;
import app.http.ResponseParser;

import transport.CmdTransport;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import xmlresponse.NvtXmlRspHandler;

/**
 * HTTP transport for synchronous device commands.
 */
public class HotHttpTransport implements CmdTransport {
	private static final String TAG = "HotHttpTransport";
	public TransportParams connInfo;
	private final ArrayList<String> filterCmd = new ArrayList<>();
	private String baseUrl = null;
	/**
	 * Parser cache keyed by response format code; getRawPhraser fills it on first use of each
	 * format.
	 */
	private SparseArray<ResponseParser> rawRspPhraser = new SparseArray<>(3);
	public final String queryDevInfoCmd = "query_devinfo";

    private String getAbsoluteUrl(String url) {
        return baseUrl + url;
	}

	/**
	 * Returns the cached parser for respform, creating and caching it on the first request: format
	 * 1 maps to the XML handler, format 0 to the JSON parser.
	 */
	private ResponseParser getRawPhraser(int respform) {
		ResponseParser phraser = null;

		phraser = rawRspPhraser.get(respform);
		if (null == phraser) {
			switch (respform) {
			case 1:
				phraser = new NvtXmlRspHandler();
				break;
			case 0:
				phraser = new JsonResponseParser();
				break;
			}
			rawRspPhraser.put(respform, phraser);
		}
		return phraser;
	}

	private boolean isFilterLog(String cmd) {
		for (String filter : filterCmd) {
			if (filter == cmd) {
				return true;
			}
		}
		return false;
	}

	@Override
	public CommandResult sendSynCmd(Request2 request) {
		HttpRequest hr = null;
		CommandResult result = null;
		try {
			String command = null, params = null;
			// The device-info query skips the per-connection prefix and goes to /?query_devinfo
			// under the base URL.
			if (queryDevInfoCmd.equals(request.cmd)) {
				command = "/?" + request.cmd;
			} else {
				command = connInfo.commandPrefix + request.cmd;
			}

			String absurl = getAbsoluteUrl(command);
			if (!isFilterLog(request.cmd)) {
				VLog.v(TAG, "[HTTP SEND]\n" +
						"\t url:" + absurl + "\n" + 
						"\t[params]:" + request.paramStr);
			}

			// The request must be a SynCmdRequest or this cast throws. For GET the URL-encoded
			// paramStr is appended straight after the command path, with no separator added here.
			if (((SynCmdRequest) request).method == Constants.METHOD_GET) {
				params = URLEncoder.encode(request.paramStr, "UTF-8")
						.toString();

				params = absurl + params;
				hr = HttpRequest.get(params);
			} else {
				hr = HttpRequest.post((CharSequence) absurl);
			}
			// Timeouts are in milliseconds: three seconds to connect, one second per read.
			hr.connectTimeout(3000);
			hr.readTimeout(1000);
			// The session id travels twice, as its own header and as a SessionID cookie.
			hr.header("sessionid", request.session.sessionId);
			hr.header("Cookie", "SessionID=" + request.session.sessionId);
			try {
				hr.send((CharSequence) request.paramStr);
			} catch (Exception e) {
				// send errors are ignored; the response is read regardless
			}

			int code = hr.code();
			String body = hr.body();
			result = getRawPhraser(request.session.rspFormat).parse(body, code);
			if (!isFilterLog(request.cmd)) {
				VLog.v(TAG, "[HTTP RSP]\n" + "\t errcode:" + result.faultNo + "\n" + 
						"\t[content]" + result.dataStr + "\n-----------------------------------------");
			}
		} catch (UnsupportedEncodingException e) {
			VLog.e(TAG, e);
		} finally {
			if (hr != null) {
				hr.disconnect();
			}
		}
		// Null when an UnsupportedEncodingException was caught above; the connection has been
		// disconnected in finally either way.
		return result;
	}

	@Override
	public void init(ConnectInfo connInfo) throws MessageException {
		if (!(connInfo instanceof TransportParams)) {
			throw new MessageException("config is not right.");
		}

		this.connInfo = (TransportParams) connInfo;
		baseUrl = this.connInfo.scheme + "://" + this.connInfo.ip + ":"
				+ this.connInfo.port;
		VLog.i(TAG, "base url:" + baseUrl);
	}

	@Override
	public ConnectInfo getConInfo() {
		return this.connInfo;
	}

	@Override
	public void download(String remoteFile, File target,
			DownloadListener listener, boolean useCache) {
		// The camera serves its files by name from its web root.
		try {
			new HttpDownloader().download(getAbsoluteUrl("/" + remoteFile), target, listener, useCache);
		} catch (IOException e) {
			// the listener has had onError
			VLog.e(TAG, e);
		}
	}

	public void upload(String url, File file, UploadCallback callback) {

	}
}
