/*
 * Works on the expired test profile directly, launching nothing, and uses AppHost only to clear
 * the in-memory profile. It checks that ProfileManager persists what it is given, that both
 * serialized forms read back equal, that the key and chain getters agree with the certificate
 * itself, and that read refuses incomplete input.
 */
package com.midenix.solovpn.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnenor.corevpn.data.SoloVpnProfile;
import com.midenix.solovpn.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Profiles: JSON and parcel forms, key and certificate getters, expiry and ProfileManager, on the expired profile of the test data. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static SoloVpnProfile expired() throws IOException {
        return SoloVpnProfile.read(new FileInputStream("src/test/resources/expired-trial-profile.json"));
    }

    @Test
    public void managerKeepsProfileAcrossRestartsAndRegionChanges() throws Exception {
        // Starts from no cached profile, so setProfile and the later getProfile go through
        // storage.
        AppHost.newProcess();
        SoloVpnProfile profile = expired();
        ProfileManager.setProfile(profile);
        AppHost.newProcess();
        // Equal after the cache was cleared, so it came back from the stored file.
        assertEquals(profile, ProfileManager.getProfile());
        // true when the host changes, false when it is already that host.
        assertTrue(ProfileManager.updateHost("uk.vpn-service.example"));
        assertFalse(ProfileManager.updateHost("uk.vpn-service.example"));
        AppHost.newProcess();
        SoloVpnProfile moved = ProfileManager.getProfile();
        // Read again after a new process: the new host was stored, with name and pkcs12 kept.
        assertEquals("uk.vpn-service.example", moved.host());
        assertEquals(profile.name(), moved.name());
        assertEquals(profile.pkcs12(), moved.pkcs12());
    }

    @Test
    public void jsonAndParcelRoundTrips() throws Exception {
        SoloVpnProfile profile = expired();
        ByteArrayOutputStream json = new ByteArrayOutputStream(), parcel = new ByteArrayOutputStream();
        profile.writeTo(json);
        assertEquals(profile, SoloVpnProfile.read(new ByteArrayInputStream(json.toByteArray())));
        profile.saveTo(parcel);
        assertEquals(profile, SoloVpnProfile.loadFrom(new ByteArrayInputStream(parcel.toByteArray())));
    }

    @Test
    public void keyCertificatesAndExpiry() throws Exception {
        SoloVpnProfile profile = expired();
        byte[][] chain = profile.getCertificateChain();
        assertEquals(2, chain.length);
        // The trusted certificates are the chain without its first, the user's, certificate.
        assertArrayEquals(new byte[][]{chain[1]}, profile.getTrustedCertificates());
        assertNotNull(profile.getKey());
        X509Certificate user = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(chain[0]));
        assertEquals(user.getNotAfter(), profile.getUserCertEndDate());
        assertTrue(profile.isExpired());
        // Whole days by integer division of milliseconds by 86400000, truncated toward zero: 36
        // hours past expiry is -1.5 days, giving -1.
        assertEquals((user.getNotAfter().getTime() - System.currentTimeMillis()) / 86400000L, profile.getDaysRemaining());
        assertTrue(profile.getDaysRemaining() < 0);
        assertTrue(profile.isTrial());
        // The same host and key under the name Premium is no trial.
        assertFalse(new SoloVpnProfile("Premium", profile.host(), profile.pkcs12()).isTrial());
    }

    @Test
    public void readRejectsBrokenProfiles() throws Exception {
        // One lacks pkcs12 and one has a pkcs12 value that read refuses; each must end in
        // IOException.
        for (String broken : new String[]{"{\"name\":\"trial\",\"host\":\"h\"}", "{\"name\":\"trial\",\"host\":\"h\",\"pkcs12\":\"AAAA\"}"}) {
            try {
                SoloVpnProfile.read(new ByteArrayInputStream(broken.getBytes()));
                // Reached only when read accepted the input.
                fail(broken);
            } catch (IOException expected) {
            }
        }
    }
}
