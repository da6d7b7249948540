/*
 * Ends the Vpn.setState call when ServiceWatcher reports. Disabling succeeds directly and errors
 * pass their reason on. A connection succeeds directly unless auto selection was requested.
 */
package com.midenix.solovpn.services;

import com.midenix.solovpn.geo.CountryLookupTask;
import com.midenix.solovpn.vpn.VpnStatusCallback;

import org.apache.cordova.api.CallbackContext;

class VpnCallback implements VpnStatusCallback {

    final Vpn vpn;
    private final CallbackContext callback;
    private final boolean auto;

    VpnCallback(Vpn vpn, CallbackContext cb, boolean checkForLocation) {
        this.vpn = vpn;
        callback = cb;
        auto = checkForLocation;
    }

    @Override
    public void onDisabled() {
        callback.success();
    }

    @Override
    public void onError(String reason) {
        callback.error(reason);
    }

    @Override
    public void onConnected() {

        // With auto selection the success is deferred to AutoSelectCallback, which first switches
        // the host to the country's region.
        if (auto) {
            CountryLookupTask.fetch(new AutoSelectCallback(this, callback));
        } else {
            callback.success();
        }
    }


}
