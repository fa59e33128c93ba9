/*
 * Calls the driving-track server endpoints and maps their replies into track models. Each method
 * builds an HttpRequest to a URL from ApiUrls, sets a JSON content type and the cookie from the
 * inherited getCookie, sends JSON parameters where the endpoint takes them, and logs the URL,
 * parameters, status and body. A 200 reply is mapped into model objects, a non-200 reply is passed
 * to ServerUtils.parseErrorCode, and exceptions are logged with VLog.e. The methods keep no state
 * of their own beyond the inherited cookie and the inherited omapper. Some results are persisted
 * through model helpers: saveLastInfo for totals and saveGradeInfos for grades.
 */
package app.nao;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrackList;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackDayInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackGradeInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackMonthInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackTotalInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import errors.ValueException;
import app.account.BaseAccountService;
import app.account.ServerUtils;
import app.serverapi.ApiUrls;
import app.core.AppServices;
import app.locale.LanguageMgr;
import com.github.kevinsawicki.http.HttpRequest;

/**
 * 行车足迹网络数据访问层
 * 
 */
public class TrackDao extends BaseAccountService {
    
    /**
     * Posts the time range with the current language tag and returns a TrackTotalInfo built from
     * the reply. It returns null when the status is not 200 or any step throws, and only a
     * successful result is stored through TrackTotalInfo.saveLastInfo.
     */
    public TrackTotalInfo fetchTotalInfo(long startTime, long endTime){
        String reqUrl = ApiUrls.TRACK_TOTAL_URL;
        HttpRequest httpRequest = HttpRequest.post(reqUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        String result = null;
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();
            JSONObject reqParam = new JSONObject();
            reqParam.put("language",  LanguageMgr.getCurrentLanguageTag());
            reqParam.put("startTime", startTime);
            reqParam.put("endTime", endTime);
            httpRequest.send(reqParam.toString());
            int response = httpRequest.code();
            result = httpRequest.body();
            sb.append("[start:").append(startTime).append(", end:").append(endTime).append("]");
            VLog.v("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                    reqUrl, sb.toString(), response, result));

            if (response == HttpURLConnection.HTTP_OK) {
                TrackTotalInfo trackTotalInfo = new TrackTotalInfo();
                // userId is set only when a current user exists; otherwise it keeps the default of
                // a new TrackTotalInfo.
                User user = AppServices.getInstance().accountService.getCurrentUser();
                if(null != user)
                    trackTotalInfo.userId = user.serverUserId;
                JSONObject jsonObj = new JSONObject(result);
                // A startTime or endTime missing from the reply falls back to the current clock
                // time, not to the requested bounds.
                trackTotalInfo.strat = jsonObj.optLong("startTime", System.currentTimeMillis());
                trackTotalInfo.end = jsonObj.optLong("endTime", System.currentTimeMillis());
                // totalTime is multiplied by 1000, so a reply of 90 is stored as 90000.
                // sensorStatus defaults to 1 when absent, while the other counters default to 0
                // and driveComment to an empty string.
                trackTotalInfo.totalTime = jsonObj.optLong("totalTime")*1000L;
                trackTotalInfo.totalMileage = jsonObj.optLong("totalMileage");
                trackTotalInfo.totalAccelerationNum = jsonObj.optLong("totalAccelerationNum");
                trackTotalInfo.totalBrakesNum = jsonObj.optLong("totalBrakesNum");
                trackTotalInfo.totalTurnNum = jsonObj.optLong("totalTurnNum");
                trackTotalInfo.driveScore = jsonObj.optInt("driveScore");
                trackTotalInfo.sensorStatus = jsonObj.optInt("sensorStatus", 1);
                trackTotalInfo.driveComment = jsonObj.optString("driveComment");
                TrackTotalInfo.saveLastInfo(trackTotalInfo);
                return trackTotalInfo;
            } else {
                ServerUtils.parseErrorCode(result);
            }
        } catch (Exception e) {
            VLog.e("TrackDao", e);
        }
        
        return null;
    }
    
    /**
     * Requests one page of up to size tracks filtered by createTime and maps the JSON array to
     * MotionTrack objects with omapper. Any exception, including a mapping failure, is logged and
     * rethrown wrapped in ValueException, while a non-200 status returns null.
     */
    public List<MotionTrack> fetchTrackList(long createTime, int size) throws ValueException {
        String reqUrl = ApiUrls.TRACK_LIST_URL;
        HttpRequest request = HttpRequest.get(reqUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        String result = null;
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();
            JSONObject reqParam = new JSONObject();
            // pageNum is always 1; only createTime and size change between calls.
            reqParam.put("pageNum", 1);
            reqParam.put("pageSize", size);
            reqParam.put("createTime", createTime);
            request.send(reqParam.toString());

            int response = request.code();
            result = request.body();
            sb.append("[time:").append(createTime).append(", size:").append(size).append("]");
            VLog.v("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                    reqUrl, sb.toString(), response, result));

            if (response == HttpURLConnection.HTTP_OK) {
                return JsonUtils.toObjectList(omapper, result, ArrayList.class, MotionTrack.class);
            } else {
                ServerUtils.parseErrorCode(result);
            }
        } catch (Exception e) {
            VLog.e("TrackDao", e);
            throw new ValueException(e);
        }
        return null;
    }
    
    /**
     * Fetches grade entries without a request body and returns nothing. Callers see the result
     * only through TrackGradeInfo.saveGradeInfos, which runs only when a 200 reply parses as a
     * JSON array.
     */
    public void fetchGradeInfos(){
        String reqUrl = ApiUrls.TRACK_GRADE_URL;
        HttpRequest request = HttpRequest.get(reqUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        String result = null;
        try {
            int response = request.code();
            result = request.body();
            VLog.v("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                    reqUrl, "[]", response, result));

            if (response == HttpURLConnection.HTTP_OK) {
                //返回结果直接是TrackGradeInfo数组
                HashSet<TrackGradeInfo> gradeSet = new HashSet<>();
                // Collecting into a HashSet drops entries that TrackGradeInfo's equals and
                // hashCode treat as equal, so a reply holding two identical grades saves one.
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    TrackGradeInfo gradeInfo = TrackGradeInfo.parseJson(json);
                    gradeSet.add(gradeInfo);
                }
                TrackGradeInfo.saveGradeInfos(gradeSet);
            } else {
                ServerUtils.parseErrorCode(result);
            }
        } catch (Exception e) {
            VLog.e("TrackDao", e);
        }
    }
    
    /**
     * 删除行车足迹
     */
    public boolean deleteTrack(long trackId) {
        // trackId is substituted into the URL template with String.format. No body is sent, and
        // the log line shows the unformatted template.
        String reqUrl = ApiUrls.TRACK_DELETE_URL;
        HttpRequest request = HttpRequest.get(String.format(reqUrl, trackId));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        boolean result = false;
        try {
            int response = request.code();
            String rspStr = request.body();
            VLog.v("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                    reqUrl, "[trackId:"+trackId+"]", response, rspStr));

            if(response == HttpURLConnection.HTTP_OK){
                result = true;
            }else{
                // A non-200 reply still counts as success when the parsed error code is 196609;
                // any other code, or an exception, yields false.
                int errCode = ServerUtils.parseErrorCode(rspStr);
                if(196609 == errCode){
                    result = true;
                }
            }
        } catch (Exception e) {
            VLog.e("TrackDao", e);
        }
        return result;
    }

    /**
     * A null or empty list returns false without contacting the server. Otherwise the ids are
     * wrapped in a MotionTrackList, serialized with omapper and posted, and true means only that
     * the status was 200.
     */
    public boolean deleteTracks(List<Long> trackIdList) {
        if (trackIdList == null || trackIdList.isEmpty()) {
            return false;
        }
        String reqUrl = ApiUrls.TRACKS_DELETE_URL;
        HttpRequest request = HttpRequest.post(reqUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        boolean result = false;
        try {
            MotionTrackList list = new MotionTrackList();
            list.trackIdList = trackIdList;
            String  param = omapper.writeValueAsString(list);
            request.send(param);
            int response = request.code();
            String rspStr = request.body();
            VLog.v("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", reqUrl, "[trackIds:" + trackIdList + "]", response, rspStr));
            if (response == HttpURLConnection.HTTP_OK) {
                result = true;
            } else {
                ServerUtils.parseErrorCode(rspStr);
            }
        } catch (Exception e) {
            VLog.e("TrackDao", e);
        }
        return result;
    }

    /**
     * Unlike fetchTotalInfo, this always returns a TrackTotalInfo and never calls saveLastInfo. On
     * failure the caller gets the freshly created object; on success start and end are the
     * requested bounds rather than reply values, and sensorStatus is not read.
     */
    public TrackTotalInfo fetchRecentTotalInfo() {
        String reqUrl = ApiUrls.TRACK_TOTAL_URL;
        HttpRequest httpRequest = HttpRequest.post(reqUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());

        TrackTotalInfo trackTotalInfo = new TrackTotalInfo();
        try {
            long currentBeginTime = TimeUtils.getBeginDay(0);
            long end = currentBeginTime;
            // 180 days back
            long start = end - 180L * 24 * 60 * 60 * 1000;
            StringBuilder sb = new StringBuilder();
            JSONObject reqParam = new JSONObject();
            reqParam.put("language",  LanguageMgr.getCurrentLanguageTag());
            reqParam.put("startTime", start);
            reqParam.put("endTime", end);
            httpRequest.send(reqParam.toString());
            int response = httpRequest.code();
            String result = httpRequest.body();
            sb.append("[start:").append(start).append(", end:").append(end).append("]");
            VLog.v("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", reqUrl, sb.toString(), response, result));

            if (response == 200) {
                User user = AppServices.getInstance().accountService.getCurrentUser();
                if (null != user) {
                    trackTotalInfo.userId = user.serverUserId;
                }
                JSONObject jsonObj = new JSONObject(result);
                trackTotalInfo.strat = start;
                trackTotalInfo.end = end;
                trackTotalInfo.totalTime = jsonObj.optLong("totalTime") * 1000L;
                trackTotalInfo.totalMileage = jsonObj.optLong("totalMileage");
                trackTotalInfo.totalAccelerationNum = jsonObj.optLong("totalAccelerationNum");
                trackTotalInfo.totalBrakesNum = jsonObj.optLong("totalBrakesNum");
                trackTotalInfo.totalTurnNum = jsonObj.optLong("totalTurnNum");
                trackTotalInfo.driveScore = jsonObj.optInt("driveScore");
                trackTotalInfo.driveComment = jsonObj.optString("driveComment");
                return trackTotalInfo;
            } else {
                ServerUtils.parseErrorCode(result);
            }
        } catch (Exception e) {
            VLog.e("TrackDao", e);
        }
        return trackTotalInfo;
    }

    /**
     * Uses the start and end fields set by TrackMonthInfo.bulid() as the request range, and
     * appends one TrackDayInfo with time and score to days for each object in the reply's data
     * array.
     */
    public TrackMonthInfo fetchMonthInfo() {
        String reqUrl = ApiUrls.TRACK_MONTH_URL;
        HttpRequest httpRequest = HttpRequest.post(reqUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        TrackMonthInfo trackMonthInfo = TrackMonthInfo.bulid();
        try {
            JSONObject reqParam = new JSONObject();
            reqParam.put("startTime", trackMonthInfo.start);
            reqParam.put("endTime", trackMonthInfo.end);
            httpRequest.send(reqParam.toString());
            int response = httpRequest.code();
            String result = httpRequest.body();

            VLog.v("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", reqUrl, "[start:" + trackMonthInfo.start + ", end:" + trackMonthInfo.end + "]", response, result));

            // An empty body is handled like an error status and passed to parseErrorCode.
            if (response == HttpURLConnection.HTTP_OK && !StringUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                JSONArray arrays = json.optJSONArray("data");
                // A reply without a data array leaves days as bulid() created it.
                if (arrays != null) {
                    for (int i = 0; i < arrays.length(); i++) {
                        JSONObject jsonObject = arrays.optJSONObject(i);
                        TrackDayInfo dayInfo = new TrackDayInfo();
                        dayInfo.time = jsonObject.optLong("time");
                        dayInfo.score = jsonObject.optInt("score");
                        trackMonthInfo.days.add(dayInfo);
                    }
                }
            } else {
                ServerUtils.parseErrorCode(result);
            }
        } catch (Exception e) {
            VLog.e("TrackDao", e);
        }
        // clearData runs on every path, including failures and exceptions, before the same object
        // is returned.
        trackMonthInfo.clearData();
        return trackMonthInfo;
    }

}
