/*
 * Extends the game activity. After DGame's setup, ShareInit runs and then DeepLink, which stores
 * the query string of the launching intent in a static field. The share methods have empty bodies.
 */
package sh.lilith.dgame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class DGameShare extends DGame {

    private static final String TAG = "UnionSDKLog";

    /**
     * Stays empty without a link. A later onCreate with no link data keeps the earlier value,
     * because the else branch does not reset it.
     */
    public static String DeepLinkQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareInit();
        DeepLink();
    }

    public void DeepLink() {
        // Reads only the intent that started the activity. Intents arriving through onNewIntent go
        // to the platform through DGame.
        Intent intent = getIntent();

        Uri data = intent.getData();

        //判断是否是通过DeepLink跳转过来的
        if (data != null) {
            String deepLinkUrl = data.toString();
            String[] split = deepLinkUrl.split("\\?", 2);
            // a link without "?" carries no query
            String deepLinkQuery = split.length > 1 ? split[1] : "";
            Log.d("DeepLink", "Full URL: " + deepLinkUrl);
            DeepLinkQuery = deepLinkQuery;
            Log.d("DeepLink", "Query String: " + DeepLinkQuery);
        } else {
            Log.d("DeepLink", "data==null" + ", Query String: " + DeepLinkQuery);
        }
    }

    public void ShareInit() {
    }

    public static void shareToFriendText(final String tag, final String text) {
    }

    public static void shareToFriendWeb(final String tag, final String title, final String hyperlink, final String description, final String thumbnail) {
    }

    public static void shareToFriendImage(final String tag, final String image, final String thumbnail) {
    }


    public static void shareToFriendPool(final String tag, final String text, final String thumbnail) {
    }

    public static void shareToFriendPoolQRCode(final String tag, int a, int b, int c) {
    }

}
