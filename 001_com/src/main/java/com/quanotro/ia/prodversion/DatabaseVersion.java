/*
 * Loads every row of C_REPOS_DB_VERSION into the inherited versionList and decides whether a given
 * version may be installed over them. The constructor picks the vendor, and init must run before
 * compatibilityCheck, because init fills the list the check reads. compatibilityCheck returns null
 * to allow the install, or a formatted message that names the conflicting recorded version.
 */
package com.quanotro.ia.prodversion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Description:
 *   Database Version class reads the versions recorded in the
 *   table c_repos_db_version in the database
 */

public class DatabaseVersion extends ProductVersion
implements ProdVersionConstants
{
	private static Logger log = Logger.getLogger(DatabaseVersion.class);
	private Connection conn;
	private boolean isOracle;
	private boolean isDB2;
	private boolean isSQLServer;

	/**
	 * Case-insensitive; an unknown name sets no flag, so init then runs an empty query string.
	 */
	public DatabaseVersion(String db) {
		if (db.equalsIgnoreCase("oracle"))
			this.isOracle = true;
		if (db.equalsIgnoreCase("db2"))
			this.isDB2 = true;
		if (db.equalsIgnoreCase("mssql"))
			this.isSQLServer = true;
	}

	public void init(Connection c, String schemaname)
	throws SQLException,
	ProdVersionException{
		conn = c;
		log.info("Instantiating Database version class...");
		String query = "";
		if (this.isOracle)
			query = "select table_name from user_tables where table_name='"
				+ "C_REPOS_DB_VERSION'";
		if (this.isDB2)
			query = "select tabname from syscat.tables where tabname='"
				+ "C_REPOS_DB_VERSION' and tabschema=upper('" + schemaname
				+ "')";
		if (this.isSQLServer)
			query = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES "
				+ " where TABLE_NAME = 'C_REPOS_DB_VERSION'";

		System.out.println(query);
		Statement stmt = c.createStatement();
		ResultSet rs = stmt.executeQuery(query);
		int count = 0;
		while (rs.next()) {
			count++;
		}
		if (count == 0)
			throw new ProdVersionException("SIP-01605");

		query = "";
		// Oracle and DB2 turn the dates into text in SQL, while SQL Server leaves the conversion
		// to getString.
		if (this.isOracle)
			query = "select internal_version_no, release_name, install_status_str, "
				+ "to_char(start_date,'DD MON YYYY HH24:mi:ss'), to_char(end_date,'DD MON YYYY HH24:mi:ss') "
				+ "from c_repos_db_version";
		if (this.isDB2)
			query = "select internal_version_no, release_name, install_status_str, "
				+ "char(start_date), char(end_date) "
				+ "from "
				+ schemaname
				+ "."
				+ "c_repos_db_version";
		if (this.isSQLServer)
			query = "select internal_version_no, release_name, install_status_str, "
				+ " start_date, end_date "
				+ "from c_repos_db_version";

		System.out.println(query);
		log.debug(query);
		rs = stmt.executeQuery(query);
		// Replaced on each init; each row becomes a Hashtable keyed by the version constants, with
		// both name keys set to the schema name.
		versionList = new Vector<>();
		while (rs.next()) {
			Hashtable htable = new Hashtable();
			htable.put(INTERNAL_VERSION, rs.getString(1));
			htable.put(EXTERNAL_VERSION, rs.getString(2));
			htable.put(INSTALL_STATUS, rs.getString(3));
			htable.put(START_INSTALL_TIME, rs.getString(4));
			htable.put(END_INSTALL_TIME, rs.getString(5));
			htable.put(EXTERNAL_NAME, schemaname);
			htable.put(INTERNAL_NAME, schemaname);
			versionList.add(htable);
		}
	}

	/**
	 *
	 * @param version internal version number
	 * @param exVersion external version number
	 * @return null if no errors or error message.
	 */
	public String compatibilityCheck(String version, String exVersion) {
		log.info("compatibility check: version - " + exVersion + " / " + version);
		System.out.println("compatibility check: version - " + exVersion + " / " + version);
		// With no recorded versions there is nothing to conflict with, so any version passes.
		if ((versionList == null) || (versionList.size() == 0))
			return null;
		else {
			Hashtable htable = searchVersion(version);
			if (htable != null){
				String status = (String) htable.get(INSTALL_STATUS);
				// A version already recorded with VERIFIED_STATUS is rejected as SIP-01604.
				if (status != null && status.equals(VERIFIED_STATUS))
					return VersionMessageUtil.getMessage("SIP-01604", new Object[]{exVersion});
			}
			// check version
			VersionNumber verNum = new VersionNumber(version);
			// Hotfix versions use compareHotFix and must match the highest recorded row; other
			// versions use compare and need only not be lower than any row.
			if (verNum.isHotFix()) {
				VersionNumber highestVersionNum = null;
				String highestVersion = null;
				for (int i=0; i<versionList.size(); i++) {
					Hashtable h = (Hashtable)versionList.get(i);
					String existingVer = (String)h.get(INTERNAL_VERSION);
					String existingExVer = (String)h.get(EXTERNAL_VERSION);
					VersionNumber existingVerNum = new VersionNumber(existingVer);
					log.debug("Database Hotfix version compare - " + version + " verses " + existingVer);
					// Any recorded row that compares higher than the requested hotfix gives
					// SIP-01611 at once.
					if (verNum.compareHotFix(existingVerNum) < 0) {
						return VersionMessageUtil.getMessage("SIP-01611", new Object[]{exVersion, existingExVer});
					} else {
						// i == 0 seeds the maximum, so highestVersionNum is never dereferenced
						// while null; the list is non-empty here, so it is set by the end of the
						// loop.
						if ((i==0) || (highestVersionNum.compareHotFix(existingVerNum) < 0)) {
							highestVersionNum = existingVerNum;
							highestVersion = existingExVer;
						}
					}
				}
				// No row compared higher, so the highest row is at most the requested version; the
				// hotfix passes only when the two compare equal, and otherwise SIP-01612 names the
				// highest row.
				if (highestVersionNum.compareHotFix(verNum) != 0) {
					return VersionMessageUtil.getMessage("SIP-01612", new Object[]{exVersion, highestVersion});
				} 
			} else {
				for (int i=0; i<versionList.size(); i++) {
					Hashtable h = (Hashtable)versionList.get(i);
					String existingVer = (String)h.get(INTERNAL_VERSION);
					String existingExVer = (String)h.get(EXTERNAL_VERSION);
					VersionNumber existingVerNum = new VersionNumber(existingVer);
					log.debug("Database upgrade version compare - " + version + " verses " + existingVer);
					// For a non-hotfix version, the first recorded row that compares higher gives
					// SIP-01610.
					if (verNum.compare(existingVerNum) < 0) {
						return VersionMessageUtil.getMessage("SIP-01610", new Object[]{exVersion, existingExVer});
					}
				}				
			}					
		}
		return null;
	}
}
