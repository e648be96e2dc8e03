/*
 * Installer rule that checks the application server version over a remote connection, for hub and
 * cleanse server installs only. evaluateRule loads base properties from ResourceProperties and
 * adds localhost and the port from JBOSS.AS.PORT_1. It writes them to a file under /tmp and hands
 * them to RemoteJbossVersionValidation. The result is inverted: true means the check failed or
 * threw, and false means it passed, was switched off, or the install type is not handled. On an
 * exception, the message is copied into SIP.ERROR.MESSAGE.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * InstallAnywhere custom code rule 
 * Description: Jboss Rule
 */
public class IA_JbossValidation extends CustomCodeRule  
{	
	private static final Logger LOG = Logger.getLogger(IA_JbossValidation.class);

    
    public IA_JbossValidation()
    {
    }

    public static void main(String args[]) {
		IA_JbossValidation v=new IA_JbossValidation();
		v.evaluateRule();
	}
    
	/**
	 * Writes every property to a fixed path, replacing the file each call; an I/O failure is
	 * logged and ignored so the rule still runs.
	 */
	private void saveProperties(Properties prop) {
		try (FileOutputStream out = new FileOutputStream("/tmp/ia_saveproperties.LOG")) {
			prop.store(out, "HEADER");
		} catch (Exception e)
		{
			LOG.error(e);
		}
	}
	
	
	public boolean evaluateRule()
	{
		String envVal=ruleProxy.substitute("$QUANOTRO_INSTALL_PREREQ_VALIDATION$");
		if(envVal!=null && envVal.equalsIgnoreCase("false")) {
			// Switching validation off answers false, the same answer as a passed check.
			return false;
		}
		
		
		String userInstallDir=ruleProxy.substitute("$USER_INSTALL_DIR$");
		String logProperties=userInstallDir+PrereqConstants.fileSep+PrereqConstants.CONFIG_DIR+PrereqConstants.fileSep+PrereqConstants.LOG4J_PREREQ_PROP_FILE;
		PrereqValidation.setLoggerPropertyFile(logProperties,LOG);
		
		ruleProxy.setVariable("SIP.ERROR.MESSAGE", "Default message");
		LOG.debug("Evaluate rule for Jboss validation is being called...");

		Properties prop = ResourceProperties.getResourceProperties();
		
		String installType=ruleProxy.substitute("$SIP.INSTALL.TYPE$");
		// The comparison ignores case, so any casing of the two type names is accepted.
		if(installType.equalsIgnoreCase("HUB_SERVER_INSTALL")) {
			LOG.debug("Validation of HUB Server installation");
		} 
		else if(installType.equalsIgnoreCase("CLEANSE_SERVER_INSTALL")) {
			LOG.debug("Validation of Cleanse Server installation");
		}
		else {
			LOG.debug("The rule is not allowed to call from this install type...");
			return false;
		}
		
		String jbossPort=ruleProxy.substitute("$JBOSS.AS.PORT_1$");
		
		// The host is fixed to localhost; only the port comes from the installer.
		String host="localhost";
		prop.setProperty(PrereqConstants.JBOSS_HOST,host);
		prop.setProperty(PrereqConstants.JBOSS_PORT,jbossPort);
		
		saveProperties(prop);
		
		// protocol is only logged; it is not put into the properties given to the validator.
		String protocol=ruleProxy.substitute("$SIP.JBOSS.AS.PROTOCOL$");
		LOG.debug("Protocol for comunication with JBoss is ["+protocol+"]");
		
		JbossVersionValidation jbossVal=new RemoteJbossVersionValidation(prop);
		try {
			boolean valid=jbossVal.validate();
			LOG.info("Jboss Version validation " + (valid ? "passed." : "failed."));
			// Inverted, so a passed check yields false and a failed one yields true.
			return !valid;
		}
		catch (InstallPrereqException e) {
			LOG.error("Catch exception .....");
			ruleProxy.setVariable("SIP.ERROR.MESSAGE",e.getMessage());
			LOG.error(e.getMessage());
			return true;
		}
	}
}
