/*
 * Each test launches the app with PlayStore's static state set as needed and compares the exact
 * results of a License call. An asynchronous call gives NO_RESULT first, then its final result.
 */
package com.midenix.solovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStore;
import com.garnenor.corevpn.data.SoloVpnProfile;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

/** License getState, getPurchases and makePurchase: the licence from the profile, the store and the backend (which refuses). */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @After
    public void resetStore() {
        PlayStore.setOwned(null, null);
        PlayStore.setPaying(false);
        PlayStore.setFailure(null);
    }

    private static List<String> getState(MainActivity activity) throws Exception {
        return AppHost.call(activity, "License", "getState", "[]");
    }

    @Test
    public void newInstallAsksBackendForTrial() throws Exception {
        // No profile and nothing owned sends the app to the backend, which refuses.
        assertEquals(Arrays.asList("NO_RESULT null", "ERROR \"Failed to retrieve a trial license\""), getState(AppHost.launch(null)));
    }

    @Test
    public void expiredProfileIsTheLicenseWhenStoreHasNone() throws Exception {
        long expiry = SoloVpnProfile.read(new FileInputStream(VpnTest.PROFILE)).getUserCertEndDate().getTime();
        // Confirms the test data is past its end date, so the reported licence is an expired one.
        assertTrue(expiry < System.currentTimeMillis());
        // expiry is the user certificate's end date in milliseconds, read here from the same file.
        assertEquals(Arrays.asList("NO_RESULT null", "OK {\"type\":\"trial\",\"expiry\":" + expiry + "}"), getState(AppHost.launch(VpnTest.PROFILE)));
    }

    @Test
    public void storeErrorIsReported() throws Exception {
        PlayStore.setFailure("service unavailable");
        // The store's reason is appended to the app's message.
        assertEquals(Arrays.asList("NO_RESULT null", "ERROR \"Failed to find any subscription information: service unavailable\""), getState(AppHost.launch(null)));
    }

    @Test
    public void purchasesGiveStoreDetails() throws Exception {
        List<String> results = AppHost.call(AppHost.launch(null), "License", "getPurchases", "[]");
        assertEquals(2, results.size());
        // substring(3) drops "OK " ahead of the JSON array.
        JSONArray items = new JSONArray(results.get(1).substring(3));
        // The order follows PlayStore's product table.
        assertEquals("subscription.monthly", items.getJSONObject(0).getString("item"));
        assertEquals("subscription.yearly", items.getJSONObject(1).getString("item"));
    }

    @Test
    public void unpaidPurchaseIsRefused() throws Exception {
        // PlayStore returns no token while not paying, so startPurchase reports that the purchase
        // did not complete.
        assertEquals(Arrays.asList("NO_RESULT null", "ERROR \"The purchase of subscription.monthly did not complete\""),
                AppHost.call(AppHost.launch(null), "License", "makePurchase", "[{\"item\":\"subscription.monthly\"}]"));
    }

    @Test
    public void completedPurchaseAsksBackendForPurchaseLicense() throws Exception {
        // Set before launch; the completed purchase makes the store own subscription.yearly, so
        // the next getState asks the backend for a purchase licence instead of a trial.
        PlayStore.setPaying(true);
        MainActivity activity = AppHost.launch(null);
        assertEquals(Arrays.asList("NO_RESULT null", "OK null"), AppHost.call(activity, "License", "makePurchase", "[{\"item\":\"subscription.yearly\"}]"));
        assertEquals(Arrays.asList("NO_RESULT null", "ERROR \"Failed to retrieve a purchase license\""), getState(activity));
    }
}
