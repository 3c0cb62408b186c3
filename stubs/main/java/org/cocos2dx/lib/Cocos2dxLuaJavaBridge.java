// Stand-in for the Cocos2d-x engine and its Lua VM (not available): org.cocos2dx.lib.Cocos2dxLuaJavaBridge.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each call that would reach a Lua global function is recorded in CALLS ({function, value}, in
 * order, thread-safe) and printed, so runs and tests see what Lua received.
 */
public class Cocos2dxLuaJavaBridge {
    public static final List<String[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        CALLS.add(new String[]{luaFunctionName, value});
        System.out.println("[Lua] " + luaFunctionName + "(" + value + ")");
        return 0;
    }
}
