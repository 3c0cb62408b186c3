package com.galnotra.sdk.check.lib.callback;

/**
 * Receives the risk score of {@link com.galnotra.sdk.check.lib.RiskChecker#startCheck}.
 */
public interface CheckCallback {
    void checkScore(int score);
}
