/*
 * Pairs a store product alias with a tracking id; PaywallConfig matches lists of these by index.
 */
package com.ralvenix.data;

class PaywallSubscription  {

    public String alias;

    public String trackingId;

    public PaywallSubscription(String alias, String trackingId) {
        this.alias = alias;
        this.trackingId = trackingId;
    }


}
