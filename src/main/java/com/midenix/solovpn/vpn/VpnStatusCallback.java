package com.midenix.solovpn.vpn;

/**
 * A ServiceWatcher calls one of these once, then stops listening.
 */
public interface VpnStatusCallback {
    /**
     *  Occurs when the VPN has been connected
     */
    void onConnected();

    /**
     *  Occurs when the VPN encounters an error
     */
    void onError(String message);

    /**
     * Occurs when the VPN has been disabled
     */
    void onDisabled();
}
