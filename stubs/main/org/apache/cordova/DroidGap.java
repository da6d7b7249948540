// Stand-in for Cordova 2.x's DroidGap activity (not served). It does the bridge's plain part: it
// creates the plugins that res/xml/config.xml names, hands each exec() to the plugin's execute(),
// and hands every result on to whoever called. There is no web view.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class DroidGap extends Activity implements CordovaInterface {
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
    private BiConsumer<String, PluginResult> resultHandler = (id, result) -> {};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPlugins();
    }

    private void loadPlugins() {
        int id = getResources().getIdentifier("config", "xml", getPackageName());
        try (XmlResourceParser xml = getResources().getXml(id)) {
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
                    CordovaPlugin plugin = (CordovaPlugin) Class.forName(xml.getAttributeValue(null, "value")).getDeclaredConstructor().newInstance();
                    // Only the cordova field is set here; Cordova's own loader calls initialize,
                    // which also gives the plugin the web view.
                    plugin.cordova = this;
                    plugins.put(xml.getAttributeValue(null, "name"), plugin);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Problem reading res/xml/config.xml", e);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /** Where the results of exec() go, with their callback ids. */
    public void setResultHandler(BiConsumer<String, PluginResult> handler) {
        resultHandler = handler;
    }

    public void sendPluginResult(PluginResult result, String callbackId) {
        // Results go only to the handler set above, unlike Cordova, which sends them to the page's
        // JavaScript callbacks.
        resultHandler.accept(callbackId, result);
    }

    /** A call from the page: the plugin named service runs action with the JSON array args. */
    public void exec(String service, String action, String callbackId, String jsonArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(jsonArgs), callbackContext))
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }
}
