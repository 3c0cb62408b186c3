package com.galnotra.sdk.base.model;

/**
 * The Lilith-platform identity (lilith id and access token) of a user.
 */
public class UserDetail {

    private final User user;
    private long platformID;
    private String platformToken;

    public UserDetail(User user) {
        this.user = user;
    }

    public void setPlatformID(long platformID) { this.platformID = platformID; }
    public void setPlatformToken(String platformToken) { this.platformToken = platformToken; }
}
