// Stand-in for Cordova 2.x's org.apache.cordova.api.CordovaPlugin (that package is not served).
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    /**
     * Cordova's class also has webView and initialize().
     */
    public CordovaInterface cordova;

    /** Returns false for an action the plugin does not know. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
