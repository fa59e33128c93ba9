/*
 * Turns a raw HTTP reply into a CommandResult whose faultNo is 0 for status 200 and 4114 for any
 * other status, logging the latter.
 */
package app.mstar;

import com.bririrex.app.sdk.utils.VLog;

import java.net.HttpURLConnection;

import app.http.ResponseParser;
import app.command.CommandResult;

public class MstarRawResHandler implements ResponseParser {

    @Override
    public CommandResult parse(String dataStr, int httpCode) {
        CommandResult result = new CommandResult();
        if (httpCode == HttpURLConnection.HTTP_OK) {
            result.faultNo = 0;
        } else {
            VLog.e("MSTARRawResHandler", "http getResponseCode():" + httpCode);
            result.faultNo = 4114;
        }
        // The body is kept even on failure, so check faultNo first.
        result.dataStr = dataStr;
        return result;
    }
}
