package com.lornenex.app.lib.media.crop;

import android.content.Context;

import io.reactivex.rxjava3.core.Observable;

public class MediaCrop {

    /**
     * 裁剪视频
     * @param startMs 剪切开始时间
     * @param endMs 剪切结束时间
     * @param inputPath 裁剪输入路径
     * @param path 裁剪存储目录(除 Q 之外生效)
     * @param name 裁剪存储名称
     * @return 裁剪后文件路径
     */
    public Observable<String> trimVideo(Context context, long startMs, long endMs, String inputPath,
            String path, String name){
        // Goes through the shared YQMediaCrop instance, which keeps only the context from its
        // first creation.
        return YQMediaCrop.getInstance(context).trimVideo(startMs, endMs, inputPath, path, name);
    }

}
