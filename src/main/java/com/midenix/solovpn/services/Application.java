/*
 * Cordova plugin that answers the web layer's getState action with the app version and device id.
 * Any other action returns false, which Cordova reports to the caller as an invalid action.
 */
package com.midenix.solovpn.services;

import com.midenix.solovpn.MyApplication;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends MyPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean success = true;

        if ("getState".equalsIgnoreCase(action)) {
            JSONObject data = new JSONObject();
            data.put("version", MyApplication.getVersionName());
            data.put("deviceId", MyApplication.getAndroidId());
            callbackContext.success(data);
        } else {
            // No callback is answered for unknown actions; the false return lets Cordova report
            // the error.
            success = false;
        }

        return success;
    }
}
