/*
 * Receives a country code from CountryLookupTask, or null when the lookup failed.
 */
package com.midenix.solovpn.geo;

public interface CountryListener {
    void onCountry(String code);
}
