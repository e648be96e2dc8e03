/*
 * Stand-in for the Hub client library's password holder.
 */
package com.quanotro.sif.message;

public class Password {

    private final String password;
    private final boolean encrypted;

    public Password(String password, boolean encrypted) {
        this.password = password;
        this.encrypted = encrypted;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
