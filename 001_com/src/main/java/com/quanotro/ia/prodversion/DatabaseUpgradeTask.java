/*
 * Holds the connection attributes that Ant sets on a database upgrade task and gives subclasses
 * shared database plumbing. Ant calls the setters first, then a subclass calls initTask to load
 * the product version numbers and setConnection to open the JDBC connection and its single
 * Statement. The query helpers all run through that shared stmt and leave their results in rs, so
 * they work only after setConnection. The two static helpers start an external process, echo its
 * standard output, wait for it to end and return its exit code.
 */
package com.quanotro.ia.prodversion;

import com.valmeto.mdm.jdbc.constants.SupportedAuthenticationKeys;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Description:
 *   Base class for the database upgrade tasks that record version
 *   information in the database. The following attributes are supported:
 *
 *	 dbtype: database type - oracle, db2 or mssql
 *	 connecturl: jdbc connection url
 *	 dbname: db2 database name
 *	 tnsname: oracle tnsname for connection
 *	 username: database connection username
 *	 password: database connection password
 *	 schemaname: schema name (oracle - user name / db2 - schema name)
 *	 kerberosPrincipal: kerberos principal for authentication; when not set, username/password authentication is used
 *	 kerberosKeytab: kerberos keytab
 *	 kerberosConf: kerberos conf
 *	 schematype: schema type - cmx_system or cmx_ors
 */

abstract public class DatabaseUpgradeTask extends Task implements ProdVersionConstants {

	/**
	 * Plain attribute values copied in by the Ant setters; only dbtype and the flags below are
	 * derived.
	 */
	protected String dbtype;
	protected String jdbcUrl;
	protected String tnsname;
	protected String dbname;
	protected String username;
	protected String password;
	protected String schemaname;
	/**
	 * Chosen in setConnection from kerberosPrincipal, not set directly by Ant.
	 */
	protected String authenticationMethod;
	protected String kerberosPrincipal;
	protected String kerberosKeytab;
	protected String kerberosConf;
	protected String kerberosJdbc;

	/**
	 * Set only by setDbtype and setSchemaType; when every flag in a group stays false,
	 * setConnection rejects the task.
	 */
	protected boolean isOracle = false;
	protected boolean isSQLServer = false;
	protected boolean isDB2 = false;
	protected boolean isCmxSystem = false;
	protected boolean isCmxOrs = false;
	protected boolean debug = false;

	/**
	 * Shared with subclasses; every query helper overwrites rs, so a result set does not outlive
	 * the next helper call.
	 */
	protected DatabaseConnection dbconn = null;
	protected Connection conn = null;
	protected Statement stmt = null;
	protected ResultSet rs = null;

	/**
	 * Filled by initTask from the resource properties and spliced into the SQL that subclasses
	 * build.
	 */
	protected String prodInternVer;
	protected String prodExternVer;

	/**
	 * SQL text spliced into queries: the Oracle and DB2 expressions join the catalog columns into
	 * one string such as "name - type", and the SQL Server text is a WHERE condition on object
	 * type codes.
	 */
	protected static String userObjectName = "object_name|| ' - ' || object_type";
	protected static String db2ObjectName = "routinename || ' - ' || routinetype || ' - ' || specificname";
	protected static String mssqlObjectTypes = "type in ('X','P', 'FN', 'IF', 'FS', 'TF', 'PC')";

	/**
	 * Matches without regard to case and stores a lower-case name, so "Oracle" gives dbtype
	 * "oracle" and isOracle true; any other value sets nothing.
	 */
	public void setDbtype(String db) {
		if (db.equalsIgnoreCase("oracle")) {
			this.dbtype = "oracle";
			this.isOracle = true;
		}
		if (db.equalsIgnoreCase("db2")) {
			this.dbtype = "db2";
			this.isDB2 = true;
		}
		if (db.equalsIgnoreCase("mssql")) {
			this.dbtype = "mssql";
			this.isSQLServer = true;
		}
	}

	public void setConnecturl(String url) {
		this.jdbcUrl = url;
	}

	public void setDbname(String dbname) {
		this.dbname = dbname;
	}

