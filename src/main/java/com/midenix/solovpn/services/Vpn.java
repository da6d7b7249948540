/*
 * Cordova plugin for VPN state. getState replies at once with a connected flag of 1 or 0, the
 * region of the current host and the connection time. setState stores the host for the chosen
 * region, keeps the callback open and hands connect or disconnect to ServiceWatcher. VpnCallback
 * ends the call when the service reports back.
 */
package com.midenix.solovpn.services;

import com.midenix.solovpn.MyApplication;
import com.midenix.solovpn.vpn.ProfileManager;
import com.midenix.solovpn.vpn.ServerHosts;
import com.midenix.solovpn.vpn.ServiceWatcher;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vpn extends MyPlugin {
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean success = true;

        if ("getState".equalsIgnoreCase(action)) {
            JSONObject state = new JSONObject();
            state.put("connected", getVpnController().isRunning() ? 1 : 0);
            state.put("selected", ServerHosts.regionForHost(ProfileManager.getHost()));
            state.put("when", MyApplication.getConnectedTime());
            callbackContext.success(state);
        } else if ("setState".equalsIgnoreCase(action)) {
            // Held open because the outcome arrives later through VpnCallback.
            sendNoResult(callbackContext);

            JSONObject newState = data.getJSONObject(0);

            // For "auto", the host is first set from hostForRegion("auto") and is later replaced
            // through the country lookup once the connection is up.
            boolean checkForLocation = "auto".equals(newState.getString("selected"));

            String host = ServerHosts.hostForRegion(newState.getString("selected"));
            ProfileManager.updateHost(host);

            // "connected" is read as an int and passed unchanged to ServiceWatcher.
            ServiceWatcher.start(getVpnController(), newState.getInt("connected"), new VpnCallback(this, callbackContext, checkForLocation));
        } else {
            success = false;
        }

        return success;
    }
}
