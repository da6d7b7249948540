/*
 * Launches the app without a profile and calls Application.getState once; the only result must be
 * OK with version 1.0 and the random ANDROID_ID that launch stored, read back here from the
 * settings.
 */
package com.midenix.solovpn;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The app starts, and Application.getState gives the manifest's version and the device's id. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsAndGivesVersionAndDeviceId() throws Exception {
        MainActivity activity = AppHost.launch(null);
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(Arrays.asList("OK {\"version\":\"1.0\",\"deviceId\":\"" + id + "\"}"),
                AppHost.call(activity, "Application", "getState", "[]"));
    }
}
