package com.quanotro.ia.installprereqs;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Class to encapsulate common method and interface used by most prerequisite validations.
 *
 */
public abstract class PrereqValidation {

    /**
     * Logger for this class
     */
    private static final Logger LOG = Logger.getLogger(PrereqValidation.class);

    /**
     * Properties object provided by the test driver
     */
    protected Properties prop;

    /**
     * fileSep Operating system file separator
     */
    public static final String fileSep = System.getProperty("file.separator");

    /**
     * isUnix Determine if Operating system is Unix
     */
    public static final boolean isUnix = (fileSep.equals("/"));

    /**
     * Abstract method. This method should be implemented by all child classes.
     * @return Pass or Fail of validation
     * @throws InstallPrereqException if validation fails
     */
    public abstract boolean validate() throws InstallPrereqException;

    /**
     * Constructor
     * @param p Properties
     */
    public PrereqValidation(Properties p) {
        prop = p;
    }

    /**
     * propValue
     * @param name parameter
     * @return String
     * @throws InstallPrereqException if required property is missing
     */
    protected String propValue(String name) throws InstallPrereqException {
        // Only an absent key fails; an empty string is returned as is.
        String value = prop.getProperty(name);
        if (value == null) {
            LOG.warn(name + " is unknown.");
            throw new InstallPrereqException("SIP-01010", new Object[] {name});
        }

        return value;
    }

