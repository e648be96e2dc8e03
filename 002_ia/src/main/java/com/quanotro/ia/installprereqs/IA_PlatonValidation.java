/*
 * Installer rule form of the Platon check. It builds the same properties as IA_Platon, with
 * PLATON_HOME taken from SIP.ADDRESSDOCTOR.DBPATH, dumps them to a file under /tmp, and runs
 * PlatonValidation. It reports through its return value: true when the check fails or throws, and
 * false when it passes or validation is switched off. On an exception, SIP.ERROR.MESSAGE gets the
 * exception text. There is no install-type filter, so the check runs for any install type.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * InstallAnywhere custom code rule 
 * Description: Platon Rule
 */
public class IA_PlatonValidation extends CustomCodeRule
{
	private static Logger log = Logger.getLogger( IA_PlatonValidation.class );

    public IA_PlatonValidation()
    {
    }

    /**
     * Entry point for running the rule directly rather than from an installer run.
     */
    public static void main( String args[] )
    {
		IA_PlatonValidation v = new IA_PlatonValidation();
		v.evaluateRule();
	}

	/**
	 * Stores all properties at a fixed path, replacing the file each call; failures are logged and
	 * do not stop the rule.
	 */
	private void saveProperties( Properties prop )
    {
		try ( FileOutputStream out = new FileOutputStream( "/tmp/ia_saveproperties.log" ) )
        {
			prop.store( out, "HEADER" );
		}
        catch ( Exception e )
        {
			log.error( e );
		}
	}


	public boolean evaluateRule()
	{
		String envVal = ruleProxy.substitute( "$QUANOTRO_INSTALL_PREREQ_VALIDATION$" );
        if ( envVal!=null &&
             envVal.equalsIgnoreCase( "false" ) )
        {
			// Returning false makes a switched-off check look the same to the caller as a passed
			// one.
			return false;
		}

		PrereqValidation.setLoggerPropertyFile( ruleProxy.substitute( "$USER_INSTALL_DIR$" ) +
                                                PrereqConstants.fileSep +
                                                PrereqConstants.CONFIG_DIR +
                                                PrereqConstants.fileSep +
                                                PrereqConstants.LOG4J_PREREQ_PROP_FILE,
                                                log);

        // Set before the check, so a message is present even when validate returns false without
        // throwing.
        ruleProxy.setVariable( "SIP.ERROR.MESSAGE", "Default message" );

		log.debug( "Evaluate rule for Platon validation is being called..." );

		Properties prop = ResourceProperties.getResourceProperties();
        prop.setProperty( PrereqConstants.PLATON_HOME, ruleProxy.substitute( "$SIP.ADDRESSDOCTOR.DBPATH$" ) );
		saveProperties( prop );

        try
        {
			PlatonValidation pVal = new PlatonValidation( prop );
			boolean ret = pVal.validate();
            log.info( "Platon validation " + (ret ? "passed." : "failed.") );
			// Inverted, so true signals a failed check.
			return (!ret);
		}
        catch ( InstallPrereqException e )
        {
			log.error( "Catch exception ....." );
			ruleProxy.setVariable( "SIP.ERROR.MESSAGE", e.getMessage() );
			log.error( e.getMessage() );
			return true;
		}
	}
}
