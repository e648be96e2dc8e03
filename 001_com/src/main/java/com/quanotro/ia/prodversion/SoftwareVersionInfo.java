/*
 * Command-line entry that prints a short release summary from the version file under the install
 * home given as the first argument. It exits with a message if the file is absent or unreadable.
 * Otherwise it configures logging from the log4j file in the same directory and then builds a
 * SoftwareVersion from the file.
 */
package com.quanotro.ia.prodversion;

import java.io.File;

import org.apache.log4j.Logger;

public class SoftwareVersionInfo implements ProdVersionConstants {

    private static Logger log = Logger.getLogger(ProductVersion.class);

    public static void main(String[] argv) {
        if (argv.length == 0) {
            System.out.println("First argument is missing, " +
                    "and that should be the install home directory.");
            return;
        }
        // The path joins the install home, versionInfoDir and versionInfoFile with fileSep.
        String versionFile = argv[0] + fileSep + versionInfoDir + fileSep + versionInfoFile;
        File file = new File(versionFile);
        if (!file.exists() || !file.canRead()) {
            System.out.println("Version File " + versionFile +
                    " is either missing or unable to read.");
        } else {
            ProductVersion.setLoggerPropertyFile(
                    argv[0] + fileSep + versionInfoDir + fileSep + LOG4J_PRODVER_PROP_FILE, log);
            SoftwareVersion sv = new SoftwareVersion (versionFile);
            sv.printShortReleaseInfo();
        }
    }/* main */

}
