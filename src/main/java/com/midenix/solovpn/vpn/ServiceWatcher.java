/*
 * Waits on a VPN service for one outcome and forwards it to a VpnStatusCallback. start builds a
 * watcher and calls attach, which either reports disabled at once or registers with the controller
 * and passes on the AlwaysOn flag. Once a connected, disabled, error or revocation report is
 * delivered, the watcher removes itself from the controller.
 */
package com.midenix.solovpn.vpn;

import com.garnenor.corevpn.vpn.CharonVpnService;
import com.garnenor.corevpn.vpn.ManagedCharonService;

public class ServiceWatcher implements ManagedCharonService.CharonServiceListener {
    protected VpnServiceControl controller;
    protected VpnStatusCallback callback;
    protected boolean alwaysOn;

    public static void start(VpnServiceControl controller, int alwaysOnInt, VpnStatusCallback callback) {
        // Any nonzero value counts as AlwaysOn, so 2 becomes true and 0 becomes false.
        start(controller, alwaysOnInt != 0, callback);
    }

    public static void start(VpnServiceControl controller, boolean alwaysOn, VpnStatusCallback callback) {
        if (callback == null)
            throw new NullPointerException("The listener cannot be null - you'll not receive any events!");

        ServiceWatcher watcher = new ServiceWatcher();
        watcher.alwaysOn = alwaysOn;
        watcher.controller = controller;
        watcher.callback = callback;

        watcher.attach();
    }

    // Reports disabled right away when nothing runs and AlwaysOn is off; otherwise listens until an outcome arrives
    public void attach() {
        if (!controller.isRunning() && !alwaysOn) {
            callback.onDisabled();
            controller.removeListener(this);
        } else {
            controller.addListener(this);
            controller.setAlwaysOn(alwaysOn);
        }
    }

    @Override
    public void error(CharonVpnService.ErrorState error) {
        callback.onError(error.toString());
        controller.removeListener(this);
    }

    @Override
    public void revoked() {
        callback.onError("VPN service revoked");
        controller.removeListener(this);
    }

    @Override
    public void stateChange(CharonVpnService.State from, CharonVpnService.State to) {
        // With AlwaysOn set, a move to DISABLED is not reported and the watcher stays registered,
        // waiting for CONNECTED, an error or a revocation; other states are ignored either way.
        if (to == CharonVpnService.State.DISABLED && !alwaysOn) {
            callback.onDisabled();
            controller.removeListener(this);
        } else if (to == CharonVpnService.State.CONNECTED) {
            callback.onConnected();
            controller.removeListener(this);
        }
    }
}
