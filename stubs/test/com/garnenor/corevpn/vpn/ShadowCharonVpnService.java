// Stand-in for strongSwan's native engine (charon and the six libraries that CharonVpnService
// loads), which can't be had here. Named as a Robolectric shadow in robolectric.properties, it lets
// the class load (loadLibrary does nothing) and replaces the three native methods. initiate() does
// what the engine does with the service: it resolves the server, takes the user's certificates and
// key and the trusted certificates through the service's own methods, sets up the tunnel through
// the BuilderAdapter and reports each outcome through updateStatus(). There is no IKE exchange and
// no server: a tunnel set up here carries nothing.
package com.garnenor.corevpn.vpn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@Implements(CharonVpnService.class)
public class ShadowCharonVpnService extends ShadowVpnService {
    @RealObject
    private CharonVpnService service;
    private CharonVpnService.BuilderAdapter builder;
    private boolean up;

    @Implementation
    public void initializeCharon(CharonVpnService.BuilderAdapter builder, String logfile) {
        this.builder = builder;
    }

    @Implementation
    public void deinitializeCharon() {
        builder = null;
        if (up) {
            up = false;
            service.updateStatus(CharonVpnService.STATE_CHILD_SA_DOWN);
        }
    }

    /**
     * Type, user and password go unused, so authentication rests on the certificates and key
     * alone; strongSwan's engine uses the user name and password for EAP.
     */
    @Implementation
    public void initiate(String type, String server, String user, String password) {
        try {
            InetAddress.getByName(server);
        } catch (Exception e) {
            service.updateStatus(CharonVpnService.STATE_LOOKUP_ERROR);
            return;
        }
        byte[][] chain = ReflectionHelpers.callInstanceMethod(service, "getUserCertificate");
        Object key = ReflectionHelpers.callInstanceMethod(service, "getUserKey");
        byte[][] trusted = ReflectionHelpers.callInstanceMethod(service, "getTrustedCertificates", ClassParameter.from(String.class, null));
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(chain[0]));
            cert.checkValidity();
            if (key == null || trusted == null)
                throw new IllegalStateException("no key or trusted certificate");
        } catch (Exception e) {
            service.updateStatus(CharonVpnService.STATE_AUTH_ERROR);
            return;
        }
        // The virtual address, routes and DNS that a server would hand out
        up = builder.addAddress("10.0.0.2", 32) && builder.addRoute("0.0.0.0", 0) && builder.addDnsServer("10.0.0.1")
                && builder.setMtu(1400) && builder.establish() != -1;
        service.updateStatus(up ? CharonVpnService.STATE_CHILD_SA_UP : CharonVpnService.STATE_GENERIC_ERROR);
    }
}
