/*
 * Covers VersionNumber parsing and comparison, and the compatibilityCheck methods of
 * SoftwareVersion and DatabaseVersion. These return null to allow an install, or a message
 * starting with a SIP code to refuse it. Installed state is built in memory: SoftwareVersion from
 * an XML string and DatabaseVersion from added records.
 */
package com.quanotro.ia.prodversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** Version numbers and the upgrade / hot fix compatibility checks on recorded versions. */
class VersionNumberTest {

    @Test
    void mainComparesTwoVersions() {
        String out = VersionRecordTest.captureOut(() -> VersionNumber.main(new String[] {"10.1.0", "10.2"}));
        // compare gives -1, 0 or 1, and 10.1.0 is below 10.2.
        assertTrue(out.contains("Compare between 10.1.0 and 10.2 is -1"), out);
    }

    @Test
    void comparesPartByPartAndKnowsHotFixes() {
        // Missing parts count as zero and parts compare as numbers, so 9.5 equals 9.5.0 and 10.0
        // beats 9.9.9.
        assertEquals(0, new VersionNumber("9.5").compare(new VersionNumber("9.5.0")));
        assertEquals(1, new VersionNumber("10.0").compare(new VersionNumber("9.9.9")));
        // The sixth part marks a hot fix: 301 counts and 300 does not. compareHotFix is expected
        // to find 9.5.0.0.0.301.7 equal to 9.5.0.0.0.0.1.
        assertTrue(new VersionNumber("9.5.0.0.0.301").isHotFix());
        assertFalse(new VersionNumber("9.5.0.0.0.300").isHotFix());
        assertEquals(0, new VersionNumber("9.5.0.0.0.301.7").compareHotFix(new VersionNumber("9.5.0.0.0.0.1")));
        // A non-numeric part must throw NumberFormatException, and a version with eight parts must
        // throw ArrayIndexOutOfBoundsException.
        assertThrows(NumberFormatException.class, () -> new VersionNumber("9.x"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new VersionNumber("1.2.3.4.5.6.7.8"));
    }

    private static SoftwareVersion installed(String internal, String status) {
        // Builds one hub record with the given internal version and status. Its external version
        // is the internal one with an X in front, and its end-install-time holds the text null.
        return new SoftwareVersion(new StringReader("<ProductVersion><ComponentVersion>"
                + "<internal-name>QUANOTRO_HUB_SERVER</internal-name><external-name>Hub</external-name>"
                + "<internal-version>" + internal + "</internal-version><external-version>X" + internal
                + "</external-version><start-install-time>2020-01-01 10:00:00</start-install-time>"
                + "<end-install-time>null</end-install-time><install-status>" + status + "</install-status>"
                + "</ComponentVersion></ProductVersion>"));
    }

    @Test
    void upgradeCompatibility() {
        String[] hub = ProdVersionConstants.CompHubServer;
        // With no recorded version anything is allowed, and a newer version over a verified one is
        // allowed too.
        assertNull(new SoftwareVersion(new StringReader("<ProductVersion/>")).compatibilityCheck(hub, "1.0", "1"));
        assertNull(installed("10.0.0.0.0.0", "verified").compatibilityCheck(hub, "10.1.0.0.0.0", "new"));
        // Checking the cleanse server against a hub record gives SIP-01508, and reinstalling the
        // verified version gives SIP-01509. The same version only installed, not verified, is
        // allowed, and going down to an older version gives SIP-01510.
        assertTrue(installed("10.0.0", "verified").compatibilityCheck(ProdVersionConstants.CompCleanseServer, "10.1", "new")
                .startsWith("SIP-01508"));
        assertTrue(installed("10.1.0", "verified").compatibilityCheck(hub, "10.1.0", "new").startsWith("SIP-01509"));
        assertNull(installed("10.1.0", "installed").compatibilityCheck(hub, "10.1.0", "new"));
        assertTrue(installed("10.2.0", "verified").compatibilityCheck(hub, "10.1.0", "old").startsWith("SIP-01510"));
    }

    @Test
    void hotFixCompatibility() {
        String[] hub = ProdVersionConstants.CompHubServer;
        // A hot fix on its own base version is allowed. On a newer installed base it gives
        // SIP-01511, and on an older one SIP-01512.
        assertNull(installed("10.1.0.0.0.0", "verified").compatibilityCheck(hub, "10.1.0.0.0.1", "hf1"));
        assertTrue(installed("10.2.0.0.0.0", "verified").compatibilityCheck(hub, "10.1.0.0.0.1", "hf1")
                .startsWith("SIP-01511"));
        assertTrue(installed("10.0.0.0.0.0", "verified").compatibilityCheck(hub, "10.1.0.0.0.1", "hf1")
                .startsWith("SIP-01512"));
    }

    @Test
    void databaseVersionCompatibility() {
        DatabaseVersion dv = new DatabaseVersion("oracle");
        assertNull(dv.compatibilityCheck("10.1.0", "new"));
        // Adds two records for 10.1.0, installing then verified, as a start followed by an end
        // would leave them. The checks then mirror the software ones with SIP-016xx codes.
        dv.addVersionStatus("s", "s", "10.1.0", "X10.1", new java.util.Date(), "installing");
        dv.addVersionStatus("s", "s", "10.1.0", "X10.1", new java.util.Date(), "verified");
        assertTrue(dv.compatibilityCheck("10.1.0", "again").startsWith("SIP-01604"));
        assertTrue(dv.compatibilityCheck("10.0.0", "old").startsWith("SIP-01610"));
        assertTrue(dv.compatibilityCheck("10.0.0.0.0.1", "hf").startsWith("SIP-01611"));
        assertTrue(dv.compatibilityCheck("10.2.0.0.0.1", "hf").startsWith("SIP-01612"));
        assertNull(dv.compatibilityCheck("10.1.0.0.0.1", "hf"));
    }
}
