/*
 * Checks the database prerequisites as an installer custom action and reports results through
 * installer variables, not a return value. install sets each message/return pair to "Default
 * message" and "true". It then opens one DBConnection from properties built by IASipDatabaseUtil
 * and hands that same connection first to the version check, then to the schema and cmx-system
 * checks. A connection failure stops at once with SIP.RETURN.VALUE set to false. Later failures
 * set only their own RETURN.VALUE variable, and the connection is closed after the last group.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Properties;

import org.apache.log4j.Logger;

public class IA_Database  extends CustomCodeAction  
{	
	private static final Logger LOG = Logger.getLogger(IA_Database.class);

    
    public IA_Database()
    {
    }

	public void install(InstallerProxy ip)
	{
		// Defaults are set before the skip check, so a skipped run still leaves these variables
		// reading as passed.
		ip.setVariable("SIP.ERROR.MESSAGE", "Default message");
		ip.setVariable("SIP.RETURN.VALUE", "true");
		
		String envVal=ip.substitute("$QUANOTRO_INSTALL_PREREQ_VALIDATION$");
		// Setting QUANOTRO_INSTALL_PREREQ_VALIDATION to "false" (any case) skips every check.
		if(envVal!=null && envVal.equalsIgnoreCase("false")) {
			return;
		}

		String userInstallDir=ip.substitute("$USER_INSTALL_DIR$");
		String logProperties=userInstallDir+PrereqConstants.fileSep+PrereqConstants.CONFIG_DIR+PrereqConstants.fileSep+PrereqConstants.LOG4J_PREREQ_PROP_FILE;
		PrereqValidation.setLoggerPropertyFile(logProperties,LOG);
		
		LOG.debug("Custom code for database validation is being called...");
		
		IASipDatabaseUtil sdu=new IASipDatabaseUtil();
		// This one Properties object feeds both the connection and every validator below.
		Properties prop=sdu.populatePropertiesToConnect(ip);
		
		DBConnection dbconn=null;
		boolean ret = true;
		try {
			// Any exception here, including one from the constructor, sets ret to false, which
			// takes the early exit below.
			dbconn = new DBConnection(prop);
			dbconn.getConnection();
			LOG.info("Database connection validation passed.");
		}
		catch (Exception e) {
			LOG.error("Catch exception .....");
			ip.setVariable("SIP.ERROR.MESSAGE",e.getMessage());
			LOG.error(e.getMessage());
			ret = false;
		}
		if(!ret) {
			if(dbconn != null) {
				dbconn.closeConnection();
			}
			ip.setVariable("SIP.RETURN.VALUE", "false");
			return;
		}

		// This pair is initialised only once a connection exists, so after the early exit these
		// variables keep whatever value they had before.
		ip.setVariable("SIP.DB_VERSION.ERROR.MESSAGE", "Default message");
		ip.setVariable("SIP.DB_VERSION.RETURN.VALUE", "true");
		try {
			DBVersionValidation dbVer = new DBVersionValidation(prop);
			dbVer.setDBConn(dbconn);
			ret = dbVer.validate();
			LOG.info("Database version and schema validation " + (ret ? "passed." : "failed."));
		}
		catch (InstallPrereqException e) {
			LOG.error("Catch exception .....");
			ip.setVariable("SIP.DB_VERSION.ERROR.MESSAGE",e.getMessage());
			LOG.error(e.getMessage());
			ret = false;
		}
		if(!ret) {
			ip.setVariable("SIP.DB_VERSION.RETURN.VALUE", "false");
		}

		ip.setVariable("SIP.CMX_SYSTEM.ERROR.MESSAGE", "Default message");
		ip.setVariable("SIP.CMX_SYSTEM.RETURN.VALUE", "true");
		try {
			DBSchemaValidation schVal = new DBSchemaValidation(prop);
			schVal.setDBConn(dbconn);
			ret = schVal.validate();
			
			DBCmxSystemValidation cmxSysVal = new DBCmxSystemValidation(prop);
			cmxSysVal.setDBConn(dbconn);
			// cmxSysVal.validate() is evaluated before ret, so the cmx-system check runs even
			// after a schema failure; for example, schema false and cmx true gives false.
			ret = cmxSysVal.validate() && ret;
			LOG.info("Database cmx system validation " + (ret ? "passed." : "failed."));
		}
		catch (InstallPrereqException e) {
			LOG.error("Catch exception .....");
			ip.setVariable("SIP.CMX_SYSTEM.ERROR.MESSAGE",e.getMessage());
			LOG.error(e);
			ret = false;
		}
		finally {
			// This runs whether or not a check threw; dbconn is non-null here because the failure
			// path above already returned.
			dbconn.closeConnection();
		}		
		if(!ret) {
			ip.setVariable("SIP.CMX_SYSTEM.RETURN.VALUE", "false");
		}

	}

	public void uninstall(UninstallerProxy up)
	{
	}

	public String getInstallStatusMessage()
	{
		return "Executing install for Database custom code...";
	}

	public String getUninstallStatusMessage()
	{
		return "Executing uninstall for Database custom code...";
	}


}
