// Stand-in for the Google Play store's billing service, which is not served here. It answers as a
// store would for an account that has not paid: no owned subscription, and a purchase that does not
// complete. Only a test's own call (setOwned, setPaying, setFailure) makes it answer otherwise. The
// subscription details come from its own small product table.
package com.android.vending.billing;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlayStore {
    /** sku, title, price, billing period */
    private static final String[][] PRODUCTS = {
            {"subscription.monthly", "Monthly subscription", "£2.99", "P1M"},
            {"subscription.yearly", "Yearly subscription", "£24.99", "P1Y"},
    };

    public static final class Purchase {
        public final String packageName, sku, token;

        Purchase(String packageName, String sku, String token) {
            this.packageName = packageName;
            this.sku = sku;
            this.token = token;
        }
    }

    public static final class SkuDetails {
        public final String sku, title, price, period;

        SkuDetails(String[] row) {
            sku = row[0];
            title = row[1];
            price = row[2];
            period = row[3];
        }
    }

    private static Purchase owned;
    private static boolean paying;
    private static String failure;

    /** For tests only: the account owns this subscription (null: none). */
    public static void setOwned(String packageName, String sku) {
        owned = sku == null ? null : new Purchase(packageName, sku, UUID.randomUUID().toString());
    }

    /** For tests only: the account can pay, so a purchase completes. */
    public static void setPaying(boolean canPay) {
        paying = canPay;
    }

    /** For tests only: every request fails with this reason (null: none fails). */
    public static void setFailure(String reason) {
        failure = reason;
    }

    private static void check() throws IOException {
        if (failure != null)
            throw new IOException(failure);
    }

    /** The subscriptions of the package that the account owns. */
    public static List<Purchase> getSubscriptions(String packageName) throws IOException {
        check();
        List<Purchase> list = new ArrayList<Purchase>();
        if (owned != null && owned.packageName.equals(packageName))
            list.add(owned);
        return list;
    }

    /** The details of those of the skus that the product table has. */
    public static List<SkuDetails> getSkuDetails(List<String> skus) throws IOException {
        check();
        List<SkuDetails> list = new ArrayList<SkuDetails>();
        for (String[] row : PRODUCTS) {
            if (skus.contains(row[0]))
                list.add(new SkuDetails(row));
        }
        return list;
    }

    /** Buys the subscription: its purchase token, or null when the purchase does not complete. */
    public static String purchase(Activity activity, String sku) throws IOException {
        check();
        if (!paying)
            return null;
        // The activity serves only for its package name and no purchase screen is shown, unlike
        // Google Play's billing flow, which asks the user on screen.
        setOwned(activity.getPackageName(), sku);
        return owned.token;
    }
}
