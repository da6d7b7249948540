/*
 * Answers getPurchases with the subscription options from BillingHelper whether or not a purchase
 * exists, and forwards inventory errors as the Cordova error reason.
 */
package com.midenix.solovpn.services;

import com.midenix.solovpn.billing.BillingCallback;
import com.midenix.solovpn.billing.BillingHelper;

import org.apache.cordova.api.CallbackContext;

class PurchasesCallback implements BillingCallback {

    final License license;
    private final CallbackContext callback;

    PurchasesCallback(License license, CallbackContext cb) {
        this.license = license;
        callback = cb;
    }

    @Override
    public void onLicenseMissing() {
        callback.success(BillingHelper.buildSkuDetailsJson());
    }

    @Override
    public void onError(String reason) {
        callback.error(reason);
    }

    @Override
    public void onPurchase(String appName, String sku, String purchaseToken) {
        // The purchase token is not processed here; an existing purchase yields the same options
        // list as none.
        callback.success(BillingHelper.buildSkuDetailsJson());
    }
}
