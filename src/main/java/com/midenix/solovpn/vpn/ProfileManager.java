/*
 * Keeps one VPN profile in memory, loading it lazily from the app's profile file on first read and
 * writing it back whenever it is replaced. All access goes through static methods on one private
 * instance, so every caller shares the same cached profile. updateHost builds a copy with a new
 * host and saves it only when the host really changes.
 */
package com.midenix.solovpn.vpn;

import android.text.TextUtils;
import android.util.Log;

import com.garnenor.corevpn.data.SoloVpnProfile;
import com.midenix.solovpn.MyApplication;

import java.io.FileNotFoundException;

public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();
    private SoloVpnProfile profile;

    public static String getHost() {
        var p = getProfile();
        return p != null ? p.host() : null;
    }

    public static void setProfile(SoloVpnProfile profile) {
        // The profile is cached even when saving fails, because saveProfile logs the error and
        // returns its argument either way.
        instance.profile = instance.saveProfile(profile);
    }

    public static boolean updateHost(String host) {
        var profile = getProfile();
        // Returns false with nothing saved when no profile exists or the host is unchanged;
        // TextUtils.equals treats two nulls as equal.
        if (profile != null && !TextUtils.equals(profile.host(), host)) {
            try {
                var newProfile = new SoloVpnProfile(profile.name(), host, profile.pkcs12());
                setProfile(newProfile);
                return true;
            } catch (Exception e) {
                Log.e("ProfileManager", "Problem creating the VPN profile", e);
            }
        }
        return false;
    }

    public static SoloVpnProfile getProfile() {
        // A failed or missing load leaves the cache null, so the next call reads the file again.
        if (instance.profile == null)
            instance.profile = instance.loadProfile();

        return instance.profile;
    }

    private SoloVpnProfile saveProfile(SoloVpnProfile profile) {
        try {
            var out = MyApplication.openProfileOutput();
            try {
                profile.writeTo(out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e("ProfileManager", "Problem saving the Vpn Profile", e);
        }

        return profile;
    }

    private SoloVpnProfile loadProfile() {
        try {
            var in = MyApplication.openProfileInput();
            try {
                return SoloVpnProfile.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException ex) {
            Log.w("ProfileManager", "Failed to find the profile file locally - probably ok");
        } catch (Exception e) {
            Log.e("ProfileManager", "Problem loading the Vpn Profile", e);
        }
        return null;
    }
}
