/*
 * Declares media-parsing operations that each return an RxJava Observable: track points for a
 * video file (one variant named for M7), the video's native width, and driving data for a video
 * path.
 */
package com.lornenex.app.lib.parse.control.impl;

import com.lornenex.app.lib.device.module.DeviceFileInfo;
import com.lornenex.app.lib.parse.control.entity.HDM7Message;
import com.lornenex.app.lib.parse.control.entity.MapPlatformInfo;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public interface MediaParser {

    /**
     * Returned directly rather than through an Observable; VideoInfoImpl passes it straight
     * through.
     */
    int getMapPlatform();
    /**
     * 获取视频地图轨迹点
     */
    Observable<MapPlatformInfo> getTrackList(DeviceFileInfo video);
    /**
     * 获取视频地图轨迹点
     */
    Observable<MapPlatformInfo> getTrackListByM7(DeviceFileInfo video);

    /**
     * 获取视频原生宽度
     */
    Observable<Integer> getVideoWidth(DeviceFileInfo video);

    /**
     * 根据文件路径 获取行车数据
     */
    Observable<List<HDM7Message>> getTravelInfoByVideoPath(String m7FilePath, String videoPath);
}
