package com.galnotra.sdk.compliance;

/**
 * The anti-addiction module as other modules see it (through ServiceManager).
 */
public interface ComplianceService {
    void cancelHeartBeat();

    void triggerHeartBeat();
}
