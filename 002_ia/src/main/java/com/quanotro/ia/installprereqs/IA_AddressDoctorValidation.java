/*
 * Checks the AddressDoctor 5 settings entered in the installer and reports the result in
 * SIP.RETURN.VALUE and SIP.ERROR.MESSAGE. After the skip switch, the SetConfig and Parameters
 * files are checked on disk unless they equal the bundled defaults. The default correction type is
 * then checked against six names. Each failure logs a warning, stores a SIP-0133x message from
 * PrereqMessageUtil and returns at once, so only the first problem is reported.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Validates AddressDoctor properties.
 */
public class IA_AddressDoctorValidation extends CustomCodeAction {

    private static Logger log = Logger.getLogger(IA_AddressDoctorValidation.class);

    @Override
    public void install(final InstallerProxy ip) {
        // Message and result are set before the skip test, so a skipped check reports a pass with
        // the default message.
        ip.setVariable("SIP.ERROR.MESSAGE", "Default message");
        ip.setVariable("SIP.RETURN.VALUE", "true"); // initialize as a Pass before starting the custom code
        // Skipping happens before logging is configured, so a skipped run writes nothing to the
        // prereq log.
        String envVal = ip.substitute("$QUANOTRO_INSTALL_PREREQ_VALIDATION$");
        if (envVal != null && envVal.equalsIgnoreCase("false")) {
            return;
        }
        PrereqValidation.setLoggerPropertyFile(
                ip.substitute("$USER_INSTALL_DIR$") + PrereqConstants.fileSep
                + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep + PrereqConstants.LOG4J_PREREQ_PROP_FILE, log);
        log.debug("Custom code for Address Doctor validation is being called...");
        // The default folder is resources/AddressDoctor/5 under the install directory, with a
        // trailing separator so file names can be appended.
        String addressDoctorDir = ip.substitute("$USER_INSTALL_DIR$") + PrereqConstants.fileSep
                + "resources" + PrereqConstants.fileSep + "AddressDoctor" + PrereqConstants.fileSep + "5" + PrereqConstants.fileSep;
        String defaultConfigFile = addressDoctorDir + "SetConfig.xml";
        String defaultParametersFile = addressDoctorDir + "Parameters.xml";
        String configFile = ip.substitute("$SIP.ADDRESSDOCTOR.SETCONFIGFILE$");
        // The value is trimmed so that stray spaces around a typed path do not defeat the
        // default-path comparison or the file lookup.
        if (configFile != null) {
            configFile = configFile.trim();
        }
        String parametersFile = ip.substitute("$SIP.ADDRESSDOCTOR.PARAMETERSFILE$");
        if (parametersFile != null) {
            parametersFile = parametersFile.trim();
        }
        // From here on every early return leaves the result false; only the last line sets it back
        // to true.
        ip.setVariable("SIP.RETURN.VALUE", "false"); // assume a failure until all checks have passed
        // check if SetCongifFile exists
        if (!configFile.equals(defaultConfigFile)) {
            File file = new File(configFile);
            if (!file.exists()) {
                log.warn(configFile + " doesn't exist.");
                ip.setVariable("SIP.ERROR.MESSAGE", PrereqMessageUtil.getMessage("SIP-01333", new Object[] { configFile }));
                return;
            } else if (!file.isFile()) {
                log.warn(configFile + " is not a file.");
                ip.setVariable("SIP.ERROR.MESSAGE", PrereqMessageUtil.getMessage("SIP-01334", new Object[] { configFile }));
                return;
            }
        }
        // check if ParametersFile exists
        if (!parametersFile.equals(defaultParametersFile)) {
            File file = new File(parametersFile);
            if (!file.exists()) {
                log.warn(parametersFile + " doesn't exist.");
                ip.setVariable("SIP.ERROR.MESSAGE", PrereqMessageUtil.getMessage("SIP-01335", new Object[] { parametersFile }));
                return;
            } else if (!file.isFile()) {
                log.warn(parametersFile + " is not a file.");
                ip.setVariable("SIP.ERROR.MESSAGE", PrereqMessageUtil.getMessage("SIP-01336", new Object[] { parametersFile }));
                return;
            }
        }
        // check Default Correction Type
        String correctionType = ip.substitute("$SIP.ADDRESSDOCTOR.DEFAULTCORRECTIONTYPE$");
        // Unlike the file paths, the correction type gets an explicit null check, reported as
        // SIP-01337.
        if (correctionType == null) {
            log.warn("AddressDoctor Correction Type value is null.");
            ip.setVariable("SIP.ERROR.MESSAGE", PrereqMessageUtil.getMessage("SIP-01337"));
            return;
        } else {
            correctionType = correctionType.trim();
            // The match is case-sensitive after trimming: ' CORRECT_ONLY ' passes, while
            // correct_only fails with SIP-01338.
            if (!("PARAMETERS_DEFAULT".equals(correctionType))
                    && !("PARSE_ONLY".equals(correctionType))
                    && !("CORRECT_ONLY".equals(correctionType))
                    && !("CERTIFY_ONLY".equals(correctionType))
                    && !("CORRECT_THEN_CERTIFY".equals(correctionType))
                    && !("TRY_CERTIFY_THEN_CORRECT".equals(correctionType))) {

                log.warn("Incorrect AddressDoctor Correction Type " + correctionType);
                ip.setVariable("SIP.ERROR.MESSAGE", PrereqMessageUtil.getMessage("SIP-01338", new Object[] { correctionType }));
                return;
            }
        }
        ip.setVariable("SIP.RETURN.VALUE", "true"); // successful
    }

    @Override
    public void uninstall(final UninstallerProxy up) {
    }

    @Override
    public String getInstallStatusMessage() {
        return "Executing AddressDoctor validation custom code...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Executing uninstall AddressDoctor validation custom code...";
    }

}
