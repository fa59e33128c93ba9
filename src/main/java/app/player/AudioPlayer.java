/*
 * Plays one audio file at a time through a single shared MediaPlayer, which is created on the
 * first getInstance call. play restarts the same stopped file without a reset, switches files by
 * resetting the player, and rebuilds the player when a step fails.
 */
package app.player;

import android.media.MediaPlayer;

import com.bririrex.app.sdk.utils.VLog;

public class AudioPlayer {
    
    private  boolean started;
    private String currentPath = null;
    private int retryCount = 0;
    
    private static AudioPlayer instance = null;
    private MediaPlayer player;
    private static String logTag = "AudioPlayer";
    private AudioPlayer(){
        player = new MediaPlayer();
    }
    
    public static AudioPlayer getInstance(){
        if(instance == null)
            instance = new AudioPlayer();
        return instance;
    }
    
    /**
     * A null or empty path stops playback and records an empty current path. On an exception the
     * player is released, replaced and retried with the path cleared, so the retry takes the reset
     * branch; the third failure in a row gives up and zeroes the count.
     */
    public void play(String pth,boolean looping){
        if(pth == null || pth.isEmpty()){
            stop();
            currentPath = "";
            return;
        }
        try {
            if (pth.equals(currentPath)&&!started ) {
                player.prepare();
                player.start();
            } else {
                player.reset();
                player.setDataSource(pth);
                player.setLooping(looping);
                player.prepare();
                player.start();
            }
            currentPath = pth;
            started = true;
            retryCount = 0;
        } catch (Exception e) {
            VLog.e(logTag,e);
            retryCount++;
            if(retryCount < 3){
                VLog.e(logTag,":replay again");
                release();
                player = new MediaPlayer();
                currentPath = null;
                play(pth,looping);
            } else {
                retryCount = 0;
            }
        }
    }
    
    public void pause(){
        try {
            if(started && player.isPlaying())
                player.pause();
        } catch (Exception e) {
            VLog.e(logTag,e);
        }
    }
    
    public void release(){
        try {
            player.release();
        } catch (Exception e) {
            VLog.e(logTag,e);
        }
        started = false;
    }
    
    /**
     * started is cleared even when nothing was playing, so the next play of the same path prepares
     * and starts the player again.
     */
    public void stop(){
        try {
            if(started && player.isPlaying())
            	player.stop();
        } catch (Exception e) {
            VLog.e(logTag,e);
        }
        started = false;
    }
}
