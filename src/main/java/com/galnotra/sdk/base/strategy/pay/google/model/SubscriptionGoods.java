/*
 * A serializable holder of one offer, filled from store offer data through its setters. The list
 * setters keep the data in ArrayList fields so the object stays serializable.
 */
package com.galnotra.sdk.base.strategy.pay.google.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One subscription offer: its token, tags and one combine item per pricing phase.
 */
public class SubscriptionGoods implements Serializable {
    private String offerToken;
    private ArrayList<String> offerTags;
    private ArrayList<SubscriptionCombineItem> combineItems;

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public void setOfferTags(List<String> offerTags) {
        this.offerTags = offerTags == null ? null : new ArrayList<>(offerTags);
    }

    /**
     * Shallow copy into a new ArrayList. The combine items themselves are shared with the caller,
     * and null stays null.
     */
    public void setCombineItems(List<SubscriptionCombineItem> combineItems) {
        this.combineItems = combineItems == null ? null : new ArrayList<>(combineItems);
    }
}
