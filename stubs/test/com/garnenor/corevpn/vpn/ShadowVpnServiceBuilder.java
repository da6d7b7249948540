// Stand-in for the parts of VpnService.Builder that Robolectric lacks: the String forms of
// addAddress, addRoute and addDnsServer (Android-only InetAddress parsing there) are passed to the
// InetAddress forms, and establish() gives a descriptor of a plain file in place of a tun device,
// which detachFd() hands over.
package com.garnenor.corevpn.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    private static InetAddress parse(String address) {
        try {
            // Unlike Android's String forms, which accept only numeric addresses, getByName here
            // also looks up host names.
            return InetAddress.getByName(address);
        } catch (Exception e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(parse(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // This never gives null, though Android's establish() does when the service is not
        // prepared.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }
}
