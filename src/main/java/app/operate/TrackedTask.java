/*
 * Proxy downloader that records whether it has been told to seek or stop; the flag is set before
 * delegating and is never cleared again.
 */
package app.operate;

import media.cache.ProxyDownloader;

/**
 * <br/>类描述:增加了状态 用于管理器中, 保存当前的状态
 */
public class TrackedTask extends ProxyDownloader{
    private boolean stopped = false;
    public TrackedTask(String videoUrl, ProxyDownCallback callback){
        super(videoUrl, callback);
    }

    @Override
    public void onSeek(long timeMs){
        stopped = true;
        super.onSeek(timeMs);
    }

    @Override
    public void onStop(){
        stopped = true;
        super.onStop();
    }

    public boolean isStopped(){
        return stopped;
    }
}
