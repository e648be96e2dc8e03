/*
 * Stand-in for Oracle's sqlplus (see stubs/bin/sqlplus): runs a script's statements, ended by ";"
 * or a line holding "/", against the stand-in server through the stand-in driver.
 */
package stubs.db;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class SqlPlus {

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !args[0].contains("@") || !args[1].startsWith("@")) {
            System.err.println("Usage: sqlplus user@host:port/service @file");
            System.exit(2);
        }
        String user = args[0].substring(0, args[0].lastIndexOf('@'));
        String password = new BufferedReader(new InputStreamReader(System.in)).readLine();
        // AS SYSDBA is dropped and ignored, where sqlplus would connect with SYSDBA privileges.
        password = password == null ? "" : password.replaceFirst("(?i)\\s+as\\s+sysdba$", "");
        String url = "jdbc:oracle:thin:@//" + args[0].substring(args[0].lastIndexOf('@') + 1);
        String script = Files.readString(Path.of(args[1].substring(1)));
        try (Connection c = DriverManager.getConnection(url, user, password); Statement st = c.createStatement()) {
            for (String sql : script.split(";\\s*(\n|$)|\n/\\s*(\n|$)")) {
                sql = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!sql.isEmpty() && !sql.equalsIgnoreCase("exit")) {
                    System.out.println(sql);
                    st.execute(sql);
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR: " + e.getMessage());
            // Exits 1 at the first error, where sqlplus by default carries on after SQL errors.
            System.exit(1);
        }
        System.out.println("Script " + args[1].substring(1) + " completed.");
    }
}
