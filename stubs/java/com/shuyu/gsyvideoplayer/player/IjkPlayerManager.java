// Stand-in for GSYVideoPlayer's ijk kernel manager (the library is not served).
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager {
    private static int sLogLevel;

    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }
}
