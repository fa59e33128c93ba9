// Stand-in for GSYVideoPlayer's PlayerFactory (the library is not served): remembers the chosen
// player kernel; the stand-in player has no kernels to switch.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {
    private static Class<?> sPlayManager;

    public static void setPlayManager(Class<?> playManager) {
        sPlayManager = playManager;
    }

    public static Class<?> getPlayManager() {
        return sPlayManager;
    }
}
