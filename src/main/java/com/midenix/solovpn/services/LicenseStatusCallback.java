/*
 * Handles the store inventory result for License.getState. With no subscription it falls back to
 * the stored profile or a new trial. With a purchase it posts the token to the backend through
 * PurchaseTask. On error it logs the reason and fails the open Cordova call.
 */
package com.midenix.solovpn.services;

import android.util.Log;

import com.garnenor.corevpn.data.SoloVpnProfile;
import com.midenix.solovpn.billing.BillingCallback;
import com.midenix.solovpn.api.PurchaseTask;
import com.midenix.solovpn.vpn.ProfileManager;

import org.apache.cordova.api.CallbackContext;

class LicenseStatusCallback implements BillingCallback {

    final License license;
    private final CallbackContext callback;

    LicenseStatusCallback(License license, CallbackContext cb) {
        this.license = license;
        callback = cb;
    }

    @Override
    public void onLicenseMissing() {

        // The profile may be expired here, because getState only queries the store after rejecting
        // a missing or expired one; an expired profile is still reported, with its past expiry.
        SoloVpnProfile profile = ProfileManager.getProfile();

        if (profile == null) {
            license.startTrial(callback);
        } else {
            license.sendLicense(profile, callback);
        }
    }

    @Override
    public void onError(String reason) {
        Log.e("LicensePlugin", "Failed to find any subscription information: " + reason);
        callback.error("Failed to find any subscription information: " + reason);
    }

    @Override
    public void onPurchase(String appName, String sku, String purchaseToken) {
        // PurchaseLicenseCallback reaches License through this object to send the final reply.
        PurchaseTask.purchase(appName, sku, purchaseToken, license.cordova.getActivity(), new PurchaseLicenseCallback(this, callback));
    }
}
