/*
 * Starts a WildFly from target/wildfly with its standalone script and waits until a version check
 * on port 9990 succeeds. The JBoss rule, install action and prerequisite main program are then run
 * against it, and a second test checks a port with nothing listening. After all tests the script
 * and its descendant processes are stopped.
 */
package com.quanotro.ia.installprereqs;

import static com.quanotro.ia.installprereqs.DatabaseChecksTest.assertMessage;
import static com.quanotro.ia.installprereqs.DatabaseChecksTest.freePort;
import static com.quanotro.ia.installprereqs.DatabaseChecksTest.prereqMain;
import static com.quanotro.ia.installprereqs.InstallerActionsTest.proxy;
import static com.quanotro.ia.installprereqs.InstallerActionsTest.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.RuleProxy;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JBoss version checks against a real WildFly, started on this machine for the test. */
class JbossChecksTest {

    @TempDir
    static Path dir;
    static Process wildfly;

    @BeforeAll
    static void startWildFly() throws Exception {
        File home = new File("target/wildfly/wildfly-31.0.1.Final");
        wildfly = new ProcessBuilder(new File(home, "bin/standalone.sh").getPath())
                .redirectOutput(new File("target/wildfly.log")).redirectErrorStream(true).start();
        Properties prop = new Properties();
        prop.setProperty("JBOSS_HOST", "localhost");
        prop.setProperty("JBOSS_PORT", "9990");
        // Makes up to 120 attempts. A refused connection sleeps one second before retrying, and a
        // successful version check ends the wait. If no attempt succeeds, the method returns
        // anyway and the tests report the failure.
        for (int i = 0; i < 120; i++) {
            try (Socket s = new Socket("localhost", 9990)) {
                if (new RemoteJbossVersionValidation(prop).validate()) {
                    return;
                }
            } catch (Exception notYet) {
                Thread.sleep(1000);
            }
        }
    }

    @AfterAll
    static void stopWildFly() throws Exception {
        // Descendants are destroyed first because the server runs under the script process.
        // waitFor then blocks until the script has exited.
        wildfly.descendants().forEach(ProcessHandle::destroy);
        wildfly.destroy();
        wildfly.waitFor();
    }

    @Test
    void jbossVersionFromEachStart() throws Exception {
        // Only the install type, server choice and port are set, yet both the rule and the install
        // action pass.
        RuleProxy ip = proxy("SIP.INSTALL.TYPE", "HUB_SERVER_INSTALL", "SIP.AS.CHOICE", "JBoss", "JBOSS.AS.PORT_1", "9990");
        assertFalse(rule(new IA_JbossValidation(), ip), String.valueOf(ip.getVariable("SIP.ERROR.MESSAGE")));
        new IA_AppServer().install(ip);
        assertEquals("true", ip.getVariable("SIP.RETURN.VALUE"), String.valueOf(ip.getVariable("SIP.ERROR.MESSAGE")));

        String out = prereqMain(dir, "JBOSS_HOST=localhost\nJBOSS_PORT=9990\n");
        // Without JBOSS_VERSION the main program logs the release version and passes. With 24.0
        // required, it rejects the running version with SIP-01015.
        assertTrue(out.contains("release-version: 23.0.3.Final") && out.contains("JBOSS validation passed."), out);
        out = prereqMain(dir, "JBOSS_HOST=localhost\nJBOSS_PORT=9990\nJBOSS_VERSION=24.0\n");
        assertTrue(out.contains("SIP-01015: Jboss version 23.0.3.Final is not supported"), out);
    }

    @Test
    void nothingListening() throws Exception {
        // freePort leaves nothing listening, so the rule returns true with SIP-01301.
        RuleProxy ip = proxy("SIP.INSTALL.TYPE", "CLEANSE_SERVER_INSTALL", "JBOSS.AS.PORT_1", String.valueOf(freePort()));
        assertTrue(rule(new IA_JbossValidation(), ip));
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01301");
    }
}
