package com.galnotra.sdk.common.constant;

public final class ErrorConstants {
    /** The app token is not valid (any protocol but login). */
    public static final int ERR_TOKEN_INVALID = 113;
    /** The app token has expired. */
    public static final int ERR_TOKEN_EXPIRED = 11025;
    /** The response body is not the expected JSON envelope. */
    public static final int ERR_BAD_RESPONSE = 10020000;
    /** The protocol has no path. */
    public static final int ERR_UNKNOWN_PROTOCOL = 10020002;

    private ErrorConstants() {
    }

    public static boolean isTokenInvalidError(int code) {
        return code == ERR_TOKEN_INVALID || code == ERR_TOKEN_EXPIRED;
    }
}
