/*
 * Looks up the device's country from an IP geolocation service in the background and passes the
 * code to a listener on the UI thread. fetch creates and executes a task; doInBackground calls
 * lookupCountry, and onPostExecute calls notifyCountry. Every failure, including a reply without
 * country_code, yields null rather than an exception.
 */
package com.midenix.solovpn.geo;

import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CountryLookupTask extends AsyncTask<Void, Void, String> {
    private CountryListener listener;

    static public void fetch(CountryListener notifier) {
        CountryLookupTask task = new CountryLookupTask();
        task.listener = notifier;
        task.execute();
    }

    protected String lookupCountry(Void... voids) {
        // Plain HTTP GET; the reply is expected to be a JSON object with a country_code field.
        HttpGet req = new HttpGet("http://freegeoip.net/json/");
        String result = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(req);
            HttpEntity httpEntity = httpResponse.getEntity();
            String stringResp = EntityUtils.toString(httpEntity);

            JSONObject json = new JSONObject(stringResp);
            // getString throws when the key is missing, which lands in the catch and leaves result
            // null.
            result = json.getString("country_code");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void notifyCountry(String code) {
        if(listener != null) {
            listener.onCountry(code);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return lookupCountry(params);
    }

    @Override
    public void onPostExecute(String result) {
        notifyCountry(result);
    }
}
