package com.galnotra.sdk.common.constant;

import java.util.Locale;

/**
 * Server language ids.
 */
public final class LocalConstants {
    public static final int LANG_EN = 1;
    public static final int LANG_ZH_CN = 2;
    public static final int LANG_ZH_TW = 3;
    public static final int LANG_JA = 4;
    public static final int LANG_KO = 5;
    public static final int LANG_VI = 6;
    public static final int LANG_TH = 7;
    public static final int LANG_ID = 8;
    public static final int LANG_DE = 9;
    public static final int LANG_FR = 10;
    public static final int LANG_ES = 11;
    public static final int LANG_PT = 12;
    public static final int LANG_RU = 13;

    private LocalConstants() {
    }

    /** The server language id of a locale; English when null or not listed. */
    public static int parseLocal(Locale locale) {
        if (locale == null) {
            return LANG_EN;
        }
        String lang = locale.getLanguage();
        switch (lang) {
            case "zh":
                String country = locale.getCountry();
                String script = locale.getScript();
                if ("Hant".equals(script) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                    return LANG_ZH_TW;
                }
                return LANG_ZH_CN;
            case "ja":
                return LANG_JA;
            case "ko":
                return LANG_KO;
            case "vi":
                return LANG_VI;
            case "th":
                return LANG_TH;
            case "in":
            case "id":
                return LANG_ID;
            case "de":
                return LANG_DE;
            case "fr":
                return LANG_FR;
            case "es":
                return LANG_ES;
            case "pt":
                return LANG_PT;
            case "ru":
                return LANG_RU;
            default:
                return LANG_EN;
        }
    }
}
