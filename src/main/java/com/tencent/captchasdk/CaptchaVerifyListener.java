package com.tencent.captchasdk;

import org.json.JSONObject;

/**
 * Receives the captcha page's verdict (or the cancel result) of a CaptchaDialog.
 */
public interface CaptchaVerifyListener {
    void onVerifyCallback(JSONObject result);
}
