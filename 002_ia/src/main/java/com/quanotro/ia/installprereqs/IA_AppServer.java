/*
 * Runs as an installer custom action that checks the application server chosen for the install
 * before installation continues. install resets the two result variables and skips everything when
 * prerequisite validation is switched off. It then points logging at the prereq log4j file,
 * records which of three install types is running, and dispatches on the server choice text to one
 * of three private validators. Each validator fills a Properties object from installer variables
 * and hands it to a validation class, and the install-type flags decide which ports are copied. A
 * false result or a caught InstallPrereqException sets SIP.RETURN.VALUE to "false", and the
 * exception message goes into SIP.ERROR.MESSAGE.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Validates the application server (JBoss, WebLogic or WebSphere)
 * chosen for the install.
 */
public class IA_AppServer extends CustomCodeAction {

    private static final Logger LOG = Logger.getLogger(IA_AppServer.class);
    /**
     * Log4j config path for the resource kit install type, where config lives under the deploy
     * directory; install appends it to the install directory.
     */
    public static final String RK_LOG4J_CONFIG = PrereqConstants.fileSep + PrereqConstants.DEPLOY_DIR + PrereqConstants.fileSep + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep
        + PrereqConstants.LOG4J_PREREQ_PROP_FILE;
    /**
     * Log4j config path for every other install type, with config directly under the install
     * directory.
     */
    public static final String DEFAULT_LOG4J_CONFIG = PrereqConstants.fileSep + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep + PrereqConstants.LOG4J_PREREQ_PROP_FILE;
    
    
    /**
     * Install-type flags read by wlsValidation and wasValidation to pick which port variables to
     * copy; install sets at most one of them per run before any validator is called.
     */
    private boolean hubServerInstall = false;
    private boolean cleanseServerInstall = false;
    private boolean sampleInstall = false;

    public IA_AppServer() {
        super();
    }

    /**
     * @see CustomCode
     */
    @Override
    public void install(InstallerProxy ip) {

        // Results start as success with a placeholder message, so an early return (validation
        // disabled or an unhandled install type) leaves the step passing.
        ip.setVariable("SIP.ERROR.MESSAGE", "Default message");
        ip.setVariable("SIP.RETURN.VALUE", "true");
        
        // check environment variable if set, if false, then exit immediately
        String envVal = ip.substitute("$QUANOTRO_INSTALL_PREREQ_VALIDATION$");
        // Only the text "false", in any case, disables the check; null or any other value lets
        // validation run.
        if(envVal != null && envVal.equalsIgnoreCase("false")){
            return;      
        }
        
        String installType = ip.substitute("$SIP.INSTALL.TYPE$");

        // installType must be non-null here, since equals is called on it; for the resource kit
        // type the result is installDir + fileSep + DEPLOY_DIR + fileSep + CONFIG_DIR + fileSep +
        // the prereq property file name.
        String prereqPropFile = installType.equals(PrereqConstants.RESOURCE_KIT_INSTALL_TYPE)? ip.substitute("$USER_INSTALL_DIR$") + RK_LOG4J_CONFIG :
                                            ip.substitute("$USER_INSTALL_DIR$") + DEFAULT_LOG4J_CONFIG;
        PrereqValidation.setLoggerPropertyFile(prereqPropFile, LOG);
        
        LOG.debug("Starting AppServer validation custom code...");

        String as = ip.substitute("$SIP.AS.CHOICE$");
        LOG.debug("application server name = " + as);
        
        // Any install type other than these three returns before validation, so SIP.RETURN.VALUE
        // stays "true".
        if(installType.equalsIgnoreCase("HUB_SERVER_INSTALL")) {
        	hubServerInstall = true;
        }else if (installType.equalsIgnoreCase("CLEANSE_SERVER_INSTALL")){
        	cleanseServerInstall = true;
        }else if (installType.equalsIgnoreCase(PrereqConstants.RESOURCE_KIT_INSTALL_TYPE)){ 
            sampleInstall = true;
        }else{
    		LOG.debug("The rule is not allowed to call from this install type...");
    		return;        	
        }
        boolean ret;
        // Matching is by case-sensitive substring and in this order, so a choice such as "JBoss 5"
        // selects the JBoss check; an unrecognised choice fails with a message naming it.
        if(as.contains("JBoss")) {
            ret = jbossValidation(ip);
        } else if(as.contains("WebLogic") ) {
            ret = wlsValidation(ip);
        } else if(as.contains("WebSphere") ) {
            ret = wasValidation(ip);
        } else {
            LOG.debug("???????? unknown server name");
            ip.setVariable("SIP.ERROR.MESSAGE", "Application Server " + as + " is not supported.");
            ret = false;
        }

        // Only failure writes the variable; success keeps the "true" set at the start.
        if(!ret){
            ip.setVariable("SIP.RETURN.VALUE", "false");
        }
        
        
    }

