/*
 * Stand-in for the Hub security library's PKI set-up, which the installer calls for a Hub server
 * home; there is no PKI here, so it only hands back a provider.
 */
package com.quanotro.sam;

public class PkiUtilProvider {

    private PkiUtilProvider() {
    }

    public static PkiUtilProvider getInstance(String hubServerHome) {
        return new PkiUtilProvider();
    }
}
