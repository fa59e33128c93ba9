// Stand-in for GSYVideoPlayer's Exo2 kernel manager (the library is not served).
package tv.danmaku.ijk.media.exo2;

public class Exo2PlayerManager {
}
