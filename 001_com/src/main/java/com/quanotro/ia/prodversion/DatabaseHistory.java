/*
 * Ant task that prints a short release history of the database schema through DatabaseVersion,
 * after initTask and setConnection have prepared the inherited state.
 */
package com.quanotro.ia.prodversion;

import java.sql.SQLException;

import org.apache.tools.ant.BuildException;

/** 
 * Generates history of changes that have been applied to the database.
 */
public class DatabaseHistory extends DatabaseUpgradeTask implements ProdVersionConstants {

    public void execute() throws BuildException {
        initTask();
        setConnection();
        try {
            DatabaseVersion dv = new DatabaseVersion( dbtype );
            dv.init( conn, schemaname );
            dv.printShortReleaseInfo();
        } catch ( ProdVersionException e ) {
            // SIP-01605 anywhere in the message is printed and the task still succeeds; any other
            // failure fails the build.
            if ( e.getMessage().indexOf( "SIP-01605" ) >= 0 ) {
                System.out.println( VersionMessageUtil.getMessage( "SIP-01605" ) );
            } else {
                throw new BuildException( e );
            }
        } catch ( SQLException e ) {
            throw new BuildException( VersionMessageUtil.getMessage( "SIP-01603", new Object[] {e} ) );
        }
    }
}
