/*
 * Drives IA_SoftwareVersionInstall, SoftwareVersion.main, SoftwareVersionInfo.main and the
 * IsCurrentMajorVersionHigher rule against conf/versionInfo.xml in a temporary install home. Each
 * test checks the file text or the printed output. The class also holds proxy and captureOut,
 * which the other version tests import to build installer variables and to read what code prints.
 */
package com.quanotro.ia.prodversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanotro.ia.prodversion.rule.IsCurrentMajorVersionHigher;
import com.zerog.ia.api.pub.RuleProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Version records in versionInfo.xml, written and read as the installer and the command line do. */
class VersionRecordTest {

    @TempDir
    Path home;

    /**
     * Takes name/value pairs; an odd count makes nameValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    static RuleProxy proxy(String... nameValues) {
        RuleProxy ip = new RuleProxy();
        for (int i = 0; i < nameValues.length; i += 2) {
            ip.setVariable(nameValues[i], nameValues[i + 1]);
        }
        return ip;
    }

    /**
     * Returns the whole file after the install step, or null when no file exists. A refused status
     * or type therefore shows as null only if no earlier call created the file.
     */
    private String record(String status, String type) throws Exception {
        new IA_SoftwareVersionInstall().install(proxy("SIP.INSTALL.STATUS", status, "SIP.INSTALL.TYPE", type,
                "USER_INSTALL_DIR", home.toString()));
        File f = home.resolve("conf/versionInfo.xml").toFile();
        return f.exists() ? Files.readString(f.toPath()) : null;
    }

    /**
     * Swaps System.out for a buffer while r runs and restores it in finally, so a throwing r still
     * leaves the real stream in place. The captured text is decoded with the platform charset.
     */
    static String captureOut(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void installRecordsStatusAndBacksUpOnInstalling() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        // The status is accepted in upper case and stored in lower case. An installing record
        // carries version 10.4.0.0.0.0.1 and the literal end time null.
        String xml = record("INSTALLING", "HUB_SERVER_INSTALL");
        assertTrue(xml.contains("<install-status>installing</install-status>"), xml);
        assertTrue(xml.contains("<internal-version>10.4.0.0.0.0.1</internal-version>"));
        assertTrue(xml.contains("<end-install-time>null</end-install-time>"));

        // installed writes a real end time. The following installing run must leave exactly one
        // backup, named versionInfo.xml- plus a suffix.
        xml = record("installed", "HUB_SERVER_INSTALL");
        assertTrue(xml.contains("<install-status>installed</install-status>"));
        assertFalse(xml.contains("<end-install-time>null</end-install-time>"));
        record("installing", "HUB_SERVER_INSTALL");
        assertEquals(1, home.resolve("conf").toFile().list((d, n) -> n.startsWith("versionInfo.xml-")).length);
    }

    @Test
    void installRejectsUnknownStatusOrTypeAndSampleUsesDeployConf() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        // An unknown status and an unknown type both write nothing, and the sample type writes
        // under deploy/conf instead of conf.
        assertNull(record("broken", "HUB_SERVER_INSTALL"));
        assertNull(record("installing", "UNKNOWN_INSTALL"));

