/*
 * Counts calls per function name in a private SharedPreferences file, one long per name, and logs
 * the whole map after each increment.
 */
package app.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import app.account.BaseAccountService;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

public class FunctionCountDao extends BaseAccountService{

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public FunctionCountDao(Context mContext){
        sharedPreferences = mContext.getSharedPreferences("FunctionCount", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }


    public void submitStatisticalData() {
        new VRunnable("submit_statistical_data") {
            @Override
            public void vrun() {
            }
        }.start();
    }

    public void recordFunctionCall(String functionName) {
        long functionCount = sharedPreferences.getLong(functionName, 0);
        functionCount++;
        // commit writes synchronously, so the getAll that follows already shows the new count. A
        // name seen for the first time starts from 0 and is stored as 1.
        editor.putLong(functionName, functionCount).commit();
        VLog.i("FunctionCountDao", sharedPreferences.getAll().toString());
    }
}
