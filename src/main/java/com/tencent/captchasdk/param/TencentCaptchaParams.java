package com.tencent.captchasdk.param;

/**
 * A Tencent-style captcha page: app id plus URL-encoded JSON options (userLanguage). The page
 * answers through TCaptchaJsBridgeHelper.callback with ret, ticket and randstr.
 */
public class TencentCaptchaParams extends CaptchaParams {

    private final String captchaAppId;
    private final String opt;

    public TencentCaptchaParams(String url, String captchaAppId, String opt) {
        super(url);
        this.captchaAppId = captchaAppId;
        this.opt = opt;
    }

    public String getCaptchaAppId() {
        return captchaAppId;
    }

    public String getOpt() {
        return opt;
    }
}
