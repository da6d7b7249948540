/*
 * Keeps the Application in a static field on create, and its static methods give the rest of the
 * app the ANDROID_ID, the version name, the connected time, the enabled flag and the profile
 * file's streams. All but the connected time go through that instance, so they need onCreate to
 * have run.
 */
package com.midenix.solovpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Gives the plugins and the service the device's id, the app's version, the connected time, the
 * enabled flag and the private profile file.
 */
public class MyApplication extends Application {
    private static final String PROFILE_FILE = "profile.json";
    private static final String VPN_ENABLED = "vpnEnabled";
    private static MyApplication instance;
    /**
     * Volatile, so a stamp set on one thread is seen by reads on others; 0 means not connected.
     */
    private static volatile long connectedTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    // Not getDeviceId(): since API 34 every Context has an instance method of that name
    public static String getAndroidId() {
        return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MyApplication", "Problem reading the package info", e);
            // Callers get null rather than the exception.
            return null;
        }
    }

    /** When the VPN connected, in milliseconds since the epoch, or 0 while it is not connected. */
    public static long getConnectedTime() {
        return connectedTime;
    }

    public static void setConnectedTime(long when) {
        connectedTime = when;
    }

    // Kept in the preferences, so a service that the system restarts knows whether to connect
    private static SharedPreferences preferences() {
        return instance.getSharedPreferences("vpn", Context.MODE_PRIVATE);
    }

    public static boolean isVpnEnabled() {
        return preferences().getBoolean(VPN_ENABLED, false);
    }

    public static void setVpnEnabled(boolean enabled) {
        // commit writes synchronously, so the flag is stored before this returns.
        preferences().edit().putBoolean(VPN_ENABLED, enabled).commit();
    }

    public static FileInputStream openProfileInput() throws FileNotFoundException {
        return instance.openFileInput(PROFILE_FILE);
    }

    public static FileOutputStream openProfileOutput() throws FileNotFoundException {
        // MODE_PRIVATE without MODE_APPEND replaces any earlier profile rather than adding to it.
        return instance.openFileOutput(PROFILE_FILE, Context.MODE_PRIVATE);
    }
}
