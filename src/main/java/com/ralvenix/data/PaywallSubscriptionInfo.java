/*
 * Public-field holder for a price string and numeric value, trial and period counts, a trial flag
 * and identifiers.
 */
package com.ralvenix.data;

class PaywallSubscriptionInfo {
    public String price;
    public float priceValue;
    public int trialPeriod;
    public int period;
    public String trackingId;
    public boolean wasTrial;
    public String purchaseId;

}
