package com.galnotra.sdk;

import android.os.Bundle;

/**
 * Result of a component call (ManagerCenter components).
 */
public interface Callback {
    void onResult(boolean success, int errCode, Bundle data);
}
