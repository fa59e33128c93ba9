/*
 * Runs as a sticky background service that schedules a repeating alarm to BgCheckDownMgr for
 * automatic file checks, and exposes device helpers that the receiver reaches through the static
 * instance. onCreate builds the DAOs and PhoneManager, loads the config and bound devices, and
 * subscribes to two PhoneManager message types and three UI broadcasts. msgArrival starts or
 * cancels the alarm as the battery and isNetworkReady states change. The UI receiver records UI
 * flags and cancels work when the UI connects a device. startTask schedules only when the config
 * enables background and Wi-Fi auto download, space is not low and at least one device is bound.
 */
package com.bririrex.app.sdk.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import app.config4.VConfig;
import app.config3.AppConfigProvider;
import app.core.AppConfig;
import app.data.AlbumDao;
import app.data.VImageDao;
import app.data.VVideoDao;
import app.device.Device;
import app.device.db.DeviceDao;
import app.download3.DownloadManager;
import app.service.MsgListener;
import app.device3.PhoneManager;
import remote.CameraCommand;
import remote.CommandHandler;
import remote.RemoteCommandExecutor;
import app.message.DefaultSessionListener;
import app.cysanor.ValidatedFlags;

import com.bririrex.app.sdk.sync.bs.BgCheckDownMgr;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

import java.util.Calendar;
import java.util.List;

public class BgProcessService extends Service implements MsgListener {
    // 相关模块管理类
    public PhoneManager       deviceManager;
    /**
     * Created in onCreate; public so BgCheckDownMgr can drive downloads and read device state
     * through the service instance.
     */
    public DownloadManager downloadController;
    public AppConfigProvider       configProvider;
    public DeviceDao        deviceDao;
    public VVideoDao videoDao;
    public AlbumDao      albumDao;
    public VImageDao     imageDao;

    private BroadcastReceiver uiStatusReceiver;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    /**
     * Assigned in onCreate and not cleared by onDestroy; it stays null until the service is
     * created, and BgCheckDownMgr treats null as the service not running.
     */
    private static BgProcessService instance;
    /**
     * Passed with the login request and with event queries for known devices.
     */
    private CommandHandler          sessionListener;

    // 跟踪ui process的状态
    public ValidatedFlags uiStatusFlags;

    Handler handler = new Handler() {};

