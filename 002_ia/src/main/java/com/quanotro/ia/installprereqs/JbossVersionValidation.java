package com.quanotro.ia.installprereqs;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * JbossVersionValidation is an abstract class from which JBOSS prerequisite validations are extended.
 *
 */
public abstract class JbossVersionValidation extends PrereqValidation {

    /**
     * Logger for this class
     */
    private static final Logger LOG = Logger.getLogger(JbossVersionValidation.class);

    /**
     * JNDI name of the JMX RMI adaptor
     */
    public static final String ADAPTOR_NAME = "jmx/invoker/RMIAdaptor";


    /**
     * JbossVersionValidation
     * @param p Properties
     */
    public JbossVersionValidation(Properties p) {
        super(p);
    }

    /**
     * getMajorVersion
     * @return String major version number
     */
    protected abstract String getMajorVersion();

    /**
     * doValidate
     * @return boolean
     * @throws InstallPrereqException if validation fails
     */
    protected abstract boolean doValidate() throws InstallPrereqException;

    /**
     * validate
     * @return validation pass or fail
     * @throws InstallPrereqException if validation fails
     */
    public boolean validate() throws InstallPrereqException {
        // Reachability is checked before the subclass check runs, and each kind of failure maps to
        // its own error code.
        LOG.info("Starting JBOSS Validation .....");

        // A missing host or port throws SIP-01010 before any connection is attempted.
        String host = propValue(PrereqConstants.JBOSS_HOST);
        String port = propValue(PrereqConstants.JBOSS_PORT);

        try {
            canMakeSocketConnection(host, port);
        } catch (UnknownHostException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01006", new Object[] {host});
        } catch (IOException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01301", new Object[] {port});
        } catch (SecurityException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01007", new Object[] {port});
        } catch (NumberFormatException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01009");
        } catch (Exception e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01008", new Object[] {e.toString()});
        }

        return doValidate();
    }

    /**
     * getListOfAllowedVersions
     * @return List - list of allowed versions
     */
    protected List<String> getListOfAllowedVersions() {
        List<String> allowedVersions;

        try {
            // The value is split on commas without trimming, so "4.2, 5.0" yields " 5.0". An empty
            // value gives a one-element list holding "", not an empty list.
            allowedVersions = Arrays.asList(propValue(PrereqConstants.JBOSS_VERSION).split(","));
        } catch (InstallPrereqException e) {
            LOG.error(e);

            /* No version restriction configured */
            allowedVersions = Collections.emptyList();
        }

        return allowedVersions;
    }

}
