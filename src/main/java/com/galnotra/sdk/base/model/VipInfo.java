package com.galnotra.sdk.base.model;

/**
 * VIP state of the current user: gift bags not yet received (the red-point count).
 */
public class VipInfo {

    private int unReceiveGiftBag;

    public int getUnReceiveGiftBag() { return unReceiveGiftBag; }
    public void setUnReceiveGiftBag(int unReceiveGiftBag) { this.unReceiveGiftBag = unReceiveGiftBag; }
}
