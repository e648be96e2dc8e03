/*
 * Reads the server version of the configured database and checks it against a comma-separated list
 * of allowed versions taken from the properties. The query, and the way the version is cut out of
 * its result, differ for Oracle, MSSQL and DB2. Each branch passes a product label, the extracted
 * version and the allowed list to the inherited versionCompareFromList, whose answer becomes the
 * result. As in DBSchemaValidation, a connection given through setDBConn is used; otherwise one is
 * created from the properties.
 */
package com.quanotro.ia.installprereqs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DBVersionValidation extends PrereqValidation {

    private final static Logger LOG = Logger.getLogger(DBVersionValidation.class);

    /**
     * The field is reused by later validate calls once it has been set or created.
     */
    private DBConnection dbconn = null;

    public DBVersionValidation(final Properties p) {
        super(p);
    }

    public void setDBConn(final DBConnection dc) {
        dbconn = dc;
    }

    @Override
    public boolean validate() throws InstallPrereqException {
        Connection conn = null;
        LOG.info("Starting Database Version Validation .....");
        if (dbconn == null) {
            dbconn = new DBConnection(prop);
        }
        conn = dbconn.getConnection();

        // With no connection the method returns false without running any query.
        if (conn == null) {
            return false;
        } else {
            LOG.debug("Before getting database version...");
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                String query = null;
                if (dbconn.isOracle()) {
                    query = "select banner from v$version";
                    LOG.debug("run query '" + query + "' ....");
                    rs = stmt.executeQuery(query);
                    // Only the first row of the result is used.
                    rs.next();
                    String dbVerStr = rs.getString(1);
                    LOG.debug("result - " + dbVerStr);
                    String relStr = "Release ";
                    // Takes the text from Release up to the first space-dash. For a banner ending
                    // in Release 12.1.0.2.0 - Production this gives Release 12.1.0.2.0, and the
                    // next line drops the prefix to leave 12.1.0.2.0.
                    String version = dbVerStr.substring(dbVerStr.indexOf(relStr), dbVerStr.indexOf(" -"));
                    version = version.substring(relStr.length());
                    LOG.debug("db version - " + version);
                    // The list starts empty, so a missing version property still reaches the
                    // comparison, with an empty list, instead of ending the validation.
                    List<String> allowedVersions = Collections.emptyList();

                    try {
                        // The list is split on commas without trimming: 12.1,19.0 gives two
                        // entries, and a space after a comma stays part of the next entry.
                        allowedVersions = Arrays.asList(propValue(PrereqConstants.ORACLE_DB_VERSION).split(","));
                    } catch (final InstallPrereqException e1) {
                        //do nothing
                    }
                    return versionCompareFromList("Oracle", version, allowedVersions);
                } else if (dbconn.isMSSQL()) {
                    query = "SELECT  CONVERT(varchar(100), SERVERPROPERTY('productversion')) as version";
                    LOG.debug("run query '" + query + "' ....");
                    rs = stmt.executeQuery(query);
                    rs.next();
                    String dbVerStr = rs.getString(1);
                    LOG.debug("result - " + dbVerStr);
                    List<String> allowedVersions = Collections.emptyList();
                    try {
                        allowedVersions = Arrays.asList(propValue(PrereqConstants.MSSQL_DB_VERSION).split(","));
                    } catch (final InstallPrereqException e) {
                        //do nothing
                    }
                    // The MSSQL productversion string is compared as returned, with no prefix
                    // removed.
                    return versionCompareFromList("MSSQL", dbVerStr, allowedVersions);
                }else if(dbconn.isDB2()) {
                    query = "select service_level from table(sysproc.env_get_inst_info()) as instanceinfo";
                    LOG.debug("run query '" + query + "' ....");
                    rs = stmt.executeQuery(query);
                    rs.next();
                    String dbVerStr = rs.getString(1);
                    LOG.debug("result - " + dbVerStr);
                    String relStr = "DB2 v";                    
                    String version = dbVerStr.substring(relStr.length());                    
                    LOG.debug("db version - " + version);
                    List<String> allowedVersions = Collections.emptyList();
                    try {
                        allowedVersions = Arrays.asList(propValue(PrereqConstants.DB2_DB_VERSION).split(","));
                    } catch (final InstallPrereqException e1) {
                        //do nothing
                    }
                    return versionCompareFromList("DB2", version, allowedVersions);
                }else {
                    throw new InstallPrereqException("01011", new Object[] { propValue(PrereqConstants.DB_TYPE) });
                }
            } catch (final SQLException e) {
                LOG.warn("Unable to run sql statement");
                LOG.warn("LOG error code = " + e.getErrorCode());
                LOG.warn(e);
                return true;
            } finally {
                // The statement is closed through the inherited closeStmt, then the result set,
                // and a failure to close the result set is ignored. Both may still be null if
                // createStatement failed.
                closeStmt(stmt);
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (final SQLException e) {
                    //do nothing
                }
            }
        }
    }
}
