/*
 * Finishes an automatic server choice: once the country code arrives, it maps the region to a
 * host, stores it in ProfileManager and completes the Cordova call that Vpn.setState kept open.
 */
package com.midenix.solovpn.services;

import com.midenix.solovpn.geo.CountryListener;
import com.midenix.solovpn.vpn.ProfileManager;
import com.midenix.solovpn.vpn.ServerHosts;

import org.apache.cordova.api.CallbackContext;

class AutoSelectCallback implements CountryListener {

    final VpnCallback parent;
    private final CallbackContext callback;

    AutoSelectCallback(VpnCallback cb, CallbackContext cordovaCallback) {
        parent = cb;
        callback = cordovaCallback;
    }

    @Override
    public void onCountry(String region) {
        // region is null when the lookup failed, and it is passed to hostForRegion unchanged.
        String host = ServerHosts.hostForRegion(region);
        ProfileManager.updateHost(host);
        callback.success();
    }
}
