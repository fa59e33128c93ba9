/*
 * Thin facade that builds one YQMediaParserImpl from the given AbNetDelegate.Builder and forwards
 * every call to it. Each method returns exactly what the parser returns, adding no threading,
 * caching or error handling.
 */
package com.lornenex.app.lib.parse.control.impl;

import com.lornenex.app.lib.device.module.DeviceFileInfo;
import com.lornenex.app.lib.parse.control.entity.HDM7Message;
import com.lornenex.app.lib.parse.control.entity.MapPlatformInfo;
import com.lordenor.lib.net.AbNetDelegate;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public class VideoInfoImpl {
    private final MediaParser mMediaParser;

    /**
     * The parser is fixed at construction; using a different MediaParser implementation means
     * changing this line.
     */
    public VideoInfoImpl(AbNetDelegate.Builder retrofit){
        mMediaParser = new YQMediaParserImpl(retrofit);
    }

    public int getMapPlatform(){
        return mMediaParser.getMapPlatform();
    }
    public Observable<MapPlatformInfo> getTrackList(DeviceFileInfo deviceFileInfo){
        return mMediaParser.getTrackList(deviceFileInfo);
    }

    public Observable<MapPlatformInfo> getTrackListByM7(DeviceFileInfo deviceFileInfo){
        return mMediaParser.getTrackListByM7(deviceFileInfo);
    }

    public Observable<Integer> getVideoWidth(DeviceFileInfo deviceFileInfo){
        return mMediaParser.getVideoWidth(deviceFileInfo);
    }

    /**
     * Arguments pass through in order: m7Url becomes the parser's m7FilePath and filePath its
     * videoPath.
     */
    public Observable<List<HDM7Message>> getTravelInfoByVideoPath(final String m7Url, final String filePath){
        return mMediaParser.getTravelInfoByVideoPath(m7Url, filePath);
    }
}
