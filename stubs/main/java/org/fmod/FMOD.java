// Stand-in for FMOD's Java glue org.fmod.FMOD (not on Maven Central).
package org.fmod;

import android.content.Context;

/**
 * Stand-in for FMOD's Java glue org.fmod.FMOD (not on Maven Central; the native fmod library is
 * absent). It only keeps the context between init and close.
 */
public class FMOD {
    private static Context gContext;

    public static void init(Context context) {
        gContext = context;
    }

    public static void close() {
        gContext = null;
    }
}
