/*
 * Checks that a named WebSphere application server is started. It runs bin/serverStatus (.sh on
 * Unix, .bat otherwise) under WAS home with the server name and scans the output for that server's
 * STARTED line. A missing script gives SIP-01325, output that ends without the line gives
 * SIP-01324, and I/O errors or interruption give SIP-01322. The finally block waits for the
 * process and throws SIP-01326 on a nonzero exit code. An exception thrown there replaces whatever
 * the try block returned or threw.
 */
package com.quanotro.ia.installprereqs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WASServerValidation extends PrereqValidation {

    private static Logger log = Logger.getLogger(WASServerValidation.class);

    public WASServerValidation(Properties properties) {
        super(properties);
    }

    /* (non-Javadoc)
     * @see com.quanotro.ia.installprereqs.PrereqValidation#validate()
     */
    @Override
    public boolean validate() throws InstallPrereqException {
        log.info("Starting WebSphere Server Name Validation .....");
        String wasHome = propValue(PrereqConstants.WAS_HOME);
        String wasServer = propValue(PrereqConstants.WAS_SERVER_NAME);
        log.info("websphere home = " + wasHome);
        log.info("websphere server name = " + wasServer);

        String baseServerStatus = wasHome + fileSep + "bin" + fileSep + "serverStatus";

        String serverStatusFile = isUnix ? baseServerStatus + ".sh" : baseServerStatus + ".bat";

        File file = new File(serverStatusFile);
        if (!file.isFile()) {
            throw new InstallPrereqException("SIP-01325",new Object [] {serverStatusFile, wasHome});
        }
        Process process = null;
        String cmd = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
          try {
              if (isUnix) {
                  // cmd is built only for the debug log and the SIP-01326 message. exec receives
                  // the path and name as separate array elements, so spaces are not split.
                  cmd = serverStatusFile + " " + wasServer;
              } else {
                  cmd = "\"" + serverStatusFile + "\" " + wasServer;
              }
              log.debug("command to run: " + cmd);
              process = Runtime.getRuntime().exec(new String[] {serverStatusFile, wasServer});
              isr = new InputStreamReader(process.getInputStream());
              br = new BufferedReader(isr);
              String line = null;
              // The loop returns on the first matching line, and any output after it is left
              // unread.
              while ((line = br.readLine()) != null) {
                log.debug(line);
                // For server "server1", the line must contain: The Application Server "server1" is
                // STARTED.
                if (line.indexOf("The Application Server \"" + wasServer + "\" is STARTED") != -1) {
                    return true;
                }
              }
              throw new InstallPrereqException("SIP-01324", new Object[] {wasServer});
          } catch (IOException e) {
              log.warn("IOExceptionException...");
              log.warn(e);
              throw new InstallPrereqException("SIP-01322", new Object[]{e.getMessage()});
          } finally {
              try {
                  if (process != null) {
                      // The process is waited for before exitValue is read, because exitValue
                      // throws while the process is still running.
                      process.waitFor();
                      int exValue = process.exitValue();
                      if (exValue != 0) {
                        throw new InstallPrereqException("SIP-01326", new Object[] {cmd});
                      }
                  }
                } catch (InterruptedException e) {
                  log.warn("InterruptedException...");
                  log.warn(e);
                  throw new InstallPrereqException("SIP-01322", new Object [] {e.getMessage()});
                }
                try {
                // isr and br are null if exec failed. The resulting exception is swallowed by the
                // catch below.
                isr.close();
                br.close();
            } catch (Exception exception) {
            }
        }
    }
}
