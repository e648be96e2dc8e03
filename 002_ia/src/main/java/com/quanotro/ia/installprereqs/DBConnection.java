/*
 * Opens one JDBC connection to Oracle, DB2 or MSSQL, chosen from the DB_TYPE property, and caches
 * it in conn for reuse by other prerequisite checks. Each database path reads host, port, database
 * and user from the properties. It then takes either a password or the Kerberos config, keytab and
 * principal, probes the server socket, loads the driver class, fills the shared
 * JdbcConnectionContext and asks JdbcConnectionFactory for the connection. Every failure is logged
 * and rethrown as an InstallPrereqException whose code tells which step failed. getConnection
 * builds the connection once, and closeConnection or finalize releases it.
 */
package com.quanotro.ia.installprereqs;

import com.valmeto.mdm.jdbc.connection.JdbcConnectionContext;
import com.valmeto.mdm.jdbc.connection.JdbcConnectionFactory;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DBConnection extends PrereqValidation {

    private static final Logger LOG = Logger.getLogger(DBConnection.class);
    /**
     * The connection is cached here: getConnection builds it only while this field is null.
     */
    Connection conn = null;
    /**
     * One context object is reused and refilled by fillJdbcConnectionContext before each
     * connection attempt.
     */
    JdbcConnectionContext jcc = new JdbcConnectionContext();

    /**
     * Constructs DBConnection object, passing the properties object.
     * 
     * @param Properties p
     */
    public DBConnection(Properties p) {
        super(p);
    }

    /**
     * Returns Oracle Connection object Throws InstallPrereqException if there
     * is any issue. It throws top level exception so that the handler can
     * handle the invalid connection accordingly.
     * 
     * @param none
     */
    private Connection getOracleConnection() throws InstallPrereqException {
        String password = null;
        String kerberosConfig = null;
        String kerberosKeytab = null;
        String kerberosPrincipal = null;
        // True only when the connection type is SID, case-insensitive. It decides whether the
        // socket probe runs and which error codes and arguments are reported.
        boolean sidtype = false;

        String conntype = propValue(PrereqConstants.ORACLE_DB_CONNECTION_TYPE);
        LOG.debug("\toracle db connection type = " + conntype);
        if (conntype.equalsIgnoreCase("SID")) {
            sidtype = true;
        }

        String host = propValue(PrereqConstants.ORACLE_DB_HOST);
        LOG.debug("\toracle db host name = " + host);
        String port = propValue(PrereqConstants.ORACLE_DB_PORT);
        LOG.debug("\toracle db port number = " + port);
        String sid = propValue(PrereqConstants.ORACLE_DB_SID);
        if (sidtype) {
            LOG.debug("\toracle db sid = " + sid);
        } else {
            LOG.debug("    oracle db service name = " + sid);
        }

        // The Oracle connection uses this configured URL as it stands. Host, port and SID are only
        // used for the socket probe and for error messages.
        String jdbcUrl = propValue(PrereqConstants.ORACLE_DB_JDBCURL);
        LOG.debug("\toracle JDBC URL = " + jdbcUrl);
        String username = propValue(PrereqConstants.ORACLE_DB_USERNAME);
        LOG.debug("\toracle db username = " + username);

        // With Kerberos no password is read, and the Kerberos settings are passed to the context
        // in its place.
        if (!isKerberos()) {
            password = propValue(PrereqConstants.ORACLE_DB_PASSWORD);
            LOG.debug("\toracle db password = <password is not printed because of security reason>");
        } else {
            kerberosConfig = propValue(PrereqConstants.KERBEROS_CONFIG);
            kerberosKeytab = propValue(PrereqConstants.KERBEROS_KEYTAB_PATH);
            kerberosPrincipal = propValue(PrereqConstants.KERBEROS_PRINCIPAL);
            LOG.debug(" kerberos config file location = " + kerberosConfig);
            LOG.debug(" kerberos keytab file location = " + kerberosKeytab);
            LOG.debug(" kerberos principal = " + kerberosPrincipal);
        }

        // check if we can access the oracle server and port
        try {
            // The socket probe runs only for the SID connection type. For a service name,
            // connection problems appear only later as SQLExceptions.
            if (sidtype) {
                canMakeSocketConnection(host, port);
            }
        } catch (UnknownHostException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01106", new Object[] {host});
        } catch (IOException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01102", new Object[] {
                    host, port}, e);
        } catch (SecurityException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01007",
                    new Object[] {port});
        } catch (Exception e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01008",
                    new Object[] {e.toString()});
        }

        String driverName = "oracle.jdbc.driver.OracleDriver";

        // loading the driver
        try {
            Class.forName(driverName);
        } catch (ClassNotFoundException e) {
            LOG.warn("Couldn't find Oracle Driver...");
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01101", new Object[] {driverName}, e);
        }

        // establishing connection
        try {
            Properties prop = null;
            // Under Kerberos the connection properties stay null, so neither user nor password is
            // passed as a property.
            if (!isKerberos()) {
                prop = new Properties();
                prop.put("user", username);
                prop.put("password", password);
                // A user named sys, in any case, connects with internal_logon=sysdba.
                if (username.equalsIgnoreCase("sys")) {
                    prop.put("internal_logon", "sysdba");
                }
            }

            LOG.debug("before JDBC connrection ....");

            fillJdbcConnectionContext(jcc, jdbcUrl, username, password, kerberosConfig,
                    kerberosKeytab, kerberosPrincipal, prop);
            conn = JdbcConnectionFactory.getConnection(jcc);

            LOG.debug("after JDBC connrection ....");
        } catch (SQLException e) {
            LOG.error("Couldn't connection to database '" + jdbcUrl + "'");
            LOG.error("Error code = " + e.getErrorCode());
            LOG.error(e);
            // The SQL error code picks the message. 17002 reports host and port for SID or the URL
            // otherwise, 0 reports the SID or the URL, 1017 reports the user name, and any other
            // code reports the driver's message.
            if (e.getErrorCode() == 17002) {
                if (sidtype) {
                    throw new InstallPrereqException("SIP-01102", new Object[] {
                            host, port}, e);
                } else {
                    throw new InstallPrereqException("SIP-01107",
                            new Object[] {jdbcUrl}, e);
                }
            } else if (e.getErrorCode() == 0) {
                if (sidtype) {
                    throw new InstallPrereqException("SIP-01108",
                            new Object[] {sid}, e);
                } else {
                    throw new InstallPrereqException("SIP-01107",
                            new Object[] {jdbcUrl}, e);
                }
            } else if (e.getErrorCode() == 1017) {
                throw new InstallPrereqException("SIP-01104",
                        new Object[] {username}, e);
            } else {
                throw new InstallPrereqException("SIP-01105",
                        new Object[] {e.getMessage()}, e);
            }
        }

        LOG.info("connection is successful with " + jdbcUrl);

        return conn;
    }

    /**
     * Returns DB2 Connection object Throws InstallPrereqException if there is
     * any issue. It throws top level exception so that the handler can handle
     * the invalid connection accordingly.
     * 
     * @param none
     */
    private Connection getDB2Connection() throws InstallPrereqException {
        // Statement and result set are declared outside the try so the finally block can close
        // them.
        String password = null;
        String kerberosConfig = null;
        String kerberosKeytab = null;
        String kerberosPrincipal = null;
        CallableStatement statement = null;
        ResultSet rs = null;

        String host = propValue(PrereqConstants.DB2_DB_HOST);
        LOG.debug("\tDB2 db host name = " + host);
        String port = propValue(PrereqConstants.DB2_DB_PORT);
        LOG.debug("\tDB2 db port number = " + port);
        String dbname = propValue(PrereqConstants.DB2_DB_DBNAME);
        LOG.debug("\tDB2 db name = " + dbname);
        String username = propValue(PrereqConstants.DB2_DB_USERNAME);
        LOG.debug("\tDB2 db username = " + username);

        if (!isKerberos()) {
            password = propValue(PrereqConstants.DB2_DB_PASSWORD);
            LOG.debug("\tDB2 db password = <password is not printed because of security reason>");
        } else {
            kerberosConfig = propValue(PrereqConstants.KERBEROS_CONFIG);
            kerberosKeytab = propValue(PrereqConstants.KERBEROS_KEYTAB_PATH);
            kerberosPrincipal = propValue(PrereqConstants.KERBEROS_PRINCIPAL);
            LOG.debug(" kerberos config file location = " + kerberosConfig);
            LOG.debug(" kerberos keytab file location = " + kerberosKeytab);
            LOG.debug(" kerberos principal = " + kerberosPrincipal);
        }

        // DB2 needs a database name to build its URL, so a null or empty name fails at once with
        // SIP-01207.
        if (dbname != null && !dbname.equals("")) {
            String driverName;
            // check if we can access the DB2 server and port
            try {
                // driverName is only assigned after the probe succeeds; every catch throws, so the
                // name is set by the time the driver is loaded.
                canMakeSocketConnection(host, port);
                driverName = "com.ibm.db2.jcc.DB2Driver";
            } catch (UnknownHostException e) {
                LOG.warn(e);
                throw new InstallPrereqException("SIP-01202", new Object[] {host});
            } catch (IOException e) {
                LOG.warn(e);
                throw new InstallPrereqException("SIP-01203", new Object[] {
                        host, port}, e);
            } catch (SecurityException e) {
                LOG.warn(e);
                throw new InstallPrereqException("SIP-01007",
                        new Object[] {port});
            }

            // loading the driver
            try {
                Class.forName(driverName);
            } catch (ClassNotFoundException e) {
                LOG.warn("Couldn't find DB2 Driver...");
                LOG.warn(e);
                throw new InstallPrereqException("SIP-01201", new Object[] {driverName}, e);
            }

            // establishing connection
            String jdbcUrl = "jdbc:db2://" + host + ":" + port + "/" + dbname;

            try {
                fillJdbcConnectionContext(jcc, jdbcUrl, username, password, kerberosConfig,
                        kerberosKeytab, kerberosPrincipal, null);

                conn = JdbcConnectionFactory.getConnection(jcc);
                String schema = propValue(PrereqConstants.DB2_DB_SCHEMANAME);
                // Compares schema names in upper case on both sides, so the configured schema is
                // found whatever its case. CAST to VARCHAR(128) gives the bound parameter a
                // definite type.
                String query = "select schemaname from syscat.schemata where UPPER(schemaname) = UPPER(CAST(? AS VARCHAR(128)))";
                statement = conn.prepareCall(query);
                statement.setString(1, schema);
                rs = statement.executeQuery();
                if (!rs.next()) {
                    // This is not a SQLException, so it passes the catch unchanged; finally still
                    // closes the statement and result set. The connection is closed and dropped,
                    // so a later call checks the schema again.
                    closeConnection();
                    conn = null;
                    throw new InstallPrereqException("SIP-01018", new Object[] {schema});
                }
            } catch (SQLException e) {
                LOG.warn("Couldn't connection to database '" + jdbcUrl + "'");
                LOG.warn("Error code = " + e.getErrorCode());
                LOG.warn(e);
                // The DB2 failure is classified by the start of the driver's message text, since
                // these branches do not check the error code.
                if (e.getMessage().startsWith("Unknown server")) {
                    throw new InstallPrereqException("SIP-01202", new Object[] {
                            host}, e);
                } else if (e.getMessage().startsWith("IO Exception opening socket to server")) {
                    throw new InstallPrereqException("SIP-01203", new Object[] {
                            host, port}, e);
                } else if (e.getMessage().startsWith(
                        "The application server rejected establishment of the connection.")) {
                    throw new InstallPrereqException("SIP-01204",
                            new Object[] {dbname}, e);
                } else if (e.getMessage().startsWith(
                        "Connection authorization failure occurred.")) {
                    throw new InstallPrereqException("SIP-01205",
                            new Object[] {username}, e);
                } else {
                    throw new InstallPrereqException("SIP-01206", new Object[] {e
                            .getMessage()}, e);
                }
            } finally {
                // Runs on success and on failure. It closes only the schema-check statement and
                // result set, while the connection stays open in conn.
                silentClose(statement, rs);
            }
            LOG.info("connection is successful with " + jdbcUrl);
        } else {
            throw new InstallPrereqException("SIP-01207");
        }

        return conn;
    }

    /**
     * Returns MS SQL Connection Throws InstallPrereqException if there is any
     * issue. It throws top level exception so that the handler can handle the
     * invalid connection accordingly.
     * 
     * @param none
     */
    private Connection getMSSQLConnection() throws InstallPrereqException {
        String host = propValue(PrereqConstants.MSSQL_DB_HOST);
        LOG.debug("\tMSSQL db host name = " + host);
        String port = propValue(PrereqConstants.MSSQL_DB_PORT);
        LOG.debug("\tMSSQL db port number = " + port);
        String dbname = propValue(PrereqConstants.MSSQL_DB_DBNAME);
        LOG.debug("\tMSSQL db name = " + dbname);
        String username = propValue(PrereqConstants.MSSQL_DB_USERNAME);
        LOG.debug("\tMSSQL db username = " + username);
        String password = null;
        String kerberosConfig = null;
        String kerberosKeytab = null;
        String kerberosPrincipal = null;
        if (!isKerberos()) {
            password = propValue(PrereqConstants.MSSQL_DB_PASSWORD);
            LOG.debug("\tMSSQL db password = <password is not printed because of security reason>");
        } else {
            kerberosConfig = propValue(PrereqConstants.KERBEROS_CONFIG);
            kerberosKeytab = propValue(PrereqConstants.KERBEROS_KEYTAB_PATH);
            kerberosPrincipal = propValue(PrereqConstants.KERBEROS_PRINCIPAL);
            LOG.debug(" kerberos config file location = " + kerberosConfig);
            LOG.debug(" kerberos keytab file location = " + kerberosKeytab);
            LOG.debug(" kerberos principal = " + kerberosPrincipal);
        }

        String driverName;
        // check if we can access the MSSQL server and port
        try {
            canMakeSocketConnection(host, port);
            // As with DB2, driverName is set only after the socket probe succeeds.
            driverName = "com.microsoft.sqlserver.jdbc.SQLServerXADataSource";

        } catch (UnknownHostException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01402", new Object[] {host});
        } catch (IOException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01403", new Object[] {host,
                    port}, e);
        } catch (SecurityException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01007",
                    new Object[] {port});
        }

        // loading the driver
        try {
            Class.forName(driverName);
        } catch (ClassNotFoundException e) {
            LOG.warn("Couldn't find MSSQL JDBC Driver...");
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01401", new Object[] {driverName}, e);
        }

        // establishing connection
        String jdbcUrl = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + dbname;

        try {
            fillJdbcConnectionContext(jcc, jdbcUrl, username, password, kerberosConfig,
                    kerberosKeytab, kerberosPrincipal, null);
            conn = JdbcConnectionFactory.getConnection(jcc);
        } catch (SQLException e) {
            LOG.warn("Couldn't connection to database '" + jdbcUrl + "'");
            LOG.warn("Error code = " + e.getErrorCode());
            LOG.warn(e);

            // Every MSSQL connection failure is reported with the same code, carrying the driver's
            // message.
            throw new InstallPrereqException("SIP-01008", new Object[] {e
                    .getMessage()}, e);

        }
        LOG.info("connection is successful with " + jdbcUrl);

        return conn;
    }

    /**
     * Returns the connection for the configured database type, creating it on first use.
     * @param none
     */
    public Connection getConnection() throws InstallPrereqException {
        // Only the first call connects, and later calls return the cached connection. A failed
        // attempt leaves conn null, so the next call tries again.
        if (conn == null) {
            if (isOracle()) {
                conn = getOracleConnection(); // method to get ORACLE connection
            } else if (isDB2()) {
                conn = getDB2Connection(); // method to get DB2 connection
            } else if (isMSSQL()) {
                conn = getMSSQLConnection(); // method to get MSSQL connection
            } else {
                throw new InstallPrereqException("SIP-01011",
                        new Object[] {propValue(PrereqConstants.DB_TYPE)});
            }
        }

        return conn;
    }

    /**
     * Closes the cached connection if there is one and ignores close errors. conn itself is not
     * cleared, so getConnection would afterwards still return the closed object.
     */
    public void closeConnection() {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {

        }
    }

    /** Tests to see if DB_TYPE properties is set to Oracle */
    public boolean isOracle() throws InstallPrereqException {
        String type = propValue(PrereqConstants.DB_TYPE);
        LOG.debug("Database Type = " + type);

        // The type is trimmed and compared without regard to case, so a value such as " oracle "
        // counts as Oracle. Each call reads and logs the property again.
        return type.trim().equalsIgnoreCase("ORACLE");
    }

    /** Tests to see if DB_TYPE properties is set to DB2 */
    public boolean isDB2() throws InstallPrereqException {
        String type = propValue(PrereqConstants.DB_TYPE);
        LOG.debug("Database Type = " + type);

        return type.trim().equalsIgnoreCase("DB2");
    }

    /** Tests to see if DB_TYPE properties is set to MSSQL */
    public boolean isMSSQL() throws InstallPrereqException {
        String type = propValue(PrereqConstants.DB_TYPE);
        LOG.debug("Database Type = " + type);

        return type.trim().equalsIgnoreCase("MSSQL");
    }

    private boolean isKerberos() {
        boolean isKerberos = false;
        // Read straight from prop rather than through propValue. A missing property means password
        // authentication, and only the value Kerberos, in any case, turns Kerberos on.
        String kerberosProp = prop.getProperty(PrereqConstants.AUTHENTICATION_METHOD);
        if (kerberosProp != null && kerberosProp.equalsIgnoreCase("Kerberos"))
            isKerberos = true;
        return isKerberos;
    }

    /**
     * @see com.quanotro.ia.installprereqs.PrereqValidation#validate()
     * @param none
     */
    @Override
    public boolean validate() throws InstallPrereqException {
        LOG.info("Starting Database Connection Validation .....");
        // Success means getConnection returned a connection. Failures arrive as
        // InstallPrereqException rather than a false result.
        conn = getConnection();
        return (conn != null);
    }

    /**
     * Sets every field of the shared context on each call, passing null for whichever of password
     * or Kerberos settings does not apply.
     */
    private void fillJdbcConnectionContext(JdbcConnectionContext jcc, String jdbcUrl,
            String username, String password, String confFileLoc, String keytabLoc,
            String kerberosPrincipal, Properties prop) {
        jcc.setJdbcURL(jdbcUrl);
        jcc.setUsername(username);
        jcc.setPassword(password);

        jcc.setConfigurationFileLocation(confFileLoc);
        jcc.setKeyTableFileLocation(keytabLoc);
        jcc.setPrincipal(kerberosPrincipal);
        jcc.setConnectionProperties(prop);
    }

    /**
     * Closes the statement first and then the result set. Null arguments are skipped and any
     * exception from close is ignored.
     */
    public static void silentClose(Statement st, ResultSet rs) {
        if (st != null) {
            try {
                st.close();
            } catch (Exception e) {
            }
        }

        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void finalize() throws Throwable {
        closeConnection();
        super.finalize();
    }
}
