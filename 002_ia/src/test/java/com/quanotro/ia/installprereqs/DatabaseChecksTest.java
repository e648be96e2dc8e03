/*
 * Starts three H2 servers through StandInDatabaseServer, one each for Oracle, DB2 and SQL Server.
 * It runs IA_Database, the connection validators and the prerequisite main program against them.
 * sip builds a proxy, database runs the action on it, and assertPassed or assertMessage read the
 * result variables. The other test classes import freePort, assertMessage and prereqMain from
 * here.
 */
package com.quanotro.ia.installprereqs;

import static com.quanotro.ia.installprereqs.InstallerActionsTest.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.RuleProxy;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.db.StandInDatabaseServer;

/** The database prerequisite checks against the stand-in Oracle, DB2 and SQL Server servers. */
class DatabaseChecksTest {

    @TempDir
    static Path dir;
    static Server oracle;
    static Server db2;
    static Server mssql;
    static int closedPort;

    /**
     * Binds port 0 so the system picks a free port, then closes the socket on return. The port is
     * then free but not held, so it serves both for starting a server and, left unused, as a port
     * where nothing listens.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startServers() throws Exception {
        // Each server gets its own port and data directory. The password admin matches what sip
        // and the main-program texts use.
        oracle = StandInDatabaseServer.start("oracle", freePort(), dir.resolve("oracle").toFile(), "admin");
        db2 = StandInDatabaseServer.start("db2", freePort(), dir.resolve("db2").toFile(), "admin");
        mssql = StandInDatabaseServer.start("mssql", freePort(), dir.resolve("mssql").toFile(), "admin");
        // No server is ever bound to this port, so tests use it to trigger the connection-error
        // codes.
        closedPort = freePort();
    }

    @AfterAll
    static void stopServers() {
        oracle.stop();
        db2.stop();
        mssql.stop();
    }

    /**
     * Sets the variables for all three types at once, the Oracle SID URL included, so a test only
     * varies type, port, database and schema. The user is always cmx_system.
     */
    static RuleProxy sip(String type, int port, String database, String schema) {
        return proxy("SIP.DB.TYPE", type, "SIP.DB.SERVER", "localhost", "SIP.DB.PORT", String.valueOf(port),
                "SIP.DB.SID", "ORCL", "SIP.DB.URL", "jdbc:oracle:thin:@localhost:" + port + ":ORCL",
                "SIP.ORACLE.CONNECTION.TYPE", "SID", "SIP.DB.DBNAME", database, "SIP.DB.USER", "cmx_system",
                "SIP.DB.PASSWORD", "admin", "SIP.DB.SCHEMA_NAME", schema);
    }

    static RuleProxy database(RuleProxy ip) {
        new IA_Database().install(ip);
        return ip;
    }

    /**
     * A pass needs three results: connection, version and cmx_system. Each one uses its own
     * message as the assertion text.
     */
    static void assertPassed(RuleProxy ip) {
        assertEquals("true", ip.getVariable("SIP.RETURN.VALUE"), String.valueOf(ip.getVariable("SIP.ERROR.MESSAGE")));
        assertEquals("true", ip.getVariable("SIP.DB_VERSION.RETURN.VALUE"), String.valueOf(ip.getVariable("SIP.DB_VERSION.ERROR.MESSAGE")));
        assertEquals("true", ip.getVariable("SIP.CMX_SYSTEM.RETURN.VALUE"), String.valueOf(ip.getVariable("SIP.CMX_SYSTEM.ERROR.MESSAGE")));
    }

    /**
     * String.valueOf turns an unset variable into "null", which fails the prefix check and shows
     * that text.
     */
    static void assertMessage(RuleProxy ip, String variable, String code) {
        assertTrue(String.valueOf(ip.getVariable(variable)).startsWith(code), String.valueOf(ip.getVariable(variable)));
    }

    @Test
    void oracleChecks() {
        assertPassed(database(sip("Oracle", oracle.getPort(), "", "cmx_system")));
        // An unknown schema fails only the cmx_system check, with SIP-01012. A closed port fails
        // the connection itself, with SIP-01102.
        RuleProxy ip = database(sip("Oracle", oracle.getPort(), "", "nosuch"));
        assertEquals("false", ip.getVariable("SIP.CMX_SYSTEM.RETURN.VALUE"));
        assertMessage(ip, "SIP.CMX_SYSTEM.ERROR.MESSAGE", "SIP-01012");
        ip = database(sip("Oracle", closedPort, "", "cmx_system"));
        assertEquals("false", ip.getVariable("SIP.RETURN.VALUE"));
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01102");
    }

    @Test
    void db2Checks() {
        assertPassed(database(sip("DB2", db2.getPort(), "CMXDB", "cmx_system")));
        // DB2 needs a database name: an empty one gives SIP-01207, a closed port gives SIP-01203,
        // and an unknown schema gives SIP-01018.
        assertMessage(database(sip("DB2", db2.getPort(), "", "cmx_system")), "SIP.ERROR.MESSAGE", "SIP-01207");
        assertMessage(database(sip("DB2", closedPort, "CMXDB", "cmx_system")), "SIP.ERROR.MESSAGE", "SIP-01203");
        assertMessage(database(sip("DB2", db2.getPort(), "CMXDB", "nosuch")), "SIP.ERROR.MESSAGE", "SIP-01018");
    }

