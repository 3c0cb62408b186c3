/*
 * Each service call is passed unchanged to the object HeartBeatManager.getInstance() returns, and
 * this class keeps no state of its own.
 */
package com.galnotra.sdk.compliance;

import com.galnotra.sdk.compliance.abuse.HeartBeatManager;

/**
 * The anti-addiction module, found through ServiceManager.
 */
public class ComplianceServiceImpl implements ComplianceService {

    @Override
    public void cancelHeartBeat() {
        HeartBeatManager.getInstance().cancelTask();
    }

    @Override
    public void triggerHeartBeat() {
        HeartBeatManager.getInstance().onAbusePreventionStateChanged();
    }
}
