/*
 * Cordova plugin for license state, subscription options and purchases. getState answers at once
 * from a stored unexpired profile. Otherwise it keeps the callback open and queries the store
 * through InventoryTask, whose LicenseStatusCallback starts a trial, reports the existing profile
 * or exchanges a purchase token for a new one. getPurchases lists options the same asynchronous
 * way, and makePurchase hands the chosen item to the main activity. The companion callbacks all
 * end in sendLicense or an error on the same CallbackContext.
 */
package com.midenix.solovpn.services;

import com.garnenor.corevpn.data.SoloVpnProfile;
import com.midenix.solovpn.Analytics;
import com.midenix.solovpn.billing.InventoryTask;
import com.midenix.solovpn.api.TrialTask;
import com.midenix.solovpn.vpn.ProfileManager;

import java.util.Date;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class License extends MyPlugin {

    /**
     * Reached from LicenseStatusCallback when the store shows no subscription and no profile is
     * stored; LicenseTrialCallback then stores the returned profile and answers through
     * sendLicense.
     */
    final void startTrial(final CallbackContext callbackContext) {
        TrialTask.start(new LicenseTrialCallback(this, callbackContext), cordova.getActivity());
    }

    /**
     * Final reply for every successful license path. expiry is the certificate end date in
     * milliseconds since the epoch, or 0 when the profile has no end date; an end date one second
     * after the epoch gives 1000.
     */
    void sendLicense(SoloVpnProfile profile, final CallbackContext callbackContext) {

        try {
            Date certEndDate = profile.getUserCertEndDate();

            final JSONObject data = new JSONObject();
            data.put("type", profile.isTrial() ? "trial" : "paid");
            data.put("expiry", certEndDate == null ? 0 : certEndDate.getTime());
            callbackContext.success(data);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void getState(final CallbackContext callbackContext) {

        final SoloVpnProfile profile = ProfileManager.getProfile();

        // An expired profile is treated like a missing one here, but LicenseStatusCallback can
        // still report it when the store holds no subscription.
        if (profile == null || profile.isExpired()) {
            // NO_RESULT with keep-callback is sent first so that the later asynchronous success or
            // error can still reach the web layer.
            sendNoResult(callbackContext);
            openStore(callbackContext);
        } else {
            sendLicense(profile, callbackContext);
        }
    }

    private void openStore(final CallbackContext callbackContext) {
        InventoryTask.start(cordova.getActivity(), new LicenseStatusCallback(this, callbackContext));
    }

    private void purchase(String sku, CallbackContext cb) {
        Analytics.logPurchase(sku);
        sendNoResult(cb);
        // The open callback is passed on to the activity, because nothing in this class answers it
        // after a purchase starts.
        getMainActivity().startPurchase(sku, cb);
    }

    private final void getPurchases(final CallbackContext callbackContext) {
        Analytics.logSubscriptionOptionsRequested();

        sendNoResult(callbackContext);
        InventoryTask.start(cordova.getActivity(), new PurchasesCallback(this, callbackContext));
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if ("getState".equalsIgnoreCase(action)) {
            getState(callbackContext);
        } else if ("getPurchases".equalsIgnoreCase(action)) {
            getPurchases(callbackContext);
        } else if ("makePurchase".equalsIgnoreCase(action)) {
            // Expects args whose first element is an object with an "item" key; if it is missing,
            // JSONException propagates out of execute.
            JSONObject selected = data.getJSONObject(0);
            String sku = selected.getString("item");
            purchase(sku, callbackContext);
        } else {
            return false;
        }

        return true;
    }
}
