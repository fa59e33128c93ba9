/*
 * Contract for running FFmpeg commands as progress streams and trimming a video into a new file.
 */
package com.lornenex.app.lib.media.crop;

import io.reactivex.rxjava3.core.Observable;

public interface MediaCropApi {

    // 执行FFMPEG 过程方法
    Observable<ExecuteProgress> ffmpegCmd(String[] cmd);

    Observable<String> trimVideo(long start, long end, String inputPath, String path, String name);

}
