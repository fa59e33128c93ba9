/*
 * Static entry point that starts SdkCore, StatsManager and MessageService once with the
 * application context, and forwards event start and end tags to MessageService only while started.
 */
package app.sdk;

import android.content.Context;

import message.MessageService;
import stats.StatsManager;

public final class SdkManager {
    private static boolean initialized = false;
    
    public static void init(Context context){
        // Repeated calls are ignored until release() clears the flag, and a null context leaves
        // the SDK uninitialized.
        if(initialized || context == null) {
            return;
        }
        initialized = true;
        SdkCore.getInstance().init(context.getApplicationContext());
        SdkCore.getInstance().setEnabled(true);
        StatsManager.getInstance().init(context.getApplicationContext());
        MessageService.getInstance().init(context.getApplicationContext());
    }
    
    public static void release(){
        MessageService.getInstance().release((Context) null);
        SdkCore.getInstance().reset();
        // Clearing the flag lets a later init() run the whole setup again.
        initialized = false;
    }
    
    /**
     * @deprecated 已弃用，请直接调用{@link SdkManager#release()}进行释放
     */
    @Deprecated
    public static void releaseWithContext(Context context){
        release();
    }
    
    public static void startEvent(String tag){
        if(!initialized) {
            return;
        }
        MessageService.getInstance().onEventStart(tag);
    }
    
    public static void endEvent(String tag){
        if(!initialized) {
            return;
        }
        MessageService.getInstance().onEventEnd(tag);
    }
   
}
