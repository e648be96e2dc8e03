/*
 * Checks that a WebLogic server can be reached and whether its version is acceptable. validate
 * reads the host, port, credentials and target server name from the installer properties through
 * propValue. It first tests a plain socket connection, then opens a JMX connection over t3 to the
 * domain runtime MBean server, finds the named server among the server runtimes and extracts its
 * version string. The version is kept in a field for getVersion and compared against the
 * comma-separated allowed versions. Each failure becomes an InstallPrereqException carrying a SIP
 * message code, and the finally block closes the connector.
 */
package com.quanotro.ia.installprereqs;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * Class for validating MDM to WebLogic connection.
 */
public class WLSConnectionValidation extends PrereqValidation {
	
	private static final Logger LOG = Logger.getLogger(WLSConnectionValidation.class);
	/**
	 * Holds the version string of the matching server once validate has found it; it stays null
	 * until then, so getVersion returns null before a successful lookup.
	 */
	private String version = null;
	
	public WLSConnectionValidation(Properties p) {
		super(p);
	}
	
	@Override
	public boolean validate() throws InstallPrereqException
	{
		LOG.info("Starting WebLogic Validation .....");
		
		String host = propValue(PrereqConstants.WLS_HOST);
		String port = propValue(PrereqConstants.WLS_LISTEN_PORT);
		String username = propValue(PrereqConstants.WLS_USERNAME);
		String password = propValue(PrereqConstants.WLS_PASSWORD);
		String server = propValue(PrereqConstants.WLS_SERVER);
        String isSipFullInstall = propValue(PrereqConstants.IS_SIP_FULL_INSTALL);
		// The protocol is fixed for the JMX service URL; only the host and port come from
		// properties.
		String protocol = "t3";
		
		try {
			// Reachability is tested before any JMX work so that an unknown host, an unreachable
			// port and a security denial each get their own message code.
			canMakeSocketConnection(host, port);
		} catch (UnknownHostException e) {
			LOG.warn(e);
			throw new InstallPrereqException("SIP-01311", new Object[]{host});
		} catch (IOException e) {
			LOG.warn(e);
			throw new InstallPrereqException("SIP-01312", new Object[]{port});
		} catch (SecurityException e) {
			LOG.warn(e);
			throw new InstallPrereqException("SIP-01007", new Object[]{port});
		} catch (Exception e) {
			LOG.warn(e);
			throw new InstallPrereqException("SIP-01008", new Object[]{e.toString()});
		}
        
		// WLS_VERSION is optional: if propValue throws because it is missing, the exception is
		// swallowed and the list stays empty. A value such as "12.2.1,14.1.1" becomes two entries,
		// and spaces around the commas are kept.
		List<String> allowedVersions = Collections.emptyList();
		try {
			allowedVersions = Arrays.asList(propValue(PrereqConstants.WLS_VERSION).split(","));
		} catch (InstallPrereqException e) {
		}  
		
		LOG.debug("WebLogic host name = " + host 
				+ ", port = " + port        
				+ ", username = " + username
				+ ", password = *****"
				+ ", server name = " + server);
		
		JMXConnector connector = null;
		try {
		    MBeanServerConnection connection = null;
		    	    
		    // environment parameters	    
		    Map<String, Object> props = new HashMap<String, Object>();
		    // These JNDI security keys pass the credentials to the WebLogic connector; a wrong
		    // pair surfaces as a SecurityException from connect.
		    props.put("java.naming.security.principal", username);
	        props.put("java.naming.security.credentials", password);
	        // Tells JMXConnectorFactory which package holds the client provider for the t3
	        // protocol.
	        props.put("jmx.remote.protocol.provider.pkgs",
	         "weblogic.management.remote");


		    String jndiroot = "/jndi/";
		        
		    // Use the domain runtime service instead of an individual runtime service
		    String mserver = "weblogic.management.mbeanservers.domainruntime";

		    // Create the JMXServiceURL object
		    JMXServiceURL serviceURL = new JMXServiceURL(protocol,
		                            host,
		                            Integer.parseInt(port),
		                            jndiroot + mserver);           
		    LOG.debug("Created JMXServiceURL ...");

		    // Create connection
	        try {
				connector = JMXConnectorFactory.connect(serviceURL, props);
				LOG.debug("connector - " + connector);
	        }
	        catch (SecurityException e)
	        {
	            LOG.warn(e);
	            // Bad credentials yield SIP-01313 when IS_SIP_FULL_INSTALL is "true" in any letter
	            // case, and SIP-01316 otherwise.
	            if (isSipFullInstall.equalsIgnoreCase("true"))
	            {
	                throw new InstallPrereqException("SIP-01313", new Object[]{username});
	            }
	            else
	            {
	                throw new InstallPrereqException("SIP-01316", new Object[]{username});
	            }
	        }
       	        catch (IOException e)
	        {
	            LOG.warn("Exception caught: " + e);
	            LOG.warn("Exception caught: " + e.toString());
	            e.printStackTrace();
	            throw new InstallPrereqException("SIP-01315", new Object[]{port});
	        }
       	        catch (Throwable e)
	        {
	            LOG.warn("Throwable caught: " + e);
	            LOG.warn("Throwable caught: " + e.toString());
	            e.printStackTrace();
	            throw new InstallPrereqException("SIP-01315", new Object[]{port});
	        }

	        // connector is non-null here because every catch block around connect rethrows.
	        connection = connector.getMBeanServerConnection();
	        LOG.debug("connection - " + connection);

		    // Query all servers
		    ObjectName service;
		    try {
				service = new ObjectName("com.bea:Name=DomainRuntimeService,"
				+"Type=weblogic.management.mbeanservers.domainruntime."
				+"DomainRuntimeServiceMBean");
			} catch (MalformedObjectNameException e) {
				throw new InstallPrereqException("SIP-01303", new Object[]{e.toString()});
			}
		    // ServerRuntimes holds one ObjectName per server runtime, and each one is queried for
		    // its name, state and version.
		    ObjectName[] serverRT = (ObjectName[]) 
		    	connection.getAttribute(service, "ServerRuntimes");
		    LOG.debug("List of WebLogic runtime servers");
		    
		    boolean serverFound = false;
		    // version keeps the value read from the runtime of the target server.
		    for (ObjectName serverRuntime : serverRT) {
				String name = (String) connection.getAttribute(serverRuntime, "Name");
				String state = (String) connection.getAttribute(serverRuntime, "State");
				String serverVersion = (String) connection.getAttribute(serverRuntime, "WeblogicVersion");
				LOG.debug("Server name: " + name + ". Server state: " + state
							+ ". WebLogic Version: " + serverVersion);
				// The name comparison is exact and case-sensitive; if several entries matched, the
				// version of the last one would be kept.
				if (name.equals(server)) {
					serverFound = true;
					version = serverVersion;
				}
			}
		    
		    // Without a match, version is still null, so this check must come before the parsing
		    // below.
		    if (!serverFound) {
		    	throw new InstallPrereqException("SIP-01314", new Object[]{server});
		    }
		    
		    // Skip past any temporary patch entries, then to the first digit of the server version
		    int i = 0, index = 0;
		    // For "WebLogic Server Temporary Patch for A ... WebLogic Server 12.2.1.4.0 Thu ..."
		    // the loop leaves index one past the start of the last patch entry. The search then
		    // finds the following "WebLogic Server", and the digit scan stops at '1', so
		    // "12.2.1.4.0 Thu ..." is what gets compared. Without any patch entries, index stays
		    // 0.
		    while ((i = version.indexOf("WebLogic Server Temporary Patch", i)) != -1)
		    {
			    i = i+1;
			    index = i;
		    }
		    index = version.indexOf("WebLogic Server", index);
		    while (index < version.length() && !(version.charAt(index) >= '0' && version.charAt(index) <= '9'))
		    {
		    	index = index+1;
		    }
		    
		    // The text from the first digit onward, trailing build details included, goes to
		    // versionCompareFromList, and its boolean is the result of validate.
		    return versionCompareFromList("WebLogic", version.substring(index), allowedVersions);
		}
		catch(InstallPrereqException e)
		{
			// Rethrown unchanged so that the specific SIP codes raised above are not rewrapped by
			// the generic handler below.
			throw e;
		}
		catch(Exception e)
		{
			LOG.warn("Exception caught: " + e);
            LOG.warn("Exception caught: " + e.toString());
			// A generic failure whose message names the target server in single quotes, after the
			// first character, is reported as server not found; anything else becomes SIP-01303
			// with the exception text.
			if (e.toString().indexOf("'" +server+"'") > 0)
			{
				throw new InstallPrereqException("SIP-01314", new Object[]{server});
			}
			else
			{
			    throw new InstallPrereqException("SIP-01303", new Object[]{e.toString()});
			}
		}
		finally
		{
			// The one place the connection is closed, on success and on every error path.
			if (connector != null) {
				try {
					// A failure while closing is ignored so that it cannot replace the result or
					// an exception already being thrown.
					connector.close();
				} catch (IOException e) {
				}
			}
		}
	} 
	
	/**
	 * Package-private accessor for the version found by the last validate call.
	 */
	String getVersion() {
		return version;
	}
}
