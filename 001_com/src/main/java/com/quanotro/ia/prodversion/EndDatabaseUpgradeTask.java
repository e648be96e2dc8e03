/*
 * Closes a database upgrade by recording, in the repository tables, what changed since the upgrade
 * started. execute calls initTask and setConnection, requires the version table, and reads the
 * start date of the current internal version as a database date expression. That date and the
 * current time bound a window: change rows applied in it are stamped with the version, and every
 * routine modified in it is re-recorded in C_REPOS_DB_CHANGE. Finally the version row is set to
 * installed and then to verified, each time with a fresh end date.
 */
package com.quanotro.ia.prodversion;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;

/**
 * Description:
 *   Task class is for recording a upgrade version to the
 *   table c_repos_db_version in the database and also record the new/updated 
 *   store procedures to the table c_repos_db_change. 
 */

public class EndDatabaseUpgradeTask extends DatabaseUpgradeTask
implements ProdVersionConstants 
{

	/**
	 * Search the start install date for the internal version in the database
	 * @return the start date as a database date expression
	 * @throws SQLException
	 */
	private String getStartDate()
	throws SQLException
	{
		// Reads start_date as text for prodInternVer and fails with a BuildException when no row
		// or no date exists. It then wraps the text back into a date expression: Oracle to_date
		// with the same format mask, DB2 timestamp(), and SQL Server a quoted literal.
		String query = null;
		if (this.isOracle)
			query = "select to_char(start_date,'DD MON YYYY HH24:mi:ss') "
				+ " from c_repos_db_version where internal_version_no = '"
				+ this.prodInternVer + "'";
		if (this.isDB2)
			query = "select char(start_date) from " + schemaname + "."
				+ "c_repos_db_version "
				+ " where internal_version_no = '"
				+ this.prodInternVer + "'";
		if (this.isSQLServer)
			query = "SELECT CAST(START_DATE AS VARCHAR) "
				+ " FROM C_REPOS_DB_VERSION WHERE INTERNAL_VERSION_NO = '"
				+ this.prodInternVer + "'";
		System.out.println(query);
		rs = stmt.executeQuery(query);
		String startdate = null;
		if (rs.next()) 
			startdate = rs.getString(1);
		if (startdate == null)
			throw new BuildException("No entry of start install for " 
					+ this.prodExternVer + " - " + this.prodInternVer
					+ " found in the database." 
					+ " ant custom task 'StartDatabaseTask' should be called before calling this task."); 
		System.out.println("start install date for " + this.prodInternVer + " is "+ startdate);
		// turn the start date back into a date expression for the database
		if (this.isOracle) 
			return "to_date('" + startdate + "', 'DD MON YYYY HH24:mi:ss')";
		if (this.isDB2) 
			return "timestamp('" + startdate + "')";
		if (this.isSQLServer) 
			return "'" + startdate + "'";
		// Not reached in practice, since setConnection has already required a vendor flag.
		return "";
	}

	/**
	 * run the task
	 */
	public void execute() 
	throws BuildException
	{
		boolean doesVersionTableExist = true;
		String sqlFile = null;
		String query = null;
		String updateStmt = null;

		this.initTask();
		// try to establish JDBC connection
		this.setConnection();
		try {

			// check if version table exists

			if (!doesVersionTableExist()) {
				System.out.println("Version table c_repos_db_version does NOT exist.");
				throw new BuildException("ant custom task 'StartDatabaseTask' should be called before calling this task.");
			}
			System.out.println("Version table c_repos_db_version exists.");

			String startdate = getStartDate();
			String currentdate = getCurrentDate();
			// Added to table names on Oracle and DB2; the SQL Server statements use unqualified
			// names.
			String schemaPrefix = this.schemaname + ".";
			
			System.out.println("Updating c_repos_db_change with internal_version_no to " + this.prodExternVer); 
			updateStmt = "UPDATE ";
			if (!this.isSQLServer) updateStmt += schemaPrefix;
			// Both window bounds are SQL expressions evaluated by the database, not Java values.
			updateStmt += "C_REPOS_DB_CHANGE SET INTERNAL_VERSION_NO" 
				+ " = '" + this.prodInternVer + "' "
				+ "WHERE APPLIED_DATE >= " + startdate + " "
				+ "AND APPLIED_DATE <= " + currentdate;
			System.out.println(updateStmt);
			stmt.executeUpdate(updateStmt);

			// search for all new/updated store procedures
			System.out.println("Updating c_repos_db_change with new/updated store procedures with "
					+ this.prodExternVer + "\n");
			// The Oracle query reads the connected user's objects; "PACKAGE%" matches every object
			// type that starts with PACKAGE.
			if (this.isOracle)
				query = "select " + userObjectName + " from user_objects "
					+ " where last_ddl_time >= " + startdate
					+ " and last_ddl_time <= " + currentdate
					+ " and (object_type like 'PROCEDURE' or object_type like 'FUNCTION' or object_type like 'PACKAGE%')";
			if (this.isDB2)
				query = "select " + db2ObjectName
					+ " from syscat.routines "
					+ " where last_regen_time >= " + startdate
					+ " and last_regen_time <= " + currentdate
					+ " and routineschema = upper('" + this.schemaname + "')";
			if (this.isSQLServer)
				// procedure and function object types
				query = "select name from sys.all_objects "
					+ "where " + mssqlObjectTypes + " "
					+ " and modify_date >= CAST(" + startdate + " as datetime2)"
					+ " and modify_date <= " + currentdate;

			System.out.println(query);
			rs = stmt.executeQuery(query);
			// Names are collected before the updates start, because running another statement on
			// the same Statement closes the open result set.
			ArrayList al = new ArrayList();
			while (rs.next()) { 
				String name =  rs.getString(1);
				System.out.println("New or updated store procs - "+ name);
				al.add(name);
			}
			for (int i = 0; i < al.size(); i++) {
				String name = (String)al.get(i);
				// escape quotes so the name is a valid SQL string literal
				String sqlName = String.valueOf(name).replace("'", "''");
				// The delete before the insert leaves one change row per routine name, even when a
				// routine was recorded before.
				updateStmt = "DELETE FROM ";
				if (!this.isSQLServer) updateStmt += schemaPrefix;
				updateStmt += "C_REPOS_DB_CHANGE WHERE DB_CHANGE_SCRIPT_NAME"
					+ " = '" + sqlName + "'";
				System.out.println(updateStmt);
				stmt.executeUpdate(updateStmt);
				updateStmt = "INSERT INTO ";
				if (!this.isSQLServer) updateStmt += schemaPrefix;
				updateStmt += "C_REPOS_DB_CHANGE ("
					+ "DB_CHANGE_SCRIPT_NAME, "
					+ "CREATE_DATE, "
					+ "SCRIPT_TYPE_STR, "
					+ "APPLIED_DATE, "
					+ "STATUS_STR, "
					+ "INTERNAL_VERSION_NO)"
					+ " VALUES ("
					+ "'" + sqlName + "', "
					+ currentdate + ", "
					+ "'OBJ', " 
					+ currentdate + ", "
					+ "'OK', "  
					+ "'" + this.prodInternVer + "')";
				System.out.println(updateStmt + "\n");
				stmt.executeUpdate(updateStmt);
			}

			// update version table
			currentdate = getCurrentDate();
			updateStmt = "UPDATE ";
			if (!this.isSQLServer) updateStmt += schemaPrefix;
			updateStmt += "C_REPOS_DB_VERSION "
				+ "SET INSTALL_STATUS_STR = 'installed', "
				+ "END_DATE = " + currentdate + " "
				+ "WHERE INTERNAL_VERSION_NO = '" + this.prodInternVer + "'";
			System.out.println(updateStmt);
			stmt.executeUpdate(updateStmt);

			//current date
			currentdate = getCurrentDate();
			updateStmt = "UPDATE ";
			if (!this.isSQLServer) updateStmt += schemaPrefix;
			updateStmt += "C_REPOS_DB_VERSION SET "
				+ "INSTALL_STATUS_STR = 'verified', "
				+ "END_DATE = " + currentdate + " "
				+ "WHERE INTERNAL_VERSION_NO = '" + this.prodInternVer + "'";
			System.out.println(updateStmt);
			stmt.executeUpdate(updateStmt);

		} catch (SQLException e) {
			throw new BuildException(VersionMessageUtil.getMessage(
					"SIP-01603", new Object[]{e}));
		}
	}
}
