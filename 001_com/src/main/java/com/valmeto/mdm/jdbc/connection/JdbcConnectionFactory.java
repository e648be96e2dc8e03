/*
 * Opens a JDBC connection through DriverManager in one of two ways. The first connects directly
 * with properties or with a user and password. The second connects inside Subject.doAs after a
 * Kerberos keytab login, so the connection attempt runs with that Subject in scope. getConnection
 * picks the path from the context, and kerberosLogin builds an in-memory JAAS configuration for
 * the JDK's Krb5LoginModule instead of reading a login file.
 */
package com.valmeto.mdm.jdbc.connection;

import com.valmeto.mdm.jdbc.constants.SupportedAuthenticationKeys;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Opens JDBC connections with a user and password, or as a Kerberos subject logged in from a
 * keytab.
 */
public class JdbcConnectionFactory {

    public static Connection getConnection(JdbcConnectionContext context) throws SQLException {
        String method = context.getAuthenticationMethodKey();
        // Example: a null method with principal "svc@REALM" chooses Kerberos, and so does the
        // method "KERBEROS". The method "password" with a principal set does not.
        boolean kerberos = method == null
                ? context.getPrincipal() != null && !context.getPrincipal().isEmpty()
                : method.equalsIgnoreCase(SupportedAuthenticationKeys.INSTANCE.getKerberosKey());
        if (!kerberos) {
            if (context.getConnectionProperties() != null) {
                return DriverManager.getConnection(context.getJdbcURL(), context.getConnectionProperties());
            }
            return DriverManager.getConnection(context.getJdbcURL(), context.getUsername(), context.getPassword());
        }
        Subject subject = kerberosLogin(context);
        try {
            // The action's only checked exception is SQLException, so casting the wrapped cause
            // holds. Runtime exceptions leave doAs unwrapped.
            return Subject.doAs(subject, (PrivilegedExceptionAction<Connection>) () ->
                    DriverManager.getConnection(context.getJdbcURL(), new Properties()));
        } catch (PrivilegedActionException e) {
            throw (SQLException) e.getException();
        }
    }

    /** JAAS login with the JDK's Krb5LoginModule; a failed login becomes an SQLException. */
    private static Subject kerberosLogin(JdbcConnectionContext context) throws SQLException {
        if (context.getConfigurationFileLocation() != null) {
            // This system property affects every later Kerberos use in the JVM and stays set
            // afterwards. refreshKrb5Config below makes the module reread it on each login.
            System.setProperty("java.security.krb5.conf", context.getConfigurationFileLocation());
        }
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", String.valueOf(context.getKeyTableFileLocation()));
        options.put("principal", String.valueOf(context.getPrincipal()));
        options.put("storeKey", "true");
        // With doNotPrompt and a null callback handler, a missing or unreadable keytab fails the
        // login instead of asking for a password.
        options.put("doNotPrompt", "true");
        options.put("refreshKrb5Config", "true");
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        // Returns the same single REQUIRED entry for any name, so the name given to LoginContext
        // selects nothing on its own.
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {entry};
            }
        };
        Subject subject = new Subject();
        try {
            new LoginContext("JdbcKerberos", subject, null, configuration).login();
        } catch (LoginException e) {
            throw new SQLException("Kerberos login of " + context.getPrincipal() + " failed: " + e.getMessage(), e);
        }
        return subject;
    }
}
