// Stand-in for the Cocos Play client SDK (not available): CocosPlayClient.
package com.chukong.cocosplay.client;

import android.app.Activity;

/**
 * The game never runs inside Cocos Play here, so init reports false.
 */
public class CocosPlayClient {
    public static boolean init(Activity activity, boolean isDemo) {
        return false;
    }
}
