package org.cocos2dx.sdk;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class DTURLTools {
    protected DTConfigure config;

    /**
     * Registers itself on config during construction, so config must be non-null.
     */
    public DTURLTools(DTConfigure config) {
        this.config = config;
        config.setURLTools(this);
    }

    public void openOldWay(final String purl) {
        Log.e("DTURLTools", "openOldWay:" + purl);

        // Runs on a fresh thread; a failing startActivity, such as no app able to handle the URL,
        // is caught and printed there, never thrown to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(purl);
                    intent.setData(content_url);
                    config.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void open(String url) {
        Log.e("DTURLTools", "open:" + url);


        // Any failure, including no app able to handle the URL, is caught and printed; callers get
        // no result.
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            config.getContext().startActivity(intent);
            Log.e("DTURLTools", "has open:" + url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
