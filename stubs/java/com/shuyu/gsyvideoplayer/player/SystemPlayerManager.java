// Stand-in for GSYVideoPlayer's system (MediaPlayer) kernel manager (the library is not served).
package com.shuyu.gsyvideoplayer.player;

public class SystemPlayerManager {
}
