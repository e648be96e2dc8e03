/*
 * Stand-in JDBC driver for the Oracle, DB2 and SQL Server servers, which cannot be had here. It
 * accepts the vendor URLs and opens the same-named database on the H2 stand-in server at the same
 * host and port (see StandInDatabaseServer), in H2's Oracle, DB2 or MSSQLServer mode, with the
 * user and password given. For Oracle the user's schema is the default schema.
 */
package stubs.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {

    private static final Pattern ORACLE = Pattern.compile("jdbc:oracle:thin:@(?://)?([^:/]+):(\\d+)[:/]([^?;]+)");
    private static final Pattern DB2 = Pattern.compile("jdbc:db2://([^:/]+):(\\d+)/([^:;]+).*");
    private static final Pattern MSSQL = Pattern.compile("jdbc:sqlserver://([^:;]+):(\\d+);.*databaseName=([^;]+).*",
            Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (ORACLE.matcher(url).matches() || DB2.matcher(url).matches() || MSSQL.matcher(url).matches());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m;
        String mode;
        if ((m = ORACLE.matcher(url)).matches()) {
            mode = "Oracle";
        } else if ((m = DB2.matcher(url)).matches()) {
            mode = "DB2";
        } else {
            (m = MSSQL.matcher(url)).matches();
            mode = "MSSQLServer";
        }
        String user = info.getProperty("user");
        String h2Url = "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3).toUpperCase() + ";MODE=" + mode;
        if (mode.equals("Oracle") && user != null) {
            h2Url += ";SCHEMA=" + user.toUpperCase() + ";SCHEMA_SEARCH_PATH=" + user.toUpperCase() + ",PUBLIC";
        }
        Properties h2Info = new Properties();
        h2Info.setProperty("user", String.valueOf(user));
        h2Info.setProperty("password", String.valueOf(info.getProperty("password")));
        Connection connection = new org.h2.Driver().connect(h2Url, h2Info);
        return mode.equals("DB2") ? rewriting(connection, Connection.class) : connection;
    }

    /** DB2 forms H2 does not have, rewritten into H2's; nothing else is touched. */
    static String toH2(String sql) {
        return sql.replaceAll("(?i)table\\(\\s*sysproc\\.env_get_inst_info\\(\\)\\s*\\)", "sysproc.env_get_inst_info")
                .replaceAll("(?i)\\bchar\\((\\w+)\\)", "CAST($1 AS VARCHAR)")
                .replaceAll("(?i)\\btimestamp\\(('[^']*')\\)", "CAST($1 AS TIMESTAMP)");
    }

    /** Wraps a connection or statement so that the SQL handed to it is rewritten first. */
    private static <T> T rewriting(T target, Class<T> type) {
        return type.cast(Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        args[0] = toH2((String) args[0]);
                    }
                    Object result = invoke(target, method, args);
                    return result instanceof Statement && !(result instanceof PreparedStatement)
                            ? rewriting((Statement) result, Statement.class) : result;
                }));
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
