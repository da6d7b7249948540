/*
 * Completes the trial path: the profile from an ok reply is stored in ProfileManager and reported
 * through License.sendLicense, while a null or non-ok reply fails the Cordova call.
 */
package com.midenix.solovpn.services;

import com.midenix.solovpn.api.TrialCallback;
import com.midenix.solovpn.api.TrialResponse;
import com.midenix.solovpn.vpn.ProfileManager;

import org.apache.cordova.api.CallbackContext;

class LicenseTrialCallback implements TrialCallback {

    final License license;
    private final CallbackContext callback;

    LicenseTrialCallback(License license, CallbackContext cb) {
        this.license = license;
        callback = cb;
    }

    @Override
    public void onResult(TrialResponse response) {

        if (response != null && response.isOk()) {
            // Stored before replying, so later getState calls, which read ProfileManager, can find
            // it.
            ProfileManager.setProfile(response.profile);
            license.sendLicense(response.profile, callback);
        } else {
            callback.error("Failed to retrieve a trial license");
        }
    }
}
