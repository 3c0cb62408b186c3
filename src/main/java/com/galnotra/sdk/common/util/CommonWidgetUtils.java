package com.galnotra.sdk.common.util;

import android.content.Context;

/**
 * Widget helpers shared by the SDK screens.
 */
public class CommonWidgetUtils {

    /**
     * Looks up a string resource by name: abroadName for foreign builds, domesticName otherwise.
     * Returns "" when the resource does not exist.
     */
    public static String getLocalStringResource(Context context, boolean isForeign, String abroadName, String domesticName) {
        if (context == null) {
            return "";
        }
        String name = isForeign ? abroadName : domesticName;
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return "";
        }
        return context.getString(id);
    }
}
