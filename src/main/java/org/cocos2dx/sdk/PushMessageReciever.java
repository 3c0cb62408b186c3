package org.cocos2dx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PushMessageReciever extends BroadcastReceiver {

    public static String sClientId = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Bundle.getInt returns 0 when the "action" extra is absent, so 0 also means missing, as it
        // does when the broadcast carries no extras at all.
        Log.d("GetuiSdkDemo", "onReceive() action=" + (bundle == null ? 0 : bundle.getInt("action")));
    }
}
