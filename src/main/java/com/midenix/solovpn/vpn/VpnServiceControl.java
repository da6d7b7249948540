package com.midenix.solovpn.vpn;

import com.garnenor.corevpn.vpn.ManagedCharonService;

/**
 * Lets ServiceWatcher query the running state, set AlwaysOn and subscribe or unsubscribe for
 * events.
 */
public interface VpnServiceControl {
    /**
     * Attach to events from the service
     */
    void addListener(ManagedCharonService.CharonServiceListener listener);

    /**
     * Stop listening to the service
     */
    void removeListener(ManagedCharonService.CharonServiceListener listener);

    /**
     * Is the VPN running?
     */
    boolean isRunning();

    /**
     * Update the AlwaysOn status
     */
    void setAlwaysOn(boolean alwaysOn);
}
