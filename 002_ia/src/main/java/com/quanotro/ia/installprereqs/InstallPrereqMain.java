/*
 * Runs a fixed sequence of installation prerequisite checks from the command line, all against one
 * shared Properties object. run loads the property file named by the first argument, fills in keys
 * it lacks from ResourceProperties, writes a dump without passwords, then builds each validation
 * with the same Properties and logs whether it passed or failed. The three database validations
 * share one DBConnection and one try block, so an InstallPrereqException from any of them skips
 * the rest of that group. Each application server check has its own try block, so its exception is
 * logged and the next check still runs.
 */
package com.quanotro.ia.installprereqs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Command line driver that runs the database and application server prerequisite validations.
 *
 */
public class InstallPrereqMain {

    private static Logger log = Logger.getLogger(InstallPrereqMain.class); // used for print debugs

    /**
     * Shared by every validation built in run; keys from the command-line file are loaded first,
     * so they take precedence over the resource defaults that setProperties adds later.
     */
    private Properties prop = new Properties();

    /**
     * saveProperties
     *
     */
    private void saveProperties() {
        // the dump must not contain any password; a failure to store is only logged, so the
        // validations still run.
        Properties dump = new Properties();
        dump.putAll(prop);
        // Only the copy loses keys ending in _PASSWORD, such as ORACLE_DB_PASSWORD or
        // WAS_PASSWORD; prop itself keeps them for the validations.
        dump.keySet().removeIf(key -> key.toString().endsWith("_PASSWORD"));
        try (FileOutputStream out = new FileOutputStream("c:/temp/saveproperties.log")) {
            dump.store(out, "HEADER");
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * printProperties
     *
     */
    private void printProperties() {
        log.debug("Printing properties ....");
        Enumeration list = prop.propertyNames();
        while (list.hasMoreElements()) {
            String element = (String) list.nextElement();
            log.debug("PROPERTIES - name = " + element + ", value = " + prop.getProperty(element));
        }
    }

    /**
     * setProperties
     * @param p parameter
     */
    private void setProperties(Properties p) {
        Enumeration list = p.propertyNames();
        while (list.hasMoreElements()) {
            String element = (String) list.nextElement();
            // Only fills gaps: if the file gave JBOSS_PORT=1099 and the resource set also has
            // JBOSS_PORT, the file's 1099 is kept.
            if (prop.getProperty(element) == null) {
                prop.setProperty(element, p.getProperty(element));
            }
        }
    }


    /**
     * run
     * @param args parameter
     */
    public void run(String[] args) {

        // usage exits the JVM with status 1, so args[0] below is reached only when at least one
        // argument was given.
        if (args.length == 0) {
            usage();
        }

        String propertyFileName = args[0];
        try (FileInputStream in = new FileInputStream(propertyFileName)) {
            // On a missing or unreadable file the error is only logged and run carries on, so the
            // validations see only the keys already loaded plus the resource defaults.
            prop.load(in);
        } catch (FileNotFoundException e) {
            log.error("file not found " + e); // need to change to use type of messageCatalog
        } catch (IOException e) {
            log.error("IOException " + e);
        }

        // Must come after the file load and before saveProperties, so that the dump and every
        // validation see the merged set.
        setProperties(ResourceProperties.getResourceProperties());
        saveProperties();
        log.debug("");

        try { // database validations
            // One connection object is handed to all three database validations through setDBConn,
            // and each validation gets it before its validate call.
            DBConnection dbconn = new DBConnection(prop);

            DBVersionValidation dv = new DBVersionValidation(prop);
            dv.setDBConn(dbconn);
            // A false result logs failed and lets the next database check run; only a thrown
            // exception skips the remaining ones.
            log.info("Database version validation " + ((dv.validate()) ? "passed." : "failed."));

            DBSchemaValidation schVal = new DBSchemaValidation(prop);
            schVal.setDBConn(dbconn);
            log.info("Database schema validation " + ((schVal.validate()) ? "passed." : "failed."));

            DBCmxSystemValidation cmxSysVal = new DBCmxSystemValidation(prop);
            cmxSysVal.setDBConn(dbconn);
            log.info("Database cmx system validation " + ((cmxSysVal.validate()) ? "passed." : "failed."));

        } catch (InstallPrereqException e) {
            log.error(e.getMessage());
        }

        try { // jboss version & connection
            // Typed as the abstract JbossVersionValidation, whose validate first opens a socket to
            // JBOSS_HOST and JBOSS_PORT and turns failures there into InstallPrereqException
            // before the subclass version check runs.
            JbossVersionValidation jbossVal = new RemoteJbossVersionValidation(prop);
            log.info("JBOSS validation " + ((jbossVal.validate()) ? "passed." : "failed."));
        } catch (InstallPrereqException e) {
            log.error(e.getMessage());
        }

        try { // weblogic connection
            WLSConnectionValidation wlsVal = new WLSConnectionValidation(prop);
            log.info("WebLogic connection validation " + ((wlsVal.validate()) ? "passed." : "failed."));
        } catch (InstallPrereqException e) {
            log.error(e.getMessage());
        }

        try { // websphere soap validation
            WASSoapValidation wasVal = new WASSoapValidation(prop);
            log.info("WebSphere SOAP validation " + ((wasVal.validate()) ? "passed." : "failed."));
        } catch (InstallPrereqException e) {
            log.error(e.getMessage());
        }

        try { // websphere rmi validation
            WASRmiValidation wasVal = new WASRmiValidation(prop);
            log.info("WebSphere RMI validation " + ((wasVal.validate()) ? "passed." : "failed."));
        } catch (InstallPrereqException e) {
            log.error(e.getMessage());
        }

        try { // websphere version validation
            WASVersionValidation wasVal = new WASVersionValidation(prop);
            log.info("WebSphere version validation " + ((wasVal.validate()) ? "passed." : "failed."));
        } catch (InstallPrereqException e) {
            log.error(e.getMessage());
        }

        try { // websphere server validation
            WASServerValidation wasVal = new WASServerValidation(prop);
            log.info("WebSphere server validation " + ((wasVal.validate()) ? "passed." : "failed."));
        } catch (InstallPrereqException e) {
            log.error(e.getMessage());
        }

    }


    /**
     * usage
     *
     *
     */
    private void usage() {
        log.warn("Usage: .... <propertyFile");
        System.exit(1);
    }


    /**
     * main
     * @param args parameter
     */
    public static void main(String[] args) {
        InstallPrereqMain ip = new InstallPrereqMain();
        ip.run(args);
    }

}
