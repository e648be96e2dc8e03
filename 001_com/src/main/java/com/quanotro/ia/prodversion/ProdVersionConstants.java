/*
 * Shared constants that the version-check classes pick up by implementing this interface: record
 * statuses, the keys of each version record, install-type component pairs, date patterns and
 * paths. Each Comp array holds the internal name at index 0 and the external name at index 1,
 * which is how IA_VersionCheck reads component[0] and component[1]. fileSep and isUnix are
 * computed once, when the interface is initialized.
 */
package com.quanotro.ia.prodversion;

import java.text.SimpleDateFormat;

/**
 * 
 * Constants and class wide properties
 */
public interface ProdVersionConstants {


	// Life cycle of an install. All release info file record/version 
	// must be in one of the following status.
	public static final String INSTALLING_STATUS    = "installing";
	/**
	 * addVersionStatus stores START_INSTALL_TIME only for the installing status; installed,
	 * verified or any other status stores END_INSTALL_TIME instead.
	 */
	public static final String INSTALLED_STATUS     = "installed";
	public static final String VERIFIED_STATUS      = "verified";


	// Constant strings
	public static final String FILENAME             = "filename";
	public static final String PRODUCT_VERSION      = "ProductVersion";
	public static final String COMPONENT_VERSION    = "ComponentVersion";
	/**
	 * INTERNAL_NAME through INSTALL_STATUS are the Hashtable keys of each record in
	 * ProductVersion.versionList, and a record is identified by internal name and internal version
	 * together.
	 */
	public static final String INTERNAL_NAME        = "internal-name";
	public static final String EXTERNAL_NAME        = "external-name";
	public static final String INTERNAL_VERSION     = "internal-version";
	public static final String EXTERNAL_VERSION     = "external-version";
	public static final String START_INSTALL_TIME   = "start-install-time";
	public static final String END_INSTALL_TIME     = "end-install-time";
	public static final String INSTALL_STATUS       = "install-status";

	// Install type for quanotro resource kit install.
	public static final String RESOURCE_KIT_INSTALL_TYPE =	"QUANOTRO_SAMPLE_INSTALL";
	
	/**
	 * Gives 19-character values containing a space and colons; the shared formatter is built once
	 * with the default locale.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

	/**
	 * Same fields as DATE_FORMAT but with no spaces or colons: eight date digits, a hyphen, then
	 * hours, minutes and seconds joined by dots.
	 */
	public static final String BACKUP_DATE_FORMAT = "yyyyMMdd-HH.mm.ss";
	public static SimpleDateFormat backupDateFormat = new SimpleDateFormat(BACKUP_DATE_FORMAT);


	// System property variables
	public static final String fileSep          = System.getProperty("file.separator");
	   
	/**
	 * True only when the separator is a slash, so on a JVM whose separator is a backslash this is
	 * false.
	 */
	public static final boolean isUnix          = fileSep.equals("/");


	public static final String deployDir      = "deploy";

	/**
	 * IA_VersionCheck joins the install dir, versionInfoDir and this name with fileSep, so
	 * /opt/hub gives /opt/hub/conf/versionInfo.xml under a slash separator.
	 */
	public static final String versionInfoFile = "versionInfo.xml";
	public static final String versionInfoDir  = "conf";
	

	// Customizable parameters
	// log4j configuration file for release info framework
	public static final String LOG4J_PRODVER_PROP_FILE   = "log4jProdVer.properties";
	
	public static final String HUB_SERVER_EXTERNAL_NAME      = "Informatica MDM Hub Server";
	public static final String HUB_SERVER_INTERNAL_NAME      = "QUANOTRO_HUB_SERVER";
	public static final String [] CompHubServer              = {HUB_SERVER_INTERNAL_NAME, HUB_SERVER_EXTERNAL_NAME};
	

	public static final String CLEANSE_SERVER_EXTERNAL_NAME  = "Informatica MDM Cleanse Server";
	public static final String CLEANSE_SERVER_INTERNAL_NAME  = "QUANOTRO_CLEANSE_SERVER";
	public static final String [] CompCleanseServer =  { CLEANSE_SERVER_INTERNAL_NAME, CLEANSE_SERVER_EXTERNAL_NAME };
	
	public static final String CMX_SYSTEM_EXTERNAL_NAME = "Informatica MDM CMX System";
	public static final String CMX_SYSTEM_INTERNAL_NAME = "QUANOTRO_CMX_SYSTEM";
	public static final String [] CompCmxSystem =  { CMX_SYSTEM_INTERNAL_NAME, CMX_SYSTEM_EXTERNAL_NAME };
	
	public static final String CMX_ORS_EXTERNAL_NAME = "Informatica MDM CMX ORS";
	public static final String CMX_ORS_INTERNAL_NAME = "QUANOTRO_CMX_ORS";
	public static final String [] CompCmxORS =  { CMX_ORS_INTERNAL_NAME, CMX_ORS_EXTERNAL_NAME };

	public static final String QUANOTRO_SAMPLE_EXTERNAL_NAME  = "Informatica MDM Sample";
	public static final String QUANOTRO_SAMPLE_INTERNAL_NAME  = "QUANOTRO_SAMPLE";
	public static final String [] CompSample =  { QUANOTRO_SAMPLE_INTERNAL_NAME , QUANOTRO_SAMPLE_EXTERNAL_NAME };
	
	public static final String QUANOTRO_DATABASE_EXTERNAL_NAME  = "Informatica MDM Database";
	public static final String QUANOTRO_DATABASE_INTERNAL_NAME  = "QUANOTRO_DATABASE";
	public static final String [] CompDatabase =  { QUANOTRO_DATABASE_INTERNAL_NAME , QUANOTRO_DATABASE_EXTERNAL_NAME };
	
	public static final String QUANOTRO_IM_MICROSTRATEGY_EXTERNAL_NAME  = "Informatica MDM Insight Manager for MicroStrategy";
	public static final String QUANOTRO_IM_MICROSTRATEGY_INTERNAL_NAME  = "QUANOTRO_IM_MICROSTRATEGY";
	public static final String [] CompImMicrostrategy =  { QUANOTRO_IM_MICROSTRATEGY_INTERNAL_NAME , QUANOTRO_IM_MICROSTRATEGY_EXTERNAL_NAME }; 
	
	/**
	 * A record should first be added as installing; addVersionStatus logs an internal error when a
	 * later status arrives with no matching record.
	 */
	public static final String[] InstStatusList         = { INSTALLING_STATUS, INSTALLED_STATUS, VERIFIED_STATUS };

	/**
	 * IA_VersionCheck looks up these keys in ResourceProperties to get the internal and external
	 * version passed to the compatibility check.
	 */
	public static final String INTERNAL_VERSION_PROPERTIES_NAME = "buildNumber";
	public static final String EXTERNAL_VERSION_PROPERTIES_NAME = "sip.relname";

	
}
