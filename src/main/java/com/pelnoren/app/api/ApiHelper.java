/*
 * Sends the app's HTTP calls through one shared OkHttpClient, either to the cloud API at HOST_URL
 * or to the device at DeviceConstants.GATEWAY_URL. The generic methods build the URL and body,
 * optionally add the stored token as the Authorization header, run the call synchronously and
 * return the response body as a String. These generic methods are postJson, post, get, getJTD,
 * getJTDURL, postImg and postImg_type. The endpoint methods below them take their paths and fields
 * from Constants and call the generic methods through getInstance(). They catch exceptions and
 * return null in that case. A caller therefore gets the body text, an empty string for a non-2xx
 * reply, or null when the generic call threw.
 */
package com.pelnoren.app.api;

import android.util.Log;

import com.baselibrary.utils.AbSharedUtil;
import com.lornenex.app.lib.device.config.DeviceConstants;
import com.pelnoren.app.App;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiHelper {

    private static String HEADER_PREFIX = "Bearer ";

    private final String CONTENT_TYPE = "application/json";
    private final String ENCODING = "utf-8";
    /**
     * Copied from Constants.HOST_URL when this class is initialized. It is public and not final,
     * so assigning it redirects postJson, post, get, postImg and postImg_type, while later changes
     * to Constants.HOST_URL no longer reach it.
     */
    public static String HOST_URL = Constants.HOST_URL;
    /**
     * Used by postJson; the explicit charset makes OkHttp encode the JSON string as UTF-8.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String TAG = "ApiHelper";
    /**
     * One client serves every method, so cloud and device calls share its connection pool and
     * default timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static ApiHelper instance = null;

    /**
     * Creates the instance lazily on the first call; the endpoint methods below also reach the
     * generic methods through this method.
     */
    public static ApiHelper getInstance() {
        if (instance == null) {
            instance = new ApiHelper();
        }
        return instance;
    }

    /**
     * Posts params as a raw JSON body to HOST_URL + url. params must already be serialized JSON,
     * such as the JSONObject text built in updateuserinfo.
     */
    public String postJson(String url,String params, boolean withToken) throws IOException {
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, params);
        Request request;
        if (withToken) {
            // The Authorization header is the token saved under Constants.ETC_TOKEN, sent exactly
            // as stored with no prefix added. When nothing is stored, the header is still sent,
            // with an empty value.
            request = new Request.Builder()
                    .url(HOST_URL + url)
                    .addHeader("Authorization", AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN) ==null ?"":AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN))
                    .post(body)
                    .build();
        }else{
            request = new Request.Builder()
                    .url(HOST_URL + url)
                    .post(body)
                    .build();
        }
        Log.i(TAG, "post response url:" + HOST_URL + url+params);
        // execute() blocks the calling thread until the reply arrives, so these methods must run
        // off the Android main thread. Network failures reach the caller as IOException.
        Response response = client.newCall(request).execute();
        // isSuccessful covers HTTP 200–299. Any other status is logged, the response is closed,
        // and an empty string is returned, so "" means either a non-2xx status or an empty body.
        if (response.isSuccessful()) {
            // string() reads the whole body into memory and decodes it with the charset from the
            // response Content-Type, or UTF-8 when none is given.
            String result = response.body().string();
            Log.i(TAG, "response:" + result);
            return result;
        } else {
            Log.i(TAG, "response error" + response);
            response.close();
        }
        return "";
    }

    /**
     * Same flow as postJson, but sends the builder's fields form-encoded; an empty builder, as in
     * etcuser, posts an empty form.
     */
    public String post(String url, FormBody.Builder params, boolean withToken) throws IOException {
        RequestBody formBody = params.build();
        Request request;
        if (withToken) {
            request = new Request.Builder()
                    .url(HOST_URL + url)
                    .addHeader("Authorization", AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN) ==null ?"":AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN))
                    .post(formBody)
                    .build();
        }else{
            request = new Request.Builder()
                    .url(HOST_URL + url)
                    .post(formBody)
                    .build();
        }
        Log.i(TAG, "post response url:" + HOST_URL + url);
        Log.i(TAG, "IS----"+withToken);
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            String result = response.body().string();
            Log.i(TAG, "response:" + result);
            return result;
        } else {
            Log.i(TAG, "response error" + response);
            response.close();
        }
        return "";
    }

    /**
     * Builds HOST_URL + url + "?" + query from params. The query order follows HashMap iteration
     * rather than insertion order, and an empty map leaves a trailing "?", as in sendcode.
     */
    public String get(String url, HashMap<String, String> params, boolean withToken) throws IOException {

        StringBuilder tempParams = new StringBuilder();
        try {
            //处理参数
            int pos = 0;
            // Only values are URL-encoded and keys are appended as given; for example {"name": "a
            // b&c"} becomes "name=a+b%26c".
            for (String key : params.keySet()) {
                if (pos > 0) {
                    tempParams.append("&");
                }
                // A null value makes URLEncoder.encode throw NullPointerException, which the catch
                // below wraps in an IOException.
                tempParams.append(String.format("%s=%s", key, URLEncoder.encode(params.get(key), ENCODING)));
                pos++;
            }
            String requestUrl = String.format("%s%s?%s", HOST_URL, url, tempParams.toString());
            Log.i(TAG, "IS----"+withToken);
            Log.i(TAG, "get request:" + requestUrl);
            Request request;
            if (withToken) {
                request = new Request.Builder()
                        .url(requestUrl)
                        .addHeader("Authorization", AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN) ==null ?"":AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN))
                        .get()
                        .build();
            }else{
                request = new Request.Builder()
                        .url(requestUrl)
                        .get()
                        .build();
            }
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                Log.i(TAG, "response:" + result);
                return result;
            } else {
                Log.i(TAG, "response error:" + response);
                response.close();
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Every exception from this block, including the IOException from execute(), is logged
            // and rethrown wrapped in a new IOException.
            throw new IOException(e);
        }
        // Reached only after a non-2xx response.
        return "";
    }

    /**
     * Builds the query the same way as get, but against DeviceConstants.GATEWAY_URL and never with
     * a token header.
     */
    public String getJTD(String url, HashMap<String, String> params) throws IOException {

        StringBuilder tempParams = new StringBuilder();
        try {
            //处理参数
            int pos = 0;
            for (String key : params.keySet()) {
                if (pos > 0) {
                    tempParams.append("&");
                }
                tempParams.append(String.format("%s=%s", key, URLEncoder.encode(params.get(key), ENCODING)));
                pos++;
            }
            String requestUrl = String.format("%s%s?%s", DeviceConstants.GATEWAY_URL, url, tempParams.toString());
            Log.i(TAG, "get request:" + requestUrl);
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                Log.i(TAG, "response:" + result);
                return result;
            } else {
                Log.i(TAG, "response error:" + response);
                response.close();
            }

        } catch (Exception e) {
            // Unlike get, exceptions here are logged and swallowed, so connection failures and
            // null values also end in the empty string below instead of an exception.
            Log.e(TAG, e.toString());
        }
        return "";
    }

    /**
     * Appends url verbatim after GATEWAY_URL with no encoding and no added "?", so any query must
     * already be inside url. Errors are swallowed as in getJTD.
     */
    public String getJTDURL(String url) throws IOException {

        try {
            String requestUrl = String.format("%s%s", DeviceConstants.GATEWAY_URL, url);
            Log.i(TAG, "get request:" + requestUrl);
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                Log.i(TAG, "response:" + result);
                return result;
            } else {
                Log.i(TAG, "response error:" + response);
                response.close();
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return "";
    }

    /**
     * 上传图片
     */
    public String postImg(String url,boolean withToken, String fileName, String filePath) throws IOException {
        File file = new File(filePath);
        // The part is labelled image/png whatever the file holds. The file is read only when
        // OkHttp writes the body during execute(), so a missing file fails there as an
        // IOException.
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), file);
        // The form part is named fileName and carries the full filePath as its filename attribute.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fileName, filePath, fileBody)
                .build();
        Request request;
        if (withToken) {
            request = new Request.Builder()
                    .url(HOST_URL + url)
                    .addHeader("Authorization", AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN) ==null ?"":AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN))
                    .post(multipartBody)
                    .build();
        }else{
            request = new Request.Builder()
                    .url(HOST_URL + url)
                    .post(multipartBody)
                    .build();
        }
        Log.i(TAG, "post response url:" + HOST_URL + url);
        Log.i(TAG, "IS----"+withToken);
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            String result = response.body().string();
            Log.i(TAG, "response:" + result);
            return result;
        } else {
            Log.i(TAG, "response error" + response);
            response.close();
        }
        return "";
    }

    /**
     * 上传图片
     */
    public String postImg_type(String url, boolean withToken, String fileName, String filePath, String filetypename, String filetype) throws IOException {
        File file = new File(filePath);
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), file);
        // Sends a plain text field filetypename=filetype before the file part; uploadsingleimage,
        // for example, sends userId and then file.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(filetypename, filetype)
                .addFormDataPart(fileName, filePath, fileBody)
                .build();
        Request request;
        if (withToken) {
            request = new Request.Builder()
                    .url(HOST_URL + url)
                    .addHeader("Authorization", AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN)  ==null ?"":AbSharedUtil.getString(App.getContext(), Constants.ETC_TOKEN))
                    .post(multipartBody)
                    .build();
        }else{
            request = new Request.Builder()
                    .url(HOST_URL + url)
                    .post(multipartBody)
                    .build();
        }
        Log.i(TAG, "post response url:" + HOST_URL + url);
        Log.i(TAG, "IS----"+withToken);
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            String result = response.body().string();
            Log.i(TAG, "response:" + result);
            return result;
        } else {
            Log.i(TAG, "response error" + response);
            response.close();
        }
        return "";
    }

    public String sendcode(String number){
        try {
            HashMap<String, String> params = new HashMap<>();
            // The number becomes the last path segment after SENDCODE, and the empty map makes the
            // final URL end in "?".
            return getInstance().get(Constants.SENDCODE+number, params,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String login(String mobile,String validCode,String force){
        try {
            FormBody.Builder params = new FormBody.Builder();
            params.add("mobile", mobile);
            params.add("validCode", validCode);
            params.add("force", force);
            // Sent with withToken false, so no Authorization header; force is passed through as
            // the caller gives it.
            return getInstance().post(Constants.LOGIN, params,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String tologout(String mobile,String token){
        try {
            FormBody.Builder params = new FormBody.Builder();
            params.add("mobile", mobile);
            params.add("token", token);
            // The token goes in the form field while the header carries the stored ETC_TOKEN
            // value, so the two differ if the caller passes another token.
            return getInstance().post(Constants.TOLOGOUT, params,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String etcuser(String ids){
        try {
            FormBody.Builder params = new FormBody.Builder();
            // ids is appended to ETCUSER without encoding, and the form body is empty.
            return getInstance().post(Constants.ETCUSER+ids, params,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String checkvip(String mobile){
        try {
            FormBody.Builder params = new FormBody.Builder();
            params.add("mobile", mobile);
            String result =  getInstance().post(Constants.CHECKVIP, params,false);
            return  result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String checkloginstate(String token){
        try {
            FormBody.Builder params = new FormBody.Builder();
            params.add("token", token);
            // As in tologout, the form carries the passed token and the header carries the stored
            // one.
            return getInstance().post(Constants.CHECKLOGINSTATE, params,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String updateuserinfo(String headimages,String nickname,String usersex,String city,String time,String userid,String mobile){
        try {
            // Android's JSONObject.put removes the key when the value is null, so null arguments
            // are left out of the body rather than sent as JSON null.
            JSONObject list = new JSONObject();
            list.put("user_headimg",headimages);
            list.put("nickName",nickname);
            list.put("user_sex",usersex);
            list.put("residentCity",city);
            list.put("birthday",time);
            list.put("user_id",userid);
            list.put("user_phone",mobile);
            return ApiHelper.getInstance().postJson(Constants.UPDATEUSERINFO , list.toString(),true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String userfeedback(String content,String images,String name,String phone,String userId){
        try {
            JSONObject list = new JSONObject();
            list.put("content",content);
            list.put("images",images);
            list.put("name",name);
            list.put("phone",phone);
            list.put("userId",userId);
            // images is sent as one string value, not as a JSON array.
            return ApiHelper.getInstance().postJson(Constants.USERFEEDBACK , list.toString(),true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String appversion(){
        try {
            FormBody.Builder params = new FormBody.Builder();
            // type is the fixed "4" and clientVersion is App.getVersionName(), both sent as form
            // fields without a token.
            params.add("type", "4");
            params.add("clientVersion", App.getVersionName());
            return getInstance().post(Constants.APPVERSION, params,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String uploadsingleimage(String images,String userid){
        try {
            // images is a local file path, not image data. It is uploaded as part "file" with a
            // "userId" text field and the stored token.
            return getInstance().postImg_type(Constants.UPLOAD, true,"file",images ,"userId",userid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String checkpassword(String mobile){
        try {
            FormBody.Builder params = new FormBody.Builder();
            params.add("mobile", mobile);
            return getInstance().post(Constants.CHECKPASSWORD, params,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String changepassword(String mobile ,String newpassword , String validCode){
        try {
            FormBody.Builder params = new FormBody.Builder();
            params.add("mobile", mobile);
            params.add("password", newpassword);
            params.add("validCode", validCode);
            return getInstance().post(Constants.CHANGEPASSWORD, params,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String loginbypassword(String mobile,String pwd){
        try {
            FormBody.Builder params = new FormBody.Builder();
            params.add("mobile", mobile);
            params.add("password", pwd);
            // force is always "true" here, whereas login takes it from the caller.
            params.add("force", "true");
            return getInstance().post(Constants.LOGINBYPASSWORD, params,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String updatemobile(String userId,String mobile,String validCode){
        try {
            Log.i("apih" ,"m---"+mobile+"   userId---"+userId);
            FormBody.Builder params = new FormBody.Builder();
            params.add("userId", userId);
            params.add("mobile", mobile);
            params.add("validCode", validCode);
            return getInstance().post(Constants.UPDATEMOBILE, params,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String updatepassword(String mobile ,String newpassword){
        try {
            FormBody.Builder params = new FormBody.Builder();
            params.add("mobile", mobile);
            params.add("password", newpassword);
            // Unlike changepassword, no validCode field is sent.
            return getInstance().post(Constants.UPDATEPASSWORD, params,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String d_version(){
        try {
            HashMap<String, String> params = new HashMap<>();
            // Queries Constants.VERSION, which is the same path as D_VERSION, with no parameters,
            // so the device URL ends in "?".
            return getInstance().getJTD(Constants.VERSION, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String client(String ot,String IP){
        try {
            HashMap<String, String> params = new HashMap<>();
            // The keys keep their leading "-" because getJTD does not encode keys. Being in a
            // HashMap, the two keys may appear in either order in the query.
            params.put("-operation",ot);
            params.put("-ip",IP);
            return getInstance().getJTD(Constants.CLIENT, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String workmodecmd(){
        try {
            HashMap<String, String> params = new HashMap<>();
            // Sends -cmd with the fixed value "youjia"; getpaizhao uses the same path with
            // "trigger".
            params.put("-cmd","youjia");
            return getInstance().getJTD(Constants.WORKMODECMD, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getsdstatus(){
        try {
            HashMap<String, String> params = new HashMap<>();
            return getInstance().getJTD(Constants.GETSDSTATUS, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getworkmode(){
        try {
            HashMap<String, String> params = new HashMap<>();
            return getInstance().getJTD(Constants.GETWORKMODE, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getworkstate(){
        try {
            HashMap<String, String> params = new HashMap<>();
            return getInstance().getJTD(Constants.GETWORKSTATE, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getpaizhao(){
        try {
            HashMap<String, String> params = new HashMap<>();
            // PAIZHAO holds the same workmodecmd.cgi path as WORKMODECMD, so only -cmd=trigger
            // sets this call apart.
            params.put("-cmd","trigger");
            return getInstance().getJTD(Constants.PAIZHAO, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes url unchanged to getJTDURL; the try/catch only turns an exception that escapes
     * getJTDURL into null.
     */
    public String getJTD(String url){
        try {
            return getInstance().getJTDURL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
