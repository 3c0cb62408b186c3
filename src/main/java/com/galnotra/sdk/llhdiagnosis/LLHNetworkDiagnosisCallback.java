package com.galnotra.sdk.llhdiagnosis;

/**
 * Receives the result of one diagnosis probe as a JSON string (never null), on a worker thread.
 */
public interface LLHNetworkDiagnosisCallback {
    void onComplete(String key, String result);
}
