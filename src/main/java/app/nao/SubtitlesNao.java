/*
 * Fetches one page of image subtitles from the server with a JSON POST carrying page_num and
 * page_size and the account cookie from getCookie. A 200 body is parsed into a list of
 * ImgSubtitles; any other status is passed to ServerUtils.parseErrorCode and yields null, as does
 * any exception.
 */
package app.nao;

import com.bririrex.app.sdk.bz.paiyouq.model.ImgSubtitles;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.account.BaseAccountService;
import app.account.ServerUtils;
import app.serverapi.ApiUrls;
import com.github.kevinsawicki.http.HttpRequest;

/**
 * 图片字幕接口
 */
public class SubtitlesNao extends BaseAccountService {
	
	public List<ImgSubtitles> listSubtitles(int pageNum, int pageSize) {
        String url = ApiUrls.imgSubtitlesUrl;
        HttpRequest request = HttpRequest.post(url);
        request.contentType("application/json");
        request.header("Cookie", getCookie());

        try {
            // The page parameters are built with org.json rather than omapper, and both numbers
            // are sent as given, with no range check.
            JSONObject jo  = new JSONObject();
            jo.put("page_num", pageNum);
            jo.put("page_size", pageSize);

            request.send(jo.toString());

            int rsp = request.code(); 
            String retStr = request.body(); 
            VLog.v("SubtitlesNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, jo.toString(), rsp, retStr));
            if (rsp == HttpURLConnection.HTTP_OK) {
                return JsonUtils.toObjectList(omapper, retStr, ArrayList.class, ImgSubtitles.class);
            }
            ServerUtils.parseErrorCode(retStr);
            return null;
        } catch (Exception e) {
            VLog.e("SubtitlesNao", e);
            return null;
        }
	}
}
