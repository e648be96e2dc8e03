/*
 * Opens JDBC connections to Oracle, SQL Server or DB2 and turns connection failures into
 * ProdVersionException message codes. Each get*Connection method loads its driver class by name
 * and builds user/password properties. It then fills the shared JdbcConnectionContext through
 * fillJdbcConnectionContext, asks JdbcConnectionFactory for the connection, stores it in conn and
 * returns it. Because conn and jcc are instance fields, a second call on the same object reuses
 * the context and replaces conn. closeConnection, also reached from finalize, closes only the most
 * recent connection. canMakeSocketConnection is a separate static reachability probe.
 */
package com.quanotro.ia.prodversion;

import com.valmeto.mdm.jdbc.connection.JdbcConnectionContext;
import com.valmeto.mdm.jdbc.connection.JdbcConnectionFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 *  A class used to make a connection to the database server.
 */
public class DatabaseConnection {

    private static Logger log = Logger.getLogger( DatabaseConnection.class );
    private static String jdbcOracle = "jdbc:oracle:thin:@";
    /**
     * Prefix that getDB2Connection's error path strips from the URL before it splits out the host,
     * port and database name.
     */
    private static String jdbcDB2 = "jdbc:db2://";

    /**
     * Last connection opened by any of the get*Connection methods; closeConnection and finalize
     * act on this one.
     */
    Connection conn = null;
    /**
     * One context per instance. Each connection call sets its authentication method key and every
     * field that fillJdbcConnectionContext writes, so values from an earlier call are overwritten
     * rather than carried over.
     */
    JdbcConnectionContext jcc = new JdbcConnectionContext();

    /** Creates a new instance of DatabaseConnection */
    public DatabaseConnection() {
    }

    /**
     * Returns an open Oracle connection or throws ProdVersionException: SIP-01101 when the driver
     * class is missing, or a code chosen from the SQLException's vendor error code as traced
     * below. The three kerberos arguments are passed into the context unchanged.
     */
    public Connection getOracleConnection( String jdbcUrl,
                                           String username,
                                           String password,
                                           String authenticationMethod,
                                           String kerberosPrincipal,
                                           String kerberosKeytab,
                                           String kerberosConf ) throws ProdVersionException {

        log.debug( "    oracle db jdbc url = " + jdbcUrl );

        log.debug( "    oracle db username = " + username );

        log.debug( "    oracle db password = <password is not printed because of security reason>" );

        String driverName = "oracle.jdbc.driver.OracleDriver";

        try {
            // Loading the driver class by name fails early with SIP-01101, carrying the driver
            // name, when the class is not on the classpath; no context is filled in that case.
            Class.forName( driverName );
        } catch ( ClassNotFoundException e ) {
            log.warn( "Couldn't find Oracle Driver..." );
            log.warn( e );
            throw new ProdVersionException( "SIP-01101", new Object[] {driverName} );
        }

        try {
            Properties prop = new Properties();
            prop.put( "user", username );
            prop.put( "password", password );
            // Logging in as sys, in any letter case, adds internal_logon=sysdba. This setting
            // lives only in prop, so it is dropped on the kerberos branch, which passes null
            // properties.
            if ( username.equalsIgnoreCase( "sys" ) ) {

                prop.put( "internal_logon", "sysdba" );
            }
            log.debug( "before JDBC connection ...." );
            jcc.setAuthenticationMethodKey( authenticationMethod );
            // Any method other than kerberos (compared ignoring case) passes prop with user and
            // password. With kerberos the properties are null, but username, password and the
            // kerberos file locations still go into the context.
            if ( !authenticationMethod.equalsIgnoreCase( "kerberos" ) ) {
                fillJdbcConnectionContext( jcc, jdbcUrl, username, password, kerberosConf, kerberosKeytab,
                                           kerberosPrincipal, prop );
            } else {
                // Kerberos connections are made without the user/password properties
                fillJdbcConnectionContext( jcc, jdbcUrl, username, password, kerberosConf, kerberosKeytab,
                                           kerberosPrincipal, null );
            }

            conn = JdbcConnectionFactory.getConnection( jcc );

            log.debug( "after JDBC connection ...." );
        } catch ( SQLException e ) {
            log.warn( "Couldn't establish connection to database '" + jdbcUrl + "'" );

            log.warn( "Error code = " + e.getErrorCode() );

            log.warn( e );
            // Error code 17002 or 0 gives SIP-01103 naming the connect URL, 1017 gives SIP-01104
            // naming the user, and any other code falls through to SIP-01105 with the driver
            // message. For example, code 1017 for user cmx_system yields SIP-01104 with
            // {cmx_system}.
            if ( e.getErrorCode() == 17002 || e.getErrorCode() == 0 ) {
                throw new ProdVersionException( "SIP-01103", new Object[] {"Connect URL", jdbcUrl} );
            } else if ( e.getErrorCode() == 1017 ) {
                throw new ProdVersionException( "SIP-01104", new Object[] {username} );
            }
            throw new ProdVersionException( "SIP-01105", new Object[] {e.getMessage()} );
        }

        log.info( "connection is successful with " + jdbcUrl );
        // Success is printed to standard output as well as logged.
        System.out.println( "connection is successful with " + jdbcUrl );

        return conn;
    }

