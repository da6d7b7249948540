/*
 * Maps region codes to server host names and back, ignoring case; GB and UK share the UK host, and
 * any other input, null included, falls to the default host or "auto".
 */
package com.midenix.solovpn.vpn;

public class ServerHosts {
    public static String hostForRegion(String regionCode) {
        if ("UK".equalsIgnoreCase(regionCode) || "GB".equalsIgnoreCase(regionCode)) return "uk.vpn-service.example";
        if ("US".equalsIgnoreCase(regionCode)) return "us.vpn-service.example";
        return "vpn.vpn-service.example";
    }

    public static String regionForHost(String host) {
        if ("uk.vpn-service.example".equalsIgnoreCase(host)) return "UK";
        if ("us.vpn-service.example".equalsIgnoreCase(host)) return "US";
        return "auto";
    }
}
