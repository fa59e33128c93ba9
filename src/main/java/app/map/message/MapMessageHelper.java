/*
 * Turns device JSON messages and query results into calls on the shared TrackService, and builds
 * JSON bodies for two set-commands. Each single-file add message forwards one name, and only when
 * the service is ready and the name passes GpsTrack.isValidTimestamp. Tar query results are split
 * by file extension, sorted and forwarded as lists. syncTrackFiles takes four list slots in the
 * order git, gpx, gst, gsx, and each caller fills only its own slots. GPS state writes into the
 * service's routeCache, may mark the current device as logged in, then dispatches
 * GPS_STATE_CHANGE.
 */
package app.map.message;

import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.track.TrackService;
import gps.GpggaInfo;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.SensorData;
import gps.TimeSpanInfo;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.command.CommandResult;
import app.command.JsonRequest;
import app.command.Request2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapMessageHelper {
    /**
     * Set once in the constructor and never reassigned, so later changes to AppServices'
     * trackService are not seen here.
     */
    private TrackService gpsCore ;
    public MapMessageHelper(){
        gpsCore = AppServices.getInstance().trackService;
    }

    public String buildTrackRangeJson(Request2 request) {
        JSONObject base = new JSONObject();
        JSONArray jArr = new JSONArray();
        try {
            // request.payload must be a list of TimeSpanInfo. The catch below handles only
            // JSONException, so a ClassCastException still propagates. Two spans give
            // {"data":[{"start_time":..,"end_time":..},{..}]}, and an empty list gives
            // {"data":[]}.
            ArrayList<TimeSpanInfo> timeList = (ArrayList<TimeSpanInfo>) request.payload;
            for(TimeSpanInfo span : timeList) {
                JSONObject obj = new JSONObject();
                obj.put("start_time", span.getStartStr());
                obj.put("end_time", span.getEndStr());
                jArr.put(obj);
            }
            base.put("data", jArr);
        } catch (JSONException e) {
            // On a JSON error the method still returns base, which may then lack "data" and
            // serialize as "{}".
            VLog.e("MapMsgHandlerHelper", "", e);
        }

        return base.toString();
    }

    public void addGitFile(Device device, JSONObject json) {
        String file = json.optString("file");
        // A message that arrives while the service is not ready is dropped, not queued. An empty
        // or invalid "file" value is also ignored.
        if(gpsCore.ready && GpsTrack.isValidTimestamp(file)) {
            ArrayList<String> gitFiles = new ArrayList<String>();
            gitFiles.add(file);
            gpsCore.syncTrackFiles(device, gitFiles, null, null, null);
        }
    }

    public void onGpsStateQuery(CommandResult result) {
        // Results that are not a JsonRequest carry no JSON and are ignored.
        if(result instanceof JsonRequest) {
            JSONObject json = ((JsonRequest)result).json;
            handleGpsState(json);
        }
    }

    public void handleGpsData(JSONObject json) {
        // The "gpsdata" string is parsed as RMC info and the "ggadata" string's GGA fields are
        // merged into it. optString yields "" for a missing key.
        GpsRmcInfo rmcInfo = new GpsRmcInfo(json.optString("gpsdata"));
        rmcInfo.applyGpgga(GpggaInfo.parse(json.optString("ggadata")));
        // Only the position slot is filled; the sensor slot is null.
        gpsCore.onGpsUpdate(null, rmcInfo, null);
    }

    public String buildDivideTimeJson(Request2 request) {
        JSONObject jObj = new JSONObject();
        try {
            // request.payload must be an Integer. For example, 5 gives {"divide_time":5}.
            jObj.put("divide_time", (Integer)request.payload);
        } catch (JSONException e) {
            VLog.e("MapMsgHandlerHelper", "", e);
        }
        // If put failed, this is "{}".
        return jObj.toString();
    }

    public void addGpxFile(Device device, JSONObject json) {
        String file = json.optString("file");
        if(gpsCore.ready && GpsTrack.isValidTimestamp(file)) {
            ArrayList<String> gpxFiles = new ArrayList<String>();
            gpxFiles.add(file);
            gpsCore.syncTrackFiles(device, null, gpxFiles, null, null);
        }
    }

    public void queryGstGsxFiles(CommandResult result) {
        // A missing or empty "file" array returns before any sync. An array that holds only
        // rejected names still calls syncTrackFiles, with two empty lists.
        if(!(result instanceof JsonRequest))return;
        JSONObject json = ((JsonRequest)result).json;
        JSONArray arry = json.optJSONArray("file");
        if(arry == null || arry.length() == 0) {
            return;
        }

        ArrayList<String> gsts = new ArrayList<String>();
        ArrayList<String> gsxs = new ArrayList<String>();
        for(int i = 0; i < arry.length(); i++) {
            JSONObject obj = arry.optJSONObject(i);
            String name = obj.optString("name");
            // Empty names, names that fail the timestamp check, and names with any other extension
            // are skipped.
            if(StringUtils.isEmpty(name) || !GpsTrack.isValidTimestamp(name)) continue;
            if(name.endsWith(".gst")) gsts.add(name);
            else if(name.endsWith(".gsx")) gsxs.add(name);
        }
        // Both lists are sorted the same way so that the sync gets them in a fixed order.
        StringUtils.sort(gsts, true);
        StringUtils.sort(gsxs, true);
        gpsCore.syncTrackFiles((Device)result.device, null, null, gsts,  gsxs);
    }


    public void handleGpsDataReady(JSONObject json) {
    }

    public void queryTrackFiles(CommandResult result) {
        if(!(result instanceof JsonRequest))return;
        JSONObject json = ((JsonRequest)result).json;
        // This reply uses the key "files", and its entries are plain strings, not objects with a
        // "name".
        JSONArray arry = json.optJSONArray("files");
        if(arry == null || arry.length() == 0) return;

        ArrayList<String> tracks = new ArrayList<String>();
        for(int i = 0; i < arry.length(); i++) {
            // Names pass through without filtering or sorting. optString turns a non-string entry
            // into its string form.
            String name = arry.optString(i);
            tracks.add(name);
        }
        gpsCore.addTrackFileNames((Device) result.device, tracks);
    }

    public void handleSportPointData(Device device, JSONObject json) {
    }

    public void handleGpsState(JSONObject json) {
        // optInt gives 0 when "gpsstate" is missing, which skips the login step below but still
        // dispatches.
        gpsCore.routeCache.value = json.optInt("gpsstate");
        if(gpsCore.routeCache.value > 0) {
            Device curDev = AppServices.getInstance().deviceManager.getCurrentDevice();
            // loginCheck makes this block run once per device object. The device comes from the
            // device manager, not from the message.
            if(curDev != null && !curDev.loginCheck) {
                curDev.loginCheck = true;
                AppConfig.deviceLoggedIn = true;
                // Records in storage, keyed by bssid, that this device supports GPS.
                AppServices.getInstance().deviceManager.deviceDao.updateSupportGps(curDev.bssid, true);
            }
        }
        // Sent for every state value, including 0, with the shared routeCache object as payload.
        gpsCore.dispatchMessage(MsgIds.GPS_STATE_CHANGE, gpsCore.routeCache);
    }

    public void addGstFile(Device device, JSONObject json) {
        String file = json.optString("file");
        if(gpsCore.ready && GpsTrack.isValidTimestamp(file)) {
            ArrayList<String> gstFiles = new ArrayList<String>();
            gstFiles.add(file);
            gpsCore.syncTrackFiles(device, null, null, gstFiles, null);
        }
    }

    public void handleGsensorData(JSONObject json) {
        // Only the sensor slot of onGpsUpdate is filled; position slots are null.
        SensorData sensorInfo = SensorData.parse(json.optString("gsensordata"));
        gpsCore.onGpsUpdate(sensorInfo, null, null);
    }

    public void addGsxFile(Device device, JSONObject json) {
        String file = json.optString("file");
        if(gpsCore.ready && GpsTrack.isValidTimestamp(file)) {
            ArrayList<String> gsxFiles = new ArrayList<String>();
            gsxFiles.add(file);
            gpsCore.syncTrackFiles(device, null, null, null, gsxFiles);
        }
    }

    public void queryGitGpxFiles(CommandResult result) {
        if(!(result instanceof JsonRequest))return;
        JSONObject json = ((JsonRequest)result).json;
        JSONArray arry = json.optJSONArray("file");
        if(arry == null || arry.length() == 0) {
            return;
        }

        ArrayList<String> gits = new ArrayList<String>();
        ArrayList<String> gpxs = new ArrayList<String>();
        for(int i = 0; i < arry.length(); i++) {
            JSONObject obj = arry.optJSONObject(i);
            String name = obj.optString("name");
            if(StringUtils.isEmpty(name) || !GpsTrack.isValidTimestamp(name)) continue;
            // Names ending in .git fill the first sync slot and .gpx names fill the second; the
            // sensor slots stay null.
            if(name.endsWith(".git")) gits.add(name);
            else if(name.endsWith(".gpx")) gpxs.add(name);
        }
        StringUtils.sort(gits, true);
        StringUtils.sort(gpxs, true);
        gpsCore.syncTrackFiles((Device)result.device, gits, gpxs, null, null);
    }
}
