/*
 * Installer action that checks the application server version for hub, cleanse and resource kit
 * installs. install sets SIP.ERROR.MESSAGE and SIP.RETURN.VALUE to passing defaults. It returns
 * early when validation is switched off or the install type is not handled. Otherwise it runs
 * WASVersionValidation with the install home and server home added to the resource properties. A
 * false result or an exception sets SIP.RETURN.VALUE to false, but only an exception replaces the
 * message.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * InstallAnywhere custom code action 
 */
public class IA_WASVersion extends CustomCodeAction
{
	private static Logger log = Logger.getLogger(IA_WASVersion.class);
	
	/**
	 * Set by install according to SIP.INSTALL.TYPE; install sets them but never clears them.
	 */
	private boolean hubServerInstall=false;
	private boolean cleanseServerInstall=false;
	private boolean sampleInstall=false;

    
    public IA_WASVersion()
    {
    }

	public void install(InstallerProxy ip)
	{
		ip.setVariable("SIP.ERROR.MESSAGE", "Default message");
		ip.setVariable("SIP.RETURN.VALUE", "true");
		
		String envVal=ip.substitute("$QUANOTRO_INSTALL_PREREQ_VALIDATION$");
		if(envVal!=null && envVal.equalsIgnoreCase("false")) {
			return;
		}

		PrereqValidation.setLoggerPropertyFile(ip.substitute("$USER_INSTALL_DIR$")+PrereqConstants.fileSep+PrereqConstants.CONFIG_DIR+PrereqConstants.fileSep+PrereqConstants.LOG4J_PREREQ_PROP_FILE,log);
		
		log.debug("Custom code for WebSphere version validation is being called...");

		Properties prop = ResourceProperties.getResourceProperties();
		
		String installType=ip.substitute("$SIP.INSTALL.TYPE$");
		if(installType.equalsIgnoreCase("HUB_SERVER_INSTALL")) {
			hubServerInstall=true;
		} else if(installType.equalsIgnoreCase("CLEANSE_SERVER_INSTALL")) {
			cleanseServerInstall=true;
		} else if(installType.equalsIgnoreCase(PrereqConstants.RESOURCE_KIT_INSTALL_TYPE)) {
			sampleInstall=true;
		} else {
			log.debug("The rule is not allowed to call from this install type...");
			// An unhandled type leaves SIP.RETURN.VALUE at its default "true".
			return;
		}
		// Both values are read from the installer on each call; WASVersionValidation gets them
		// only through prop.
		prop.setProperty(PrereqConstants.SIP_HOME,ip.substitute("$USER_INSTALL_DIR$"));
		prop.setProperty(PrereqConstants.WAS_HOME,ip.substitute("$SIP.AS.HOME$"));
		
		boolean ret;
		try {
			WASVersionValidation vval=new WASVersionValidation(prop);
			ret=vval.validate();
			log.info("WebSphere Version validation " + (ret ? "passed." : "failed."));
			if(!ret) {
				// A false result leaves SIP.ERROR.MESSAGE at "Default message"; only the catch
				// below replaces it.
				ip.setVariable("SIP.RETURN.VALUE","false");
			}
		}
		catch (InstallPrereqException e) {
			log.error("Catch exception .....");
			ip.setVariable("SIP.ERROR.MESSAGE",e.getMessage());
			log.error(e.getMessage());
			ip.setVariable("SIP.RETURN.VALUE","false");
		}
	}

	public void uninstall(UninstallerProxy up)
	{
	}

	public String getInstallStatusMessage()
	{
		return "Executing install for WAS Version custom code...";
	}

	public String getUninstallStatusMessage()
	{
		return "Executing uninstall for WAS Version custom code...";
	}
}
