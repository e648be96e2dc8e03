package com.quanotro.ia.installprereqs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A port is checked in two stages: a plain socket connect to WAS_HOST, then wsadmin over the given
 * connection type, port and profile.
 */
public abstract class WASPortValidation extends PrereqValidation {

    private static Logger log = Logger.getLogger(WASPortValidation.class);

    public WASPortValidation(Properties properties) {
        super(properties);
    }

    public boolean validate(String portType, String portNumber, String profileName)
            throws InstallPrereqException {

        String host = propValue(PrereqConstants.WAS_HOST);
        try {
            // Each failure type of the socket check maps to its own message code. The general
            // Exception catch must stay last.
            canMakeSocketConnection(host, portNumber);
        } catch (UnknownHostException e) {
            log.warn(e);
            throw new InstallPrereqException("SIP-01006",new Object[] {host});
        } catch (IOException e) {
            log.warn(e);
            throw new InstallPrereqException("SIP-01321", new Object[] {portType, portNumber});
        } catch (SecurityException e) {
            log.warn(e);
            throw new InstallPrereqException("SIP-01007",new Object[] {portNumber});
        } catch (Exception e) {
            // catch the rest and lets see what shows up...
            log.warn(e);
            throw new InstallPrereqException("SIP-01008",new Object [] {e.toString()});
        }
        String wasHome = propValue(PrereqConstants.WAS_HOME);
        
        // WAS_SERVER_NAME is optional. When it is absent, any process wsadmin connects to is
        // accepted.
        String wasServer = null;
        try {
            wasServer = propValue(PrereqConstants.WAS_SERVER_NAME);
        } catch (InstallPrereqException e) {
            // do nothing optional
        }
        // the ports are reachable; now check them with wsadmin
        log.info("websphere home = " + wasHome);

        String baseExeFile = wasHome + fileSep + "bin" + fileSep + "wsadmin";

        // The script is wsadmin.sh on Unix and wsadmin.bat otherwise.
        String wsadminExeFile = isUnix ? baseExeFile + ".sh" : baseExeFile + ".bat";

        File file = new File(wsadminExeFile);
        if (!file.isFile()) {
            throw new InstallPrereqException("SIP-01325", new Object[] {wsadminExeFile, wasHome});
        }

        Process process = null;
        String cmd = null;
        String logCmd;
        InputStreamReader isr = null;
        BufferedReader br = null;
        boolean isSecurity = false;
        try {
            if (isUnix) {
              cmd = wsadminExeFile + " -c '$AdminConfig help types' -conntype " + portType
                        + " -port " + portNumber + " -profileName " + profileName;
            } else {
               cmd = "\"" + wsadminExeFile + "\" -c \"$AdminConfig help types\" -conntype " + portType
                        + " -port " + portNumber + " -profileName " + profileName;
            }
            logCmd = cmd;
            // cmd is only logged; wsadmin runs from this argument list, so no path or argument is
            // split at its spaces.
            List<String> command = new ArrayList<String>(Arrays.asList(wsadminExeFile, "-c", "$AdminConfig help types",
                    "-conntype", portType, "-port", portNumber, "-profileName", profileName));
            log.info("value of security enabled - " + propValue(PrereqConstants.WAS_SECURITY_ENABLED));
            // Security is on when WAS_SECURITY_ENABLED is "Yes" or "true", in any case.
            if (propValue(PrereqConstants.WAS_SECURITY_ENABLED).equalsIgnoreCase("Yes")
                    || propValue(PrereqConstants.WAS_SECURITY_ENABLED).equalsIgnoreCase("true")) {
                // we have security to worry about...
                cmd += " -user " + propValue(PrereqConstants.WAS_USERNAME) + " -password ";
                // logCmd stops before the password, so the debug log never shows it. The password
                // is passed only in the argument list.
                logCmd = cmd + "<...>";
                command.addAll(Arrays.asList("-user", propValue(PrereqConstants.WAS_USERNAME), "-password", propValue(PrereqConstants.WAS_PASSWORD)));
                isSecurity = true;
            }
            log.debug("command to run: " + logCmd);
            // Its error output, which is never read, is discarded so that it cannot fill the pipe.
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            isr = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(isr);
            String outString = "Connected to process ";
            // Only the first output line is examined, and it must contain "Connected to process ".
            String line = br.readLine();
            log.debug(line);
            // The rest of the output is read to its end, so wsadmin is never blocked on a full pipe.
            while (br.readLine() != null) {
            }
            if ((line == null) || (line.indexOf(outString) == -1)) {
                String profileError = "cannot be found. If a default profile exists and you wish to use it, the -profileName parameter is not required.";
                // An unknown profile is recognised by this message text appearing after the start
                // of the line. That case gives SIP-01329.
                if ((line != null) && (line.indexOf(profileError) > 0)) {
                  throw new InstallPrereqException("SIP-01329", new Object[] { profileName });
                }
                // When credentials were sent, a failed connection reports SIP-01328 instead of
                // SIP-01321.
                if (isSecurity) {
                    throw new InstallPrereqException("SIP-01328", new Object[] {portType, portNumber});
                } else {
                    throw new InstallPrereqException("SIP-01321", new Object[] {portType, portNumber});
                }
            }
            // A null line has already thrown above, so line is non-null from here on.
            if (wasServer == null) {
                // connected to a process and no server name to check
                return true;
            } else {
                // The match needs the quoted name followed by " on node ". For example, for
                // server1: Connected to process "server1" on node ...
                if (line.indexOf(outString + "\"" + wasServer + "\" on node ") != -1) {
                    return true; // its all good, we are connecting to the correct server name
                }
                // here we have an unknown server name
                throw new InstallPrereqException("SIP-01323", new Object[] {portType, portNumber,
                        wasServer});
            }
        } catch (IOException e) {
            log.warn("IOExceptionException...");
            log.warn(e);
            throw new InstallPrereqException("SIP-01322", new Object[] {e.getMessage()});
        } finally {
            try {
                if (process != null) {
                    // Waits for wsadmin to exit before the result is returned or thrown. The exit
                    // code does not affect the result.
                    process.waitFor();
                    process.exitValue();
                }
            } catch (InterruptedException e) {
                log.warn("InterruptedException...");
                log.warn(e);
                throw new InstallPrereqException("SIP-01322", new Object[] {e.getMessage()});
            }
            // Errors while closing the readers are ignored.
            try {
                isr.close();
                br.close();
            } catch (Exception exception) {
                // oh well...
            }
        }
    }
}
