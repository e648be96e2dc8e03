package com.quanotro.ia.installprereqs;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Checks that the Platon home directory and its configured files exist.
 *
 */
public class PlatonValidation extends PrereqValidation {

    private static Logger log = Logger.getLogger(PlatonValidation.class); // used for print debugs

    /**
     * PlatonValidation
     * @param p Properties
     */
    public PlatonValidation(Properties p) {
        super(p);
    }

    /**
     * validate
     * @return boolean validation pass or fail
     * @throws InstallPrereqException if validation fails
     */
    public boolean validate() throws InstallPrereqException {
        log.info("Starting Platon Validation .....");

        // A missing PLATON_HOME throws SIP-01010 before any file is checked.
        String platonHome = propValue(PrereqConstants.PLATON_HOME);

        File platonHomeDir = new File(platonHome);
        // This also fails when the path does not exist or names a regular file.
        if (!platonHomeDir.isDirectory()) {
            throw new InstallPrereqException("SIP-01331", new Object[] {platonHome});
        }

        // Files are collected in order. If PLATON_FILE2 is unset, PLATON_FILE3 is skipped even
        // when it is set. With none set, only the directory is checked.
        ArrayList fileList = new ArrayList();
        try {
            String f1 = propValue(PrereqConstants.PLATON_FILE1);
            fileList.add(f1);
            String f2 = propValue(PrereqConstants.PLATON_FILE2);
            fileList.add(f2);
            String f3 = propValue(PrereqConstants.PLATON_FILE3);
            fileList.add(f3);
        } catch (InstallPrereqException e)
        {
            // only the files configured before the first missing property are checked
        }

        for (int i = 0; i < fileList.size(); i++) {

            // Names are relative to PLATON_HOME and are joined with the platform separator.
            File pfile = new File(platonHome + fileSep + fileList.get(i));

            if (!(pfile.isFile())) {
                // The error names the home directory, not the missing file; the debug lines show
                // which files passed.
                throw new InstallPrereqException("SIP-01332", new Object[] {platonHome});
            }

            log.debug("Platon file " + platonHome + fileSep + fileList.get(i) + " exists.");
        }

        return true;
    }

}
