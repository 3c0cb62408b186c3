package org.cocos2dx.platform;

import org.cocos2dx.sdk.DTPlatform;

/**
 * The default platform of DGame: no SDK behind it, so every Lua call gets DTPlatform's default.
 */
public class Platform extends DTPlatform {
}
