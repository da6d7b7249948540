// Stand-in for Cordova 2.x's org.apache.cordova.api.CordovaInterface (that package is not served):
// only the member the plugins call.
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
