/*
 * Keeps a list of component version records, each a Hashtable keyed by the element names in
 * ProdVersionConstants, that is read from an XML version file and written back to it. A
 * constructor parses the file or a Reader with VersionFileReader into the inherited versionList.
 * addVersionStatus then records a new status through the inherited six-argument overload and
 * rewrites the whole file from that list. When a component starts installing, the old file is
 * first renamed to a dated backup. compatibilityCheck compares a candidate version against the
 * stored records and returns the message for the first conflict, or null.
 */
package com.quanotro.ia.prodversion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SoftwareVersion extends ProductVersion implements
                                                   ProdVersionConstants {

    private static Logger log = Logger.getLogger(SoftwareVersion.class);

    /**
     * Set only by the path constructor; addVersionStatus writes back to this path.
     */
    private String filename = null;
    /**
     * True only when the path constructor found a readable file; it gates the backup rename in
     * addVersionStatus.
     */
    private boolean fileExist = false;

    /**
     * Contructor
     * 
     * @param fname -
     *            full path to the version file.
     */
    public SoftwareVersion(String fname) {
        log.info("Instantiating Software version class from " + fname + "...");
        this.filename = fname;
        File file = new File(this.filename);
        // When the file is missing or unreadable, versionList becomes null, and compatibilityCheck
        // treats that as having nothing to compare against.
        if (file.exists() && file.canRead()) {
            this.fileExist = true;
            FileReader r = null;
            try {
                r = new FileReader(this.filename);
            } catch (FileNotFoundException e) {
                log.error("File not found ... " + this.filename);
                return;
            }
            // Once parsing has been attempted, versionByReader closes r itself, so the reader is
            // not closed here.
            this.versionByReader(r);
        } else {
            this.versionList = null;
        }
    }

    public SoftwareVersion(Reader r) {
        this.versionByReader(r);
    }
        
    
    /**
     * Parses the XML with a SAX reader that uses one VersionFileReader as both content and error
     * handler. versionList is replaced with the handler's records only after a successful parse. A
     * failure to create the parser or to parse is logged and leaves versionList as it was.
     */
    private void versionByReader(Reader r) {
        log.info("Instantiating Software version class from reader ...");
        XMLReader xr = null;

        try {
            xr = XMLReaderFactory.createXMLReader();
        } catch (SAXException e) {
            log.error("Cannot load SAXParser...");
            return;
        }

        VersionFileReader handler = new VersionFileReader();
        xr.setContentHandler(handler);
        xr.setErrorHandler(handler);
        try {
            xr.parse(new InputSource(r));
        } catch (Exception e) {
            log.error("XML file parsing exception ... " + e);
            return;
        } finally {
            try {
                // Closing in finally releases the reader whether parsing succeeded or threw.
                r.close();
            } catch (IOException e) {
                // consume
            }
        }
        this.versionList = handler.getVersionInfo();
    }

    /**
     * @param ci - internal component name
     * @param cx - external name of component
     * @param iv - internal version string
     * @param xv - external version string
     * @param status - installation status
     * 
     *         <br>
     *         Write xml file based on vector versionList and current entry
     */
    public void addVersionStatus(String ci, String cx, String iv, String xv,
            String status) {

        log.info("Adding status \"" + status + "\" in software version for component \"" + cx + "\" ...");
        Date now = new Date();
        // The same Date goes into the record and, below, into the backup file suffix, so both
        // carry one moment.
        this.addVersionStatus(ci, cx, iv, xv, now, status);

        // A backup is made only for the installing status, and only when the file existed at
        // construction. A null status throws here, before anything is written.
        if (status.equals(INSTALLING_STATUS) && this.fileExist) {
            String destFilename = this.filename + "-"
                    + backupDateFormat.format(now);
            log.info ("Backup file name - " + destFilename);
            File file = new File(this.filename);
            File destFile = new File(destFilename);
            // For example, a file named version.xml is moved to version.xml- followed by the time
            // in backupDateFormat. The writer below then creates a fresh file at the original
            // path.
            file.renameTo(destFile);
        }

        // false truncates the file, so its whole content is regenerated from versionList. The
        // writer is closed on a failed write too.
        try (FileWriter fw = new FileWriter(this.filename, false)) {

            fw.write("<?xml version=\"1.0\"?>\n\n");
            fw.write("<ProductVersion>\n\n");

            // Each record becomes one ComponentVersion element with its fields in a fixed order. A
            // key missing from the record is printed as the text null.
            for (int i = 0; i < versionList.size(); i++) {
                Hashtable htable = (Hashtable) this.versionList.get(i);
                Date endTime = (Date) htable.get(END_INSTALL_TIME);

                fw.write("    <ComponentVersion>\n");
                fw.write("        <" + INTERNAL_NAME + ">" + htable.get(INTERNAL_NAME)
                        + "</" + INTERNAL_NAME + ">\n");
                fw.write("        <" + EXTERNAL_NAME + ">" + htable.get(EXTERNAL_NAME)
                        + "</" + EXTERNAL_NAME + ">\n");

                fw.write("        <" + INTERNAL_VERSION + ">" + htable.get(INTERNAL_VERSION)
                        + "</" + INTERNAL_VERSION + ">\n");
                fw.write("        <" + EXTERNAL_VERSION + ">" + htable.get(EXTERNAL_VERSION)
                        + "</" + EXTERNAL_VERSION + ">\n");

                // Every record is expected to hold a start time, since that value is formatted
                // without a null check.
                fw.write("        <" + START_INSTALL_TIME + ">"
                        + dateFormat.format((Date) htable.get(START_INSTALL_TIME)) + 
                        "</" + START_INSTALL_TIME + ">\n");
                // A missing end time is written as the text null. VersionFileReader skips that
                // text when reading the file back, so the key stays absent after a round trip.
                fw.write("        <" + END_INSTALL_TIME + ">"
                        + (endTime == null ? null : dateFormat.format(
                                 endTime) ) + "</" + END_INSTALL_TIME + ">\n");
                fw.write("        <" + INSTALL_STATUS + ">" + htable.get(INSTALL_STATUS)
                        + "</" + INSTALL_STATUS + ">\n");
                fw.write("    </ComponentVersion>\n\n");

            }
            fw.write("</ProductVersion>\n\n");
        } catch (IOException e) {
            log.error("Unable to write in " + this.filename);
        }
    }

    /**
     * @param component - String array of [component internal name, component external name]
     * @param version - new component version or hotfix
     * @param exVersion - external new component version or hotfix
     * 
     *  Perform compatibility check for both Hotfix and upgrade, and if
     *         any issue, return string identifying the errors.
     */

    public String compatibilityCheck(String[] component, String version, String exVersion) {

        // component needs at least two entries: index 0 is the internal name used for lookups, and
        // index 1 is the external name used in messages.
        String ci = component[0];
        String cx = component[1];

        log.info("compatibility check: component name - " + component[1] + " / " + component[0]
                        + ", version - " + exVersion + " / " + version);

        // With no records there is nothing to conflict with, so any version passes; this includes
        // a version file that was missing at construction.
        if (versionList == null || versionList.size() == 0) {
            return null;
        }

        /* check if component is name in the version file, or not */
        if (searchComponentName(ci) == null) {
            // The checks run in a fixed order and return at the first failure: unknown component,
            // version already verified, then version ordering.
            return VersionMessageUtil.getMessage("SIP-01508", new Object[]{cx});
        }

        /* Check whether this component version is already verified */
        Hashtable htable = this.searchComponentVersion(ci, version);
        // A record for this exact version blocks the install only when its status equals
        // VERIFIED_STATUS; a record in any other state lets the check continue.
        if (htable != null) {
            String status = (String) htable.get(INSTALL_STATUS);

            if (status != null && status.equals(VERIFIED_STATUS)) {
                return VersionMessageUtil.getMessage("SIP-01509", new Object[]{cx, exVersion});
            }
        }

        VersionNumber verNum = new VersionNumber(version);
            
        // For a hotfix, no installed version may compare greater than the new one under
        // compareHotFix. The new one must also compare equal to the highest installed version,
        // which the loop tracks as it checks.
        if (verNum.isHotFix()) {
            /* check hotfix version */
            
            VersionNumber highestVersionNum = null;
            String highestVersion = null;
            for (int i = 0; i < versionList.size(); i++) {
                Hashtable h = (Hashtable) versionList.get(i);
                String existingVer = (String) h.get(INTERNAL_VERSION);
                String existingExVer = (String) h.get(EXTERNAL_VERSION);
                VersionNumber existingVerNum = new VersionNumber(existingVer);

                log.debug("Hotfix version compare - " + version + " verses " + existingVer);
                if (verNum.compareHotFix(existingVerNum) < 0) {
                    return VersionMessageUtil.getMessage("SIP-01511",
                            new Object[]{exVersion, existingExVer});
                }
                // i == 0 seeds the maximum with the first record, so highestVersionNum is never
                // read while it is still null. The emptiness check above guarantees the loop runs
                // at least once.
                if (i == 0 || (highestVersionNum.compareHotFix(existingVerNum) < 0)) {
                    highestVersionNum = existingVerNum;
                    highestVersion = existingExVer;
                }/*if*/
            }/*for*/

            // The new hotfix has to match the highest installed version in hotfix comparison
            if (highestVersionNum.compareHotFix(verNum) != 0) {
                return VersionMessageUtil.getMessage("SIP-01512", new Object[]{exVersion, highestVersion});
            }
            
        } else {
            /* major/minor version check */
        
            /* Only it checks whether the versions installed earlier are greater than currently upgrading version */
            for (int i = 0; i < versionList.size(); i++) {
                // For a major or minor version, only ordering is checked. The first installed
                // record that compares greater yields SIP-01510 naming that record's external
                // version, and equal versions pass.
                Hashtable h = (Hashtable) versionList.get(i);
                String existingVer = (String) h.get(INTERNAL_VERSION);
                String existingExVer = (String) h.get(EXTERNAL_VERSION);
                VersionNumber existingVerNum = new VersionNumber(existingVer);

                log.debug("Patch version compare - " + version + " verses " + existingVer);
                if (verNum.compare(existingVerNum) < 0) {
                    return VersionMessageUtil.getMessage("SIP-01510",
                            new Object[]{exVersion, existingExVer});
                }
            }
        }

        // Reaching here means no conflict was found, which callers read as compatible.
        return null;
    }

    /**
     * Exercises the class by hand, using the version file path given in argv[0]. It reads the
     * product versions from version.properties, then reopens that file three times to record
     * installing, installed and verified in turn. Each new instance rereads what the previous one
     * wrote, and the installing step also leaves a backup.
     */
    public static void main(String[] argv) {
        Properties versionProp = ResourceProperties.getResourceProperties();
        String prodInternVer = versionProp.getProperty(INTERNAL_VERSION_PROPERTIES_NAME);
        String prodExternVer = versionProp.getProperty(EXTERNAL_VERSION_PROPERTIES_NAME);

        log.debug("Internal Version Number - " + prodInternVer);
        log.debug("External Version Number - " + prodExternVer);

        SoftwareVersion sv = new SoftwareVersion(argv[0]);
        sv.addVersionStatus(HUB_SERVER_INTERNAL_NAME, HUB_SERVER_EXTERNAL_NAME,
                prodInternVer, prodExternVer, INSTALLING_STATUS);
        sv.printVersionInfo();

        sv = new SoftwareVersion(argv[0]);
        sv.addVersionStatus(HUB_SERVER_INTERNAL_NAME, HUB_SERVER_EXTERNAL_NAME,
                prodInternVer, prodExternVer, INSTALLED_STATUS);
        sv.printVersionInfo();

        sv = new SoftwareVersion(argv[0]);
        sv.addVersionStatus(HUB_SERVER_INTERNAL_NAME, HUB_SERVER_EXTERNAL_NAME,
                prodInternVer, prodExternVer, VERIFIED_STATUS);
        sv.printVersionInfo();
    }
}
