/*
 * Supplies the app-specific parts that ManagedCharonService asks for: MainActivity as the
 * configure screen, the profile cached by ProfileManager, and the enabled flag held by
 * MyApplication.
 */
package com.midenix.solovpn.vpn;

import com.garnenor.corevpn.data.SoloVpnProfile;
import com.garnenor.corevpn.vpn.ManagedCharonService;
import com.midenix.solovpn.MainActivity;
import com.midenix.solovpn.MyApplication;

public class ManagedVpnService extends ManagedCharonService {

    @Override
    protected Class<?> getVpnConfigureActivity() {
        return MainActivity.class;
    }

    @Override
    protected SoloVpnProfile getProfile() {
        return ProfileManager.getProfile();
    }

    @Override
    protected boolean isVpnEnabled() {
        return MyApplication.isVpnEnabled();
    }
}
