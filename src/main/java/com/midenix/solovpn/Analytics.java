/*
 * Writes each app event as one info line in the Android log under the tag Analytics, with the sku
 * appended for a purchase; nothing else records them.
 */
package com.midenix.solovpn;

import android.util.Log;

/** No analytics SDK is at hand: the events are log lines. */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logPurchase(String sku) {
        Log.i(TAG, "purchase " + sku);
    }

    public static void logSubscriptionOptionsRequested() {
        Log.i(TAG, "subscription options requested");
    }
}
