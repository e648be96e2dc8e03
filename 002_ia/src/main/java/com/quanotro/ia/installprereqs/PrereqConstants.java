/*
 * Holds the property key names read from the prerequisite property file, grouped by database type,
 * application server, Platon and Kerberos. After the keys come fixed directory and file names, the
 * platform file separator and a Unix flag.
 */
package com.quanotro.ia.installprereqs;

/**
 * Interface fields are implicitly public static final. Each property key constant from SIP_HOME
 * through AUTHENTICATION_METHOD holds a string equal to its own name.
 */
public interface PrereqConstants {

    String SIP_HOME = "SIP_HOME";
    String DB_TYPE = "DB_TYPE";
    String IS_SIP_FULL_INSTALL = "IS_SIP_FULL_INSTALL";

    String ORACLE_DB_VERSION = "ORACLE_DB_VERSION";
    String ORACLE_DB_HOST = "ORACLE_DB_HOST";
    String ORACLE_DB_PORT = "ORACLE_DB_PORT";
    String ORACLE_DB_SID = "ORACLE_DB_SID";
    String ORACLE_DB_SCHEMANAME = "ORACLE_DB_SCHEMANAME";
    String ORACLE_DB_JDBCURL = "ORACLE_DB_JDBCURL";
    String ORACLE_DB_CONNECTION_TYPE = "ORACLE_DB_CONNECTION_TYPE";
    String ORACLE_DB_USERNAME = "ORACLE_DB_USERNAME";
    /**
     * All five password keys here (ORACLE_DB_PASSWORD, MSSQL_DB_PASSWORD, DB2_DB_PASSWORD,
     * WLS_PASSWORD and WAS_PASSWORD) end in _PASSWORD. InstallPrereqMain relies on that suffix to
     * keep them out of its property dump, so a password key named without it would appear in the
     * dump.
     */
    String ORACLE_DB_PASSWORD = "ORACLE_DB_PASSWORD";

    String MSSQL_DB_VERSION = "MSSQL_DB_VERSION";
    String MSSQL_DB_HOST = "MSSQL_DB_HOST";
    String MSSQL_DB_PORT = "MSSQL_DB_PORT";
    String MSSQL_DB_DBNAME = "MSSQL_DB_DBNAME";
    String MSSQL_DB_USERNAME = "MSSQL_DB_USERNAME";
    String MSSQL_DB_PASSWORD = "MSSQL_DB_PASSWORD";

    String DB2_DB_VERSION = "DB2_DB_VERSION";
    String DB2_DB_HOST = "DB2_DB_HOST";
    String DB2_DB_PORT = "DB2_DB_PORT";
    String DB2_DB_DBNAME = "DB2_DB_DBNAME";
    String DB2_DB_SCHEMANAME = "DB2_DB_SCHEMANAME";
    String DB2_DB_USERNAME = "DB2_DB_USERNAME";
    String DB2_DB_PASSWORD = "DB2_DB_PASSWORD";

    String JBOSS_VERSION = "JBOSS_VERSION";
    String JBOSS_HOST = "JBOSS_HOST";
    String JBOSS_PORT = "JBOSS_PORT";

    String WLS_VERSION = "WLS_VERSION";
    String WLS_HOST = "WLS_HOST";
    String WLS_SERVER = "WLS_SERVER";
    String WLS_USERNAME = "WLS_USERNAME";
    String WLS_PASSWORD = "WLS_PASSWORD";
    String WLS_LISTEN_PORT = "WLS_LISTEN_PORT";
    String WLS_BASE_VERSION = "WLS_BASE_VERSION";

    String WAS_VERSION = "WAS_VERSION";
    String WAS_HOME = "WAS_HOME";
    String WAS_HOST = "WAS_HOST";
    String WAS_RMI_PORT = "WAS_RMI_PORT";
    String WAS_SOAP_PORT = "WAS_SOAP_PORT";
    String WAS_SERVER_NAME = "WAS_SERVER_NAME";
    String WAS_SECURITY_ENABLED = "WAS_SECURITY_ENABLED";
    String WAS_PROFILENAME = "WAS_PROFILENAME";
    String WAS_USERNAME = "WAS_USERNAME";
    String WAS_PASSWORD = "WAS_PASSWORD";

    String PLATON_HOME = "PLATON_HOME";
    String PLATON_FILE1 = "PLATON_FILE1";
    String PLATON_FILE2 = "PLATON_FILE2";
    String PLATON_FILE3 = "PLATON_FILE3";
    
    /**
     * None of these Kerberos keys or AUTHENTICATION_METHOD ends in _PASSWORD, so
     * InstallPrereqMain's dump keeps them.
     */
    String KERBEROS_KEYTAB_PATH = "KERBEROS_KEYTAB_PATH";
    String KERBEROS_CONFIG = "KERBEROS_CONFIG"; 
    String KERBEROS_JDBC_JAR = "KERBEROS_JDBC_JAR";
    String KERBEROS_PRINCIPAL = "KERBEROS_PRINCIPAL";
    String AUTHENTICATION_METHOD = "AUTHENTICATION_METHOD";    

    /**
     * From here on the values are directory and file names, not property keys.
     */
    String CONFIG_DIR = "conf";
    String DEPLOY_DIR = "deploy";
    String LOG4J_PREREQ_PROP_FILE = "log4jPrereq.properties";
    String LOG_DIR = "logs";
    String PREREQ_LOG_FILE = "installPrereq.log";
    String RESOURCE_KIT_INSTALL_TYPE = "QUANOTRO_SAMPLE_INSTALL";

    String LOG4J_PRODVER_PROP_FILE = "log4jProdVer.properties";
    String PRODVER_LOG_FILE = "QuanotroVersionCheck.log";
    /**
     * Read once when the interface is initialised; PrereqValidation computes its own fileSep and
     * isUnix the same way.
     */
    String fileSep = System.getProperty("file.separator");
    /**
     * True only when the separator is a forward slash, so a backslash separator gives false.
     */
    boolean isUnix = (fileSep.equals("/"));

}
