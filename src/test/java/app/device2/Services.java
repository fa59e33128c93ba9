package app.device2;

import android.content.Context;

import app.core.AppServices;

/** The services other than the phone and device managers that a camera connect calls on. */
class Services {
    static void others(AppServices s, Context c) {
        s.configManager = new app.config.ConfigManager(c);
        s.mediaScanManager = new app.download2.MediaScanManager(c);
        s.updateManager = new app.update3.UpdateManager(c);
        s.liveVideoService = new app.livevideo.LiveVideoService(c);
        s.alarmManager = new app.alarm.JacAlarmManager(c);
        s.trackService = new app.track.TrackService(c);
        s.accountService = new app.account.AccountService(c);
        s.countTracker = new stats.CountTracker(c);
        s.shareTracker = new stats.ShareTracker(c);
        s.vodManager = new com.bririrex.app.sdk.bz.vod.service.VodService(c);
    }
}
