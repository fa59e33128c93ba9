/*
 * Turns an HTTP body and status code into a JsonRequest holding the raw text, an error number and
 * a JSON object. When the body parses, its own errcode is preferred over the status.
 */
package app.http;

import android.text.TextUtils;

import app.command.CommandResult;
import app.command.JsonRequest;

import com.bririrex.app.sdk.utils.VLog;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class JsonResponseParser implements ResponseParser{
    private static final String TAG = "VYRawRspHandler";

    @Override
    public CommandResult parse(String data, int statusCode) {
        JsonRequest cmdRet = new JsonRequest();
        if(statusCode != HttpURLConnection.HTTP_OK){
            VLog.e(TAG, "http getResponseCode():"+statusCode);
            cmdRet.faultNo = 4114;
        } else {
            cmdRet.faultNo = 0;
        }
        cmdRet.dataStr = data;
        // Starts empty, so callers still get an object for an empty body or a parse failure.
        cmdRet.json = new JSONObject();
        if(!TextUtils.isEmpty(cmdRet.dataStr)) {
            try {
                JSONObject dataObj = new JSONObject(cmdRet.dataStr);
                // Overrides the status-based code whenever the body parses: a non-200 reply with
                // valid JSON reports errcode, or 0 if that key is missing.
                cmdRet.faultNo = dataObj.optInt("errcode");
                String dataInfo = dataObj.optString("data");
                // A non-empty data value must itself be a JSON object, or parsing throws and 4115
                // is set; without data the whole body becomes the json.
                if(!TextUtils.isEmpty(dataInfo))
                    cmdRet.json = new JSONObject(dataInfo);
                else
                    cmdRet.json = dataObj;
            } catch (Exception e) {
                cmdRet.faultNo = 4115;
                VLog.e(TAG, e);
            }
        }

        return cmdRet;
    }
}
