/*
 * An Ant task that checks for the version table using the connection and settings it inherits. If
 * the table exists, a non-null message from DatabaseVersion.compatibilityCheck is taken to mean
 * the version is already applied, and the project property versionApplied is set to 1. If the
 * table is missing, it is created by running a SQL script through sqlplus, or through a generated
 * db2 shell or batch script. A baseline row and the database's existing routines are then recorded
 * under the pre-XU internal version. Unless the version was already applied, the product's own row
 * is finally updated or inserted with status installing.
 */
package com.quanotro.ia.prodversion;

import com.valmeto.mdm.jdbc.constants.SupportedAuthenticationKeys;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;

/*
 * Creates the c_repos_db_version table when it is missing from the database
 * and records the product version being installed.
 */

public class StartDatabaseUpgradeTask extends DatabaseUpgradeTask implements
                                                              ProdVersionConstants {
    /**
     * Both script directories are relative to the working directory the task runs in.
     */
    final static String sqlFileDir = "../resources/database/db_changes/oracle/";
    final static String sqlFileDB2Dir = "../resources/database/db_changes/DB2/";
    /**
     * Name of the project property that is set to 1, and only set, when the version is found to be
     * applied already.
     */
    final static String verApplied = "versionApplied";

    public StartDatabaseUpgradeTask() {
        super();
    }

    public void execute() throws BuildException {

        String sqlfile = null;
        String workingdir = null;
        String query = null;
        String updateStmt = null;
        String dbdate = null;
        boolean versionApplied = false;
        
        // initTask and setConnection run before any query; every later step uses the inherited
        // conn, stmt and rs.
        initTask ();
        
        setConnection();
        
        try {
            if (doesVersionTableExist()) {
                System.out.println ("Version table c_repos_db_version exists.");
                
                DatabaseVersion dv = new DatabaseVersion (dbtype);
                try {
                    // A failed init is swallowed, so compatibilityCheck still runs on whatever dv
                    // holds afterwards.
                    dv.init (conn, schemaname);
                } catch (ProdVersionException e) {
                }
                
                // Any non-null message is treated as the version being applied already, whatever
                // its reason, and it skips the final insert or update.
                String message = dv.compatibilityCheck(prodInternVer,prodExternVer);
                if (message != null) {
                    System.out.println ("Version was already applied. No need to upgrade...");
                    this.getProject().setProperty(verApplied, "1");
                    versionApplied = true;
                }
            } else {
                // Baseline internal version for the state before the version table existed. Both
                // database branches use it as the key of their inserts and updates.
                String preXU_internalVersion = "4.0.0.0000";
                System.out.println ("Version table c_repos_db_version does NOT exist.");
                
                // isCmxSystem selects the Master script, otherwise the ORS script; each runs from
                // its own directory.
                if (isOracle) {                
                    if (isCmxSystem) {
                        workingdir = sqlFileDir + "Master/";
                        sqlfile = "2007062601_msc_add_repos_db_version.sql";
                    } else {
                        workingdir = sqlFileDir + "ORS/";
                        sqlfile = "2007062501_lsc_add_repos_db_version.sql";
                    }
                    System.out.println ("Executing " + sqlfile + " from " + workingdir + " through sqlplus.");
                    run(username, password, tnsname, sqlfile, workingdir);
                    
                    // getCurrentDate's result is concatenated unquoted into the statements, so its
                    // text must be a valid SQL date expression for this database.
                    dbdate = getCurrentDate();
                    
                    System.out.println ("Inserting 'Pre-XU' in c_repos_db_version");
                    
                    // The baseline row starts as installing, with both dates at the same moment.
                    // It is marked verified only after the database objects are recorded below.
                    updateStmt =
                        "insert into c_repos_db_version (internal_version_no, " +
                            "release_name, start_date, end_date, install_status_str) "+
                            "values ('" + preXU_internalVersion + 
                            "', " +
                            "'Pre-XU', " +
                            dbdate + ", " +
                            dbdate + ", " +
                            "'installing')";
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);
                    
                    System.out.println ("Inserting cmx* objects from user_objects into c_repos_db_change");
                    
                    // Every function, procedure and package in user_objects is logged as an
                    // applied OBJ change, named by the userObjectName expression. PACKAGE% also
                    // matches package bodies.
                    updateStmt = "insert into c_repos_db_change (" +
                        "db_change_script_name, create_date, script_type_str, applied_date, status_str) " +
                        "select " + userObjectName + ", " + dbdate + ", 'OBJ', " +  dbdate +
                        ", 'OK' from user_objects where object_type like 'FUNCTION' " +
                            "or object_type like 'PROCEDURE' or object_type like 'PACKAGE%'";
                    
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);
                    
                    System.out.println ("Updating c_repos_db_change with internal_version_no to 'Pre-XU'");
                    
                    // This update has no WHERE clause, so every row in c_repos_db_change,
                    // including rows that were already there, gets the baseline version.
                    updateStmt = "update c_repos_db_change set " +
                        "internal_version_no = '" + preXU_internalVersion + "'";
                        
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);
                    
                    // The date is read again so that end_date reflects when the object records
                    // were finished.
                    dbdate = getCurrentDate();
                    
                    System.out.println ("Updating c_repos_db_version with verified for 'Pre-XU'");
                    
                    updateStmt = "update c_repos_db_version set " +
                        "install_status_str = 'verified', end_date = " + dbdate +
                        " where internal_version_no = '" + preXU_internalVersion + "'";
                    
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);                    
                    
                } else {  // DB2
                    // The DB2 branch writes a shell script on Unix or a batch file otherwise into
                    // the working directory. The file is then made executable, run and deleted,
                    // and a write failure ends the task with a BuildException.
                    String db_version_file = null;
                    
                    try {
                        if (isCmxSystem) {
                            
                            if (isUnix)
                                db_version_file = "cmx_system_db_version.sh";
                            else
                                db_version_file = "cmx_system_db_version.bat";
                            
                            FileWriter outFile = new FileWriter(db_version_file);
                            PrintWriter out = new PrintWriter(outFile);
                            
                            // With the Kerberos authentication key, the connect line carries no
                            // user or password; any other method connects with username and
                            // password.
                            if (authenticationMethod.equalsIgnoreCase(SupportedAuthenticationKeys.INSTANCE.getKerberosKey())) {
                                out.println("db2 connect to " + dbname);
                            } else {
                                out.println("db2 connect to " + dbname + " user " + username +
                                        " using " +
                                        password);
                            }
                            // SET PATH puts the schema first, so the unqualified calls below
                            // resolve procedures in that schema.
                            out.println("db2 SET SCHEMA " + schemaname);
                            out.println("db2 SET PATH = " + schemaname + ",SYSPROC,SYSIBM,SYSFUN");
                            // -td@ makes @ the statement terminator, so the procedure bodies in
                            // the .sp file may contain semicolons.
                            out.println("db2 -td@ -f " + sqlFileDB2Dir +
                                        "Master/2007062601_msc_add_repos_db_version.sp");

                            // The created procedure is run between db_change_start and
                            // db_change_end calls and then dropped.
                            out.println("db2 \"call db_change_start('2007062601_msc_add_repos_db_version','mdc',current timestamp)\"");
                            out.println("db2 \"call msc_add_repos_db_version_2007062601(?,?)\"");
                            out.println("db2 \"call db_change_end('2007062601_msc_add_repos_db_version','mdc',current timestamp)\"");
                            out.println("db2 drop procedure msc_add_repos_db_version_2007062601");

                            // The commit must come before the disconnect so the script's changes
                            // are kept.
                            out.println("db2 commit");
                            out.println("db2 disconnect " + dbname);
                            out.close();
                        } else {  /* Run only for ORS system */
                            
                            // Same sequence as the Master script, with the ORS file, the lsc
                            // procedure names and the lsc tag.
                            if (isUnix)
                                db_version_file = "cmx_ors_db_version.sh";
                            else
                                db_version_file = "cmx_ors_db_version.bat";
                            
                            FileWriter outFile = new FileWriter(db_version_file);
                            PrintWriter out = new PrintWriter(outFile);
                            
                            if (authenticationMethod.equalsIgnoreCase(SupportedAuthenticationKeys.INSTANCE.getKerberosKey())) {
                                out.println("db2 connect to " + dbname);
                            } else {
                                out.println("db2 connect to " + dbname + " user " + 
                                        username + " using " + password);
                            }
                            out.println("db2 SET SCHEMA " + schemaname);
                            out.println("db2 SET PATH = " + schemaname + ",SYSPROC,SYSIBM,SYSFUN");
                            out.println("db2 -td@ -f " + sqlFileDB2Dir +
                            "ORS/2007062501_lsc_add_repos_db_version.sp");
                            out.println("db2 \"call db_change_start('2007062501_lsc_add_repos_db_version','lsc',current timestamp)\"");
                            out.println("db2 \"call lsc_add_repos_db_version_2007062501(?,?)\"");
                            out.println("db2 \"call db_change_end('2007062501_lsc_add_repos_db_version','lsc',current timestamp)\"");
                            out.println("db2 drop procedure lsc_add_repos_db_version_2007062501");
                            
                            out.println("db2 commit");
                            out.println("db2 disconnect " + dbname);
                            out.close();
                        }                    
                    } catch (IOException e) {
                        System.out.println ("Unable to write " + db_version_file);
                        throw new BuildException("Unable to write " + db_version_file, e);
                    }
                    
                    // The executable bit is needed for the ./ invocation on Unix; a batch file is
                    // run by name.
                    new File(db_version_file).setExecutable(true);
                    System.out.println ("Executing " + db_version_file + ".");
                    runExec ((isUnix ? "./" : "") + db_version_file);
                    // The script may hold the database password, so it is not left behind.
                    new File(db_version_file).delete();
                    
                    dbdate = getCurrentDate();
                    
                    System.out.println ("Inserting 'Pre-XU' in c_repos_db_version");
                    
                    // Unlike the Oracle statements, these qualify every table with schemaname.
                    updateStmt =
                        "insert into " + schemaname +
                            ".c_repos_db_version (internal_version_no, " +
                            "release_name, start_date, end_date, install_status_str) "+
                            "values ('" + preXU_internalVersion + 
                            "', " +
                            "'Pre-XU', " +
                            dbdate + ", " +
                            dbdate + ", " +
                            "'installing')";
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);
                    
                    System.out.println ("Inserting stored procs from syscat.routines into c_repos_db_change");
                    
                    // The schema is compared with upper(schemaname), so a lower-case schema name
                    // still matches an upper-case catalog entry.
                    updateStmt = "insert into " + schemaname + ".c_repos_db_change (" +
                        "db_change_script_name, create_date, script_type_str, applied_date, status_str) " +
                        "select " + db2ObjectName + ", " + dbdate + ", 'OBJ', " +  dbdate +
                        ", 'OK' from syscat.routines where routineschema = upper('" + schemaname + "')";
                    
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);
                    
                    System.out.println ("Updating c_repos_db_change with internal_version_no to 'Pre-XU'");
                    
                    // Again there is no WHERE clause, so every change row gets the baseline
                    // version.
                    updateStmt = "update " + schemaname + ".c_repos_db_change set " +
                        "internal_version_no = '" + preXU_internalVersion + "'";
                        
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);
                    
                    dbdate = getCurrentDate();
                    
                    System.out.println ("Updating c_repos_db_version with verified for 'Pre-XU'");
                    
                    updateStmt = "update " + schemaname + ".c_repos_db_version set " +
                        "install_status_str = 'verified', end_date = " + dbdate +
                        " where internal_version_no = '" + preXU_internalVersion + "'";
                    
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);                    
                }
                
                try {
                    Thread.sleep(2000);  // Sleep 2 seconds
                } catch(InterruptedException iex) { }
                
            }
            
            // Reached both after creating the table and when the table existed but the check
            // returned null.
            if (!versionApplied) {
                dbdate = getCurrentDate();
                
                String schemaPrefix = schemaname + ".";
                
                query = "SELECT INTERNAL_VERSION_NO FROM ";
                // SQL Server statements are left unqualified; every other database gets the schema
                // prefix.
                if (!isSQLServer) {
                    query = query + schemaPrefix;
                }
                query = query + "C_REPOS_DB_VERSION " + 
                "WHERE INTERNAL_VERSION_NO='" + prodInternVer + "'";
                
                System.out.println (query);
                rs = stmt.executeQuery(query);        
                // A row means this internal version is already present, so it is reset to
                // installing with fresh dates rather than inserted a second time.
                if (rs.next()) {
                    System.out.println ("Updating '" + prodExternVer + "' in c_repos_db_version");
                    
                    updateStmt = "UPDATE ";
                    if (!isSQLServer) {
                        updateStmt = updateStmt + schemaPrefix;
                    }
                    // LAST_UPDATE_DATE is set only on this update path; the insert below leaves it
                    // out.
                    updateStmt = updateStmt +
                        "C_REPOS_DB_VERSION " +
                        "SET RELEASE_NAME = '" + prodExternVer + "', " +
                        "INSTALL_STATUS_STR = 'installing', " +
                        "START_DATE = " + dbdate + ", " +
                        "END_DATE = " + dbdate + ", " +
                        "LAST_UPDATE_DATE = " + dbdate +
                        " WHERE INTERNAL_VERSION_NO = '" + prodInternVer + "'";
                    
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);
                } else {
                    System.out.println ("Inserting '" + prodExternVer + "' in c_repos_db_version");
                    
                    updateStmt =
                        "INSERT INTO ";
                    if (!isSQLServer) {
                        updateStmt = updateStmt + schemaPrefix;
                    }
                    updateStmt = updateStmt +
                        "C_REPOS_DB_VERSION (INTERNAL_VERSION_NO, " +
                        "RELEASE_NAME,  START_DATE, END_DATE, INSTALL_STATUS_STR) " +
                        " VALUES ('" + prodInternVer + "', "+
                        "'" + prodExternVer + "', " +
                        dbdate + ", "+ dbdate + ", " +
                        "'installing')";
                    System.out.println (updateStmt);
                    stmt.executeUpdate (updateStmt);
                }
            }
        } catch (SQLException e) {
            // Any SQL failure in any step stops the task with message SIP-01603; statements that
            // already ran are not undone here.
            throw new BuildException(VersionMessageUtil.getMessage("SIP-01603", new Object[]{e}));
        }
    }
}
