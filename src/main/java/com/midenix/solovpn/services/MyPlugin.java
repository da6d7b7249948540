/*
 * Base class for the app's Cordova plugins, giving them the hosting MainActivity, its VPN control
 * role and a helper that holds a callback open.
 */
package com.midenix.solovpn.services;

import com.midenix.solovpn.MainActivity;
import com.midenix.solovpn.vpn.VpnServiceControl;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;

public class MyPlugin extends CordovaPlugin {
    public MainActivity getMainActivity() {
        // The cast assumes the plugin runs inside MainActivity; any other host activity throws
        // ClassCastException.
        return (MainActivity) cordova.getActivity();
    }

    // Keeps the callback open so a result can be delivered later
    protected void sendNoResult(final CallbackContext ctx) {
        PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
        res.setKeepCallback(true);
        ctx.sendPluginResult(res);
    }

    public VpnServiceControl getVpnController() {
        // MainActivity itself serves as the VpnServiceControl.
        return getMainActivity();
    }
}
