package app.welneria;

import android.app.Activity;

import app.core.AppServices;
import app.locale.LanguageMgr;
import app.locale.TimeFormat;

/**
 * Applies the language saved in the settings to the app and to the given activity's resources.
 */
public class LocaleRestarter {

    /**
     * At start-up: the time formats are read from the assets, and the saved language replaces
     * the phone's.
     */
    public static void init(Activity activity) {
        TimeFormat.loadFormats(activity);
        restart(activity);
    }

    /**
     * After the language was changed: the screens started next show it.
     */
    public static void restart(Activity activity) {
        LanguageMgr.setLanguage(activity, AppServices.getInstance().configManager.getLocale());
    }
}
