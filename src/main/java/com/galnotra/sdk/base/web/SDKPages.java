package com.galnotra.sdk.base.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.config.AndroidResConfig;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.common.util.LLog;

import java.util.Locale;

/**
 * Opens the SDK's informational pages (personal-information list, third-party sharing list) in
 * SDKBrowserActivity. Their base URLs are build-time configuration (lilith_sdk_*_url).
 */
public class SDKPages {

    private static final String TAG = "SDKPages";

    public static final String KEY_PERSONAL_INFO_URL = "lilith_sdk_personal_info_url";
    public static final String KEY_THIRD_SHARE_URL = "lilith_sdk_third_share_url";

    /**
     * Adds app_id, lang and, when a user is logged in, app_uid and app_token to the configured
     * URL; the extras (e.g. extra_title) go to the activity.
     */
    public static void open(Activity activity, String urlKey, Bundle extra) {
        if (activity == null) {
            return;
        }
        String base = AndroidResConfig.getConfigValue(activity, urlKey, String.class, null);
        if (TextUtils.isEmpty(base)) {
            LLog.e(TAG, "no url configured for " + urlKey);
            return;
        }
        Locale locale = SDKConfig.INSTANCE.getLocale() != null ? SDKConfig.INSTANCE.getLocale() : Locale.getDefault();
        Uri.Builder builder = Uri.parse(base).buildUpon()
                .appendQueryParameter("app_id", SDKConfig.INSTANCE.getConfigParams().getAppId())
                .appendQueryParameter("lang", locale.toLanguageTag());
        User user = UserManager.getInstance().getCurrentUser();
        if (user != null) {
            builder.appendQueryParameter("app_uid", String.valueOf(user.getAppUid()))
                    .appendQueryParameter("app_token", user.getAppToken());
        }
        Intent intent = new Intent(activity, SDKBrowserActivity.class);
        if (extra != null) {
            intent.putExtras(extra);
        }
        intent.putExtra(SDKBrowserActivity.EXTRA_URL, builder.build().toString());
        activity.startActivity(intent);
    }
}
