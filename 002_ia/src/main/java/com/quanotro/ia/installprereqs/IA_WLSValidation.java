/*
 * Installer rule that tests a connection to the application server for hub and cleanse server
 * installs. evaluateRule copies host, server, user name, password and base version from installer
 * variables into the resource properties. It adds a listen port whose source variable depends on
 * the install type, then writes a copy without the password to /tmp and runs
 * WLSConnectionValidation. It returns true when the check fails or throws, storing the exception
 * text in SIP.ERROR.MESSAGE. It returns false when the check passes, validation is switched off,
 * or the install type is not handled.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * InstallAnywhere custom code rule 
 * Description: WebLogic Rule
 */
public class IA_WLSValidation extends CustomCodeRule  
{	
	private static Logger log = Logger.getLogger(IA_WLSValidation.class);

    
    public IA_WLSValidation()
    {
    }

    public static void main(String args[]) {
		IA_WLSValidation v=new IA_WLSValidation();
		v.evaluateRule();
	}
    
	private void saveProperties(Properties prop) {
		try {
			// the dump must not contain the application server password
			Properties dump=new Properties();
			dump.putAll(prop);
			dump.remove(PrereqConstants.WLS_PASSWORD);
			// The stream is closed by try-with-resources; an I/O error falls to the outer catch
			// and is only logged.
			try (FileOutputStream out = new FileOutputStream("/tmp/ia_saveproperties.log")) {
				dump.store(out, "HEADER");
			}
		} catch (Exception e)
		{
			log.error(e);
		}
	}
	
	
	public boolean evaluateRule()
	{
		String envVal=ruleProxy.substitute("$QUANOTRO_INSTALL_PREREQ_VALIDATION$");
		if(envVal!=null && envVal.equalsIgnoreCase("false")) {
			return false;
		}
		
		PrereqValidation.setLoggerPropertyFile(ruleProxy.substitute("$USER_INSTALL_DIR$")+PrereqConstants.fileSep+PrereqConstants.CONFIG_DIR+PrereqConstants.fileSep+PrereqConstants.LOG4J_PREREQ_PROP_FILE,log);
		
		ruleProxy.setVariable("SIP.ERROR.MESSAGE", "Default message");
		log.debug("Evaluate rule for WebLogic validation is being called...");

		Properties prop = ResourceProperties.getResourceProperties();
		
		boolean hubServerInstall=false;
		boolean cleanseServerInstall=false;
		String installType=ruleProxy.substitute("$SIP.INSTALL.TYPE$");
		// Case is ignored, so any casing of the two type names is accepted.
		if(installType.equalsIgnoreCase("HUB_SERVER_INSTALL")) {
			hubServerInstall=true;
		} 
		else if(installType.equalsIgnoreCase("CLEANSE_SERVER_INSTALL")) {
			cleanseServerInstall=true;
		}
		else {
			log.debug("The rule is not allowed to call from this install type...");
			return false;
		}
		
		prop.setProperty(PrereqConstants.WLS_HOST,ruleProxy.substitute("$SIP.APPSERVER.HOST$"));
		prop.setProperty(PrereqConstants.WLS_SERVER,ruleProxy.substitute("$SIP.APPSERVER.SERVER$"));
		prop.setProperty(PrereqConstants.WLS_USERNAME,ruleProxy.substitute("$SIP.APPSERVER.USERNAME$"));
		// The password goes into prop for the validator; saveProperties leaves it out of the file.
		prop.setProperty(PrereqConstants.WLS_PASSWORD,ruleProxy.substitute("$SIP.APPSERVER.PASSWORD$"));
		prop.setProperty(PrereqConstants.WLS_BASE_VERSION,ruleProxy.substitute("$WLS.VERSION$"));
		// Exactly one of these two branches runs, since other types returned above, so
		// WLS_LISTEN_PORT is always set here.
		if(hubServerInstall) {
			prop.setProperty(PrereqConstants.WLS_LISTEN_PORT,ruleProxy.substitute("$WEBLOGIC.AS.PORT$"));
		} 
		if(cleanseServerInstall) {
			prop.setProperty(PrereqConstants.WLS_LISTEN_PORT,ruleProxy.substitute("$SIP.AS.PORT$"));
		}
		
		saveProperties(prop);
		
		try {
			WLSConnectionValidation wlsVal=new WLSConnectionValidation(prop);
			boolean ret=wlsVal.validate();
			log.info("WebLogic connection validation " + (ret ? "passed." : "failed."));
			// Inverted, so a working connection yields false.
			return !ret;
		}
		catch (InstallPrereqException e) {
			log.error("Catch exception .....");
			ruleProxy.setVariable("SIP.ERROR.MESSAGE",e.getMessage());
			log.error(e.getMessage());
			return true;
		}
	}
}
