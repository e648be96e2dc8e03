package com.quanotro.ia.prodversion;

import java.sql.SQLException;

import org.apache.tools.ant.BuildException;

/**
 * Generates a list of changes have been manually applied to the database
 * by comparing information in the Version tables to data in the database.
 */
public class DatabaseManualList extends DatabaseUpgradeTask implements ProdVersionConstants {

    public void execute() throws BuildException {
        initTask();
        setConnection();
        try {
            // Without the version table there is nothing to compare, so only the SIP-01605 message
            // is printed and the build is not failed.
            if ( doesVersionTableExist() ) {
                String query = null;
                if ( isOracle ) {
                    // The union lists three kinds of rows: routines not recorded in
                    // c_repos_db_change, routines changed after the recorded applied_date, and
                    // recorded changes with no version or applied after their version's end_date.
                    // UNION also drops duplicate names.
                    query =
                        "select object_name || ' - ' || object_type "
                        + "from user_objects "
                        + "where "
                        + "(object_type like 'FUNCTION' or object_type like 'PROCEDURE' or object_type like 'PACKAGE%') "
                        + "and object_name || ' - ' || object_type "
                        +
                        // If the script is in c_repos_db_change and all changes up to/including its version have been applied
                        // it is ignored, otherwise it is written out.
                        "not in (select db_change_script_name from c_repos_db_change) "
                        + "union "
                        + "select object_name || ' - ' || object_type "
                        + "from user_objects, c_repos_db_change "
                        + "where (object_type like 'FUNCTION' or object_type like 'PROCEDURE' or object_type like 'PACKAGE%') "
                        + "and (object_name || ' - ' || object_type) = db_change_script_name "
                        + "and last_ddl_time > applied_date " // the package/procedure/function is newer than the one in c_repos_db_change
                        + "union "
                        + "select db_change_script_name "
                        + "from c_repos_db_change, c_repos_db_version "
                        + "where c_repos_db_change.internal_version_no is null "
                        + "or (c_repos_db_change.internal_version_no = c_repos_db_version.internal_version_no "
                        +
                        // Assumption: c_repos_db_version.end_date was not reset to null after migrating changes past the in use version
                        "and applied_date > end_date)";
                } else if ( isSQLServer ) {
                    // The SQL Server form reads the procedures and functions of sys.all_objects by
                    // name, as the end task records them, and modify_date takes the place of
                    // last_ddl_time. Its tables are left unqualified.
                    query =
                        "select name from sys.all_objects where " + mssqlObjectTypes + " "
                        + "and name not in (select db_change_script_name from c_repos_db_change) "
                        + "union "
                        + "select name from sys.all_objects, c_repos_db_change "
                        + "where " + mssqlObjectTypes + " and name = db_change_script_name "
                        + "and modify_date > applied_date "
                        + "union "
                        + "select db_change_script_name from c_repos_db_change, c_repos_db_version "
                        + "where c_repos_db_change.internal_version_no is null "
                        + "or (c_repos_db_change.internal_version_no = c_repos_db_version.internal_version_no "
                        + "and applied_date > end_date)";
                } else {
                    // The DB2 form reads syscat.routines for the uppercased schema and qualifies
                    // each repository table with schemaname. last_regen_time takes the place of
                    // Oracle's last_ddl_time, and schemaname is placed directly into the statement
                    // text.
                    query =
                        "select " + db2ObjectName + " from syscat.routines where routineschema = upper('" + schemaname
                        + "') and " + db2ObjectName + " "
                        +
                        // If the script is in c_repos_db_change and all changes up to/including its version have been applied
                        // it is ignored, otherwise it is written out.
                        "not in (select db_change_script_name from " + schemaname + ".c_repos_db_change) union "
                        + "select " + db2ObjectName + " from syscat.routines, " + schemaname + ".c_repos_db_change "
                        + "where routineschema = upper('" + schemaname + "') and " + db2ObjectName
                        + " = db_change_script_name "
                        + "and last_regen_time > applied_date " // the package/procedure/function is newer than the one in c_repos_db_change
                        + "union select db_change_script_name "
                        + "from " + schemaname + ".c_repos_db_change, " + schemaname + ".c_repos_db_version "
                        + "where " + schemaname + ".c_repos_db_change.internal_version_no is null "
                        + "or (" + schemaname + ".c_repos_db_change.internal_version_no = " + schemaname + ".c_repos_db_version.internal_version_no "
                        +
                        // Assumption: c_repos_db_version.end_date was not reset to null after migrating changes past the in use version
                        "and applied_date > end_date)";
                }

                // The query is printed before it runs, so the exact SQL is visible if it fails.
                System.out.println( query );
                rs = stmt.executeQuery( query );
                System.out.println( "Following is the list of Packages, Procedures, Functions "
                                    + "and database changes which has been applied manually." );
                while ( rs.next() ) {
                    System.out.println( "    " + rs.getString( 1 ) );
                }
            } else {
                System.out.println( VersionMessageUtil.getMessage( "SIP-01605" ) );
            }
        } catch ( SQLException e ) {
            throw new BuildException( VersionMessageUtil.getMessage( "SIP-01603", new Object[] {e} ) );
        }
    }
}
