/*
 * Moves a player between stream types on a device and the video files listed for its top device.
 * seekPlayback maps a time to a file and a millisecond offset with findPoint, switches the device
 * to type 2 on the first seek and opens the file. findNextFile continues with the file after a
 * given one, and switchFile sends type 1 and reopens a given URL. currentUrl is the shared state:
 * it stays empty while no file is open, which tells seekPlayback that the device must be switched
 * first; reset and switchFile clear it.
 */
package com.bririrex.app.ui.player;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

import app.core.AppServices;
import app.device.Device;
import app.playback.DevFileInfo;
import app.player.AbsMediaPlayer;
import app.player.PlayerException;
import app.player.PlayerListener;

/**
 * 播放器切换代理
 */
public class PlaySwitcherProxy {
    
    /**
     * The top device of this device supplies the file list, the file URLs and the RTSP URL.
     */
    private Device storage;
    private AbsMediaPlayer player;
    /**
     * Empty means no file is open through this proxy; seekPlayback, switchFile and reset depend on
     * that.
     */
    private String currentUrl = "";
    /**
     * When set, it receives a PlaybackPoint with the opened URL and offset after each successful
     * seek or move to the next file.
     */
    private VCallBack callback;
    
    public PlaySwitcherProxy(AbsMediaPlayer player, Device storage) {
        this.player = player;
        this.storage = storage;
    }
    
    /**
     * 播放定位
     */
    public PlaybackPoint seekPlayback(int backType, long seekTime) {
        // The point is looked up first; a null point ends only the listener path, while the other
        // path continues without checking it.
        PlaybackPoint point = findPoint(seekTime);
        // Players that implement PlayerListener get the file list and the device IP, then open the
        // file URL and seek inside it; other players only reopen the RTSP URL after the stream
        // switch.
        if (player instanceof PlayerListener) {
            if (point == null) {
                VLog.v("PlaySwitcherProxy", "get playback point failed.");
                return null;
            }
            try {
                ((PlayerListener)player).onItemsChanged(AppServices.getInstance().liveVideoService.getDevVideoFiles(AppServices.getInstance().deviceManager.getCurrentDevice().getTopDev()));
                ((PlayerListener)player).onMessage(AppServices.getInstance().deviceManager.getCurrentDevice().getTopDev().ipAddr);
                String fileUrl = storage.getTopDev().buildUrl(point.url);
                VLog.v("PlaySwitcherProxy", "spoint:" + point.toString() + " fileUrl:" + fileUrl);
                // On the first seek since a reset, the device is switched to type 2 at seekTime
                // and the RTSP URL is set as data source before the file opens; later seeks reopen
                // only when the file changes, compared without case.
                if (StringUtils.isEmpty(currentUrl)) {
                    boolean ret = AppServices.getInstance().liveVideoService.switchStreamType(storage.getTopDev(), 2, String.valueOf(seekTime));
                    if (!ret) {
                        return null;
                    }
                    player.setDataSource(storage.getTopDev().rtspUrl);
                    player.getIntOption(fileUrl, 1);
                } else {
                    if (!fileUrl.equalsIgnoreCase(currentUrl)) {
                        player.getIntOption(fileUrl, 1);
                    }
                }
                // currentUrl is updated only after the seek call returns.
                player.seekTo(point.offset);
                currentUrl = fileUrl;
                if (callback != null) {
                    PlaybackPoint newPoint = new PlaybackPoint();
                    newPoint.url = currentUrl;
                    newPoint.offset = point.offset;
                    callback.callBack(newPoint);
                }
                return point;
            } catch (Exception e) {
                // Any exception from these calls is logged, and null is returned.
                VLog.e("PlaySwitcherProxy", e);
            }
            return null;
        }
        // Other players: the device is switched at seekTime, the player released and the RTSP URL
        // opened; the point is returned as found, even when null.
        boolean ret = AppServices.getInstance().liveVideoService.switchStreamType(storage.getTopDev(), 2, String.valueOf(seekTime));
        if (!ret) {
            return null;
        }
        player.release();
        try {
            player.getIntOption(storage.getTopDev().getRtspUrl(), 1);
            currentUrl = storage.getTopDev().getRtspUrl();
            return point;
        } catch (PlayerException e) {
            VLog.e("PlaySwitcherProxy", e);
        }
        return null;
    }

