/*
 * Builds the connection Properties used by the prerequisite checks from values typed on the
 * installer panels. populatePropertiesToConnect starts from the resource properties. It resolves
 * each placeholder returned by the protected getters through InstallerProxy.substitute and stores
 * the results under PrereqConstants keys chosen by database type. The getters let subclasses such
 * as IAAVosDatabaseUtils point the same logic at other installer variables.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.InstallerProxy;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The class is package-private, so only classes in this package, such as DBConnectionValidator,
 * create it.
 */
class IASipDatabaseUtil {

    private final static Logger LOG = Logger.getLogger(IASipDatabaseUtil.class);

    Properties populatePropertiesToConnect(final InstallerProxy ip) {
        // The properties obtained from ResourceProperties are filled in and returned, so any key
        // not written below keeps the value it already had there.
        final Properties prop = ResourceProperties.getResourceProperties();
        // retrieve db information from the installer panel
        final String dbtype = ip.substitute(getDbTypeVarName());
        LOG.debug(getDbTypeVarName() + " is " + dbtype);
        // Type names match in any letter case and are stored in lower case, so Oracle gives
        // oracle. A type matching none of the three sets no database keys and leaves DB_TYPE as
        // loaded.
        if (dbtype.equalsIgnoreCase("ORACLE")) {
            prop.setProperty(PrereqConstants.DB_TYPE, "oracle");
            // Only the Oracle branch reads the SID, JDBC URL and connection type variables.
            prop.setProperty(PrereqConstants.ORACLE_DB_HOST, ip.substitute(getDbServerVarName()));
            prop.setProperty(PrereqConstants.ORACLE_DB_PORT, ip.substitute(getDbPortVarName()));
            prop.setProperty(PrereqConstants.ORACLE_DB_SID, ip.substitute(getDbSidVarName()));
            prop.setProperty(PrereqConstants.ORACLE_DB_USERNAME, ip.substitute(getDbUserNameVarName()));
            prop.setProperty(PrereqConstants.ORACLE_DB_PASSWORD, ip.substitute(getDbPasswordVarName()));
            prop.setProperty(PrereqConstants.ORACLE_DB_SCHEMANAME, ip.substitute(getDbSchemaVarName()));
            prop.setProperty(PrereqConstants.ORACLE_DB_JDBCURL, ip.substitute(getDbOracleUrlVarName()));
            prop.setProperty(PrereqConstants.ORACLE_DB_CONNECTION_TYPE, ip.substitute(getDbOracleConnTypeVarName()));
            
        } else if (dbtype.equalsIgnoreCase("MSSQL")) {
            prop.setProperty(PrereqConstants.DB_TYPE, "mssql");
            // MSSQL uses a database name and no schema, which matches the property the MSSQL
            // branch of DBSchemaValidation reads.
            prop.setProperty(PrereqConstants.MSSQL_DB_HOST, ip.substitute(getDbServerVarName()));
            prop.setProperty(PrereqConstants.MSSQL_DB_PORT, ip.substitute(getDbPortVarName()));
            prop.setProperty(PrereqConstants.MSSQL_DB_USERNAME, ip.substitute(getDbUserNameVarName()));
            prop.setProperty(PrereqConstants.MSSQL_DB_PASSWORD, ip.substitute(getDbPasswordVarName()));
            prop.setProperty(PrereqConstants.MSSQL_DB_DBNAME, ip.substitute(getDatabaseNameVarName()));
            
        } else if(dbtype.equalsIgnoreCase("DB2")) {
            prop.setProperty(PrereqConstants.DB_TYPE, "db2");
            // DB2 needs both a database name and a schema name.
            prop.setProperty(PrereqConstants.DB2_DB_HOST, ip.substitute(getDbServerVarName()));
            prop.setProperty(PrereqConstants.DB2_DB_PORT, ip.substitute(getDbPortVarName()));
            prop.setProperty(PrereqConstants.DB2_DB_DBNAME, ip.substitute(getDatabaseNameVarName()));
            prop.setProperty(PrereqConstants.DB2_DB_USERNAME, ip.substitute(getDbUserNameVarName()));
            prop.setProperty(PrereqConstants.DB2_DB_PASSWORD, ip.substitute(getDbPasswordVarName()));
            prop.setProperty(PrereqConstants.DB2_DB_SCHEMANAME, ip.substitute(getDbSchemaVarName()));
        } 
        //Kerberos Authentication
        prop.setProperty(PrereqConstants.AUTHENTICATION_METHOD, ip.substitute(getAuthenticationMethod()));
        prop.setProperty(PrereqConstants.KERBEROS_KEYTAB_PATH, ip.substitute(getKerberosKeytabPath()));
        prop.setProperty(PrereqConstants.KERBEROS_JDBC_JAR, ip.substitute(getKerberosJdbcJar()));
        prop.setProperty(PrereqConstants.KERBEROS_PRINCIPAL, ip.substitute(getKerberosPrincipal()));
        prop.setProperty(PrereqConstants.KERBEROS_CONFIG, ip.substitute(getKerberosConfig()));
        return prop;
    }

    /**
     * Each getter returns an installer placeholder, not a value; overriding it changes which
     * variable populatePropertiesToConnect reads.
     */
    protected String getDbTypeVarName() {
        return "$SIP.DB.TYPE$";
    }

    protected String getDbServerVarName() {
        return "$SIP.DB.SERVER$";
    }

    protected String getDbPortVarName() {
        return "$SIP.DB.PORT$";
    }

    protected String getDbSidVarName() {
        return "$SIP.DB.SID$";
    }

    protected String getDbUserNameVarName() {
        return "$SIP.DB.USER$";
    }

    protected String getDbPasswordVarName() {
        return "$SIP.DB.PASSWORD$";
    }

    protected String getDbSchemaVarName() {
        return "$SIP.DB.SCHEMA_NAME$";
    }
    
    protected String getDbOracleUrlVarName() {
        return "$SIP.DB.URL$";
    }
    
    protected String getDbOracleConnTypeVarName() {
        return "$SIP.ORACLE.CONNECTION.TYPE$";
    }

    protected String getDatabaseNameVarName() {
        return "$SIP.DB.DBNAME$";
    }
    
    protected String getAuthenticationMethod(){
        return "$AUTHENTICATION_METHOD$";
    }
    
    protected String getKerberosKeytabPath(){
        return "$KERBEROS_KEYTAB_PATH$";
    }
    
    protected String getKerberosConfig(){
        return "$KERBEROS_CONFIG$";
    }
    
    protected String getKerberosJdbcJar(){
        return "$KERBEROS_JDBC_JAR$";
    }
    
    protected String getKerberosPrincipal(){
        return "$KERBEROS_PRINCIPAL$";
    }
}
