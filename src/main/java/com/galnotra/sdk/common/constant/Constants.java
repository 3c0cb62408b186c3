/*
 * Groups SDK constants in nested holders, whose private constructors keep every class
 * uninstantiable.
 */
package com.galnotra.sdk.common.constant;

import android.content.Context;

public final class Constants {
    private Constants() {
    }

    public static final class BroadcastConstants {
        private BroadcastConstants() {
        }

        /**
         * The action of the SDK's in-app broadcasts; the "type" extra tells them apart.
         */
        public static String getRequiredAction(Context context) {
            // The action is built per package: "com.example.game" gives
            // "com.example.game.lilith.sdk.ACTION". A null context gives ".lilith.sdk.ACTION".
            String pkg = context == null ? "" : context.getPackageName();
            return pkg + ".lilith.sdk.ACTION";
        }
    }

    public static final class SPConstants {
        private SPConstants() {
        }

        /**
         * SharedPreferences file names.
         */
        public static final String SP_NAME_LAST_LOGINTYPE = "lilith_sdk_last_login_type";
        public static final String SP_NAME_DEFAULT = "lilith_sdk_default";
    }
}