    //close Statement
    /**
     * closeStmt
     * @param stmt parameter
     */
    public static void closeStmt(Statement stmt) {
        // Accepts null, and close errors are ignored.
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Method to set the location of the log4j property file
     * @param log4jPropertyFile log4j property file
     * @param log Logger
     */
    static void setLoggerPropertyFile(String log4jPropertyFile, Logger log) {
        // This reconfigures the whole repository of the given logger, not just that logger. It
        // does nothing if either argument is null.
        if (log4jPropertyFile != null && log != null) {
            PropertyConfigurator propConfig = new PropertyConfigurator();
            // reset configuration to the specified file
            propConfig.doConfigure(log4jPropertyFile, log.getLoggerRepository());
        }
    }

    /**
     * canMakeSocketConnection
     * @param host Host name
     * @param port Port
     * @return boolean
     * @throws IOException if IO error obtaining socket
     * @throws SecurityException if can't create socket or connect to host
     */
    static boolean canMakeSocketConnection(String host, String port) throws IOException, SecurityException {
        LOG.debug("Try to create socket connection with host " + host + " and port " + port + " ...");
        // A non-numeric port throws an unchecked NumberFormatException. The socket is closed at
        // once, so this only proves reachability. It never returns false: every failure arrives as
        // an exception.
        Socket sockConn = new Socket(host, Integer.parseInt(port));
        sockConn.close();
        LOG.debug("Socket connection with host " + host + " and port " + port + " is successful.");
        return true;
    }

    /**
     * compareVerNumber - compares two version numbers
     *
     * @param v1
     * @param v2
     * @return True if v1 >= v2, else return False
     */
    static boolean compareVerNumber(String v1, String v2) {

        // When both parse as int, they are ordered by digit count first, then as strings. "10" vs
        // "9": length 2 > 1, so true. Otherwise plain string order applies, so "b" >= "a".
        boolean literal = false;

        try {
            Integer.parseInt(v1);
            Integer.parseInt(v2);
        } catch (NumberFormatException e) {
            literal = true;
        }

        LOG.debug("\t\tliteral value is " + literal);

        if (!literal) {

            if (v1.length() > v2.length()) {
                return true;
            } else if (v1.length() < v2.length()) {
                return false;
            }
        }

        if ((v1.compareTo(v2) >= 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares two dotted version strings element by element.
     *
     * @param version1 is the version we got the system
     * @param version2 is the version we want to check with version1
     * @return true if version1 is the same as or newer than version2, else false
     */
    static boolean compareTwoVersions(String version1, String version2) {
        // Splits on a literal dot and compares element by element. "10.10" vs "10.9": 10 equals
        // 10, then "10" vs "9" is numeric, so true.
        List<String> verElements = Arrays.asList(version1.split("\\."));
        List<String> checkVerEle = Arrays.asList(version2.split("\\."));
        int i = 0;
        while ((i < verElements.size()) && (i < checkVerEle.size())) {

            LOG.debug("    version element = " + verElements.get(i) + ", check element = " + checkVerEle.get(i));

            if (!verElements.get(i).equals(checkVerEle.get(i))) {
                return compareVerNumber(verElements.get(i), checkVerEle.get(i));
            }
            i++;
        }
        // All shared elements are equal, so more or equal elements counts as same or newer.
        // "10.2.1" vs "10.2" is true; "10.2" vs "10.2.1" is false.
        return (verElements.size() >= checkVerEle.size());

    }

    /**
     * compares a version number with list of allowed versions
     * @param component component name used in error messages
     * @param version - the version that checked against list
     * @param allowedVersions List
     * @return true if particular version of this component supported
     * @throws InstallPrereqException if version not supported
     */
    static boolean versionCompareFromList(String component, String version, List<String> allowedVersions)
        throws InstallPrereqException {

        // search list for the uploaded version

        if (version == null || version.equals("")) {
            // A null or empty version is always rejected, even when the list is empty.
            throw new InstallPrereqException("SIP-01014", new Object[] {component});
        }

        if (allowedVersions.isEmpty()) {
            return true;
        }

        // A single entry acts as a minimum version.
        if (allowedVersions.size() == 1) {
            if (compareTwoVersions(version, allowedVersions.get(0))) {
                return true;
            } else {
                throw new InstallPrereqException(
                    "SIP-01015",
                    new Object[] {component, version, allowedVersions.get(0)});
            }
        }

        // The list is taken as ascending. An exact match anywhere is accepted. A version at or
        // above the last entry is accepted, and one below the first is rejected.
        int lower = -1;
        int n;
        for (n = 0; n < allowedVersions.size(); n++) {
            if (version.equals(allowedVersions.get(n))) {
                return true;
            }

            boolean result = compareTwoVersions(version, allowedVersions.get(n));

            if (result) {
                if (n == allowedVersions.size() - 1) {
                    return true;
                }
                lower = n;
            } else {
                // we have gone past where it can be found
                if (n == 0) {
                    throw new InstallPrereqException(
                        "SIP-01015",
                        new Object[] {component, version, allowedVersions.get(n)});
                }
                break;
            }
        }

        // At this point allowed[lower] <= version < allowed[n].
        String lowerVersion = allowedVersions.get(lower);
        String higherVersion = allowedVersions.get(n);

        LOG.debug("    version " + version + " is between " + lowerVersion + " and " + higherVersion);

        // The version is accepted only if it shares a longer character prefix with the lower bound
        // than with the higher one. With list "4.0,4.2,5.0": "4.0.5" matches 3 characters against
        // 2 and passes. "4.1" ties at 2 and 2 and is rejected.
        int lmatch;
        int hmatch;
        for (lmatch = 0; (lmatch < version.length()) && (lmatch < lowerVersion.length())
            && (version.charAt(lmatch) == lowerVersion.charAt(lmatch)); lmatch++) {
            ;
        }
        for (hmatch = 0; (hmatch < version.length()) && (hmatch < higherVersion.length())
            && (version.charAt(hmatch) == higherVersion.charAt(hmatch)); hmatch++) {
            ;
        }
        if (lmatch > hmatch) {
            return true;
        } else {
            throw new InstallPrereqException(
                "SIP-01016",
                new Object[] {component, version, allowedVersions.get(0), allowedVersions.get(1),
                    allowedVersions.size() > 2 ? allowedVersions.get(2) : ""});
        }
    }

}