    /**
     * Follows the same flow as getOracleConnection but has no sys/sysdba rule. A missing driver
     * gives SIP-01201, and every SQLException, whatever its code, becomes SIP-01008 with the
     * driver message.
     */
    public Connection getSQLServerConnection( String jdbcUrl,
                                              String username,
                                              String password,
                                              String authenticationMethod,
                                              String kerberosPrincipal,
                                              String kerberosKeytab,
                                              String kerberosConf ) throws ProdVersionException {
        log.debug( "    sqlserver db jdbc url = " + jdbcUrl );

        log.debug( "    sqlserver username = " + username );

        log.debug( "    sqlserver username password = <password is not printed because of security reason>" );
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

        try {
            Class.forName( driverName );
        } catch ( ClassNotFoundException e ) {
            log.warn( "Couldn't find SQLServer Driver..." );
            log.warn( e );
            throw new ProdVersionException( "SIP-01201", new Object[] {driverName} );
        }

        try {
            Properties prop = new Properties();
            prop.put( "user", username );
            prop.put( "password", password );
            log.debug( "before JDBC connrection ...." );

            jcc.setAuthenticationMethodKey( authenticationMethod );
            if ( !authenticationMethod.equalsIgnoreCase( "kerberos" ) ) {
                fillJdbcConnectionContext( jcc, jdbcUrl, username, password, kerberosConf, kerberosKeytab,
                                           kerberosPrincipal, prop );
            } else {
                fillJdbcConnectionContext( jcc, jdbcUrl, username, password, kerberosConf, kerberosKeytab,
                                           kerberosPrincipal, null );
            }

            conn = JdbcConnectionFactory.getConnection( jcc );

            log.debug( "after JDBC connrection ...." );
        } catch ( SQLException e ) {
            log.warn( "Couldn't establish connection to database '" + jdbcUrl + "'" );
            log.warn( "Error code = " + e.getErrorCode() );
            log.warn( e );
            throw new ProdVersionException( "SIP-01008", new Object[] {e.getMessage()} );
        }

        log.info( "connection is successful with " + jdbcUrl );
        System.out.println( "connection is successful with " + jdbcUrl );

        return conn;
    }

