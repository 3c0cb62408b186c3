package com.galnotra.sdk.check.lib;

/**
 * Defines the symbolic identifiers for the application's resources.
 */
public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f100025;

        private string() {
        }
    }

}
