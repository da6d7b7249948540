/*
 * Binds ManagedVpnService on create and, once the binder arrives, keeps its ManagedCharonService
 * in service, registering the connected-time listener and any listeners queued before. The
 * VpnServiceControl methods queue listeners or report not running while service is null. Turning
 * the VPN on stores the enabled flag, then asks consent through VpnService.prepare, and a granted
 * result starts or restarts the service in onActivityResult. Purchases go straight to the store on
 * the calling thread.
 */
package com.midenix.solovpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.PlayStore;
import com.garnenor.corevpn.vpn.CharonVpnService;
import com.garnenor.corevpn.vpn.ManagedCharonService;
import com.midenix.solovpn.vpn.ManagedVpnService;
import com.midenix.solovpn.vpn.VpnServiceControl;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.CallbackContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The Cordova activity: binds the VPN service and controls it for the plugins, asks the user's
 * consent for the VPN, records the connected time and runs the store's purchases.
 */
public class MainActivity extends DroidGap implements VpnServiceControl {
    private static final int VPN_CONSENT = 1;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every use checks
     * it first.
     */
    private ManagedCharonService service;
    // Listeners given before the bind completes; registered once it does
    private final List<ManagedCharonService.CharonServiceListener> pending = new ArrayList<ManagedCharonService.CharonServiceListener>();

    /**
     * Stamps MyApplication's connected time with the clock on CONNECTED and clears it to 0 on
     * DISABLED; any other state leaves the stamp as it was.
     */
    private final ManagedCharonService.CharonServiceListener connectedTime = new ManagedCharonService.CharonServiceListener() {
        public void error(CharonVpnService.ErrorState errorState) {}

        public void revoked() {}

        public void stateChange(CharonVpnService.State from, CharonVpnService.State to) {
            if (to == CharonVpnService.State.CONNECTED)
                MyApplication.setConnectedTime(System.currentTimeMillis());
            else if (to == CharonVpnService.State.DISABLED)
                MyApplication.setConnectedTime(0);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for a binder from the local service, which the bind in onCreate
            // names.
            service = ((ManagedCharonService.LocalBinder) binder).getService();
            service.registerListener(connectedTime);
            for (ManagedCharonService.CharonServiceListener l : pending)
                service.registerListener(l);
            // Cleared so the queued listeners are not registered a second time on a later
            // connection.
            pending.clear();
        }

        public void onServiceDisconnected(ComponentName name) {
            // A later connection registers only connectedTime and listeners added since; those
            // registered before are not re-added here.
            service = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binder arrives later on the main thread, so service is still null when onCreate
        // returns.
        bindService(new Intent(this, ManagedVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Android does not call onServiceDisconnected for an unbind, so service keeps its last
        // value.
        unbindService(connection);
        super.onDestroy();
    }

    public void addListener(ManagedCharonService.CharonServiceListener listener) {
        // Before the bind completes the listener waits in pending; adding the same one twice
        // queues it once.
        if (service != null)
            service.registerListener(listener);
        else if (!pending.contains(listener))
            pending.add(listener);
    }

    public void removeListener(ManagedCharonService.CharonServiceListener listener) {
        // Removed from both places, as it may still be queued or already registered.
        pending.remove(listener);
        if (service != null)
            service.unregisterListener(listener);
    }

    public boolean isRunning() {
        return service != null && service.isRunning();
    }

    public void setAlwaysOn(boolean alwaysOn) {
        // Stored first, so a service that starts afterwards sees it; turning off asks no consent
        // and only stops the current connection.
        MyApplication.setVpnEnabled(alwaysOn);
        if (!alwaysOn) {
            if (service != null)
                service.stopCurrentConnection();
            return;
        }
        // prepare gives null when the user has already agreed for this app, otherwise the consent
        // dialog's Intent.
        Intent consent = VpnService.prepare(this);
        // With consent already given, the granted path runs at once, as if the dialog had returned
        // RESULT_OK.
        if (consent != null)
            startActivityForResult(consent, VPN_CONSENT);
        else
            onActivityResult(VPN_CONSENT, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_CONSENT && resultCode == RESULT_OK) {
            // A service that is already there loads the profile again; a new one connects on its
            // own, as the enabled flag is set
            ManagedCharonService.start(this);
            if (service != null)
                service.restart();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Runs the store's purchase of the sku; the callback gets the outcome. */
    public void startPurchase(String sku, CallbackContext cb) {
        try {
            // Any non-null token counts as done, though the token itself is not passed on; each
            // path answers cb once.
            if (PlayStore.purchase(this, sku) != null) {
                cb.success();
            } else {
                cb.error("The purchase of " + sku + " did not complete");
            }
        } catch (Exception e) {
            // An exception without a message ends the error text in "null".
            Log.e("MainActivity", "Problem purchasing " + sku, e);
            cb.error("The purchase of " + sku + " failed: " + e.getMessage());
        }
    }
}
