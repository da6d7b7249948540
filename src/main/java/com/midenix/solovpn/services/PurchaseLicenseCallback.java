/*
 * Completes the store-purchase path: once the backend accepts the purchase token, the returned
 * profile is stored and reported through the License reached via the status callback, while a null
 * or non-ok reply fails the Cordova call.
 */
package com.midenix.solovpn.services;

import com.midenix.solovpn.api.PurchaseCallback;
import com.midenix.solovpn.api.PurchaseResponse;
import com.midenix.solovpn.vpn.ProfileManager;

import org.apache.cordova.api.CallbackContext;

class PurchaseLicenseCallback implements PurchaseCallback {

    final LicenseStatusCallback statusCallback;
    private final CallbackContext callback;


    PurchaseLicenseCallback(LicenseStatusCallback statusCallback, CallbackContext cb) {
        this.statusCallback = statusCallback;
        callback = cb;
    }

    @Override
    public void onResult(PurchaseResponse response) {
        if (response != null && response.isOk()) {
            // Stored before replying, so later getState calls, which read ProfileManager, can find
            // the paid profile.
            ProfileManager.setProfile(response.profile);
            statusCallback.license.sendLicense(response.profile, callback);
        } else {
            callback.error("Failed to retrieve a purchase license");
        }
    }
}