        Files.createDirectories(home.resolve("deploy/conf"));
        new IA_SoftwareVersionInstall().install(proxy("SIP.INSTALL.STATUS", "installing",
                "SIP.INSTALL.TYPE", "QUANOTRO_SAMPLE_INSTALL", "USER_INSTALL_DIR", home.toString()));
        assertTrue(Files.readString(home.resolve("deploy/conf/versionInfo.xml")).contains(ProdVersionConstants.QUANOTRO_SAMPLE_INTERNAL_NAME));
    }

    @Test
    void softwareVersionMainTakesFileToVerifiedAndInfoPrintsIt() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        String file = home.resolve("conf/versionInfo.xml").toString();
        // Given only a file path, main is expected to create the record and mark it verified; Info
        // then prints it from the home folder.
        SoftwareVersion.main(new String[] {file});
        assertTrue(Files.readString(Path.of(file)).contains("<install-status>verified</install-status>"));

        String out = captureOut(() -> SoftwareVersionInfo.main(new String[] {home.toString()}));
        assertTrue(out.contains("10.4.0"), out);
        assertTrue(out.contains("Verified"), out);
    }

    @Test
    void infoPrintsRecordStillInstallingAndReportsMissingFile() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        String xml = record("installing", "CLEANSE_SERVER_INSTALL");
        String out = captureOut(() -> SoftwareVersionInfo.main(new String[] {home.toString()}));
        assertTrue(out.contains("Installing"), out);

        // empty elements, as in a file edited by hand, are read as no end time and empty text
        Files.writeString(home.resolve("conf/versionInfo.xml"), xml.replace(">null<", "><")
                .replaceAll("<external-name>.*</external-name>", "<external-name></external-name>"));
        // After the hand edit, the record must still print as Installing.
        out = captureOut(() -> SoftwareVersionInfo.main(new String[] {home.toString()}));
        assertTrue(out.contains("Installing"), out);

        // A home without the file is reported in the output instead of being thrown.
        out = captureOut(() -> SoftwareVersionInfo.main(new String[] {home.resolve("none").toString()}));
        assertTrue(out.contains("is either missing or unable to read"), out);
    }

    @Test
    void majorVersionRuleComparesWithInstalledExternalVersion() throws Exception {
        IsCurrentMajorVersionHigher rule = new IsCurrentMajorVersionHigher();
        rule.setRuleProxy(proxy("USER_INSTALL_DIR", home.toString(), "VERSION_TO_COMPARE", "10.5"));
        // The rule is false with no version file, with VERSION_TO_COMPARE equal to the installed
        // version, and with the variable unset. Only 10.5 over 10.4.0 gives true.
        assertFalse(rule.evaluateRule(), "no version file");

        Files.createDirectories(home.resolve("conf"));
        record("installing", "HUB_SERVER_INSTALL");
        assertTrue(rule.evaluateRule());
        rule.setRuleProxy(proxy("USER_INSTALL_DIR", home.toString(), "VERSION_TO_COMPARE", "10.4.0"));
        assertFalse(rule.evaluateRule());
        rule.setRuleProxy(proxy("USER_INSTALL_DIR", home.toString()));
        assertFalse(rule.evaluateRule(), "variable not set");

        // an upgrade: an older verified record stands first, the current version is appended after it
        Path xml = home.resolve("conf/versionInfo.xml");
        // Rewrites the file as an older verified record, so the current install is appended after
        // it. The rule must compare with 10.4.0, the later record, not with 9.9.0 at the top.
        Files.writeString(xml, record("verified", "HUB_SERVER_INSTALL").replace("10.4.0", "9.9.0"));
        record("installing", "HUB_SERVER_INSTALL");
        record("verified", "HUB_SERVER_INSTALL");
        rule.setRuleProxy(proxy("USER_INSTALL_DIR", home.toString(), "VERSION_TO_COMPARE", "9.9.5"));
        assertFalse(rule.evaluateRule(), "9.9.5 is not higher than the installed 10.4.0");
    }

    @Test
    void majorVersionRuleComparisons() {
        // discardLetters trims the text and drops the trailing HF2. compareVersions is true only
        // when the first version is strictly higher, and 10.1 against 10.1.0 counts as not higher.
        assertEquals("10.1.0", IsCurrentMajorVersionHigher.discardLetters(" 10.1.0 HF2"));
        assertTrue(IsCurrentMajorVersionHigher.compareVersions("10.1.1".split("\\."), "10.1".split("\\.")));
        assertFalse(IsCurrentMajorVersionHigher.compareVersions("10.1".split("\\."), "10.1.0".split("\\.")));
        assertFalse(IsCurrentMajorVersionHigher.compareVersions("9.9".split("\\."), "10.0".split("\\.")));
    }
}
