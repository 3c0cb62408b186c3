package com.galnotra.sdk.compliance.abuse;

/**
 * Told of each anti-addiction heartbeat answer.
 */
public interface HeartBeatCallback {
    /** @param ageLimit the server's age limit; 0 unless type is {@link HeartBeatType#TYPE_AGE_LIMIT} */
    void onResult(HeartBeatType type, int ageLimit);

    void onError();
}
