/*
 * Declares static POST and GET helpers, and each of them returns an empty string.
 */
package org.cocos2dx.sdk;

import java.util.Map;

public class NetTool {


    public static String sendPostRequest(String url, Map<String, String> headers, String postData) throws Exception {
        return "";
    }


    public static String succinctSendGetRequest(String url, String cb) throws Exception {
        return "";
    }


}
