package com.quanotro.ia.prodversion;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * InstallAnywhere (IA) custom code class.
 */
public class ArchivePropertiesFileReader extends CustomCodeAction implements ProdVersionConstants {

    private static final Logger LOG = Logger.getLogger(ArchivePropertiesFileReader.class);

    private static final String INSTALL_STATUS_MESSAGE = "Executing install custom code ArchivePropertiesFileReader...";
    private static final String UNINSTALL_STATUS_MESSAGE =
        "Executing uninstall custom code ArchivePropertiesFileReader...";

    public ArchivePropertiesFileReader() {
    }

    /**
     * Executes the Install custom code action.
     * 
     * @param ip An object holding proxy methods to reference a running Install.
     * @throws com.zerog.ia.api.pub.InstallException
     */
    public void install( InstallerProxy ip ) throws InstallException {

        LOG.debug( "Custom code for ArchivePropertiesFileReader is being called..." );

        String installerTypeLocation = ip.substitute( "$PROPERTIES_INSTALLER_TYPE_LOCATION$" );
        String propertiesFileinArchiveLocation = ip.substitute( "$PROPERTIES_FILE_ARCHIVE_LOCATION$" );
        String substituteVariables = ip.substitute( "$SUBSTITUTE_VARIABLES$" );
        String ignoreProperties = ip.substitute("$PROPERTIES_TO_IGNORE$");
        String overrideVariables = ip.substitute( "$OVERRIDE_EXISTING_VARIABLES$" );

        String installerLocale = ip.substitute( "$INSTALLER_LOCALE$" );

        // An empty substitution means the variable is unset, and both flags then default to true.
        if ( overrideVariables.equals( "" ) )
            overrideVariables = "true";

        if ( substituteVariables.equals( "" ) )
            substituteVariables = "true";

        LOG.debug( "substituteVariables: " + substituteVariables );
        LOG.debug("ignoreProperties: " + ignoreProperties);
        LOG.debug( "overrideVariables: " + overrideVariables );

        // Invoke this method before reading properties file in the archive
        // (caveat: if IA variables are set here, it may get overwritten by the
        // properties file in the archive. In case IA variables are not set
        // here, the properties file in the archive takes precedence, so getting
        // the right values for the IA variables)
        if ( installerTypeLocation != null && !installerTypeLocation.equals( "" ) ) {

            // The location is given without an extension; for example "config/type" becomes
            // "config/type.properties".
            installerTypeLocation = installerTypeLocation + ".properties";
            setInstallVariables( ip, installerTypeLocation, substituteVariables, ignoreProperties, 
                                 overrideVariables );
        }

        if ( propertiesFileinArchiveLocation != null && !propertiesFileinArchiveLocation.equals( "" ) ) {

            // English uses the base file name; any other locale adds a suffix, so "msgs" with
            // locale "de" becomes "msgs_de.properties". This file is read second, so its keys
            // replace those from the installer-type file when overriding is on.
            if ( installerLocale.equals( "en" ) )
                propertiesFileinArchiveLocation = propertiesFileinArchiveLocation + ".properties";
            else
                propertiesFileinArchiveLocation =
                        propertiesFileinArchiveLocation + "_" + installerLocale + ".properties";
            setInstallVariables( ip, propertiesFileinArchiveLocation, substituteVariables, ignoreProperties, 
                                 overrideVariables );
        }
    }

    private void setInstallVariables( InstallerProxy ip,
                                      String fileLocation,
                                      String substituteVariables, 
                                      String ignoreProperties, 
                                      String overrideVariables ) 
            throws InstallException {

        LOG.debug( "propertiesFileinArchiveLocation: " + fileLocation );
        Properties props = new Properties();
        // The file is looked up by path among the installer's resources. A missing resource or a
        // read error leaves props empty, so no variable is set and the install continues.
        URL sourceURL = ip.getResource( fileLocation );

        try {
            if ( sourceURL != null ) {
                try ( InputStream in = sourceURL.openStream() ) {
                    props.load( in );
                }
            } else {
                LOG.debug( "ArchivePropertiesFileReader: Unable to open file: " + fileLocation );
            }
        } catch ( IOException ioe ) {
            LOG.debug( "ArchivePropertiesFileReader: IOException: " + ioe.getMessage() );
        }

        Enumeration keys = props.keys();

        while ( keys.hasMoreElements() ) {

            String key = (String) keys.nextElement();
            String value = props.getProperty( key );

            LOG.debug( key + ": " + value );

            // contains is a substring test on the whole ignore string, so a key is skipped
            // whenever its name appears anywhere in it. Listing "DB_PORT" also skips "PORT".
            if ( !ignoreProperties.contains( key ) ) {
                // With substitution on, the value is passed through ip.substitute first, so $VAR$
                // references in it are resolved against the current install variables.
                if ( substituteVariables.equalsIgnoreCase( "true" ) ) {
                    // With override "false", a key is set only if its variable currently
                    // substitutes to an empty string. Any override value other than "true" or
                    // "false" sets nothing.
                    if ( overrideVariables.equalsIgnoreCase( "true" ) ) {
                        ip.setVariable( key, ip.substitute( value ) );
                    } else if ( overrideVariables.equalsIgnoreCase( "false" )
                            && ip.substitute( "$" + key + "$" ).equals( "" ) ) {

                        ip.setVariable( key, ip.substitute( value ) );
                    } else {
                        LOG.debug( "ArchivePropertiesFileReader: Did not set any IA variables" );
                    }

                } else {
                    if ( overrideVariables.equalsIgnoreCase( "true" ) ) {
                        ip.setVariable( key, value );
                    } else if ( overrideVariables.equalsIgnoreCase( "false" )
                            && ip.substitute( "$" + key + "$" ).equals( "" ) ) {

                        ip.setVariable( key, value );
                    }
                }
            }

            // Logged for every key read, including ignored or skipped ones; the following lines
            // show the value actually held.
            LOG.debug( "Setting $" + key + "$ to " + value );

            LOG.debug( "Verifying..." );
            LOG.debug( "ip.getVariable($" + key + "$): " + ip.getVariable( "$" + key + "$" ) );
        }
    }

    /**
     * Executes the uninstall custom code action.
     * 
     * @param up An object holding proxy methods to reference a running Uninstall.
     */
    public void uninstall( UninstallerProxy up ) {
    }

    /**
     * Returns a string that is displayed in the Installer UI during install.
     * 
     * @return Status message for this custom code install action.
     */
    public String getInstallStatusMessage() {

        return INSTALL_STATUS_MESSAGE;
    }

    /**
     * Returns a string that is displayed in the Installer UI during uninstall.
     * 
     * @return Status message for this custom code uninstall action.
     */
    public String getUninstallStatusMessage() {

        return UNINSTALL_STATUS_MESSAGE;
    }

}
