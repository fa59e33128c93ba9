/*
 * Keeps the given context and, through init called from the constructor, obtains the system
 * PowerManager.
 */
package app.status;

import android.content.Context;
import android.os.PowerManager;

import app.device3.PhoneManager;

/**
 *<电的状态检测>
 */
public class PowerStateHelper extends BaseStorage {
    private Context context;
    public PowerStateHelper(PhoneManager handler, Context context){
        this.context = context;
        init();
    }
    public void init(){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }
}
