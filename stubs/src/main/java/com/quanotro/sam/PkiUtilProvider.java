/*
 * Stand-in for the Hub security library's PKI set-up, which the installer calls for a Hub server
 * home; there is no PKI here, so it only holds the home it was given.
 */
package com.quanotro.sam;

public class PkiUtilProvider {

    private final String hubServerHome;

    private PkiUtilProvider(String hubServerHome) {
        this.hubServerHome = hubServerHome;
    }

    public static PkiUtilProvider getInstance(String hubServerHome) {
        return new PkiUtilProvider(hubServerHome);
    }

    public String getHubServerHome() {
        return hubServerHome;
    }
}
