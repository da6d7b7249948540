/*
 * Launches the app with the expired test profile stored and drives the Vpn plugin through AppHost.
 * Connecting reaches the engine, which answers AUTH_FAILED, so the tests check what happens on the
 * way: the host chosen, the enabled flag, the service started, and how a stop or a revocation
 * during the consent dialog is answered.
 */
package com.midenix.solovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.IBinder;
import android.os.Parcel;

import com.midenix.solovpn.vpn.ManagedVpnService;
import com.midenix.solovpn.vpn.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Vpn getState and setState (connect, disconnect, revocation), with an expired profile in the profile file, as an earlier licence would have left it. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * Path from the module's root, shared with LicenseTest.
     */
    static final String PROFILE = "src/test/resources/expired-trial-profile.json";

    @Test
    public void regionChangeShowsInState() throws Exception {
        MainActivity activity = AppHost.launch(PROFILE);
        // getState answers at once with one result; when is 0 because launch clears the connected
        // time.
        assertEquals(Arrays.asList("OK {\"connected\":0,\"selected\":\"auto\",\"when\":0}"), AppHost.call(activity, "Vpn", "getState", "[]"));
        assertEquals(Arrays.asList("NO_RESULT null", "OK null"), AppHost.call(activity, "Vpn", "setState", "[{\"selected\":\"UK\",\"connected\":0}]"));
        assertEquals(Arrays.asList("OK {\"connected\":0,\"selected\":\"UK\",\"when\":0}"), AppHost.call(activity, "Vpn", "getState", "[]"));
    }

    @Test
    public void connectStartsServiceAndReportsEngineError() throws Exception {
        MainActivity activity = AppHost.launch(PROFILE);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records the activity's bind as a started service too
        shadowOf(app).clearStartedServices();
        assertEquals(Arrays.asList("NO_RESULT null", "ERROR \"AUTH_FAILED\""), AppHost.call(activity, "Vpn", "setState", "[{\"selected\":\"US\",\"connected\":1}]"));
        // The US region put its host into the profile.
        assertEquals("us.vpn-service.example", ProfileManager.getHost());
        // The enabled flag stays set after the engine's error.
        assertTrue(MyApplication.isVpnEnabled());
        // The started service's intent must resolve to ManagedVpnService.
        assertEquals(ManagedVpnService.class.getName(), app.getPackageManager().resolveService(shadowOf(app).getNextStartedService(), 0).serviceInfo.name);
    }

    @Test
    public void reconnectRightAfterDisconnectStillConnects() throws Exception {
        MainActivity activity = AppHost.launch(PROFILE);
        AppHost.call(activity, "Vpn", "setState", "[{\"selected\":\"US\",\"connected\":1}]");
        // The disconnect and the reconnect both land before the service's worker wakes
        assertEquals(Arrays.asList("NO_RESULT null", "ERROR \"AUTH_FAILED\""), AppHost.await(activity,
                () -> activity.exec("Vpn", "setState", "1", "[{\"selected\":\"US\",\"connected\":1}]"),
                dialog -> {
                    // Holding the handler's monitor keeps any code synchronized on it from running
                    // between the stop and the consent result, so both take effect first.
                    synchronized (ReflectionHelpers.getField(AppHost.service, "mConnectionHandler")) {
                        AppHost.service.stopCurrentConnection();
                        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, null);
                    }
                }));
    }

    @Test
    public void revocationAnswersWaitingCall() throws Exception {
        MainActivity activity = AppHost.launch(PROFILE);
        // The system revokes the VPN while the consent dialog is still open
        assertEquals(Arrays.asList("NO_RESULT null", "ERROR \"VPN service revoked\""), AppHost.await(activity,
                () -> activity.exec("Vpn", "setState", "1", "[{\"selected\":\"UK\",\"connected\":1}]"),
                dialog -> {
                    try {
                        // LAST_CALL_TRANSACTION is the code by which Android tells a VpnService's
                        // binder it was revoked; the consent dialog is never answered.
                        AppHost.service.onBind(null).transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), Parcel.obtain(), 0);
                    } catch (Exception e) {
                        // Wrapped so a binder failure fails the test from inside the lambda.
                        throw new AssertionError(e);
                    }
                }));
    }
}
