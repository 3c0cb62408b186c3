// Stand-in for the Cocos2d-x engine (not available): org.cocos2dx.lib.Cocos2dxVideoView.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Only the activity the game hands to the video player is kept.
 */
public class Cocos2dxVideoView {
    public static Activity activityInstance;
}