	public void setTnsname(String tnsname) {
		this.tnsname = tnsname;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSchemaname(String schemaname) {
		this.schemaname = schemaname;
	}
	
	public void setKerberosPrincipal(String kerberosPrincipal) {
		this.kerberosPrincipal = kerberosPrincipal;
	}

	public void setKerberosKeyTab(String kerberosKeytab) {
		this.kerberosKeytab = kerberosKeytab;
	}
	
	public void setKerberosConf(String kerberosConf) {
		this.kerberosConf = kerberosConf;
	}

	/**
	 * Matching is by case-sensitive substring, so "cmx_system" sets isCmxSystem, a value holding
	 * both words sets both flags, and "CMX_ORS" sets neither, which makes setConnection fail with
	 * SIP-01602.
	 */
	public void setSchemaType(String type) {
		if (type.indexOf("system") >= 0) {
			this.isCmxSystem = true;
		}
		if (type.indexOf("ors") >= 0) {
			this.isCmxOrs = true;
		}
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Must run before any subclass SQL that uses prodInternVer or prodExternVer.
	 */
	public void initTask() {
		Properties versionProp = ResourceProperties.getResourceProperties();
		prodInternVer = versionProp.getProperty(INTERNAL_VERSION_PROPERTIES_NAME);
		prodExternVer = versionProp.getProperty(EXTERNAL_VERSION_PROPERTIES_NAME);		
	}

	/**
	 * Checks the database type first (SIP-01601) and the schema type second (SIP-01602), then
	 * opens the connection for the flagged vendor. A non-empty Kerberos principal selects Kerberos
	 * authentication and anything else selects username and password. ProdVersionException keeps
	 * its own message, while SQLException is reported as SIP-01601 with the exception as argument.
	 */
	public void setConnection() {
		// check database type
		if (!this.isOracle && !this.isDB2 && !this.isSQLServer) {
			throw new BuildException(VersionMessageUtil.getMessage("SIP-01601"));
		}
		// check schema type
		if (!this.isCmxSystem && !this.isCmxOrs) {
			throw new BuildException(VersionMessageUtil.getMessage("SIP-01602"));
		}

		conn = null;
		dbconn = new DatabaseConnection();
		if(kerberosPrincipal != null && !kerberosPrincipal.isEmpty()) {
			authenticationMethod = SupportedAuthenticationKeys.INSTANCE.getKerberosKey();
		} else {
			authenticationMethod = SupportedAuthenticationKeys.INSTANCE.getUsernamePasswordKey();			
		}
		try {
			if (this.isOracle) {
				conn = dbconn.getOracleConnection(jdbcUrl, username, password, authenticationMethod, kerberosPrincipal, kerberosKeytab, kerberosConf);
			}
			if (this.isDB2) {
				conn = dbconn.getDB2Connection(jdbcUrl, username, password, authenticationMethod, kerberosPrincipal, kerberosKeytab, kerberosConf);
			}
			if (this.isSQLServer) {
				conn = dbconn.getSQLServerConnection(jdbcUrl, username, password, authenticationMethod, kerberosPrincipal, kerberosKeytab, kerberosConf);
			}
			// The type check above guarantees that one branch has set conn before the Statement is
			// created.
			stmt = conn.createStatement();
		} catch (ProdVersionException e) {
			throw new BuildException(e.getMessage());
		} catch (SQLException e) {
			throw new BuildException(VersionMessageUtil.getMessage(
					"SIP-01601", new Object[]{e}));
		}
	}

	/**
	 * Reestablish JDBC connection if its no longer open
	 * 
	 */
	public void resetConnection() {
		// Starts out true, so if isClosed throws, the finally block still reconnects before the
		// return in the catch takes effect.
		boolean isclosed = true;
		try {
			if (conn==null || conn.isClosed())
				isclosed = true;
			else
				isclosed = false;
		} catch (SQLException e) {
			return;
		} finally {
			if (isclosed) {
				System.out.println("Connection is closed. Resetting connection again...");
				setConnection();
			}
		}
	}

	/**
	 * Returns SQL expression text rather than a value, so the database evaluates the time inside
	 * each statement it is spliced into.
	 */
	protected String getCurrentDate() throws SQLException {
		if (this.isOracle)
			return "sysdate";
		else 
		if (this.isDB2)
			return "CURRENT TIMESTAMP";
		else
		if (this.isSQLServer)
			return "CURRENT_TIMESTAMP";
		else
			return "CURRENT_TIMESTAMP";
	}

	/**
	 * Oracle searches the connected user's tables, DB2 searches only the given schema
	 * (upper-cased), and SQL Server searches INFORMATION_SCHEMA; any returned row means the table
	 * exists.
	 */
	protected boolean doesVersionTableExist() throws SQLException {
		String query = null;
		if (this.isOracle)
			query = "select table_name from user_tables where table_name='"
					+ "C_REPOS_DB_VERSION'";
		if (this.isDB2)
			query = "select tabname from syscat.tables where tabname='"
					+ "C_REPOS_DB_VERSION' and tabschema=upper('" + schemaname
					+ "')";
		if (this.isSQLServer)
			query = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES " + 
						" where TABLE_NAME = 'C_REPOS_DB_VERSION'";
		
		System.out.println(query);
		rs = stmt.executeQuery(query);
		int count = 0;
		while (rs.next()) {
			count++;
		}
		if (count == 0)
			return false;
		else
			return true;

	}

    public static int run(String username, String pword, String fullConnString, String sqlfile, String workingdir) 
    {
        int exitValue = 0;
        
        try {

        	String password = pword;
        	
        	String cmd = "sqlplus "
    				+ username
    				+ "@"
    				+ fullConnString
    				+ " @"
    				+ sqlfile;
        	
        	System.out.println(cmd);
        	// For user "sys", in any case, " as sysdba" is appended to the password line.
        	if (username.equalsIgnoreCase("sys"))
        		password = pword + " as sysdba";
        	
        	Process pr = Runtime.getRuntime().exec(cmd, null, new File(workingdir));
        	
        	// send the password to sqlplus on its standard input
        	OutputStream os = pr.getOutputStream();
        	OutputStreamWriter osw = new OutputStreamWriter(os);
        	BufferedWriter bw = new BufferedWriter(osw);
           	bw.write(password,0,password.length());
           	bw.newLine();
           	bw.flush();
           	// Closing standard input ends sqlplus's input once the password line is sent.
           	bw.close();
           	
           	
        	InputStream is = pr.getInputStream();
        	InputStreamReader isr = new InputStreamReader(is);
        	BufferedReader br = new BufferedReader(isr);
        	String str;
        	
        	System.out.println("running sqlplus for " + sqlfile);        	
        	
        	//try to fetch output
           	while ((str=br.readLine())!= null) {
        		System.out.println(str);   		
           	}
           	is.close();
        	
        	System.out.println("Waiting starts.....");
            
            // If interrupted, the process is destroyed and the run counts as failed.
            try{
            	pr.waitFor();
            	exitValue = pr.exitValue();
            }catch(InterruptedException e){
               System.out.println(e);
               pr.destroy();
               exitValue = 1;
            }
    
            if (exitValue != 0) {
            	System.out.println("sqlplus ran " + sqlfile + ", but it failed ."); 
            }
            else{
            	System.out.println("sqlplus ran " + sqlfile + " successfully."); 
            }
         
        }
        catch(IOException e1) { 
        	System.err.println(e1); 
         	return 1;
        }
        
        
        return exitValue;
    }  
    
    /**
    *
    * Runs an execute for the provided file.
    * @return the exit value of the process, or 1 if it could not be run.
    */

   public static int runExec(String file)
   {
       int exitValue = 0;

       try {

           Process pr = Runtime.getRuntime().exec(file);

           InputStream is = pr.getInputStream();
           InputStreamReader isr = new InputStreamReader(is);
           BufferedReader br = new BufferedReader(isr);
           String str;

           System.out.println("running " + file);        	

           //try to fetch output
          	while ((str=br.readLine())!= null) {
       		System.out.println(str);
          	}
          	is.close();

       	System.out.println("Waiting starts.....");

        try{
           	pr.waitFor();
           	exitValue = pr.exitValue();
        }catch(InterruptedException e){
              System.out.println(e);
              pr.destroy();
              exitValue = 1;
           }

           if (exitValue != 0) {
           	System.out.println(file + " ran, but it failed ."); 
           }
           else{
           	System.out.println(file + " ran successfully."); 
           }

   }
       catch(IOException e1) { 
       	System.err.println(e1); 
        	return 1;
       }


       return exitValue;
   }  

}
