// Stand-in for Cordova 2.x's org.apache.cordova.api.CallbackContext (that package is not served).
package org.apache.cordova.api;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final DroidGap bridge;
    private boolean finished;

    /**
     * Cordova's own constructor takes a CordovaWebView; this stub sends every result through the
     * DroidGap's sendPluginResult.
     */
    public CallbackContext(String callbackId, DroidGap bridge) {
        this.callbackId = callbackId;
        this.bridge = bridge;
    }

    /** A result without keep-callback is the final one; any later result is dropped. */
    public void sendPluginResult(PluginResult result) {
        synchronized (this) {
            if (finished)
                return;
            finished = !result.getKeepCallback();
        }
        bridge.sendPluginResult(result, callbackId);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
