// Stand-in for Cordova 2.x's org.apache.cordova.api.PluginResult (that package is not served).
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
    public enum Status { NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        // Cordova fills in the status's own text, such as "OK", here; this stub leaves the message
        // null.
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message == null ? null : JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.message = message.toString();
    }

    public void setKeepCallback(boolean b) {
        keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    /** The result as the page's JavaScript would get it: JSON text, or null for none. */
    public String getMessage() {
        return message;
    }
}
