/*
 * Stand-in for the Hub client library's ORS list request.
 */
package com.quanotro.sif.message.mrm;

import com.quanotro.sif.message.Password;

public class GetOrsListRequest {

    private String username;
    private Password password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Password getPassword() {
        return password;
    }

    public void setPassword(Password password) {
        this.password = password;
    }
}
