/*
 * Receives the parsed trial reply, or null when the request failed, once a TrialTask finishes.
 */
package com.midenix.solovpn.api;

public interface TrialCallback {
    void onResult(TrialResponse response);
}
