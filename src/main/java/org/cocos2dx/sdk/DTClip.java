package org.cocos2dx.sdk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Copies text from the game to the system clipboard. Lua calls it on the GL thread, so the copy is
 * posted to the main thread.
 */
public class DTClip {
    protected DTConfigure config;

    public DTClip(DTConfigure config) {
        this.config = config;
    }

    public void copyStringToSystem(final String value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ClipboardManager clipboard = (ClipboardManager) config.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", value));
        });
    }
}
