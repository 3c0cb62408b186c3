package com.tencent.captchasdk.param;

/**
 * The captcha page to show.
 */
public abstract class CaptchaParams {

    private final String url;

    protected CaptchaParams(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
