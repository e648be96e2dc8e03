/*
 * Installer action that checks the Platon data directory named by SIP.ADDRESSDOCTOR.DBPATH and
 * reports through SIP.RETURN.VALUE and SIP.ERROR.MESSAGE. install sets both variables to passing
 * defaults and returns at once if QUANOTRO_INSTALL_PREREQ_VALIDATION is false. Otherwise it points
 * logging at the prerequisite log4j file under the install directory and runs PlatonValidation on
 * the resource properties plus that path.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * InstallAnywhere custom code action
 */
public class IA_Platon extends CustomCodeAction
{
	private static Logger log = Logger.getLogger( IA_Platon.class );

    public IA_Platon()
    {
    }

	public void install( InstallerProxy ip )
	{
		// Defaults come first, so the skip path leaves the result reading as passed.
		ip.setVariable( "SIP.ERROR.MESSAGE", "Default message" );
		ip.setVariable( "SIP.RETURN.VALUE", "true" );

		String envVal=ip.substitute( "$QUANOTRO_INSTALL_PREREQ_VALIDATION$" );
		if ( envVal!=null && envVal.equalsIgnoreCase( "false" ) )
        {
			return;
		}

        PrereqValidation.setLoggerPropertyFile( ip.substitute( "$USER_INSTALL_DIR$" ) +
                                                PrereqConstants.fileSep +
                                                PrereqConstants.CONFIG_DIR +
                                                PrereqConstants.fileSep +
                                                PrereqConstants.LOG4J_PREREQ_PROP_FILE,
                                                log);

		log.debug( "Custom code for Platon validation is being called..." );

		// The validator receives the directory only through these properties, so PLATON_HOME must
		// be set before PlatonValidation is constructed.
		Properties prop = ResourceProperties.getResourceProperties();
        prop.setProperty( PrereqConstants.PLATON_HOME, ip.substitute( "$SIP.ADDRESSDOCTOR.DBPATH$" ) );

		boolean ret;
        try
        {
			PlatonValidation pVal = new PlatonValidation( prop );
			ret = pVal.validate();
            log.info( "Platon validation " + (ret ? "passed." : "failed.") );
		}
        catch ( InstallPrereqException e )
        {
			log.error( "Catch exception ....." );
			// Only an exception replaces the default message; a plain false result leaves "Default
			// message" in place.
			ip.setVariable( "SIP.ERROR.MESSAGE", e.getMessage() );
			log.error( e.getMessage() );
			ret = false;
		}

		if ( !ret )
        {
			// The default "true" is overwritten only on failure, so a passing check needs no write
			// here.
			ip.setVariable( "SIP.RETURN.VALUE", "false" );
		}
	}

	public void uninstall( UninstallerProxy up )
	{
	}

	public String getInstallStatusMessage()
	{
		return "Executing install for WAS Version custom code...";
	}

	public String getUninstallStatusMessage()
	{
		return "Executing uninstall for WAS Version custom code...";
	}
}