    @Test
    void mssqlChecks() {
        // SQL Server takes the database name and an empty schema; an unknown database gives
        // SIP-01008.
        assertPassed(database(sip("MSSQL", mssql.getPort(), "cmx_system", "")));
        assertMessage(database(sip("MSSQL", closedPort, "cmx_system", "")), "SIP.ERROR.MESSAGE", "SIP-01403");
        assertMessage(database(sip("MSSQL", mssql.getPort(), "nosuch", "")), "SIP.ERROR.MESSAGE", "SIP-01008");
    }

    @Test
    void connectionValidators() throws Exception {
        // DBConnectionAvosValidator reads the AVOS.DB variables but still reports through
        // SIP.RETURN.VALUE and SIP.ERROR.MESSAGE.
        RuleProxy ip = sip("MSSQL", mssql.getPort(), "cmx_ors", "");
        new DBConnectionValidator().install(ip);
        assertEquals("true", ip.getVariable("SIP.RETURN.VALUE"));

        RuleProxy avos = proxy("AVOS.DB.TYPE", "DB2", "AVOS.DB.SERVER", "localhost", "AVOS.DB.PORT", String.valueOf(db2.getPort()),
                "AVOS.DB.DBNAME", "CMXDB", "AVOS.DB.USER", "cmx_ors", "AVOS.DB.PASSWORD", "admin", "AVOS.DB.SCHEMA_NAME", "cmx_ors");
        new DBConnectionAvosValidator().install(avos);
        assertEquals("true", avos.getVariable("SIP.RETURN.VALUE"), String.valueOf(avos.getVariable("SIP.ERROR.MESSAGE")));
        avos.setVariable("AVOS.DB.PORT", String.valueOf(closedPort));
        new DBConnectionAvosValidator().install(avos);
        assertEquals("false", avos.getVariable("SIP.RETURN.VALUE"));
        assertMessage(avos, "SIP.ERROR.MESSAGE", "SIP-01203");
    }

    /**
     * Each call overwrites prereq.properties in dir. Root-logger output is captured with a
     * message-only layout while main runs, and the appender is removed in finally so a failing run
     * leaves none behind for later tests.
     */
    static String prereqMain(Path dir, String properties) throws Exception {
        Path file = Files.writeString(dir.resolve("prereq.properties"), properties);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        try {
            InstallPrereqMain.main(new String[] {file.toString()});
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }
        return log.toString();
    }

    @Test
    void installPrereqMainRunsDatabaseChecks() throws Exception {
        // The main program is expected to save its properties to this file. The test checks that
        // the username is kept and the password left out, then removes the file and the
        // directories made for it.
        Path saved = Files.createDirectories(Path.of("c:/temp")).resolve("saveproperties.log");
        String out;
        try {
            out = prereqMain(dir, "DB_TYPE=db2\nDB2_DB_HOST=localhost\nDB2_DB_PORT=" + db2.getPort()
                    + "\nDB2_DB_DBNAME=CMXDB\nDB2_DB_USERNAME=cmx_system\nDB2_DB_PASSWORD=admin\nDB2_DB_SCHEMANAME=cmx_system\n");
            String properties = Files.readString(saved);
            assertTrue(properties.contains("DB2_DB_USERNAME") && !properties.contains("DB2_DB_PASSWORD"), properties);
        } finally {
            Files.deleteIfExists(saved);
            Files.delete(Path.of("c:/temp"));
            Files.delete(Path.of("c:"));
        }
        assertTrue(out.contains("Database version validation passed.") && out.contains("Database schema validation passed.")
                && out.contains("Database cmx system validation passed."), out);

        // This Oracle service connection requires version 21.1, but the server reports 19.0.0.0.0,
        // so SIP-01015 names it as not supported.
        out = prereqMain(dir, "DB_TYPE=oracle\nORACLE_DB_CONNECTION_TYPE=SERVICE\nORACLE_DB_HOST=localhost\nORACLE_DB_PORT=" + oracle.getPort()
                + "\nORACLE_DB_SID=ORCL\nORACLE_DB_JDBCURL=jdbc:oracle:thin:@//localhost:" + oracle.getPort()
                + "/ORCL\nORACLE_DB_USERNAME=cmx_ors\nORACLE_DB_PASSWORD=admin\nORACLE_DB_SCHEMANAME=cmx_ors\nORACLE_DB_VERSION=21.1\n");
        assertTrue(out.contains("SIP-01015: Oracle version 19.0.0.0.0 is not supported"), out);

        // An unknown database type stops with SIP-01011, which names the type.
        out = prereqMain(dir, "DB_TYPE=sybase\n");
        assertTrue(out.contains("SIP-01011: Database type sybase is not supported."), out);
    }
}
