/*
 * Fetches log files from a device over its root stream and stores them per device under local log
 * directories, naming each file after the device's trimmed bssid. Equipment logs go through
 * EquipLogDownloadTask. Its callback moves the downloaded temp file into the .txt log, reads the
 * first line as JSON objects placed back to back, and saves the newest "time" value as the
 * device's equipTime through the device DAO. Camera logs use the same temp-then-rename scheme into
 * a .log file but are not parsed. Both entry points return at once on a null device.
 */
package app.device2;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import app.core.AppServices;
import app.device.Device;
import app.service.MsgListener;
import app.status.StorageManager;
import listeners.DownloadListener;
import errors.CodeException;
import core.MsgIds;

public class EquipLogManager implements MsgListener {
    public static final String TAG = "g0.a";
    
    public void downloadEquipLogs(final Device device) {
        if(device == null) {
            return;
        }
        EquipLogDownloadTask downTask = new EquipLogDownloadTask("download_equip_logs", device);
        downTask.start();
    }
    
    public void onDownloadEquipLogs(Device device, String logStr) {

    }
    
    public void downloadCameraLogs(final Device device) {
        if(device == null) {
            return;
        }
        new VRunnable("download_camrea_logs") {
            @Override
            public void vrun() {
                // Files are keyed by the bssid after FileUtils.forceTrimFileName, so each device
                // has one .tmp and one .log here, and every download replaces them.
                String path = StorageManager.camerasLogDir + FileUtils.forceTrimFileName(device.bssid);
                File tmpFile = new File(path+".tmp");
                File file = new File(path+".log");
                // A stale temp file from an earlier run is removed first, so a .tmp found after
                // the download can only come from this one.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                try {
                    device.getOrCreateStream(Device.ROLE_ROOT).download("record.log", tmpFile, null, device.isThirdDevice());
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    // After a failed download no temp file remains, so the step below leaves the
                    // previous .log untouched.
                    tmpFile.delete();
                }
                try {
                    // The old log is replaced only when a new temp file exists; when neither file
                    // exists an empty .log is created, so readers find a file even after a first
                    // failed download.
                    if (tmpFile.exists()) {
                        if (file.exists()) {
                            file.delete();
                        }
                        tmpFile.renameTo(file);
                    } else if (!file.exists()) {
                        file.createNewFile();
                    }
                }catch (Exception e) {
                    VLog.e(TAG, e);
                }
            }
        }.start();
    }

    public EquipLogManager()  {
        // Registers for PHONE_INTERNET_CONNECTED messages; msgArrival returns false for every
        // message it receives.
        AppServices.getInstance().phoneManager.addMsgListener(MsgIds.PHONE_INTERNET_CONNECTED, this);
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        return false;
    }

    /**
     * Named VRunnable that downloads one device's "equiplog" file into a temp file and leaves the
     * rename and parsing to EquipLogDownloadCallback.
     */
    class EquipLogDownloadTask extends VRunnable {
        final Device device;
       
        EquipLogDownloadTask(String name, Device device){
            super(name);
            this.device = device;
        }
        
        @Override
        public void vrun() {
            String path = StorageManager.equipLogDir + FileUtils.forceTrimFileName(device.bssid);
            File tmpFile = new File(path+".tmp");
            File file = new File(path+".txt");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            // The callback gets both paths so it can move the finished temp file into place.
            EquipLogDownloadCallback callback = new EquipLogDownloadCallback(tmpFile, file);
            try {
                device.getOrCreateStream(Device.ROLE_ROOT).download("equiplog", tmpFile, callback, device.isThirdDevice());
            } catch (Exception e) {
                // An exception thrown by the download call is only logged and leaves equipTime as
                // it was, unlike onError, which stamps the current time.
                VLog.e(TAG, e);
            }
        }

        class EquipLogDownloadCallback implements DownloadListener {
            private final File tmpFile;
            private final File logFile;

            EquipLogDownloadCallback(File tmpFile, File logFile){
                this.tmpFile = tmpFile;
                this.logFile = logFile;
            }

            @Override
            public void onCancel(String err) {

            }

            @Override
            public void onStart(long size) {

            }

            @Override
            public void onProgress(long progress) {

            }

            @Override
            public void onError(CodeException streamException) {
                // A failed download still stamps equipTime with the current time and persists it,
                // the same outcome as an empty or unparsable log.
                device.equipTime = System.currentTimeMillis();
                AppServices.getInstance().deviceManager.deviceDao.update(device);
            }

            @Override
            public void onSuccess(String serverPath) {
                try {
                    // Same swap as for camera logs: a fresh temp file replaces the old .txt, and
                    // with neither present an empty .txt is created so the read below has a file
                    // to open.
                    if (tmpFile.exists()) {
                        if (logFile.exists()) {
                            logFile.delete();
                        }
                        tmpFile.renameTo(logFile);
                    } else if (!logFile.exists()) {
                        logFile.createNewFile();
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }

                FileInputStream in = null;
                BufferedReader reader = null;
                try {
                    in = new FileInputStream(logFile);
                    reader = new BufferedReader(new InputStreamReader(in));
                    String tempString = null;
                    // Only the first line is parsed; all entries are expected on it, back to back.
                    tempString = reader.readLine();
                    VLog.d(TAG, "after read eqiuip log line:" +tempString);

                    if(!StringUtils.isEmpty(tempString)) {
                        // Splitting on '}' strips the closing brace from each object, and Java's
                        // split drops trailing empty strings, so the brace is added back before
                        // parsing; for example {"time":"A"}{"time":"B"} becomes two objects.
                        String entries[] = tempString.split("\\}");
                        // Keep the latest log time
                        long maxTime = 0l;
                        for (int i=0; i<entries.length; i++) {
                            String jsonStr = entries[i]+"}";
                            JSONObject jSONObject = new JSONObject(jsonStr);
                            // optString returns an empty string for an entry with no time. Only
                            // results above the running maximum count, so if none is above 0,
                            // equipTime is saved as 0.
                            long timeLong = TimeUtils.getTimeFromTimeStr(jSONObject.optString("time"));
                            if(timeLong > maxTime){
                                maxTime = timeLong;
                            }
                        }
                        device.equipTime = maxTime;
                        VLog.d(TAG, "after read eqiuip log dev.equipTime:" +device.equipTime);
                    } else {
                        device.equipTime = System.currentTimeMillis();
                    }
                    AppServices.getInstance().deviceManager.deviceDao.update(device);
                } catch (Exception e) {
                    // Any read or parse failure, including one malformed entry, discards the
                    // partial maximum and falls back to the current time.
                    VLog.e(TAG, e);
                    device.equipTime = System.currentTimeMillis();
                    AppServices.getInstance().deviceManager.deviceDao.update(device);
                } finally {
                    IoUtils.closeSilently(in);
                    IoUtils.closeSilently(reader);
                }
            }

            @Override
            public boolean isCancelled() {
                // This listener never reports the download as cancelled.
                return false;
            }
        }
    }

}
