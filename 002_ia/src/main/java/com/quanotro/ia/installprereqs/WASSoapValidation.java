/*
 * Validates the WebSphere SOAP port. It reads the SOAP port and profile name from the properties
 * and passes them, with connection type "SOAP", to the inherited validate(portType, portNumber,
 * profileName). That method does the socket check and the wsadmin connection test.
 */
package com.quanotro.ia.installprereqs;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * Name: WASSoapValidation
 * <P>
 * Check whether the WAS SOAP Port is valid
 * @see WASPortValidation
 */

public class WASSoapValidation extends WASPortValidation {
    private static Logger log = Logger.getLogger(WASSoapValidation.class);
    
    public WASSoapValidation(Properties properties) {
        super(properties);
    }

    /* (non-Javadoc)
     * @see com.quanotro.ia.installprereqs.PrereqValidation#validate()
     */
    @Override
    public boolean validate() throws InstallPrereqException {
        log.info("Starting WebSphere SOAP Validation .....");

        String soap = propValue(PrereqConstants.WAS_SOAP_PORT);
        log.info("websphere soap port number = " + soap);

        String profileName = propValue(PrereqConstants.WAS_PROFILENAME);
        log.info("websphere profilename = " + profileName);
        // "SOAP" becomes the wsadmin -conntype value and appears in error messages.
        return validate("SOAP", soap, profileName);

   }

}
