/*
 * Stand-in for the InstallAnywhere exception a custom code action may throw.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception {

    public InstallException(String message) {
        super(message);
    }
}
