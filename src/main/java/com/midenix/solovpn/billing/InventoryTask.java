/*
 * start builds a task holding the callback and the activity's package name and runs it.
 * doInBackground asks the store off the main thread and returns either the owned purchases or a
 * String reason; onPostExecute, on the main thread, picks the callback method by that result's
 * type.
 */
package com.midenix.solovpn.billing;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.android.vending.billing.PlayStore;

import java.util.List;

/**
 * Asks the store for the owned subscriptions and the subscriptions' details, then tells the
 * callback: the first owned one, none, or the store's error.
 */
public class InventoryTask extends AsyncTask {
    private BillingCallback callback;
    private String packageName;

    public static void start(Activity activity, BillingCallback callback) {
        InventoryTask task = new InventoryTask();
        task.callback = callback;
        task.packageName = activity.getPackageName();
        task.execute(new Void[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // Details are stored before the subscriptions are asked for; if the details request
            // throws, the earlier details stay.
            BillingHelper.setSkuDetails(PlayStore.getSkuDetails(BillingHelper.SKUS));
            return PlayStore.getSubscriptions(packageName);
        } catch (Exception e) {
            Log.e("InventoryTask", "Problem asking the store", e);
            // A String marks failure for onPostExecute; an exception without a message gives
            // "null".
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof String) {
            callback.onError((String) result);
            return;
        }
        List<PlayStore.Purchase> owned = (List<PlayStore.Purchase>) result;
        if (owned.isEmpty()) {
            callback.onLicenseMissing();
        } else {
            PlayStore.Purchase p = owned.get(0);
            callback.onPurchase(p.packageName, p.sku, p.token);
        }
    }
}
