/*
 * Parses the backend's JSON reply to a purchase call into a status, a reason and an optional VPN
 * profile. Keys that are absent leave the defaults, so a reply without "status" is never ok.
 * Malformed JSON throws JSONException to the caller, while a bad profile only yields null.
 */
package com.midenix.solovpn.api;

import android.util.Log;

import com.garnenor.corevpn.data.SoloVpnProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseResponse {
    public String status = "error";
    public String reason = "none";

    public SoloVpnProfile profile;

    public PurchaseResponse(String jsonString) throws JSONException {

        JSONObject json = new JSONObject(jsonString);

        if (json.has("status")) {
            status = json.getString("status");
        }

        if (json.has("reason")) {
            reason = json.getString("reason");
        }

        if (json.has("profile")) {
            profile = parseProfile(json.getJSONObject("profile"));
        }
    }

    /**
     * Returns null instead of throwing when name, host or pkcs12 is absent, so status can be ok
     * while profile is null.
     */
    private SoloVpnProfile parseProfile(JSONObject jsonProfile) {
        try {

            return new SoloVpnProfile(
                    jsonProfile.getString("name"),
                    jsonProfile.getString("host"),
                    jsonProfile.getString("pkcs12").replace("\n", "")
            );

        } catch (Exception e) {
            Log.e("PurchaseAsyncTask", "Problem parsing the new profile", e);
            return null;
        }
    }

    public boolean isOk() {
        return "ok".equals(status);
    }
}
