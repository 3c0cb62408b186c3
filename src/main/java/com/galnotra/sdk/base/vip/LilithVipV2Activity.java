package com.galnotra.sdk.base.vip;

import com.galnotra.sdk.base.activity.SDKFullScreenBrowserActivity;

/**
 * The VIP page: the full-screen browser (with the JS bridge) on the URL LilithVip.showVip builds.
 */
public class LilithVipV2Activity extends SDKFullScreenBrowserActivity {
}
