/*
 * Posts a purchase token to the backend off the UI thread and hands the parsed reply back on the
 * UI thread. purchase builds a PurchaseRequest, stores the listener and executes the task.
 * AsyncTask then runs doInBackground, which calls sendPurchase, and afterwards onPostExecute,
 * which calls deliver. Any network, HTTP or JSON failure is printed and becomes a null response,
 * so listeners must handle null.
 */
package com.midenix.solovpn.api;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PurchaseTask extends AsyncTask {
    private PurchaseCallback listener;

    /**
     * Each call creates a fresh task because an AsyncTask can be executed only once. Hashtable
     * rejects null values, so a null package, sku or token throws NullPointerException here before
     * anything is sent.
     */
    static public PurchaseTask purchase(String packageName, String sku, String token, Context activity, PurchaseCallback listener) {
        PurchaseTask task = new PurchaseTask();
        PurchaseRequest req = new PurchaseRequest();
        req.params.put("package", packageName);
        req.params.put("subscription", sku);
        req.params.put("token", token);
        task.listener = listener;
        task.execute(new PurchaseRequest[]{req});
        return task;
    }

    protected PurchaseResponse sendPurchase(PurchaseRequest... purchaseRequests) {
        // Only the first request in the array is used.
        HttpPost httpPost = new HttpPost(purchaseRequests[0].getUrl());

        PurchaseResponse purchaseResponse = null;

        try {
            httpPost.setEntity(new StringEntity(purchaseRequests[0].toJson().toString()));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // The body is parsed whatever the HTTP status code is, so a reply that is not JSON
            // ends in the catch below.
            String stringResp = EntityUtils.toString(entity);

            purchaseResponse = new PurchaseResponse(stringResp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return purchaseResponse;
    }

    protected void deliver(PurchaseResponse purchaseResponse) {
        // With no listener the result is dropped.
        if(listener != null) {
            listener.onResult(purchaseResponse);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendPurchase((PurchaseRequest[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver((PurchaseResponse) result);
    }

}
