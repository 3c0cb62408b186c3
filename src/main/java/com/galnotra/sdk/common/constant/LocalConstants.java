package com.galnotra.sdk.common.constant;

import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Server language ids: 1 + the position of the language code in LANGUAGES.
 */
public final class LocalConstants {
    private static final List<String> LANGUAGES = Arrays.asList(
            "en", "zh_CN", "zh_TW", "ja", "ko", "vi", "th", "id", "de", "fr", "es", "pt", "ru");

    private LocalConstants() {
    }

    /** The server language id of a locale; English (1) when null or not listed. */
    public static int parseLocal(Locale locale) {
        int index = locale == null ? -1 : LANGUAGES.indexOf(DeviceUtils.getLilithLanguageCode(locale));
        return index < 0 ? 1 : index + 1;
    }
}
