/*
 * Installer action that contacts the Hub Server and publishes the client connection URLs and the
 * list of ORS ids as installer variables. It returns early when validation is disabled, sets up
 * prereq logging, probes a socket to the server's HTTP port, and builds the HTTP and SOAP URLs.
 * When HUB_SERVER_HOME is set it also initialises PkiUtilProvider. It then sends a
 * GetOrsListRequest with the admin credentials through a QuanotroClient over HTTP. Both outcomes
 * of the ORS request set the URL variables; the ORS variables hold either the ids or "EMPTY" and
 * "0" markers. Any Throwable in the main block is recorded in SIP.CLIENTPROPS.ERROR and
 * SIP.IS.CLIENTPROPS.VALIDATION.ERROR instead of propagating.
 */
package com.quanotro.ia.installprereqs;

import com.quanotro.common.util.StringUtil;
import com.quanotro.sam.PkiUtilProvider;
import com.quanotro.sif.client.QuanotroClient;
import com.quanotro.sif.message.Password;
import com.quanotro.sif.message.metadata.MetaDataOrs;
import com.quanotro.sif.message.mrm.GetOrsListRequest;
import com.quanotro.sif.message.mrm.GetOrsListResponse;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The purpose of this class is to find the
 * variable configuration for client.properties file
 */
public class IA_ClientProps extends CustomCodeAction {
    /**
     * INSTALL_STATUS_MESSAGE.
     */
    private static final String INSTALL_STATUS_MESSAGE = "Executing install for ClientProps custom code...";
    /**
     * UNINSTALL_STATUS_MESSAGE.
     */
    private static final String UNINSTALL_STATUS_MESSAGE = "Executing uninstall for ClientProps custom code...";
    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger(IA_ClientProps.class);


