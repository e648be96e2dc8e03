/*
 * Installer rule that checks the application server's connection ports for hub and cleanse server
 * installs. evaluateRule fills the resource properties with the install home, the server home and
 * localhost. It also adds a server name and SOAP port whose source variables depend on the install
 * type. It saves these to /tmp, then runs WASSoapValidation, plus WASRmiValidation for hub
 * installs only. It returns true when any check fails or throws, and false when all pass,
 * validation is switched off, or the type is neither hub nor cleanse.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * InstallAnywhere custom code rule 
 * Description: WebSphere Rule
 */
public class IA_WASValidation extends CustomCodeRule  
{	
	private static Logger log = Logger.getLogger(IA_WASValidation.class);

    
    public IA_WASValidation()
    {
    }

    public static void main(String args[]) {
		IA_WASValidation v=new IA_WASValidation();
		v.evaluateRule();
	}
    
	private void saveProperties(Properties prop) {
		try (FileOutputStream out = new FileOutputStream("/tmp/ia_saveproperties.log")) {
			prop.store(out, "HEADER");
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
		log.debug("Evaluate rule for WebSphere validation is being called...");

		Properties prop = ResourceProperties.getResourceProperties();
		
		// Exactly one of these flags is true after the branch below, since any other type returns
		// early.
		boolean hubServerInstall=false;
		boolean cleanseServerInstall=false;
		String installType=ruleProxy.substitute("$SIP.INSTALL.TYPE$");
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
		
		prop.setProperty(PrereqConstants.SIP_HOME,ruleProxy.substitute("$USER_INSTALL_DIR$"));
		prop.setProperty(PrereqConstants.WAS_HOME,ruleProxy.substitute("$SIP.AS.HOME$"));
		String host="localhost";
		prop.setProperty(PrereqConstants.WAS_HOST,host);
		// Only hub installs set WAS_RMI_PORT, matching the RMI check that runs only for hub
		// installs.
		if(hubServerInstall) {
			prop.setProperty(PrereqConstants.WAS_SERVER_NAME,ruleProxy.substitute("$WEBSPHERE.AS.PORT_1$"));
			prop.setProperty(PrereqConstants.WAS_SOAP_PORT,ruleProxy.substitute("$WEBSPHERE.AS.PORT_3$"));
			prop.setProperty(PrereqConstants.WAS_RMI_PORT,ruleProxy.substitute("$WEBSPHERE.AS.PORT_2$"));
		} 
		// Cleanse installs set no RMI port here; prop holds one only if ResourceProperties already
		// supplied it.
		if(cleanseServerInstall) {
			prop.setProperty(PrereqConstants.WAS_SERVER_NAME,ruleProxy.substitute("$SIP.AS.SERVER$"));
			prop.setProperty(PrereqConstants.WAS_SOAP_PORT,ruleProxy.substitute("$SIP.WEBSPHERE.SOAP.PORT$"));
		}
			
		saveProperties(prop);
		
		try {
			WASSoapValidation soapVal=new WASSoapValidation(prop);
			// The SOAP check always runs first, and its result is kept while the RMI check runs.
			boolean ret=soapVal.validate();
			if(hubServerInstall) {
				WASRmiValidation rmiVal=new WASRmiValidation(prop);
				// rmiVal.validate() is evaluated before ret, so the RMI check still runs after a
				// SOAP failure; for example, SOAP false and RMI true gives false.
				ret=rmiVal.validate() && ret;
			}
			log.info("WebSphere validation " + (ret ? "passed." : "failed."));
			return !ret;
		}
		catch (InstallPrereqException e) {
			log.error("Catch exception .....");
			// If the SOAP check throws, the RMI check never runs; whichever check threw supplies
			// SIP.ERROR.MESSAGE.
			ruleProxy.setVariable("SIP.ERROR.MESSAGE",e.getMessage());
			log.error(e.getMessage());
			return true;
		}
	}
}