    /**
     * @see CustomCode
     */
    @Override
    public void uninstall(UninstallerProxy up) {
     //nothing to do
    }

    /**
     * @see CustomCodeAction
     */
    @Override
    public String getInstallStatusMessage() {
        return ("Executing install for AppServer custom code...");
    }

    /**
     * @see CustomCodeAction
     */
    @Override
    public String getUninstallStatusMessage() {
        return ("Executing uninstall for AppServer custom code...");
    }

    
    /**
     * Validates JBoss on localhost at the port from JBOSS.AS.PORT_1 through
     * RemoteJbossVersionValidation; the protocol variable is only logged, not passed on.
     */
    private boolean jbossValidation(InstallerProxy ip) {
        LOG.debug("Custom code for Jboss validation is being called...");

        Properties prop = ResourceProperties.getResourceProperties();

        
        //remote validation
    	prop.setProperty(PrereqConstants.JBOSS_HOST, "localhost");
    	prop.setProperty(PrereqConstants.JBOSS_PORT, ip.substitute("$JBOSS.AS.PORT_1$"));
    	String protocol = ip.substitute("$SIP.JBOSS.AS.PROTOCOL$");
    	LOG.debug("Protocol for comunication with JBoss is [" + protocol + "]");
    	    	
        try {
        	JbossVersionValidation jbossVal = new RemoteJbossVersionValidation(prop);
            
            boolean ret = jbossVal.validate();
            LOG.info("Jboss Version validation " + (ret ? "passed." : "failed."));
             
            return ret;
        } catch(InstallPrereqException e) {
            LOG.error("Catch exception .....");
            ip.setVariable("SIP.ERROR.MESSAGE", e.getMessage());
            LOG.error(e.getMessage());
            return false;
        } 

    }
    
    
    /**
     * Builds WebLogic connection properties; the listen port comes from WEBLOGIC.AS.PORT for hub
     * and resource kit installs and from SIP.AS.PORT for cleanse installs.
     */
    private boolean wlsValidation(InstallerProxy ip) {

        LOG.debug("Custom  code for WebLogic validation is being called...");

        Properties prop = ResourceProperties.getResourceProperties();

        prop.setProperty(PrereqConstants.WLS_HOST, ip.substitute("$SIP.APPSERVER.HOST$"));
        prop.setProperty(PrereqConstants.WLS_SERVER, ip.substitute("$SIP.APPSERVER.SERVER$"));
        prop.setProperty(PrereqConstants.WLS_USERNAME, ip.substitute("$SIP.APPSERVER.USERNAME$"));
        prop.setProperty(PrereqConstants.WLS_PASSWORD, ip.substitute("$SIP.APPSERVER.PASSWORD$"));

        prop.setProperty(PrereqConstants.WLS_BASE_VERSION, ip.substitute("$WLS.VERSION$"));

        prop.setProperty(PrereqConstants.IS_SIP_FULL_INSTALL, ip.substitute("$IS.SIP.FULL.INSTALL$"));
        
        if(hubServerInstall || sampleInstall) {
        	prop.setProperty(PrereqConstants.WLS_LISTEN_PORT, ip.substitute("$WEBLOGIC.AS.PORT$"));
        }
        
        if(cleanseServerInstall) {
        	prop.setProperty(PrereqConstants.WLS_LISTEN_PORT, ip.substitute("$SIP.AS.PORT$"));
        }
        
   
        try {
            WLSConnectionValidation wlsVal = new WLSConnectionValidation(prop);
            
            boolean ret = wlsVal.validate();
            
            // The version reported by the validator is written back to an installer variable only
            // when it is non-null, after validate has run.
            String wlsVersion = wlsVal.getVersion();
            LOG.info("WebLogic version is " + wlsVersion);
            if(wlsVersion != null){
               ip.setVariable("$WLS.VERSION$", wlsVersion);
            }
            
            LOG.info("WebLogic connection validation " + (ret ? "passed." : "failed."));
             
        
            return ret;
        } catch(InstallPrereqException e) {
            LOG.error("Catch exception .....");
            ip.setVariable("SIP.ERROR.MESSAGE", e.getMessage());
            LOG.error(e.getMessage());
            return false;
        } 
        

    }  

    
    /**
     * Builds WebSphere properties for a localhost server; hub and resource kit installs supply
     * both RMI and SOAP ports, cleanse installs only a SOAP port from a different variable.
     */
    private boolean wasValidation(InstallerProxy ip) {

        LOG.debug("Evaluate rule for WebSphere validation is being called...");

        Properties prop = ResourceProperties.getResourceProperties();

        prop.setProperty(PrereqConstants.SIP_HOME, ip.substitute("$USER_INSTALL_DIR$"));
        prop.setProperty(PrereqConstants.WAS_HOME, ip.substitute("$SIP.AS.HOME$"));
        prop.setProperty(PrereqConstants.WAS_HOST, "localhost");

        prop.setProperty(PrereqConstants.WAS_SERVER_NAME, ip.substitute("$SIP.AS.SERVER$"));
        prop.setProperty(PrereqConstants.WAS_PROFILENAME, ip.substitute("$SIP.AS.PROFILENAME$"));
        
        if(hubServerInstall || sampleInstall) {
        	prop.setProperty(PrereqConstants.WAS_RMI_PORT, ip.substitute("$SIP.AS.PORT_2$"));
        	prop.setProperty(PrereqConstants.WAS_SOAP_PORT, ip.substitute("$SIP.AS.PORT_3$"));
        }
        
        if(cleanseServerInstall) {
        	prop.setProperty(PrereqConstants.WAS_SOAP_PORT, ip.substitute("$SIP.WEBSPHERE.SOAP.PORT$"));
        }
        
        
        
        // TODO check WAS_SECURITY_ENABLED validity
        String securityEnabled = ip.substitute("$SIP.WEBSPHERE.SECURITY.ENABLED$").trim().toLowerCase();
        LOG.info("websphere security enabled - " + securityEnabled);
        
        // The value was trimmed and lowercased, so " Yes " or "TRUE" enable security; any text
        // containing "yes" or "true" counts, and everything else sends "no" without credentials.
        if( securityEnabled.contains("yes") || securityEnabled.contains("true") ){
        	
            // The password's value is not logged, only whether it is null.
            LOG.info("websphere username, password - " + ip.substitute("$SIP.APPSERVER.USERNAME$") + ", " + (ip.substitute("$SIP.APPSERVER.PASSWORD$") == null ? "<is empty>" : "<is not empty>"));
            prop.setProperty(PrereqConstants.WAS_SECURITY_ENABLED, "yes");
            prop.setProperty(PrereqConstants.WAS_USERNAME, ip.substitute("$SIP.APPSERVER.USERNAME$"));
            prop.setProperty(PrereqConstants.WAS_PASSWORD, ip.substitute("$SIP.APPSERVER.PASSWORD$"));
        }else{
            prop.setProperty(PrereqConstants.WAS_SECURITY_ENABLED, "no");        	
        }
        

        
        try {
        	boolean ret;
        	
            // The SOAP check runs for every install type; the RMI check is added only for hub and
            // resource kit installs.
            WASSoapValidation soapVal = new WASSoapValidation(prop);
            ret = soapVal.validate();
            
            if(hubServerInstall || sampleInstall) {
            
                WASRmiValidation rmiVal = new WASRmiValidation(prop);
                // validate is called before the && so the RMI check still runs when the SOAP check
                // already failed; both must pass for a true result.
                ret = rmiVal.validate() && ret;
            
            }
            LOG.info("WebSphere validation " + (ret ? "passed." : "failed."));
             
            return ret;
        } catch(InstallPrereqException e) {
            LOG.error("Catch exception .....");
            ip.setVariable("SIP.ERROR.MESSAGE", e.getMessage());
            LOG.error(e.getMessage());
            return false;
        } 
        

    }    
   
}
