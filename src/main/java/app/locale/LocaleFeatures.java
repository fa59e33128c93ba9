/*
 * Answers feature-gating questions from AppConfig flags. Some answers also depend on whether a
 * locale, or the current app locale when none is passed, equals simplified Chinese.
 */
package app.locale;

import app.core.AppConfig;

import java.util.Locale;

public class LocaleFeatures {
    public static boolean isSimplifiedChineseStoreEdition(Locale locale) {
        // Null means AppConfig.currentLocale. All three Chinese-edition checks follow this pattern
        // and also require a non-overseas build.
        return !AppConfig.overseas && AppConfig.isStoreEdition() && (locale == null?AppConfig.currentLocale:locale).equals(Locale.SIMPLIFIED_CHINESE);
    }

    public static boolean isLocaleSupported(Locale locale) {
        if(!AppConfig.isLocaleFeatureEnabled()) {
            return false;
        }
        return true;
    }

    public static boolean isCustomFeatureEnabled(Locale locale) {
        // True only for custom projects in a Chinese environment whose product type is not the one
        // excluded here.
        return AppConfig.productType!=AppConfig.ProductType.Custom_volvo && AppConfig.isCustomProject() && AppConfig.chineseEnv;
    }

    public static boolean isSimplifiedChinesePartnerEdition(Locale locale) {
        return !AppConfig.overseas && AppConfig.isPartnerEdition() && (locale == null?AppConfig.currentLocale:locale).equals(Locale.SIMPLIFIED_CHINESE);
    }

    public static boolean isSimplifiedChineseDualScreenEdition(Locale locale) {
        return !AppConfig.overseas && AppConfig.isDualScreenEdition() && (locale == null?AppConfig.currentLocale:locale).equals(Locale.SIMPLIFIED_CHINESE);
    }

    public static boolean isAlwaysEnabled(Locale locale) {
        return true;
    }
}
