/*
 * Small static helpers for background work: a shared AsyncTask executor, sleeping, starting an
 * AsyncTask, closing streams without errors and checking a URL prefix.
 */
package app.util;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* 异步辅助工具类 <br>
*/
public class AsyncUtils {
    public static Executor executor;
    
    static {
        // Below API 11 the executor stays null, and executeTask uses plain execute() there
        // instead.
        if(Build.VERSION.SDK_INT >= 11){
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
            if(executor instanceof ThreadPoolExecutor){
                ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
            }
        }
    }
    
    /**
     * 
     * @description: 线程挂起时间
     * @param: @param time
     * @return void
     */
    public static void sleep(long time){
        if(time > 0){
            try {
                // An interrupt is swallowed, so the sleep may end early and the thread's interrupt
                // flag is cleared.
                Thread.sleep(time);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * 
     * @description: 执行一个异步任务
     * @param: @param task
     * @return void
     */
    public static void executeTask(AsyncTask task){
        if(Build.VERSION.SDK_INT < 11)
            task.execute();
        else
            task.executeOnExecutor(executor);
    }
    
    /**
     * 
     * @description: 关闭数据流
     * @param: @param c
     * @return void
     */
    public static void closeQuietly(final Closeable c) {
        if (c == null) { 
            return; 
        }
        try {  
            // Every Throwable from close, errors included, is swallowed.
            c.close();  
        } catch (Throwable t) { 
            // do nothing
        }
    }
    
    /**
     * 
     * @description: 判读字符是否为URL
     * @param: @param str
     * @return boolean
     */
    public static boolean isUrl(final String str){
        if(TextUtils.isEmpty(str)) return false;
        String regex = "(http://|ftp://|https://|www)"+"";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(str);
        return matcher.lookingAt();
    }
    
}
