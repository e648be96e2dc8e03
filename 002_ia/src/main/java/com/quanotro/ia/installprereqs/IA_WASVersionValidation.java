/*
 * Installer rule form of the application server version check, accepting only hub and cleanse
 * server installs. evaluateRule adds the install directory and SIP.AS.HOME to the resource
 * properties, writes them to a file under /tmp, and runs WASVersionValidation. It returns true
 * when the check fails or throws, placing the exception text in SIP.ERROR.MESSAGE. It returns
 * false when the check passes, validation is switched off, or the install type is another one.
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
public class IA_WASVersionValidation extends CustomCodeRule  
{	
	private static Logger log = Logger.getLogger(IA_WASVersionValidation.class);

    
    public IA_WASVersionValidation()
    {
    }

    public static void main(String args[]) {
		IA_WASVersionValidation v=new IA_WASVersionValidation();
		v.evaluateRule();
	}
    
	/**
	 * Fixed path, replaced on each call; an error is logged and the rule goes on.
	 */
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
			// A switched-off check answers false, the same as a pass.
			return false;
		}

		PrereqValidation.setLoggerPropertyFile(ruleProxy.substitute("$USER_INSTALL_DIR$")+PrereqConstants.fileSep+PrereqConstants.CONFIG_DIR+PrereqConstants.fileSep+PrereqConstants.LOG4J_PREREQ_PROP_FILE,log);
		
		ruleProxy.setVariable("SIP.ERROR.MESSAGE", "Default message");
		log.debug("Evaluate rule for WebSphere version validation is being called...");

		Properties prop = ResourceProperties.getResourceProperties();
		
		boolean hubServerInstall=false;
		boolean cleanseServerInstall=false;
		// The install type only gates the rule here; the properties built below are the same for
		// hub and cleanse.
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
		
		saveProperties(prop);
		
		try {
			WASVersionValidation vval=new WASVersionValidation(prop);
			boolean ret=vval.validate();
			log.info("WebSphere Version validation " + (ret ? "passed." : "failed."));
			// Inverted, so a passing version yields false.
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
