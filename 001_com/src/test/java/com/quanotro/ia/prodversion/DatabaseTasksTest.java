/*
 * Runs the start, end, history and manuallist targets of build.xml in-process through Ant, against
 * three H2 servers, one per database type. Each test checks both the printed output and the
 * version rows left in the database. Every run passes the connection settings as Ant user
 * properties and captures System.out with VersionRecordTest.captureOut. The servers and their data
 * live for the whole class, so what one test's targets write stays visible to later tests.
 */
package com.quanotro.ia.prodversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.db.StandInDatabaseServer;

/** The four Ant version tasks, run from build.xml against the stand-in database servers. */
class DatabaseTasksTest {

    @TempDir
    static Path dir;
    static Server oracle;
    static Server db2;
    static Server mssql;

    /**
     * Binds port 0 so the operating system picks a free port, then closes the socket so a server
     * can take that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startServers() throws Exception {
        oracle = StandInDatabaseServer.start("oracle", freePort(), dir.resolve("oracle").toFile(), "admin");
        db2 = StandInDatabaseServer.start("db2", freePort(), dir.resolve("db2").toFile(), "admin");
        mssql = StandInDatabaseServer.start("mssql", freePort(), dir.resolve("mssql").toFile(), "admin");
    }

    @AfterAll
    static void stopServers() {
        oracle.stop();
        db2.stop();
        mssql.stop();
    }

    /** Runs a target of build.xml (the working directory is its folder) and returns what it printed. */
    static String ant(String target, String... properties) {
        return VersionRecordTest.captureOut(() -> {
            Project project = new Project();
            // Arguments are name/value pairs, and an odd count makes properties[i + 1] throw. As
            // user properties, they cannot be overridden by property definitions inside build.xml.
            for (int i = 0; i < properties.length; i += 2) {
                project.setUserProperty(properties[i], properties[i + 1]);
            }
            project.init();
            ProjectHelper.configureProject(project, new File("build.xml"));
            project.executeTarget(target);
            // getProperty returns null when the target never set the property, and the line then
            // reads versionApplied=null.
            System.out.println("versionApplied=" + project.getProperty("versionApplied"));
        });
    }

    /**
     * Index 5 holds the connect URL, which tests reuse to query the database directly. The schema
     * name doubles as the user name, and admin is the password versionStatus also uses.
     */
    static String[] oracleProps(String schema) {
        String service = "localhost:" + oracle.getPort() + "/ORCL";
        return new String[] {"dbtype", "oracle", "schematype", schema, "connecturl", "jdbc:oracle:thin:@//" + service,
            "tnsname", service, "username", schema, "password", "admin", "schemaname", schema};
    }

    static String versionStatus(String url, String user, String table) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, "admin"); Statement st = c.createStatement()) {
            // Reads the row for internal version 10.4.0.0.0.0.1, the version the tests expect the
            // targets to record; no row gives null.
            ResultSet rs = st.executeQuery("select install_status_str from " + table + " where internal_version_no = '10.4.0.0.0.0.1'");
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void oracleStartEndHistoryAndManualList() throws Exception {
        String[] props = oracleProps("cmx_system");
        String url = props[5];
        // The first start on this schema must report that no version table exists and record the
        // version as installing; end then moves it to verified.
        String out = ant("start", props);
        assertTrue(out.contains("Version table c_repos_db_version does NOT exist."), out);
        assertTrue(out.contains("successfully"), out);
        assertEquals("installing", versionStatus(url, "cmx_system", "c_repos_db_version"));

        ant("end", props);
        assertEquals("verified", versionStatus(url, "cmx_system", "c_repos_db_version"));

        out = ant("history", props);
        assertTrue(out.contains("Pre-XU") && out.contains("10.4.0") && out.contains("Verified"), out);

        try (Connection c = DriverManager.getConnection(url, "cmx_system", "admin"); Statement st = c.createStatement()) {
            // Dated one day ahead, so the object is later than the recorded install. manuallist is
            // expected to list it with a four-space indent and to leave CMXUT out.
            st.execute("insert into user_objects values ('CMX_HOTFIX', 'PROCEDURE', sysdate + 1)");
        }
        out = ant("manuallist", props);
        assertTrue(out.contains("    CMX_HOTFIX - PROCEDURE"), out);
        assertTrue(!out.contains("    CMXUT - PACKAGE\n"), out);

        // Starting again after end must report the version as already applied and set
        // versionApplied to 1.
        out = ant("start", props);
        assertTrue(out.contains("Version was already applied") && out.contains("versionApplied=1"), out);
    }

    @Test
    void endAndHistoryBeforeStart() {
        String[] props = oracleProps("cmx_ors");
        // Uses cmx_ors, which the other Oracle test never writes, so no start has run. end must
        // fail, while history and manuallist report SIP-01605 in their output instead of failing.
        BuildException e = assertThrows(BuildException.class, () -> ant("end", props));
        assertTrue(e.getMessage().contains("should be called before calling this task"), e.getMessage());
        assertTrue(ant("history", props).contains("SIP-01605"));
        assertTrue(ant("manuallist", props).contains("SIP-01605"));
    }

    @Test
    void db2StartEndHistoryAndManualList() throws Exception {
        String url = "jdbc:db2://localhost:" + db2.getPort() + "/CMXDB";
        String[] props = {"dbtype", "db2", "schematype", "cmx_ors", "connecturl", url, "dbname", "CMXDB",
            "username", "cmx_ors", "password", "admin", "schemaname", "cmx_ors"};
        // On DB2 the same end-before-start case fails with a different message. The version table
        // there is qualified with the schema name.
        BuildException e = assertThrows(BuildException.class, () -> ant("end", props));
        assertTrue(e.getMessage().contains("No entry of start install"), e.getMessage());

        ant("start", props);
        assertEquals("installing", versionStatus(url, "cmx_ors", "cmx_ors.c_repos_db_version"));
        ant("end", props);
        assertEquals("verified", versionStatus(url, "cmx_ors", "cmx_ors.c_repos_db_version"));
        String out = ant("history", props);
        assertTrue(out.contains("10.4.0") && out.contains("Verified"), out);
        // DB2 rows are expected as name, type code and a further code.
        out = ant("manuallist", props);
        assertTrue(out.contains("    CMX_CLEAN - P - SQL0001"), out);
    }

    @Test
    void mssqlManualList() {
        String[] props = {"dbtype", "mssql", "schematype", "cmx_system", "connecturl",
            "jdbc:sqlserver://localhost:" + mssql.getPort() + ";databaseName=cmx_system", "username", "cmx_system",
            "password", "admin", "schemaname", "cmx_system"};
        ant("start", props);
        ant("end", props);
        String out = ant("manuallist", props);
        // SQL Server rows are expected to show only the object name.
        assertTrue(out.contains("    CMX_CLEAN\n"), out);
    }

    @Test
    void missingTypesAreRefused() {
        String[] props = oracleProps("cmx_system");
        // Blanking dbtype must stop history with SIP-01601. oracleProps("") blanks schematype
        // along with the user and schema name, and start must then stop with SIP-01602.
        props[1] = "";
        assertTrue(assertThrows(BuildException.class, () -> ant("history", props)).getMessage().startsWith("SIP-01601"));
        String[] props2 = oracleProps("");
        assertTrue(assertThrows(BuildException.class, () -> ant("start", props2)).getMessage().startsWith("SIP-01602"));
    }
}
