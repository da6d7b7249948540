/*
 * Holds the store's subscription details, which the inventory task stores from its background
 * thread, and turns them into the JSON the plugins return.
 */
package com.midenix.solovpn.billing;

import com.android.vending.billing.PlayStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    /** The app's subscriptions in the store. */
    static final List<String> SKUS = Arrays.asList("subscription.monthly", "subscription.yearly");

    /**
     * Volatile, and empty until an inventory request first gets details, so buildSkuDetailsJson
     * gives [] before that.
     */
    private static volatile List<PlayStore.SkuDetails> skuDetails = Collections.emptyList();

    static void setSkuDetails(List<PlayStore.SkuDetails> details) {
        skuDetails = details;
    }

    /** The details the store last gave, as [{item, title, price, period}]. */
    public static JSONArray buildSkuDetailsJson() {
        JSONArray items = new JSONArray();
        try {
            for (PlayStore.SkuDetails d : skuDetails) {
                // One object per sku in the store's order, e.g.
                // {"item":"subscription.monthly","title":…,"price":…,"period":…}.
                items.put(new JSONObject().put("item", d.sku).put("title", d.title).put("price", d.price).put("period", d.period));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return items;
    }
}
