// Stand-in for GSYVideoPlayer's MeasureHelper (the library is not served): only its listener type.
package com.shuyu.gsyvideoplayer.utils;

public class MeasureHelper {
    public interface MeasureFormVideoParamsListener {
        int getCurrentVideoWidth();

        int getCurrentVideoHeight();

        int getVideoSarNum();

        int getVideoSarDen();
    }
}
