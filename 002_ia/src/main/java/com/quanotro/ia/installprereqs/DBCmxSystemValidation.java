/*
 * Checks that the CMX repository system tables listed in TABLES can be queried and that each holds
 * at least one row. It obtains its connection from a DBConnection that is either injected through
 * setDBConn or built from the same properties, and uses that connection's database type to choose
 * a schema prefix. The tables are queried in array order, and the first empty table stops the
 * check with SIP-01013. The statement is closed here, but the connection is left open and stays
 * with the DBConnection.
 */
package com.quanotro.ia.installprereqs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This will verify that CMX System tables exist and contain records
 * 
 * 
 */
public class DBCmxSystemValidation extends PrereqValidation {

    private static final Logger LOG = Logger.getLogger(DBCmxSystemValidation.class);
    private DBConnection dbconn;

    private static final String [] TABLES = {"C_REPOS_DATABASE", "C_REPOS_DATABASE_TYPE", "C_REPOS_DATATYPE",
            "C_REPOS_USER", "C_REPOS_TOOL", "C_REPOS_VERB", "C_REPOS_TABLE_TYPE"};

    public DBCmxSystemValidation(Properties p) {
        super(p);
    }

    public void setDBConn(DBConnection dc) {
        dbconn = dc;
    }

    @Override
    public boolean validate() throws InstallPrereqException {
        LOG.info("Starting Database CMX System Validation .....");
        // Injecting a DBConnection lets this validation reuse a connection that another validation
        // has already opened.
        if (dbconn == null) {
            dbconn = new DBConnection(prop);
        }
        Connection conn = dbconn.getConnection();
        if (conn == null) {
            return false;
        }

        // Stays null for MSSQL, so there the tables are named without a prefix.
        String schemaName = null;
        if (dbconn.isOracle()) {
            schemaName = propValue(PrereqConstants.ORACLE_DB_SCHEMANAME);
        } else if (dbconn.isMSSQL()) {
            // MSSQL tables are queried without a schema prefix
        } else if (dbconn.isDB2()) {
            schemaName = propValue(PrereqConstants.DB2_DB_SCHEMANAME);
        } else {
            throw new InstallPrereqException("01011", new Object[]{propValue(PrereqConstants.DB_TYPE)});
        }

        Statement stmt = null;
        String query = null;

        try {
            LOG.debug("beginning to run queries for all the tables...");

            stmt = conn.createStatement();
            // Example: Oracle with schema CMX gives the query SELECT * FROM CMX.C_REPOS_DATABASE,
            // while MSSQL gives SELECT * FROM C_REPOS_DATABASE.
            String schemaPrefix = schemaName != null ? schemaName + '.' : "";

            for (String table : TABLES) {
                query = "SELECT * FROM " + schemaPrefix + table;
                LOG.debug("run query - " + query);
                ResultSet rs = stmt.executeQuery(query);

                //if there is at least one record - validation passed
                boolean found = rs.next(); 
                // The result set is closed before the emptiness check, so it is not left open when
                // the exception is thrown.
                rs.close();

                if(!found) {
                    // This exception is not an SQLException, so it passes the catch below
                    // unchanged and only the finally block runs.
                    throw new InstallPrereqException("SIP-01013");
                }
            }

        } catch (SQLException e) {
          // query still holds the statement that was running when the failure happened, so the log
          // names the table that failed.
          LOG.warn("unable to run statement - " + query);
          LOG.warn("LOG error code = " + e.getErrorCode());
          LOG.warn(e);
          throw new InstallPrereqException("SIP-01013", e);
        }
        finally {
            closeStmt(stmt);
        }

        return true;
    }
}
