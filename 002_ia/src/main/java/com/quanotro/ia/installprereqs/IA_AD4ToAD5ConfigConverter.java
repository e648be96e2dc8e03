/*
 * Rewrites the AddressDoctor settings in the installed cmxcleanse.properties during install. The
 * nine AddressDoctor 4 keys are first passed to PropertiesFile.removeProperties. Then the three
 * AddressDoctor 5 keys, filled from SIP installer variables, are passed to addProperties under a
 * comment header. Uninstall does nothing.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Removes the AddressDoctor 4 properties from cmxcleanse.properties and adds the AddressDoctor 5 properties
 * (SetConfigFile, ParametersFile and DefaultCorrectionType) taken from the installer variables.
 */
public class IA_AD4ToAD5ConfigConverter extends CustomCodeAction {

    private static Logger log = Logger.getLogger(IA_AD4ToAD5ConfigConverter.class);

    @Override
    public String getInstallStatusMessage() {
        return "Running install part of AddressDoctor 4 to AddressDoctor 5 converter...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Running uninstall part of AddressDoctor 4 to AddressDoctor 5 converter...";
    }

    @Override
    public void install(final InstallerProxy ip) throws InstallException {
        // Logging is configured from the prereq log4j file in the install config directory before
        // the first log call.
        PrereqValidation.setLoggerPropertyFile(
                ip.substitute("$USER_INSTALL_DIR$") + PrereqConstants.fileSep
                + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep + PrereqConstants.LOG4J_PREREQ_PROP_FILE, log);
        log.debug("Custom code is being called which will remove AddressDoctor 4 configurattion and "
                + "will add AddressDoctor 5 configuration ...");
        // The target is resources/cmxcleanse.properties under the install directory, joined with
        // the platform separator.
        String propFile = ip.substitute("$USER_INSTALL_DIR$") + PrereqConstants.fileSep
                + "resources" + PrereqConstants.fileSep + "cmxcleanse.properties";
        PropertiesFile propertiesFile = new PropertiesFile(propFile);
        List<String> list = new ArrayList<String>();
        // Remove AddressDoctor 4.0 properties
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.UnlockCode");
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.DatabasePath");
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.Optimization");
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.MemoryMB");
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.CorrectionType");
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.PreLoad.CERTIFIED.PRELOAD_PART");
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.PreLoad.CERTIFIED.PRELOAD_FULL");
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.PreLoad.CORRECTION_ONLY.PRELOAD_PART");
        list.add("cleanse.library.addressDoctor.property.AddressDoctor.PreLoad.CORRECTION_ONLY.PRELOAD_FULL");
        // Removal of the old keys is called before the new keys are added.
        propertiesFile.removeProperties(list);

        // add sip variables to cmxcleanse.properties
        Properties prop = new Properties();
        // Backslashes become forward slashes, so C:\AD5\SetConfig.xml is stored as
        // C:/AD5/SetConfig.xml. In the properties format a backslash starts an escape and would
        // otherwise be misread.
        prop.put("cleanse.library.addressDoctor.property.SetConfigFile", 
                 ip.substitute("$SIP.ADDRESSDOCTOR.SETCONFIGFILE$").replace('\\', '/'));
        prop.put("cleanse.library.addressDoctor.property.ParametersFile", 
                 ip.substitute("$SIP.ADDRESSDOCTOR.PARAMETERSFILE$").replace('\\', '/'));
        // The correction type is stored as entered, with no path conversion;
        // IA_AddressDoctorValidation checks it against the allowed names.
        prop.put("cleanse.library.addressDoctor.property.DefaultCorrectionType", ip.substitute("$SIP.ADDRESSDOCTOR.DEFAULTCORRECTIONTYPE$"));
        // This string is passed as the header of the added block.
        propertiesFile.addProperties("# Address Doctor Properties", prop);
    }

    @Override
    public void uninstall(final UninstallerProxy ip) throws InstallException {
    }
}
