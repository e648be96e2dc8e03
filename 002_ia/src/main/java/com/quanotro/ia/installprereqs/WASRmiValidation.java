/*
 * Validates the WebSphere RMI port. It reads the RMI port and profile name from the properties and
 * passes them, with connection type "RMI", to the inherited validate(portType, portNumber,
 * profileName). That method does the socket check and the wsadmin connection test.
 */
package com.quanotro.ia.installprereqs;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * Name: WASRmiValidation
 * <P>
 * Check whether the WAS Rmi Port is valid
 * @see WASPortValidation
 */

public class WASRmiValidation extends WASPortValidation {

    private static Logger log = Logger.getLogger(WASRmiValidation.class);
    
    public WASRmiValidation(Properties properties) {
        super(properties);
    }
    /* (non-Javadoc)
     * @see com.quanotro.ia.installprereqs.PrereqValidation#validate()
     */
    @Override
    public boolean validate() throws InstallPrereqException {
        log.info("Starting WebSphere RMI Validation .....");

        String rmi = propValue(PrereqConstants.WAS_RMI_PORT);
        log.info("websphere rmi port number = " + rmi);
        String profileName = propValue(PrereqConstants.WAS_PROFILENAME);
        log.info("websphere profilename = " + profileName);
        // "RMI" becomes the wsadmin -conntype value and appears in error messages.
        return validate("RMI", rmi, profileName);
    }

}
