/*
 * Install action that records the installed AVOS build version in $AVOS.INSTALLED_VERSION$. When
 * both $AVOS.INSTALLED$ and $AVOS.INSTALL$ equal the value of $YES$, findFile walks the
 * installation directory for ae_versioning.jar files. install then reads build.version from the
 * version.properties entry of each jar in turn until one supplies it. Otherwise, or when no jar
 * yields a version, the variable is set to "undefined". The install status message comes from the
 * iaCustomBundle resource bundle, loaded when the class is initialized.
 */
package com.valmeto.ia.avos;

import com.quanotro.ia.prodversion.ProdVersionConstants;
import com.quanotro.ia.prodversion.ProductVersion;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Checker for AVOS version
 * 
 */
public class AvosChecker extends CustomCodeAction implements ProdVersionConstants {

    /** Holds value of property IS_TO_INSTALL_AVOS. */
    private final static String IS_TO_INSTALL_AVOS = "$AVOS.INSTALL$";

    /** Holds value of property WAS_AVOS_INSTALLED. */
    private final static String WAS_AVOS_INSTALLED = "$AVOS.INSTALLED$";

    /** Holds value of property AVOS_INSTALLED_VERSION. */
    private final static String AVOS_INSTALLED_VERSION = "$AVOS.INSTALLED_VERSION$";

    /** Holds value of property AVOS_INSTALLATION_DIR. */
    private final static String AVOS_INSTALLATION_DIR = "$AVOS_INSTALL_DIR$";

    /** Holds value of property YES. */
    private final static String YES = "$YES$";

    /** Holds value of property VERSION_JAR_FILENAME. */
    private final static String VERSION_JAR_FILENAME = "ae_versioning.jar";

    /** Holds value of property resource. */
    private static ResourceBundle resource = ResourceBundle.getBundle("iaCustomBundle");

    /** Holds value of property log. */
    private static Logger log = Logger.getLogger(ProductVersion.class);

    /**
     * Install routine
     * 
     * @param proxy
     *            install proxy
     * @exception com.zerog.ia.api.pub.InstallException
     */
    public void install(InstallerProxy proxy) throws InstallException {
        log.debug("Retrieving Active VOS installed version...");

        // Stays as the result when the two flags are not both yes, no jar is found, or no jar
        // supplies build.version.
        String avosVersion = "undefined";

        String wasAVOSInstalled = proxy.substitute(WAS_AVOS_INSTALLED);
        String isToInstallAvos = proxy.substitute(IS_TO_INSTALL_AVOS);
        String yes = proxy.substitute(YES);
        log.debug("wasAVOSInstalled:" + wasAVOSInstalled);
        log.debug("isToInstallAvos:" + isToInstallAvos);
        // Both flags are compared with the substituted $YES$ value, not a literal, and must equal
        // it exactly.
        if (yes.equals(wasAVOSInstalled) && yes.equals(isToInstallAvos)) {
            String avosInstallationDir = proxy.substitute(AVOS_INSTALLATION_DIR);

            log.debug("Recursively looking for file " + VERSION_JAR_FILENAME + "in directory "
                    + avosInstallationDir);
            // findFile fills and returns the same list in listFiles order within each directory,
            // so the first jar reached is the first one tried.
            List<File> jarFiles = findFile(avosInstallationDir, new ArrayList<File>());

            if (!jarFiles.isEmpty()) {
                InputStream is = null;

                ZipFile zipFile = null;
                for (File zipFileInList : jarFiles) {
                    try {
                        zipFile = new ZipFile(zipFileInList);
                        ZipEntry zipEntry = zipFile
                                .getEntry("com/activee/rt/bpel/versioning/version.properties");
                        // A jar without the entry is passed over like one without the key.
                        if (zipEntry == null) {
                            // A jar without the version.properties entry is skipped like one
                            // without the key.
                            log.debug("Could not find AVOS version in file " + zipFileInList);
                            continue;
                        }
                        is = zipFile.getInputStream(zipEntry);

                        PropertyResourceBundle res = new PropertyResourceBundle(is);
                        // getString throws MissingResourceException when build.version is absent;
                        // it is caught below and the loop moves to the next jar. A found value
                        // ends the loop through break.
                        avosVersion = res.getString("build.version");
                        if (avosVersion != null) {
                            log.debug("Found AVOS version in file " + zipEntry.getName());
                            break;
                        }
                        log.debug("Could not find AVOS version in file " + zipEntry.getName());
                    } catch (IOException ioe) {
                        // An unreadable jar is logged and skipped, and avosVersion keeps its
                        // earlier value.
                        log.error(ioe);
                    } catch (MissingResourceException mre) {
                        log.debug("Could not find AVOS version in file " + zipFileInList);
                    } finally {
                        // The finally block also runs on continue and break, so each jar and its
                        // stream are closed before the next jar is opened or the loop ends.
                        // Setting both to null keeps a later pass from closing them again.
                        closeInputStream(is);
                        is = null;
                        closeZip(zipFile);
                        zipFile = null;
                    }
                }
            }

        }

        log.debug("Active VOS version retrieved to be " + avosVersion);
        // Set on each run whichever path was taken, holding either the found version or
        // "undefined".
        proxy.setVariable(AVOS_INSTALLED_VERSION, avosVersion);
    }

    /**
     * Closes zipFile
     * 
     * @param zipFile
     */
    private void closeZip(ZipFile zipFile) {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * Closes InputStream
     * 
     * @param is
     */
    private void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ioe) {
                log.error(ioe);
            }
        }
    }

    /**
     * Searches for file with name ae_versioning.jar in catalog
     * 
     * @param path
     * @param listToReturn
     * @return list of files
     */
    public List<File> findFile(String path, List<File> listToReturn) {
        File root = new File(path);
        File[] list = root.listFiles();

        // listFiles returns null when the path is not a readable directory; this branch then
        // returns the list unchanged.
        if (list == null) {
            return listToReturn;
        }

        for (File f : list) {
            if (f.isDirectory()) {
                // The recursive call passes the same list, so matches from all subdirectories
                // accumulate in it, and its return value is not needed.
                findFile(f.getAbsolutePath(), listToReturn);
            } else {
                // Only exact, case-sensitive name matches are collected.
                if (f.getName().equals(VERSION_JAR_FILENAME)) {
                    listToReturn.add(f);
                }
            }
        }

        return listToReturn;
    }

    /**
     * Uninstall routine
     * 
     * @param proxy
     *            uninstall proxy
     * @exception com.zerog.ia.api.pub.InstallException
     */
    public void uninstall(UninstallerProxy proxy) throws InstallException {
    }

    /**
     * Returns status message
     * 
     * @return message string
     */
    public String getInstallStatusMessage() {
        // Read from the bundle loaded in the static initializer; a missing key throws
        // MissingResourceException.
        return resource.getString("avos.check.version");
    }

    /**
     * Returns status uninstall message
     * 
     * @return message string
     */
    public String getUninstallStatusMessage() {
        // No uninstall message is given, and uninstall does nothing.
        return null;
    }
}
