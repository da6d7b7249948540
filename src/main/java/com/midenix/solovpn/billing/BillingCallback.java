/*
 * Receives the one outcome an inventory request reports: no licence, an error reason, or the first
 * owned subscription.
 */
package com.midenix.solovpn.billing;

/** What the store said of the app's subscriptions. */
public interface BillingCallback {
    /** The account owns none of the subscriptions. */
    void onLicenseMissing();

    void onError(String reason);

    /** The account owns this subscription. */
    void onPurchase(String appName, String sku, String purchaseToken);
}
