/*
 * Holds the fields of one purchase call and builds its device-specific URL and JSON body; a
 * "secret" entry is added to params each time the body is built.
 */
package com.midenix.solovpn.api;

import com.midenix.solovpn.MyApplication;

import java.util.Hashtable;

import org.json.JSONObject;

public class PurchaseRequest {

    public Hashtable params = new Hashtable();

    public String getUrl() {
        return String.format("https://mgmt.backend.example/api/%s/purchase", MyApplication.getAndroidId());
    }

    public JSONObject toJson() {
        // This writes into params, so toJson changes the request; calling it twice just overwrites
        // the same key.
        params.put("secret", "YOUR_API_SECRET");
        return new JSONObject(params);
    }
}
