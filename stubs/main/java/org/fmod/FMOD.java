// Stand-in for FMOD's Java glue org.fmod.FMOD (not on Maven Central).
package org.fmod;

import android.content.Context;

/**
 * The sound engine is absent: init and close do nothing.
 */
public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
