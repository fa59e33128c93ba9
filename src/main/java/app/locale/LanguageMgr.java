/*
 * Manages the app language. setLanguage writes a locale into the resource configuration and
 * AppConfig, makes sure a time format is chosen, and sends the new locale and time format through
 * a singleton created on first use. The static helpers turn "ll_CC" strings into Locale objects
 * and labelled items and pick a locale matching the device default. They also build the current
 * tag that TimeFormat uses to choose its automatic format.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.core.AppConfig;
import app.core.AppServices;
import app.service.BaseService;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LanguageMgr extends BaseService {
    private static LanguageMgr instance;

    public static class LanguageItem implements Comparable<LanguageItem> {
        String name;
        Locale locale;

        /**
         * Items sort by display name using the default locale's Collator, which follows that
         * locale's ordering rather than raw character codes.
         */
        static final Collator collator = Collator.getInstance();

        public LanguageItem(final String label, Locale locale) {
            // Only the first character is upper-cased, and an empty label is kept; example:
            // "english" becomes "English".
            if (label.length() > 0) {
                this.name = Character.toUpperCase(label.charAt(0)) + label.substring(1);
            } else {
                this.name = label;
            }
            this.locale = locale;
        }

        @Override
        public int compareTo(LanguageItem another) {
            return collator.compare(this.name, another.name);
        }

        public String getName() {
            return name;
        }

        public Locale getLocale() {
            return locale;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * 设置语言
     */
    public static boolean setLanguage(Context cxt, Locale targetLocale) {
        Resources resources = cxt.getResources();
        Configuration config = resources.getConfiguration();
        // When the target differs, a null target returns false before anything changes. Otherwise
        // both the app's and the system's resources get the new configuration.
        if (config.locale != targetLocale) {
            if (targetLocale == null) {
                VLog.e("LanguageMgr", "setting language Locale instance can not find.");
                return false;
            }
            config.locale = targetLocale;
            VLog.v("LanguageMgr", "new Language  is : " + targetLocale.getLanguage().toString());
            resources.updateConfiguration(config, null);
            Resources.getSystem().updateConfiguration(config, null);
        }
        //刷新Constants
        AppConfig.currentLocale = targetLocale;
        //初始化时，时间格式选择
        if (StringUtils.isEmpty(TimeFormat.getSavedTag())) {
            TimeFormat.selectFormat("");
        }

        //发送语言变化消息
        LanguageMgr.getInstance().dispatchMessage(65537, targetLocale);
        // Both messages go out on every successful call, even if the locale was already current;
        // the time format sent is whatever is current after the step above.
        LanguageMgr.getInstance().dispatchMessage(65538, TimeFormat.getCurrent());
        return true;
    }

    /**
     * 获取当前语言标签，如：en_US
     */
    public static String getCurrentLanguageTag() {
        // Example: Locale("zh","CN") gives "zh_CN"; a locale with no country gives "en_".
        Locale locale = AppConfig.currentLocale;
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static LanguageMgr getInstance() {
        // The check and creation share the class lock, so only one instance is built; its context
        // comes from AppServices, which must be ready on first use.
        synchronized (LanguageMgr.class) {
            if (instance == null) {
                instance = new LanguageMgr(AppServices.getInstance().context);
            }
        }
        return instance;
    }

    public static ArrayList<LanguageItem> buildLanguageItems(HashMap<String, String> languageMaps) {
        String[] locales = AppConfig.productType.languages;
        ArrayList<LanguageItem> languageItems = new ArrayList<>();
        for (String lang : locales) {
            // Only five-character tags are used. Example: "pt_PT" becomes Locale("pt","PT"),
            // labelled from languageMaps when it has that key, otherwise by the locale's display
            // name in its own language.
            if (lang.length() != 5) {
                continue;
            }
            Locale locale = new Locale(lang.substring(0, 2), lang.substring(3, 5));
            if (languageMaps != null && languageMaps.containsKey(lang)) {
                languageItems.add(new LanguageItem(languageMaps.get(lang), locale));
            } else {
                languageItems.add(new LanguageItem(locale.getDisplayName(locale), locale));
            }
        }
        return languageItems;
    }

    /**
     * 支持的语言列表
     */
    public static ArrayList<String> getSupportedLanguages() {
        ArrayList<String> temlist = new ArrayList<String>();
        temlist.add("en_US");
        temlist.add("zh_CN");
        temlist.add("zh_TW");
        temlist.add("ru_RU");
        temlist.add("pt_PT");
        temlist.add("es_ES");
        temlist.add("de_DE");
        temlist.add("it_IT");
        temlist.add("fr_FR");
        return temlist;
    }
    
    /**
     * With no list, the device default is returned. If the default's ll_CC tag matches an entry
     * ignoring case, a locale with the same language and country is returned; otherwise the first
     * entry is split on "_". Example: device fr_CA with [en_US, fr_FR] yields en_US.
     */
    public static Locale findMatchingLocale(ArrayList<String> locales) {
        Locale locale = Locale.getDefault();
        if (locales == null || locales.isEmpty()) {
            return locale;
        }
        String param = locale.getLanguage() + "_" + locale.getCountry();
        for (String localeStr : locales) {
            if (localeStr.equalsIgnoreCase(param)) {
                return new Locale(locale.getLanguage(), locale.getCountry());
            }
        }
        String firstLocalParam = locales.get(0);
        String[] params = firstLocalParam.split("_");
        return new Locale(params[0], params[1]);
    }

    private LanguageMgr(Context context) {
        super(context);
    }

    @Override
    public void onStart3() {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public void createSample() {

    }


}
