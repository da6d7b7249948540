/*
 * launch sets up what a fresh process would have, creates the real ManagedVpnService, makes
 * bindService hand the activity that service's binder, then sets up MainActivity. call and await
 * drive one plugin call: DroidGap's result handler collects results while the loop idles the main
 * looper and answers dialogs. State lives in statics (the service field, ProfileManager's cached
 * profile, MyApplication's connected time), so each launch resets them.
 */
package com.midenix.solovpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.midenix.solovpn.vpn.ManagedVpnService;
import com.midenix.solovpn.vpn.ProfileManager;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import stubs.GeoIpServer;
import stubs.LicenseBackend;

/**
 * The start, not a test: runs the real app under Robolectric and passes the plugin calls of
 * -Dcalls ("plugin action [json args]", several in a row) through DroidGap.exec, printing every
 * result. -Dprofile names a profile file to leave in the app's profile file first, as an earlier
 * licence would have. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * In milliseconds; once it passes, await returns what it has without failing.
     */
    static final long TIME_LIMIT = 30000;

    /**
     * The service of the last launch, for tests that reach into it.
     */
    static ManagedVpnService service;

    /** What a new process of the app has in memory: no profile and no connected time. */
    public static void newProcess() {
        // Clears only the in-memory profile; the profile file stays, as it would across a process
        // restart.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(ProfileManager.class, "instance"), "profile", null);
        MyApplication.setConnectedTime(0);
    }

    /**
     * Starts the app as Android would on a device with an ANDROID_ID: the stand-in servers, the
     * stored profile (or none), the real service for the activity's bind, and MainActivity.
     */
    public static MainActivity launch(String profileFile) throws Exception {
        LicenseBackend.start();
        GeoIpServer.start();
        newProcess();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A random 64-bit id as 16 zero-padded hex digits, so each launch gets its own device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
        if (profileFile != null) {
            // Written before the service and activity exist, so the profile is there from their
            // start.
            try (OutputStream out = MyApplication.openProfileOutput()) {
                out.write(Files.readAllBytes(Paths.get(profileFile)));
            }
        }
        service = Robolectric.buildService(ManagedVpnService.class).create().get();
        // Robolectric then answers the activity's bindService for this component with this binder
        // instead of binding a service of its own.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ManagedVpnService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main thread, including the binder's delivery, so the activity is
        // bound when launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs start, then the app, until a final result reaches the activity's bridge or the time
     * limit passes. Each dialog the app starts for a result goes to onDialog. Gives every result,
     * as "STATUS message".
     */
    public static List<String> await(MainActivity activity, Runnable start, Consumer<Intent> onDialog) throws Exception {
        List<String> results = new ArrayList<String>();
        // An array so the lambda can set it.
        boolean[] done = {false};
        activity.setResultHandler((id, result) -> {
            results.add(result.getStatus() + " " + result.getMessage());
            // A result kept open, such as a NO_RESULT with keepCallback, is recorded but does not
            // end the wait.
            done[0] |= !result.getKeepCallback();
        });
        start.run();
        // Each pass hands on a started dialog, runs the main looper's pending work, then sleeps 10
        // ms.
        for (long end = System.currentTimeMillis() + TIME_LIMIT; !done[0] && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
            if (dialog != null)
                onDialog.accept(dialog.intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results;
    }

    /** One call through DroidGap.exec; the VPN consent dialog is answered with OK, as a user would. */
    public static List<String> call(MainActivity activity, String plugin, String action, String args) throws Exception {
        // The callback id is plugin and action joined, e.g. LicensegetState.
        return await(activity, () -> activity.exec(plugin, action, plugin + action, args),
                dialog -> shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, null));
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launch(System.getProperty("profile"));
        // With no calls property nothing is read, so run only launches the app.
        JSONTokener calls = new JSONTokener(System.getProperty("calls", ""));
        while (calls.more()) {
            String plugin = calls.nextValue().toString(), action = calls.nextValue().toString();
            String args = calls.nextValue().toString();
            System.out.println("> " + plugin + " " + action + " " + args);
            for (String result : call(activity, plugin, action, args))
                System.out.println("< " + result);
        }
    }
}
