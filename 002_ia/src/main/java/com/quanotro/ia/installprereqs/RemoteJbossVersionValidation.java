/*
 * Checks a JBoss AS 7+ server's release version over the remote management protocol. Host and port
 * are read from the validation properties, a read-resource operation is sent, and
 * result.release-version is compared against the allowed versions from the superclass. Unknown
 * hosts and I/O failures become InstallPrereqException SIP-01303 carrying the exception message.
 * The client is closed in every case once it has been created.
 */
package com.quanotro.ia.installprereqs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;

/**
 * Name: RemoteJbossVersionValidation
 * <p>
 * JBoss version check for remote protocol AS7+
 */

public class RemoteJbossVersionValidation
        extends JbossVersionValidation {
    private static final Logger LOG = Logger.getLogger(RemoteJbossVersionValidation.class);

    public RemoteJbossVersionValidation(Properties jbossVerProperties) {
        super(jbossVerProperties);
    }

    @Override
    protected String getMajorVersion() {
        // A fixed major version is returned for this remote-protocol check.
        return "7";
    }

    /* (non-Javadoc)
     * @see com.quanotro.ia.installprereqs.JbossVersionValidation#doValidate()
     */
    @Override
    protected boolean doValidate() throws InstallPrereqException {
        LOG.debug("Starting validation of JBoss using remote protocol [Jboss AS 7]");
        String host = propValue(PrereqConstants.JBOSS_HOST);
        // A non-numeric port makes parseInt throw NumberFormatException, which this method does
        // not catch.
        int port = Integer.parseInt(propValue(PrereqConstants.JBOSS_PORT));

        ModelControllerClient client = null;
        try {
            client = ModelControllerClient.Factory.create(InetAddress.getByName(host), port);
            ModelNode op = new ModelNode();
            // The operation has no address, so it reads the root resource, whose result holds
            // release-version and release-codename.
            op.get("operation").set("read-resource");
            ModelNode returnVal = client.execute(op);
            String version = returnVal.get("result").get("release-version").asString();
            LOG.info("release-version: " + version);
            LOG.info(
                    "release-codename: " + returnVal.get("result").get("release-codename").asString());

            List<String> allowedVersions = getListOfAllowedVersions();
            LOG.debug(" about to check the version number...");
            // The outcome of the list comparison becomes the result of the validation.
            return versionCompareFromList("Jboss", version, allowedVersions);

        } catch (UnknownHostException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01303",new Object[] {e.getMessage()});
        } catch (IOException e) {
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01303",new Object[] {e.getMessage()});
        } finally {
            // client is still null when host lookup or Factory.create failed.
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    LOG.warn(e.getMessage());
                }
            }
        }
    }
}
