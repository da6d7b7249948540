/*
 * Receives the parsed purchase reply, or null when the request failed, once a PurchaseTask
 * finishes.
 */
package com.midenix.solovpn.api;

public interface PurchaseCallback {
    void onResult(PurchaseResponse response);
}
