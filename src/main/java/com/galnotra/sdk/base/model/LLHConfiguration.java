/*
 * A plain mutable settings holder. Every field stays null until its setter runs, so readers must
 * allow for an unset environment id, area code type, publisher type or locale. No value is checked
 * or defaulted here.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.PublisherType;

import java.util.Locale;

/**
 * Host settings handed to LilithSDK.initSDKConfig.
 */
public class LLHConfiguration {
    private String envId;
    private AreaCodeType areaCodeType;
    private PublisherType publisherType;
    private Locale locale;

    public String getEnvId() { return envId; }
    public void setEnvId(String envId) { this.envId = envId; }
    public AreaCodeType getAreaCodeType() { return areaCodeType; }
    public void setAreaCodeType(AreaCodeType areaCodeType) { this.areaCodeType = areaCodeType; }
    public PublisherType getPublisherType() { return publisherType; }
    public void setPublisherType(PublisherType publisherType) { this.publisherType = publisherType; }
    public Locale getLocale() { return locale; }
    public void setLocale(Locale locale) { this.locale = locale; }
}
