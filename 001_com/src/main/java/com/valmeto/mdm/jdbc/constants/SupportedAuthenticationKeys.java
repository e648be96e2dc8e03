package com.valmeto.mdm.jdbc.constants;

/**
 * The authentication methods a JDBC connection can be made with.
 */
public enum SupportedAuthenticationKeys {
    INSTANCE;

    public String getKerberosKey() {
        return "kerberos";
    }

    public String getUsernamePasswordKey() {
        return "password";
    }
}
