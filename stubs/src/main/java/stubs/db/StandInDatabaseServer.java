/*
 * Stand-in Oracle, DB2 and SQL Server servers: one H2 TCP server a database type, on this machine
 * only, each seeded afresh with the objects the installer code reads (stubs/db/*.sql).
 * Usage: java -cp "lib/*" stubs.db.StandInDatabaseServer [oracle=1521] [db2=50000] [mssql=1433]
 *        [dir=standin-db] [password=admin]   (a port of 0 leaves that type out)
 */
package stubs.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.Server;

public class StandInDatabaseServer {

    /** The databases of each type, and the schemas each holds. */
    private static final Map<String, String[][]> LAYOUT = Map.of(
            "oracle", new String[][] {{"ORCL"}, {"CMX_SYSTEM", "CMX_ORS"}},
            "db2", new String[][] {{"CMXDB"}, {"CMX_SYSTEM", "CMX_ORS"}},
            "mssql", new String[][] {{"CMX_SYSTEM", "CMX_ORS"}, {"PUBLIC"}});

    private static final Map<String, String> MODE = Map.of("oracle", "Oracle", "db2", "DB2", "mssql", "MSSQLServer");

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>(Map.of("oracle", "1521", "db2", "50000", "mssql", "1433",
                "dir", "standin-db", "password", "admin"));
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        for (String type : new String[] {"oracle", "db2", "mssql"}) {
            int port = Integer.parseInt(settings.get(type));
            if (port != 0) {
                start(type, port, new File(settings.get("dir"), type), settings.get("password"));
                System.out.println("Stand-in " + type + " server listening on localhost:" + port);
            }
        }
    }

    /** Seeds the type's databases in baseDir and serves them on port. */
    public static Server start(String type, int port, File baseDir, String password) throws SQLException, IOException {
        String[][] layout = LAYOUT.get(type);
        for (String database : layout[0]) {
            DeleteDbFiles.execute(baseDir.getPath(), database, true);
            try (Connection c = new org.h2.Driver().connect("jdbc:h2:" + baseDir.getAbsolutePath() + "/" + database
                    + ";MODE=" + MODE.get(type) + ";USER=SA;PASSWORD=" + password, new java.util.Properties())) {
                run(c, type + ".sql", type, "", password);
                for (String schema : layout[1]) {
                    run(c, type + "-schema.sql", type, schema, password);
                    run(c, "cmx-schema.sql", type, schema, password);
                }
            }
        }
        return Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", baseDir.getAbsolutePath()).start();
    }

    private static void run(Connection c, String seed, String type, String schema, String password) throws SQLException, IOException {
        String sql;
        try (InputStream in = StandInDatabaseServer.class.getResourceAsStream(seed)) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = c.createStatement()) {
            for (String statement : sql.replace("${type}", type).replace("${schema}", schema).replace("${password}", password).split(";\\s*\n")) {
                if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                    st.execute(statement);
                }
            }
        }
    }

    /** SERVERPROPERTY(name) of SQL Server, answered from the SERVER_PROPERTY table. */
    public static String serverProperty(Connection c, String name) throws SQLException {
        try (java.sql.PreparedStatement ps = c.prepareStatement("SELECT PROPERTY_VALUE FROM PUBLIC.SERVER_PROPERTY WHERE UPPER(PROPERTY_NAME) = UPPER(?)")) {
            ps.setString(1, name);
            java.sql.ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
