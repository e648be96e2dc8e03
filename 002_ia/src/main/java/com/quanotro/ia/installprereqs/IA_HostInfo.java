/*
 * Publishes the local machine's host name and IP address as the installer variables LOCAL_HOST and
 * LOCAL_IP.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * InstallAnywhere custom code action 
 */
public class IA_HostInfo extends CustomCodeAction
{
	private static final String INSTALL_STATUS_MESSAGE = "Executing install for HostInfo custom code...";
    private static final String UNINSTALL_STATUS_MESSAGE = "Executing uninstall for HostInfo custom code...";
    
	public IA_HostInfo()
	{
	}

	public void install(InstallerProxy ip)
	{
		try {    
		      // getLocalHost is called once per variable: if the first call throws, neither
		      // variable is set, and if the second throws, only LOCAL_HOST is.
		      ip.setVariable("LOCAL_HOST", InetAddress.getLocalHost().getHostName());
		      ip.setVariable("LOCAL_IP", InetAddress.getLocalHost().getHostAddress());     
		    } catch(UnknownHostException uhe) {
		    	// The failure is only printed; install returns normally and the installer carries
		    	// on without the variables.
		    	uhe.printStackTrace();
		        System.out.println(uhe.getMessage());      
		    } 
	}

	public void uninstall(UninstallerProxy up)
	{
	}

	public String getInstallStatusMessage()
	{
		return INSTALL_STATUS_MESSAGE;
	}

	public String getUninstallStatusMessage()
	{
		return UNINSTALL_STATUS_MESSAGE;
	}

}
