package com.galnotra.sdk;

import android.os.Bundle;

/**
 * Result of an asynchronous SDK request.
 */
public interface SDKRemoteCallback {
    void onCallback(boolean success, int errCode, Bundle data);
}
