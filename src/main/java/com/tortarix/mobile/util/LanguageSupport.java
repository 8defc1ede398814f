package com.tortarix.mobile.util;

import java.util.Locale;

/**
 * The language named by info.json becomes the default locale.
 */
public class LanguageSupport {
    static String currentLanguage;

    public static void setCurrentLanguage(String language) {
        currentLanguage = language;
        Locale.setDefault(new Locale(language));
    }
}