    /**
     * Follows the same flow as the other two methods, but failures are mapped by the text of the
     * driver message instead of the error code. A missing driver gives SIP-01201.
     */
    public Connection getDB2Connection( String jdbcUrl,
                                        String username,
                                        String password,
                                        String authenticationMethod,
                                        String kerberosPrincipal,
                                        String kerberosKeytab,
                                        String kerberosConf ) throws ProdVersionException {
        log.debug( "    DB2 db jdbcUrl = " + jdbcUrl );

        log.debug( "    DB2 db username = " + username );

        log.debug( "    DB2 db password = <password is not printed because of security reason>" );
        String driverName = "com.ibm.db2.jcc.DB2Driver";

        try {
            Class.forName( driverName );
        } catch ( ClassNotFoundException e ) {
            log.warn( "Couldn't find DB2 Driver..." );
            log.warn( e );
            throw new ProdVersionException( "SIP-01201", new Object[] {driverName} );
        }

        try {
            Properties prop = new Properties();
            prop.put( "user", username );
            prop.put( "password", password );
            jcc.setAuthenticationMethodKey( authenticationMethod );
            if ( !authenticationMethod.equalsIgnoreCase( "kerberos" ) ) {
                fillJdbcConnectionContext( jcc, jdbcUrl, username, password, kerberosConf, kerberosKeytab,
                                           kerberosPrincipal, prop );
            } else {
                fillJdbcConnectionContext( jcc, jdbcUrl, username, password, kerberosConf, kerberosKeytab,
                                           kerberosPrincipal, null );
            }
            conn = JdbcConnectionFactory.getConnection( jcc );
        } catch ( SQLException e ) {
            log.warn( "Couldn't establish connection to database '" + jdbcUrl + "'" );

            log.warn( "Error code = " + e.getErrorCode() );

            log.warn( e );
            String connection = jdbcUrl.substring( jdbcDB2.length() );
            String host = connection.substring( 0, connection.indexOf( ":" ) );

            String portdbname = connection.substring( connection.indexOf( ":" ) + 1 );
            String port = portdbname.substring( 0, portdbname.indexOf( "/" ) );
            String dbname = portdbname.substring( portdbname.indexOf( "/" ) + 1 );
            // The start of the driver message picks the code. Unknown server gives SIP-01202 with
            // the host; a socket failure gives SIP-01203 with host and port; a rejected connection
            // gives SIP-01204 with the database name; an authorization failure gives SIP-01205
            // with the user; anything else gives SIP-01206 with the full message. Matching uses
            // startsWith, so the exact phrases must begin the message.
            if ( e.getMessage().startsWith( "Unknown server" ) ) {

                throw new ProdVersionException( "SIP-01202", new Object[] {host} );
            } else if ( e.getMessage().startsWith( "IO Exception opening socket to server" ) ) {
                throw new ProdVersionException( "SIP-01203", new Object[] {host, port} );
            } else if ( e.getMessage().startsWith( "The application server rejected establishment of the connection." ) ) {
                throw new ProdVersionException( "SIP-01204", new Object[] {dbname} );
            } else if ( e.getMessage().startsWith( "Connection authorization failure occurred." ) ) {
                throw new ProdVersionException( "SIP-01205", new Object[] {username} );
            } else {
                throw new ProdVersionException( "SIP-01206", new Object[] {e.getMessage()} );
            }

        }
        log.info( "connection is successful with " + jdbcUrl );

        return conn;
    }

    /**
     * Copies each argument into the context; on the kerberos path prop is null, and null is stored
     * as the connection properties.
     */
    private void fillJdbcConnectionContext( JdbcConnectionContext jcc,
                                            String jdbcUrl,
                                            String username,
                                            String password,
                                            String confFileLoc,
                                            String keytabLoc,
                                            String kerberosPrincipal,
                                            Properties prop ) {
        jcc.setJdbcURL( jdbcUrl );
        jcc.setUsername( username );
        jcc.setPassword( password );
        jcc.setConfigurationFileLocation( confFileLoc );
        jcc.setKeyTableFileLocation( keytabLoc );
        jcc.setPrincipal( kerberosPrincipal );
        jcc.setConnectionProperties( prop );
    }

    /**
     * Closes the stored connection and swallows any SQLException. conn is not cleared, so a later
     * call invokes close on the same object again.
     */
    public void closeConnection() {
        try {
            if ( conn != null )
                conn.close();
        } catch ( SQLException e ) {
        }
    }

    /**
     * Closes the connection when the object is collected.
     */
    @Override
    public void finalize() {

        // Delegates to closeConnection when the object is finalized.
        closeConnection();
    }

    /**
     *  Make a socket connection with host and port
     *  and close it after test is successful
     *
     *  @return boolean true if socket connection is successful
     */
    static boolean canMakeSocketConnection( String host,
                                            String port ) throws UnknownHostException, IOException, SecurityException {

        log.debug( "Try to create socket connection with host " + host + " and port " + port + " ..." );
        // The port string goes through Integer.parseInt, so a non-numeric port throws
        // NumberFormatException, while an unreachable host or refused port surfaces as the
        // declared exceptions. The method returns true or throws; it never returns false.
        Socket sockConn = new Socket( host, Integer.parseInt( port ) );
        sockConn.close();
        log.debug( "Socket connection with host " + host + " and port " + port + " is successful." );

        return true;
    }

    /**
     * Unit test for DatabaseConnection class
     */
    public static void main( String[] args ) {
        DatabaseConnection dbconn = new DatabaseConnection();
        try {
            // get connection example
            dbconn.getOracleConnection( "jdbc:oracle:thin:@//dbhost.example:1522/orcl", "cmx_system", "<password>", null,
                                        null, null, null );
        } catch ( ProdVersionException e ) {
            // A ProdVersionException from the example connection is logged rather than rethrown.
            log.error( "ProdVersionException - " + e );
        }
    }
}
