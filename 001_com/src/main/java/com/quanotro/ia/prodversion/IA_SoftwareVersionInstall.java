/*
 * Installer custom action that records a component's install status in a versionInfo.xml file
 * under the install directory. It reads the status and install type from installer variables,
 * accepts the status only if it matches InstStatusList, and maps the install type to component
 * names. It then adds a status entry with the product version numbers from the resource
 * properties. Uninstall does nothing.
 */
package com.quanotro.ia.prodversion;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Description:
 *   Custom action class to record a version status to the
 *   versionInfo.xml file.
 */

public class IA_SoftwareVersionInstall extends CustomCodeAction
implements ProdVersionConstants
{
	private static Logger log = Logger.getLogger(IA_SoftwareVersionInstall.class);

	public void install(InstallerProxy ip) {
		log.debug("Custom code for software version install is being called...");

		String status = ip.substitute("$SIP.INSTALL.STATUS$");
		String instStatus = null;
		String installType = ip.substitute("$SIP.INSTALL.TYPE$");
		
		boolean isResourceKitInstall = false;

		// check status
		for (int i=0; i<InstStatusList.length; i++) {
			// The match ignores case but stores the list's own spelling; an unmatched status is
			// logged and nothing is written.
			if (status.equalsIgnoreCase(InstStatusList[i])) {
				instStatus = InstStatusList[i];
				break;
			}
		}
		if (instStatus == null) {
			log.error("status " + status + " is not allowed.");
			return;
		}

		//check install type
		if (installType.equals(RESOURCE_KIT_INSTALL_TYPE))
			isResourceKitInstall = true;
		
		// Index 0 holds the internal component name and index 1 the external name; an unsupported
		// type returns null and ends the action.
		String[] component = ProductVersion.getComponent(installType);
		if (component == null) {
			log.error("Install Type " + installType + " is not supported.");
			return;
		}

		// get versionInfo.xml file
		String versionFile = ip.substitute("$USER_INSTALL_DIR$") + fileSep
			+ versionInfoDir + fileSep + versionInfoFile;
		
		if (isResourceKitInstall)
			versionFile = ip.substitute("$USER_INSTALL_DIR$") + fileSep
				+ deployDir + fileSep + versionInfoDir + fileSep + versionInfoFile;

		// get internal version number and external product name 
		// from the resource properties
		Properties versionProp = ResourceProperties.getResourceProperties();
		String prodInternVer = versionProp.getProperty(INTERNAL_VERSION_PROPERTIES_NAME);
		String prodExternVer = versionProp.getProperty(EXTERNAL_VERSION_PROPERTIES_NAME);

		log.info("Internal Version Number - " + prodInternVer);
		log.info("External Product Name - " + prodExternVer);
		log.info("Version file - " + versionFile);
		log.info("Component internal name - " + component[0] 
		                            + ", external name - " + component[1] 
		                            + ", install status - " + instStatus);

		// add install status into the versionInfo file
		SoftwareVersion sv = new SoftwareVersion(versionFile);
		// Adds the entry, then prints the resulting version information.
		sv.addVersionStatus(component[0],
				component[1],
				prodInternVer,
				prodExternVer,
				instStatus);
		sv.printVersionInfo();
		
	}

	public void uninstall(UninstallerProxy up) {
	}

	public String getInstallStatusMessage() {
		return "Executing install custom code ...";
	}

	public String getUninstallStatusMessage() {
		return "Executing uninstall custom code ...";
	}
}