    /**
     * @see CustomCode
     */
    @Override
    public void install(InstallerProxy ip) {
    	
    	// Accumulators for the ORS ids: orsList is a newline-separated string and orsIdVector
    	// holds the same ids in the same order.
    	ArrayList orsArrayList =new ArrayList();
    	Vector orsIdVector=new Vector();
    	String orsList="";
    	String orsId="";
        
        try {

        // check environment variable if set, if false, then exit immediately
        String envVal = ip.substitute("$QUANOTRO_INSTALL_PREREQ_VALIDATION$");
        // Read before the disabled check; a null install type would throw at the equals below,
        // which the outer Throwable handler catches.
        String installType = ip.substitute("$SIP.INSTALL.TYPE$");
        if(envVal != null && envVal.equalsIgnoreCase("false")){
            return;      
        }
        
        
        // Default config path, replaced by the deploy-directory path for resource kit installs.
        String prereqPropFile = ip.substitute("$USER_INSTALL_DIR$") + PrereqConstants.fileSep + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep + PrereqConstants.LOG4J_PREREQ_PROP_FILE;
        if(installType.equals(PrereqConstants.RESOURCE_KIT_INSTALL_TYPE)){
            prereqPropFile = ip.substitute("$USER_INSTALL_DIR$") + PrereqConstants.fileSep + PrereqConstants.DEPLOY_DIR + PrereqConstants.fileSep + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep + PrereqConstants.LOG4J_PREREQ_PROP_FILE;
        }        
        
        PrereqValidation.setLoggerPropertyFile(prereqPropFile, log);
        log.debug("Starting IA_ClientProps custom code...");


            // Check the status of the Hub Server. If it is down then throw exception.
            Properties props = new Properties();

            String serverName = ip.substitute("$SIP.SERVER.NAME$");
            String httpPort = ip.substitute("$SIP.SERVER.HTTP.PORT$");
            String adminUsername = ip.substitute("$SIP.ADMIN.USERNAME$");
            String adminPassword = ip.substitute("$SIP.ADMIN.PASSWORD$");
                           
            try {
                // Each probe failure maps to its own message code; UnknownHostException is caught
                // before IOException because it is a subclass of it. Every rethrown exception
                // reaches the outer handler, so no ORS request is sent when the probe fails.
                PrereqValidation.canMakeSocketConnection(serverName, httpPort);
            } catch (UnknownHostException e) {
                log.warn(e);
                throw new InstallPrereqException("SIP-01311", new Object[] { serverName });
            } catch (IOException e) {
                log.warn(e);
                throw new InstallPrereqException("SIP-01017", new Object[] { serverName, httpPort }, e);
            } catch (SecurityException e) {
                log.warn(e);
                throw new InstallPrereqException("SIP-18024", new Object[] { httpPort });
            } catch (Exception e) {
                log.warn(e);
                throw new InstallPrereqException("SIP-01008", new Object[] { e.toString() });
            }
            
            String httpCallURL = "http://" + serverName + ":" + httpPort + "/cmx/request";
            String soapCallURL = "http://" + serverName + ":" + httpPort + "/cmx/services/SifService";
            log.debug("httpURL = " + httpCallURL + ".");

            log.debug("soapURL = " + soapCallURL + ".");
            
            props.setProperty("quanotro-client.protocol", "http");
            props.setProperty("http.call.url", httpCallURL);
            log.debug("QuanotroClient.SIPERIANCLIENT_PROTOCOL = http.");

            log.debug("serverName = " + serverName + ".");

            log.debug("httpPort = " + httpPort + ".");
            log.debug("adminUsername = " + adminUsername + ".");
            String hubServerHome = ip.substitute("$HUB_SERVER_HOME$");
            log.debug("hubServerHome = " + hubServerHome + ".");
            log.debug("(if hubServerHome is empty that's ok, need it only for resource kit)");
            // If hubServerHome is empty then skip encryption initialization
            if (!StringUtil.isEmpty(hubServerHome)) {
                // A failed PkiUtilProvider initialisation is logged and swallowed, so the ORS
                // request still goes ahead.
                try {
                    PkiUtilProvider.getInstance(hubServerHome);
                } catch (Throwable t) {
                    log.error("PkiUtilProvider initialization failed.\n" , t); //All exceptions
                }
            }

            // The client is built from props holding only the protocol and the HTTP call URL; the
            // SOAP URL is only published, not used here.
            QuanotroClient sifClient = QuanotroClient.newQuanotroClient(props);
            // Request the ORS list from the Hub Server with the admin credentials.
            GetOrsListRequest request = new GetOrsListRequest();
            request.setUsername(adminUsername);
            Password pwd = new Password(adminPassword, false);
            request.setPassword(pwd);            
            GetOrsListResponse response = (GetOrsListResponse) sifClient.process(request);      
            orsArrayList = response.getOrsList();
           if (orsArrayList !=null && orsArrayList.size() >0){
        		for(int i=0;i<orsArrayList.size();i++) {
        			// Each element is cast to MetaDataOrs; a ClassCastException here would end in
        			// the outer handler.
        			orsId=((MetaDataOrs)orsArrayList.get(i)).getOrsId();   
        			log.debug("OrsID for element"+ i+"="+orsId);
        			orsIdVector.add(orsId);
        			// For ids A and B this builds "A\nB\n" and a vector [A, B].
        			orsList = orsList + orsId + "\n";
        		}
        		
        		log.debug("OrsList ="+orsList);
          		
                ip.setVariable("SIP.CLIENT.HTTP.CALL.URL", httpCallURL);
                ip.setVariable("SIP.CLIENT.SOAP.CALL.URL", soapCallURL);
                ip.setVariable("SIP.ORS.LIST", orsList );
                // The size variables hold marker text, not the count.
                ip.setVariable("SIP.ORS.LIST.SIZE", "GREATER THAN 0");
                ip.setVariable("SIP.ORS.VECTOR", orsIdVector);
                ip.setVariable("SIP.ORS.VECTOR.SIZE", "GREATER THAN 0");  
           }
        	
        	else {
        		log.debug("ORS List is null or empty");
                ip.setVariable("SIP.CLIENT.HTTP.CALL.URL", httpCallURL);
                ip.setVariable("SIP.CLIENT.SOAP.CALL.URL", soapCallURL);
        		ip.setVariable("SIP.ORS.LIST", "EMPTY" );
        		ip.setVariable("SIP.ORS.LIST.SIZE", "0");
        		ip.setVariable("SIP.ORS.VECTOR", "EMPTY");
                ip.setVariable("SIP.ORS.VECTOR.SIZE", "0");  
        		return ;
        	}
        
   
        } catch (Throwable e) {
            log.error("Exception ", e);
            ip.setVariable("SIP.CLIENTPROPS.ERROR", e.getMessage());  
            ip.setVariable("SIP.IS.CLIENTPROPS.VALIDATION.ERROR", "true");              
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
        return (INSTALL_STATUS_MESSAGE);
    }

    /**
     * @see CustomCodeAction
     */
    @Override
    public String getUninstallStatusMessage() {
        return (UNINSTALL_STATUS_MESSAGE);
    }
}
