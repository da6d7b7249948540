/*
 * Calls VpnCallback.onConnected directly, with a CallbackContext whose results reach the
 * activity's result handler, and waits for its single OK before checking the stored host.
 */
package com.midenix.solovpn.services;

import static org.junit.Assert.assertEquals;

import com.midenix.solovpn.AppHost;
import com.midenix.solovpn.MainActivity;
import com.midenix.solovpn.vpn.ProfileManager;

import org.apache.cordova.api.CallbackContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Vpn.setState's "auto" region: once connected, the geo-IP server's country picks the host that is stored. */
@RunWith(RobolectricTestRunner.class)
public class AutoRegionTest {
    @Test
    public void connectedAutoLooksUpCountryAndStoresItsHost() throws Exception {
        MainActivity activity = AppHost.launch("src/test/resources/expired-trial-profile.json");
        // The stand-in's table puts this machine's 127.0.0.1 in GB
        assertEquals(Arrays.asList("OK null"), AppHost.await(activity,
                () -> new VpnCallback(null, new CallbackContext("auto", activity), true).onConnected(), dialog -> {}));
        // The GB lookup must leave the uk host in ProfileManager.
        assertEquals("uk.vpn-service.example", ProfileManager.getHost());
    }
}
