/*
 * Holds the settings JdbcConnectionFactory.getConnection reads to open one connection. The fields
 * are plain and mutable and nothing checks them, so a caller fills only the fields its
 * authentication method needs and leaves the rest null.
 */
package com.valmeto.mdm.jdbc.connection;

import java.util.Properties;

/**
 * What JdbcConnectionFactory needs to open a connection: the URL and either a user and password
 * or a Kerberos principal, keytab and configuration file.
 */
public class JdbcConnectionContext {

    /**
     * Compared without regard to case against the Kerberos key. When it is null, the factory uses
     * Kerberos only if principal is non-empty; any other value means a plain DriverManager login.
     */
    private String authenticationMethodKey;
    private String jdbcURL;
    private String username;
    private String password;
    /**
     * Only the Kerberos path reads this field, the keytab and the principal. A non-null location
     * becomes the JVM-wide java.security.krb5.conf property, and a null keytab or principal
     * reaches the login module as the text "null".
     */
    private String configurationFileLocation;
    private String keyTableFileLocation;
    private String principal;
    /**
     * On the non-Kerberos path, a non-null value replaces username and password entirely. The
     * Kerberos path ignores it and connects with empty Properties.
     */
    private Properties connectionProperties;

    public String getAuthenticationMethodKey() {
        return authenticationMethodKey;
    }

    public void setAuthenticationMethodKey(String authenticationMethodKey) {
        this.authenticationMethodKey = authenticationMethodKey;
    }

    public String getJdbcURL() {
        return jdbcURL;
    }

    public void setJdbcURL(String jdbcURL) {
        this.jdbcURL = jdbcURL;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfigurationFileLocation() {
        return configurationFileLocation;
    }

    public void setConfigurationFileLocation(String configurationFileLocation) {
        this.configurationFileLocation = configurationFileLocation;
    }

    public String getKeyTableFileLocation() {
        return keyTableFileLocation;
    }

    public void setKeyTableFileLocation(String keyTableFileLocation) {
        this.keyTableFileLocation = keyTableFileLocation;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public Properties getConnectionProperties() {
        return connectionProperties;
    }

    public void setConnectionProperties(Properties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }
}
