/*
 * Stand-in for the Hub client library's password holder.
 */
package com.quanotro.sif.message;

public class Password {

    private final String password;

    public Password(String password, boolean encrypted) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