    public BgProcessService() {
        super();
        sessionListener = new DefaultSessionListener();
        // Built in the constructor but registered only in onCreate, after uiStatusFlags exists,
        // because every branch writes to it.
        uiStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("vyou_action_name_ui_process_live".equals(intent.getAction())) {
                    boolean isLive = intent.getExtras().getBoolean(UiStatus.liveExtraKey);
                    uiStatusFlags.setUiLive(isLive);
                } else if ("vyou_action_name_ui_process_connect_dev".equals(intent.getAction())) {
                    boolean isConnectDev = intent.getExtras().getBoolean(UiStatus.connectDevExtraKey);
                    uiStatusFlags.setConnectingDevice(isConnectDev);
                    // A device connection made by the UI cancels the alarm and any running
                    // background check; a false value only updates the flag and does not
                    // reschedule.
                    if (isConnectDev) {
                        cancelTask();
                    }
                } else if ("vyou_action_name_ui_process_download".equals(intent.getAction())) {
                    boolean isDownload = intent.getExtras().getBoolean(UiStatus.downloadExtraKey);
                    uiStatusFlags.touch(isDownload);
                }
            }
        };
    }

    /**
     * Calls AppConfig.init first, then starts the service only when UiStatus.needReboot is true;
     * it is also called from onDestroy and from BgCheckDownMgr when no instance exists.
     */
    public static void startIfNeeded(Context context) {
        AppConfig.init(context);
        VLog.i("BgProcessService", "need reboot bg process? " + UiStatus.needReboot);
        if (UiStatus.needReboot) {
            context.startService(new Intent(context, BgProcessService.class));
        }
    }

    /**
     * Ends the static check task first, then cancels the alarm and nulls pendingIntent so that
     * msgArrival and startTask can schedule again; with no alarm pending it only ends the check
     * task.
     */
    private void cancelTask() {
        BgCheckDownMgr.cancelCheck();
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }
        VLog.i("BgProcessService", "cancelTask()");
    }

    public static BgProcessService getInstance() {
        return instance;
    }

    private void startTask() {
        // Reloads the config on each call, so setting changes made since onCreate are used here.
        VConfig configStore = getFirstRecord();
        deviceManager.setConfigStore(configStore);
        // 根据配置来决定是否开启后台自动检查下载功能
        if (!configStore.autoDownFileOnBgRun || !configStore.autoDownFileOnWifi) {
            return;
        }
        if (deviceManager.storageManager.isSpaceLow()) {
            return;
        }
        // Entries are reloaded from deviceDao each time, so devices bound since onCreate are
        // included.
        deviceManager.setEntries(deviceDao.queryAll(), true);
        if (deviceManager.entries.isEmpty()) {
            return;
        }
        // The pendingIntent test and assignment both run on the handler's thread. Repeated
        // startTask calls therefore schedule at most one alarm.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingIntent != null) {
                    return;
                }
                // Uses the static instance as the context, so this runnable depends on onCreate
                // having run.
                Intent intent = new Intent(instance, BgCheckDownMgr.class);
                pendingIntent = PendingIntent.getBroadcast(instance, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, 3 * 60);
                // 3分钟后开始，之后每7分钟后台自动联网检查下载
                long checkInterval = 420000L;
                // RTC_WAKEUP uses wall-clock time and wakes the device for each firing.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), checkInterval,
                    pendingIntent);
                VLog.i("BgProcessService", "startTask()");
            }
        });
    }

    /**
     * Sets the login level, applies the third-party Wi-Fi handling, then sends the login session
     * request. A faultNo of 0 marks the device connected; any other code is returned unchanged,
     * and BgCheckDownMgr treats it as failure.
     */
    public int connectDevice(Device device, int loginLevel) {
        device.loginLevel = loginLevel;
        IOVWifiUtils.getThirdPartyWifi(device, false);
        int retCode = RemoteCommandExecutor
            .executeCommandWith(device, CameraCommand.DEV_LOGIN_SESSION_REQ, null, sessionListener).faultNo;
        if (retCode == 0) {
            device.isConnected = true;
            VLog.v("BgProcessService", "connect to dev success.");
        } else {
            VLog.v("BgProcessService", "get session failed.");
        }
        return retCode;
    }

    /**
     * Unknown devices get the rear event query with no listener; other devices get the standard
     * query, answered through sessionListener.
     */
    public void queryEvents(Device device) {
        if (device.isUnknownDevice()) {
            RemoteCommandExecutor.executeCommand(device, CameraCommand.RES_EVENT_QUERY_REAR, null);
        } else {
            RemoteCommandExecutor.executeCommandWith(device, CameraCommand.RES_EVENT_QUERY, null, sessionListener);
        }
    }

    /**
     * An empty config table yields a new default VConfig rather than null, so callers such as
     * startTask read its flags directly.
     */
    public VConfig getFirstRecord() {
        List<VConfig> list = configProvider.queryAll();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return new VConfig();
    }

    public boolean isBatteryLow() {
        return deviceManager.sysInfoManager.getBatteryState().isLowBattery();
    }

    /**
     * Reads the screen lock state from sysInfoManager; msgArrival and BgCheckDownMgr use it as the
     * network-ready condition.
     */
    public boolean isNetworkReady() {
        return deviceManager.sysInfoManager.getScreenState().isLocked();
    }

    @Override
    public boolean msgArrival(int msgType, Object obj) {
        switch (msgType) {
        case 131073:
            if (isBatteryLow()) {
                cancelTask();
            } else if (pendingIntent == null && isNetworkReady()) {
                startTask();
            }
            break;
        case 131074:
            if (!isNetworkReady()) {
                cancelTask();
            } else if (pendingIntent == null && !isBatteryLow()) {
                startTask();
            }
            break;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance works for BgCheckDownMgr and for the scheduled
        // runnable.
        instance = this;
        AppConfig.init(this);
        UiStatus.setRunning(true);
        // Marks the static check task ended, so a later alarm can start a new check.
        BgCheckDownMgr.cancelCheck();
        uiStatusFlags = new ValidatedFlags();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Log日志文件前缀
        VLog.LogName = "/vlog_sync_";
        VLog.progressName = "[sync]";
        downloadController = new DownloadManager(this);
        deviceManager = new PhoneManager(this);
        deviceManager.onRelease();
        deviceManager.createSample();
        configProvider = new AppConfigProvider(this);
        deviceDao = new DeviceDao(this);
        albumDao = new AlbumDao(this);
        videoDao = new VVideoDao(this);
        imageDao = new VImageDao(this);
        // Must follow creation of configProvider and deviceDao, which getFirstRecord and queryAll
        // read.
        deviceManager.setConfigStore(getFirstRecord());
        deviceManager.setEntries(deviceDao.queryAll(), true);
        // Only these two message types reach msgArrival.
        deviceManager.registerListener(131073, this);
        deviceManager.registerListener(131074, this);
        IntentFilter statusfilter = new IntentFilter();
        statusfilter.addAction("vyou_action_name_ui_process_live");
        statusfilter.addAction("vyou_action_name_ui_process_connect_dev");
        statusfilter.addAction("vyou_action_name_ui_process_download");
        registerReceiver(uiStatusReceiver, statusfilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VLog.i("BgProcessService", "BgProcess Destroy...");
        unregisterReceiver(uiStatusReceiver);
        deviceManager.unregisterListener(this);
        cancelTask();
        // Restarts the service when UiStatus.needReboot is set. Pending handler posts are then
        // dropped, so an alarm that startTask queued but that has not yet run is never scheduled.
        startIfNeeded(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not inspected.
        return START_STICKY;
    }

}
