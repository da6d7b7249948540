/*
 * Requests a trial profile from the backend off the UI thread and returns the parsed reply on the
 * UI thread. start executes the task with a single empty TrialRequest. doInBackground calls
 * sendTrial, and onPostExecute passes the result to deliver. Any network, HTTP or JSON failure is
 * printed and becomes a null response.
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

public class TrialTask extends AsyncTask {
    private TrialCallback listener;

    /**
     * Each call creates a fresh task because an AsyncTask can be executed only once; the request
     * carries no parameters of its own.
     */
    static public TrialTask start(TrialCallback listener, Context activity) {
        TrialTask task = new TrialTask();
        task.listener = listener;
        task.execute(new TrialRequest[]{new TrialRequest()});
        return task;
    }

    protected TrialResponse sendTrial(TrialRequest... trialRequests) {
        // Only the first request in the array is used.
        HttpPost httpPost = new HttpPost(trialRequests[0].getUrl());

        TrialResponse trialResponse = null;

        try {
            httpPost.setEntity(new StringEntity(trialRequests[0].toJson().toString()));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // The body is parsed whatever the HTTP status code is, so a reply that is not JSON
            // ends in the catch below.
            String stringResp = EntityUtils.toString(entity);

            trialResponse = new TrialResponse(stringResp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return trialResponse;
    }

    protected void deliver(TrialResponse trialResponse) {
        // With no listener the result is dropped.
        if(listener != null) {
            listener.onResult(trialResponse);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendTrial((TrialRequest[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver((TrialResponse) result);
    }

}
