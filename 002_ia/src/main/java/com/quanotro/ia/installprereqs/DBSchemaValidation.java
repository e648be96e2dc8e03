/*
 * Confirms that the configured schema (Oracle, DB2) or database (MSSQL) exists by running a
 * parameterised catalog query over a DBConnection. A connection can be handed in through setDBConn
 * before validate is called. Otherwise validate builds one from the inherited properties on first
 * use.
 */
package com.quanotro.ia.installprereqs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Check for existence of database schema
 */
public class DBSchemaValidation extends PrereqValidation {

    private final static Logger LOG = Logger.getLogger(DBSchemaValidation.class);

    /**
     * The field is kept across calls, so a connection that was set or created once is reused by
     * later validate calls.
     */
    private DBConnection dbconn = null;

    public DBSchemaValidation(final Properties p) {
        super(p);
    }

    public void setDBConn(final DBConnection dc) {
        dbconn = dc;
    }

    @Override
    public boolean validate() throws InstallPrereqException {
        Connection conn = null;
        String query = null;
        LOG.info("Starting Database Schema Validation .....");
        if (dbconn == null) {
            dbconn = new DBConnection(prop);
        }
        conn = dbconn.getConnection();
        // A null connection gives false rather than an exception.
        if (conn == null) {
            return false;
        } else {
            String schemaName;
            // The database type picks both the property that holds the name and the catalog query.
            // A type that is none of the three raises error 01011 with the configured type.
            if (dbconn.isOracle()) {
                schemaName = propValue(PrereqConstants.ORACLE_DB_SCHEMANAME);
                query = "select username from all_users where username = ?";
            } else if (dbconn.isMSSQL()) {
                schemaName = propValue(PrereqConstants.MSSQL_DB_DBNAME);
                query = "SELECT TABLE_CATALOG FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_CATALOG = ?";
            } else if (dbconn.isDB2()) {
                schemaName = propValue(PrereqConstants.DB2_DB_SCHEMANAME);
                query = "select schemaname from syscat.schemata where schemaname = ?";
            } else {
                throw new InstallPrereqException("01011", new Object[] { propValue(PrereqConstants.DB_TYPE) });
            }

            LOG.debug("Query to check the existence of schemaname - " + query);
            // Closing the statement also closes its result set, on the error path too.
            try (final PreparedStatement stmt = conn.prepareStatement(query)) {
                // The name is upper-cased because Oracle and DB2 store unquoted names in upper
                // case, so a configured name appschema is looked up as APPSCHEMA.
                stmt.setString(1, schemaName.toUpperCase());
                LOG.debug("run query - " + query);
                final ResultSet rs = stmt.executeQuery();
                // Only whether at least one row comes back matters.
                final boolean found = rs.next();
                rs.close();
                if (!found) {
                    // A missing schema is reported as SIP-01012 with the name as configured, not
                    // as a false result.
                    throw new InstallPrereqException("SIP-01012", new Object[] { schemaName });
                }
                return found;
            } catch (final SQLException e) {
                LOG.warn("unable to run statement - " + query);
                LOG.warn("LOG error code = " + e.getErrorCode());
                LOG.warn(e);
                return false;
            }
        }
    }
}
