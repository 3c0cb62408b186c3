package com.tencent.captchasdk.param;

/**
 * The SDK's own captcha page; it answers through parkJSBridge.passCaptchaData with captchaId.
 */
public class HeimdallrCaptchaParams extends CaptchaParams {

    public HeimdallrCaptchaParams(String url) {
        super(url);
    }
}
