/*
 * Checks that a database connection can be opened from the values entered on the installer panels,
 * and reports the result in SIP.RETURN.VALUE and SIP.ERROR.MESSAGE. install sets up logging, marks
 * the check as passed and honours the skip switch. It then builds connection properties through
 * getPropertiesHolder and opens a DBConnection, which a finally block closes. uninstall does
 * nothing.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Given the information of the database connetion parameters, this class will verify if a DB connection can be
 * established.
 */
public class DBConnectionValidator extends CustomCodeAction {

    private final static Logger LOG = Logger.getLogger(DBConnectionValidator.class);

    @Override
    public void install(final InstallerProxy ip) throws InstallException {
        String prereqPropFile = ip.substitute("$USER_INSTALL_DIR$") + PrereqConstants.fileSep + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep
                + PrereqConstants.LOG4J_PREREQ_PROP_FILE;
        PrereqValidation.setLoggerPropertyFile(prereqPropFile, LOG);
        LOG.debug("Custom code for database connection validation is being called...");
        // The pass is set first so that the early return for a disabled check still leaves the
        // result as passed.
        ip.setVariable("SIP.RETURN.VALUE", "true"); // initialize as a Pass before starting the custom code
        String envVal = ip.substitute("$QUANOTRO_INSTALL_PREREQ_VALIDATION$");
        // Only the value false, in any letter case, skips the check; any other value runs it.
        if (envVal != null && envVal.equalsIgnoreCase("false")) {
            return;
        }
        Properties prop = getPropertiesHolder().populatePropertiesToConnect(ip);
        DBConnection dbconn = null;
        try {
            dbconn = new DBConnection(prop);
            dbconn.getConnection();
            LOG.info("Database connection validation passed.");
        } catch (final Exception e) {
            LOG.error("Catch exception .....");
            ip.setVariable("SIP.ERROR.MESSAGE", e.getMessage());
            ip.setVariable("SIP.RETURN.VALUE", "false");
            LOG.error(e.getMessage());
        } finally {
            // dbconn is null here only when the DBConnection constructor threw, so there is
            // nothing to close in that case.
            if (dbconn != null) {
                dbconn.closeConnection();
                dbconn = null;
            }
        }
    }

    @Override
    public void uninstall(final UninstallerProxy ip) throws InstallException {}

    /**
     * Overridable factory: a subclass can return another IASipDatabaseUtil, such as
     * IAAVosDatabaseUtils, so the same check reads a different set of installer variables.
     */
    protected IASipDatabaseUtil getPropertiesHolder() {
        return new IASipDatabaseUtil();
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Executing uninstall for DBConnectionValidator custom code...";
    }

    @Override
    public String getInstallStatusMessage() {
        return "Executing install for DBConnectionValidator custom code...";
    }
}
