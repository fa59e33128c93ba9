package app.account;

import android.content.Context;

/**
 * Account helper created with the account service; it keeps the application context.
 */
public class AccountHelper {
    private final Context context;

    public AccountHelper(Context context) {
        this.context = context;
    }
}
