/*
 * Finds the installed WebSphere version. It runs bin/versionInfo with -file set to
 * was_versioninfo.txt under SIP home, waits for it, then reads that file. Three marker strings
 * must appear in order, and the line holding the last one, "Version", supplies the number,
 * starting at its first digit from 1 to 9. That number is checked against the comma-separated
 * WAS_VERSION list. The output file is deleted whether or not parsing succeeds. The method returns
 * false when the markers or a digit are not found.
 */
package com.quanotro.ia.installprereqs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WASVersionValidation extends PrereqValidation {
    private static final Logger LOG = Logger.getLogger(WASVersionValidation.class);

    public WASVersionValidation(Properties properties) {
        super(properties);
    }

    /* (non-Javadoc)
     * @see com.quanotro.ia.installprereqs.PrereqValidation#validate()
     */
    @Override
    public boolean validate() throws InstallPrereqException {
        LOG.info("Starting WebSphere Version Validation .....");
        String wasHome = propValue(PrereqConstants.WAS_HOME);
        String sipHome = propValue(PrereqConstants.SIP_HOME);
        LOG.info("websphere home = " + wasHome);
        LOG.info("SIP home = " + sipHome);

        String baseVerInfo = wasHome + fileSep + "bin" + fileSep + "versionInfo";

        // isUnix and fileSep are inherited from PrereqValidation and pick the script suffix and
        // path separator.
        String versionInfoFile = isUnix ? baseVerInfo + ".sh" : baseVerInfo + ".bat";

        String outFile = sipHome + fileSep + "was_versioninfo.txt";

        File file = new File(versionInfoFile);
        if (!file.isFile()) {
            throw new InstallPrereqException("SIP-01325",new Object []{versionInfoFile, wasHome});
        }
        Process process = null;
        String cmd = null;
        try {
            if (isUnix) {
                cmd = versionInfoFile + " -file " + outFile;
            } else {
                // we need to put that in quotes just in case there's a space in the path name
                cmd = "\"" + versionInfoFile + "\" -file \"" + outFile + "\"";
            }
            LOG.debug("command to run: " + cmd);
            // The arguments are passed as an array, so paths containing spaces stay whole; cmd is
            // kept only for logging and error messages.
            process = Runtime.getRuntime().exec(new String[] {versionInfoFile, "-file", outFile});
        } catch (IOException e) {
            LOG.warn("IOExceptionException...");
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01322", new Object[]{e.getMessage()});
        }
        try {
            // versionInfo writes outFile, so the process must finish before the file is checked. A
            // nonzero exit gives SIP-01326.
            process.waitFor();
            int exValue = process.exitValue();
            if (exValue != 0) {
              throw new InstallPrereqException("SIP-01326", new Object[] {cmd});
            }
          } catch (InterruptedException e) {
            LOG.warn("InterruptedException...");
            LOG.warn(e);
            throw new InstallPrereqException("SIP-01322", new Object [] {e.getMessage()});
          }
        File ofile = new File(outFile);
        // SIP-01327 is thrown when versionInfo exited cleanly but left no output file.
        if (!ofile.isFile()) {
          throw new InstallPrereqException("SIP-01327", new Object [] {outFile, cmd});
        }
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(ofile);
            reader = new BufferedReader(fileReader);
            String[] searchStrings = new String[] {"Installed Product",
                    "IBM WebSphere Application Server", "Version"};
            int count = 0;
            String line = null;
            // the search strings have to be found in order; stop at the line with the last one
            while ((line = reader.readLine()) != null) {
                LOG.debug(line);
                if (line.contains(searchStrings[count])) {
                    count++;
                }
                // Breaking here keeps line on the matching line; if the loop ran to the end, line
                // would be null.
                if (count == searchStrings.length) {
                    break;
                }
            }
            // Running out of lines before all three markers are seen returns false without
            // throwing.
            if (count < searchStrings.length) {
                return false; // cannot find any one
            }
            // now to test if we can get any versions...so make it the first digit found...
            String versionNumber = getVersionNumber(line);
            if (versionNumber == null) {
                // no version number found, falls through to return false
            } else {
                LOG.info("WebSphere Version Number = " + versionNumber);

                // If WAS_VERSION is not set, an empty list is passed to the comparison.
                List<String> allowedVersions = Collections.emptyList();
                try {
                    // The value is split on commas without trimming. "8.5,9.0" gives [8.5, 9.0],
                    // while "8.5, 9.0" keeps a leading space on the second entry.
                    allowedVersions = Arrays.asList(propValue(PrereqConstants.WAS_VERSION).split(","));
                } catch (InstallPrereqException e) {
                    // ignore not found
                }

               return versionCompareFromList("WebSphere", versionNumber, allowedVersions);
            }
        } catch (IOException e) {
            throw new InstallPrereqException("SIP-01322", new Object [] {e.getMessage() + outFile});
        } finally {
            try {
                // fileReader and reader are null if opening the file failed. The catch swallows
                // the resulting exception.
                fileReader.close();
                reader.close();
            } catch (Exception exception) {
                // do nothing
            }
            try {
                // The output file is removed on every path past this point, including returns and
                // exceptions.
                ofile.delete();
            } catch (SecurityException exception) {
                // do nothing
            }
        }
        // reached when no version number could be found in the line
        return false;
    }

    /**
     * Returns the rest of the line from the first character between '1' and '9', or null if there
     * is none. Zeros are skipped, so "Version 0.9" gives "9", and a line with no such digit gives
     * null.
     */
    private String getVersionNumber(String line) {
        for (int i = 0; i < line.length(); i++) {
            // check the first printable digit and return...
            if ((line.charAt(i) >= '1') && (line.charAt(i) <= '9')) {
                return line.substring(i);
            }
        }
        return null;
    }
}
