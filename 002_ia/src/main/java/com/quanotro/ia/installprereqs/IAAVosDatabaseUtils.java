/*
 * Points IASipDatabaseUtil at the AVOS installer variables. Each override returns an $AVOS...$
 * placeholder that populatePropertiesToConnect passes to InstallerProxy.substitute, so the same
 * property-building code serves a second database panel.
 */
package com.quanotro.ia.installprereqs;

public class IAAVosDatabaseUtils extends IASipDatabaseUtil {

    @Override
    protected String getDbTypeVarName() {
        return "$AVOS.DB.TYPE$";
    }

    @Override
    protected String getDbServerVarName() {
        return "$AVOS.DB.SERVER$";
    }

    @Override
    protected String getDbPortVarName() {
        return "$AVOS.DB.PORT$";
    }

    @Override
    protected String getDbSidVarName() {
        return "$AVOS.DB.SID$";
    }
    
    @Override
    protected String getDbUserNameVarName() {
        return "$AVOS.DB.USER$";
    }

    @Override
    protected String getDbPasswordVarName() {
        return "$AVOS.DB.PASSWORD$";
    }

    @Override
    protected String getDbSchemaVarName() {
        return "$AVOS.DB.SCHEMA_NAME$";
    }

    @Override
    protected String getDbOracleConnTypeVarName() {
        return "$AVOS.ORACLE.CONNECTION.TYPE$";
    }
    
    @Override
    protected String getDatabaseNameVarName() {
        return "$AVOS.DB.DBNAME$";
    }
    
    @Override
    protected String getDbOracleUrlVarName() {
        return "$AVOS.DB.URL$";
    }
    
    /**
     * The principal is the only Kerberos name overridden; authentication method, keytab path, JDBC
     * jar and Kerberos config still come from the shared variables.
     */
    @Override
    protected String getKerberosPrincipal() {
        return "$AVOS_KERBEROS_PRINCIPAL$";
    }
}
