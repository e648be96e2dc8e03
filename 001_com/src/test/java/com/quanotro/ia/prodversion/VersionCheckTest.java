/*
 * Runs IA_VersionCheck on a fresh proxy for each case. It checks the three flags the check sets
 * (error, warning and full install) as the strings true or false, plus the code that starts its
 * message. Cases are grouped by what the install folder holds: nothing, a versionInfo.xml record,
 * or only bin and resources folders with or without properties files.
 */
package com.quanotro.ia.prodversion;

import static com.quanotro.ia.prodversion.VersionRecordTest.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.RuleProxy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IA_VersionCheck's pre-install branches: full install, patch and hot fix. */
class VersionCheckTest {

    @TempDir
    Path dir;

    private RuleProxy check(Path installDir, String type, String fullInstaller) {
        RuleProxy ip = proxy("USER_INSTALL_DIR", installDir.toString(), "SIP.INSTALL.TYPE", type,
                "IS.SIP.FULL.INSTALLER.RUNNING", fullInstaller, "INSTALLER_LOCALE", "en");
        new IA_VersionCheck().install(ip);
        return ip;
    }

    /**
     * Matching messageCode as a prefix checks the code without the localized text after it;
     * Default marks a run with no problem.
     */
    private static void assertResult(RuleProxy ip, String error, String warning, String full, String messageCode) {
        assertEquals(error, ip.getVariable("IS.SIP.VERSION.ERROR"), "error");
        assertEquals(warning, ip.getVariable("IS.SIP.VERSION.WARNING"), "warning");
        assertEquals(full, ip.getVariable("IS.SIP.FULL.INSTALL"), "full install");
        assertTrue(((String) ip.getVariable("SIP.VERSION.MESSAGE")).startsWith(messageCode),
                (String) ip.getVariable("SIP.VERSION.MESSAGE"));
    }

    @Test
    void emptyOrInvalidDirectory() throws Exception {
        // A missing folder means a full install for the full installer, but a patch there is error
        // SIP-01514. A path with a space is refused with SIP-01515 even for the full installer.
        assertResult(check(dir.resolve("new"), "HUB_SERVER_INSTALL", "true"), "false", "false", "true", "Default");
        assertResult(check(dir.resolve("new"), "HUB_SERVER_INSTALL", "false"), "true", "false", "true", "SIP-01514");
        assertResult(check(dir.resolve("with space"), "HUB_SERVER_INSTALL", "true"), "true", "false", "true", "SIP-01515");

        // A forced patch is accepted without any install folder and does not count as a full
        // install.
        RuleProxy ip = proxy("QUANOTRO_FORCED_PATCH_INSTALL", "TRUE", "INSTALLER_LOCALE", "en");
        new IA_VersionCheck().install(ip);
        assertResult(ip, "false", "false", "false", "Default");
    }

    @Test
    void installWithVersionFile() throws Exception {
        Files.createDirectories(dir.resolve("conf"));
        SoftwareVersion sv = new SoftwareVersion(dir.resolve("conf/versionInfo.xml").toString());
        // An installing record of 10.3.0 is enough for the folder to count as an existing hub
        // install.
        sv.addVersionStatus("QUANOTRO_HUB_SERVER", "Hub", "10.3.0", "10.3.0", "installing");
        // The full installer over that record gives warning SIP-01506 and no full install, and a
        // patch is accepted. The cleanse type and an unknown type give errors SIP-01508 and
        // SIP-01505.
        assertResult(check(dir, "HUB_SERVER_INSTALL", "true"), "false", "true", "false", "SIP-01506");
        assertResult(check(dir, "HUB_SERVER_INSTALL", "false"), "false", "false", "false", "Default");
        assertResult(check(dir, "CLEANSE_SERVER_INSTALL", "false"), "true", "false", "false", "SIP-01508");
        assertResult(check(dir, "OTHER_INSTALL", "false"), "true", "false", "false", "SIP-01505");
    }

    @Test
    void installWithoutVersionFile() throws Exception {
        Files.createDirectories(dir.resolve("bin"));
        Files.createDirectories(dir.resolve("resources"));
        // Without a version file, the full installer still goes ahead with warning SIP-01503. A
        // hub or database patch is refused with SIP-01513, and CMX_SYSTEM with SIP-01502.
        assertResult(check(dir, "HUB_SERVER_INSTALL", "true"), "false", "true", "true", "SIP-01503");
        assertResult(check(dir, "HUB_SERVER_INSTALL", "false"), "true", "false", "true", "SIP-01513");
        assertResult(check(dir, "QUANOTRO_DATABASE_INSTALL", "false"), "true", "false", "true", "SIP-01513");
        assertResult(check(dir, "CMX_SYSTEM", "false"), "true", "false", "true", "SIP-01502");

        Files.writeString(dir.resolve("bin/build.properties"), "x=1\n");
        // While the app server type in cmxserver.properties is still a $...$ token, the database
        // patch passes but the hub patch does not.
        Files.writeString(dir.resolve("resources/cmxserver.properties"), "cmx.appserver.type=$CMX/APPSERVER/TYPE$\n");
        assertResult(check(dir, "HUB_SERVER_INSTALL", "false"), "true", "false", "true", "SIP-01513");
        assertResult(check(dir, "QUANOTRO_DATABASE_INSTALL", "false"), "false", "false", "true", "Default");

        // Once the type holds a real value, the folder counts as a finished hub install. The full
        // installer then warns with SIP-01507 instead of doing a full install, and a patch is
        // accepted.
        Files.writeString(dir.resolve("resources/cmxserver.properties"), "cmx.appserver.type=jboss\n");
        assertResult(check(dir, "HUB_SERVER_INSTALL", "true"), "false", "true", "false", "SIP-01507");
        assertResult(check(dir, "HUB_SERVER_INSTALL", "false"), "false", "false", "false", "Default");
    }
}
