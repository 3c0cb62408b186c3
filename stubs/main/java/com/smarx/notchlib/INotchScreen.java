// Stand-in for notchlib (not on Maven Central): com.smarx.notchlib.INotchScreen.
package com.smarx.notchlib;

import android.graphics.Rect;

import java.util.List;

/**
 * The callback and result types that NotchScreenManager hands back.
 */
public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    class NotchScreenInfo {
        public boolean hasNotch;
        public List<Rect> notchRects;
    }
}
