/*
 * Installer custom action that records whether AddressDoctor 4 appears configured. After resetting
 * the shared result variables and pointing logging at the prereq log4j file, install sets
 * IS_AD4_CONFIGURED to "true" when the database-path installer variable holds non-blank text and
 * to "false" otherwise; uninstall does nothing.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import org.apache.log4j.Logger;

/**
 * IA_CheckForAD4
 * The purpose of this class is to provide a way 
 * to check if AddressDoctor 4 is already configured.
 * 
 */
public class IA_CheckForAD4 extends CustomCodeAction {
    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger(IA_CheckForAD4.class);

    public IA_CheckForAD4() {
        super();
    }

    /**
     * @see CustomCodeAction
     */
    @Override
    public String getInstallStatusMessage() {
        return "Running install part of AddressDoctor4 check...";
    }

    /**
     * @see CustomCodeAction
     */
    @Override
    public String getUninstallStatusMessage() {
        return "Running uninstall part of AddressDoctor4 check...";
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException {
        ip.setVariable("SIP.ERROR.MESSAGE", "Default message");
        ip.setVariable("SIP.RETURN.VALUE", "true");
        // Uses the config path without the deploy directory, whatever the install type.
        PrereqValidation.setLoggerPropertyFile(ip.substitute("$USER_INSTALL_DIR$") + PrereqConstants.fileSep + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep
            + PrereqConstants.LOG4J_PREREQ_PROP_FILE, log);
        log.debug("Custom code is being called which will check if AddressDoctor 4 is configured ...");
        
        String ad4propValue = ip.substitute("$cleanse.library.addressDoctor.property.AddressDoctor.DatabasePath$");
        // Null, empty or whitespace-only values count as not configured, so a value of "  " yields
        // "false".
        if(ad4propValue == null || ad4propValue.trim().length() == 0) {
            ip.setVariable("IS_AD4_CONFIGURED", "false");
            return;
        }
        
        ip.setVariable("IS_AD4_CONFIGURED", "true");

    }

    @Override
    public void uninstall(UninstallerProxy ip) throws InstallException {
        // nothing to do

    }

}