    /**
     * Binary search, over a file list that must be ordered by time with non-overlapping ranges,
     * for the file whose startTime..endTime range holds seekTime.
     */
    public PlaybackPoint findPoint(long seekTime) {
        int start = -1;
        int end = -1;
        List<DevFileInfo> filels = AppServices.getInstance().liveVideoService.getDevVideoFiles(storage.getTopDev());
        int startMid = 0;
        // An empty list makes endMid -1, so the loop exits at once and null is returned.
        int endMid = filels.size() - 1;
        // 二分查找；未命中时保留最后一次的中间位置
        while (true) {
            if (startMid > endMid) {
                // On a miss, end keeps the last probed index and start is set to -1.
                end = start;
                start = -1;
                break;
            }
            start = (startMid + endMid) / 2;
            if (seekTime < filels.get(start).startTime) {
                endMid = start - 1;
            } else if (seekTime > filels.get(start).endTime) {
                startMid = start + 1;
            } else {
                end = start;
                break;
            }
        }

        if (start == -1) {
            // The last probe is used only if the search moved right past it, meaning seekTime lies
            // after that file's end. With files 0-100 and 200-300, seek 350 picks the second file;
            // seek 150 last probes the second file, moves left, and returns null.
            if (end != -1 && end <= endMid) {
                VLog.i("PlaySwitcherProxy", "PlaybackFile seekTime is out of list");
                start = end;
            }
        }
        if (start == -1) {
            return null;
        }
        PlaybackPoint point = new PlaybackPoint();
        DevFileInfo file = filels.get(start);
        // url holds the bare file name; seekPlayback builds the full URL from it. Math.ceil rounds
        // to a whole second before conversion, so the offset is always a multiple of 1000.
        point.url = file.name;
        // Offset is in ms from the file start; with scale 1, seek 350 on a file starting at
        // 200 gives 150000. In the fallback case it can exceed the file length.
        point.offset = (int) Math.ceil((seekTime - file.startTime) / file.scale) * 1000;
        return point;
    }
    
    /**
     * Finds currentFileName in the list by case-insensitive name and opens the entry after it;
     * returns null when the name is missing, is the last entry, or the open fails.
     */
    public DevFileInfo findNextFile(String currentFileName) {
        List<DevFileInfo> filels = AppServices.getInstance().liveVideoService.getDevVideoFiles(storage.getTopDev());
        int nextIndex = -1;
        DevFileInfo nextFile = null;
        for (int i = 0; i < filels.size(); i++) {
            DevFileInfo file = filels.get(i);
            if (file.name.equalsIgnoreCase(currentFileName)) {
                // ++i stores the index of the following entry before the loop exits.
                nextIndex = ++i;
                break;
            }
        }
        if (nextIndex != -1 && nextIndex < filels.size()) {
            nextFile = filels.get(nextIndex);
        }
        if (nextFile != null) {
            try {
                String fileUrl = storage.getTopDev().buildUrl(nextFile.name);
                // The next file opens at its start, so the callback reports offset 0.
                player.getIntOption(fileUrl, 1, false);
                currentUrl = fileUrl;
                if (callback != null) {
                    PlaybackPoint newPoint = new PlaybackPoint();
                    newPoint.url = currentUrl;
                    newPoint.offset = 0;
                    callback.callBack(newPoint);
                }
                return nextFile;
            } catch (PlayerException e) {
                VLog.e("PlaySwitcherProxy", e);
            }
        }
        return null;
    }
    
    /**
     * Clearing currentUrl makes the next seekPlayback switch the device to type 2 again and turns
     * switchFile into a no-op.
     */
    public void reset() {
        currentUrl = "";
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * With no file open, returns true at once. Otherwise it switches the device to type 1,
     * releases the player, sets the RTSP URL as data source, opens fileUrl with argument 0 and
     * clears currentUrl. It returns false if the switch or the open fails; after a failed open the
     * player stays released and currentUrl keeps its value.
     */
    public boolean switchFile(String fileUrl) {
        if (StringUtils.isEmpty(currentUrl)) {
            return true;
        }
        boolean ret = AppServices.getInstance().liveVideoService.switchStreamType(storage.getTopDev(), 1, "");
        if (!ret) {
            return false;
        }
        player.release();
        try {
            player.setDataSource(storage.getTopDev().rtspUrl);
            player.getIntOption(fileUrl, 0);
            currentUrl = "";
            return true;
        } catch (PlayerException e) {
            VLog.e("PlaySwitcherProxy", e);
            return false;
        }
    }
    
    /**
     * Result of findPoint, where url is a file name; the copies passed to the callback carry the
     * full URL instead. offset is in ms.
     */
    public static class PlaybackPoint {
        
        public String url;
        
        public long offset;
        
        @Override
        public String toString() {
            return "url:" + url + ",offset:" + offset;
        }
    }

}
