/*
 * Drives installer helper actions and custom rules the way the installer host does. proxy builds a
 * RuleProxy from name/value pairs, an action's install reads and writes its variables, and rule
 * hands the proxy to a CustomCodeRule before evaluating it. Tests then read the variables back,
 * and actions that touch files work in a per-test temporary directory. The other test classes
 * share proxy and rule.
 */
package com.quanotro.ia.installprereqs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanotro.common.util.StringUtil;
import com.quanotro.ia.cipher.Encryptor;
import com.quanotro.ia.reader.TxtFileReader;
import com.quanotro.ia.rules.PlatformlessPathComparatorCustomRule;
import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.RuleProxy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer helper actions and rules of 002_ia, driven as the host runner drives them. */
class InstallerActionsTest {

    /**
     * As an instance field, each test gets a fresh directory, so files written by one test never
     * reach another.
     */
    @TempDir
    Path dir;

    /**
     * Takes names and values alternately: proxy("A","1","B","2") sets A=1 and then B=2. No
     * arguments gives an empty proxy, and an odd count fails on the last name with an index out of
     * bounds.
     */
    static RuleProxy proxy(String... nameValues) {
        RuleProxy ip = new RuleProxy();
        for (int i = 0; i < nameValues.length; i += 2) {
            ip.setVariable(nameValues[i], nameValues[i + 1]);
        }
        return ip;
    }

    /**
     * The proxy must be set before evaluateRule, which reads variables through it. In these tests
     * a true result comes with an error message set, and false comes with a passing check.
     */
    static boolean rule(CustomCodeRule rule, RuleProxy ip) {
        rule.setRuleProxy(ip);
        return rule.evaluateRule();
    }

    @Test
    void encryptorReplacesValueWithCipherText() throws Exception {
        RuleProxy ip = proxy("STRING_TO_ENCRYPT", "secret");
        new Encryptor().install(ip);
        String encrypted = (String) ip.getVariable("STRING_TO_ENCRYPT");
        assertTrue(encrypted.matches("[0-9A-F]{16}"), encrypted);

        // With the variable unset, the action encrypts the text "null", so the result differs from
        // the cipher text of "secret".
        RuleProxy unset = proxy();
        new Encryptor().install(unset);
        assertEquals(StringUtil.blowfishEncrypt("null"), unset.getVariable("STRING_TO_ENCRYPT"));
        assertNotEquals(encrypted, unset.getVariable("STRING_TO_ENCRYPT"));
        assertNotNull(new Encryptor().getInstallStatusMessage());
    }

    @Test
    void textFileReaderReadsLocalizedFileOrFallsBackToEnglish() throws Exception {
        // The French file is chosen for locale fr, and each line read comes back ending in "\n".
        Files.writeString(dir.resolve("license.txt"), "English\r\ntext");
        Files.writeString(dir.resolve("license_fr.txt"), "Français");
        RuleProxy ip = proxy("IA_PROJECT_DIR", dir.toString(), "FILE_TO_READ_WITHOUT_EXTENSION", "license",
                "INSTALLER_LOCALE", "fr");
        new TxtFileReader().install(ip);
        assertEquals("Français\n", ip.getVariable("FILE_CONTENT_HOLDER"));

        // There is no German file, so the English base file is read with its CRLF turned into "\n"
        // per line. A missing base file gives an empty string.
        ip.setVariable("INSTALLER_LOCALE", "de");
        new TxtFileReader().install(ip);
        assertEquals("English\ntext\n", ip.getVariable("FILE_CONTENT_HOLDER"));

        ip.setVariable("FILE_TO_READ_WITHOUT_EXTENSION", "missing");
        new TxtFileReader().install(ip);
        assertEquals("", ip.getVariable("FILE_CONTENT_HOLDER"));
    }

    @Test
    void pathComparatorIgnoresSlashesAndCase() {
        // Backslashes and slashes compare equal and case is ignored, but a different last segment
        // does not match. One empty path with the other unset still returns true.
        assertTrue(rule(new PlatformlessPathComparatorCustomRule(), proxy("PLATFORM_AGNOSTIC_PATH_COMPARATOR_1",
                "C:\\Dir\\a", "PLATFORM_AGNOSTIC_PATH_COMPARATOR_2", "c:/dir/A")));
        assertFalse(rule(new PlatformlessPathComparatorCustomRule(), proxy("PLATFORM_AGNOSTIC_PATH_COMPARATOR_1",
                "C:\\Dir\\a", "PLATFORM_AGNOSTIC_PATH_COMPARATOR_2", "c:/dir/b")));
        assertTrue(rule(new PlatformlessPathComparatorCustomRule(), proxy("PLATFORM_AGNOSTIC_PATH_COMPARATOR_1", "")));
    }

    @Test
    void platonChecksHomeDirectory() {
        // An existing directory passes the action and makes the validation rule return false. A
        // path that does not exist flips both results and sets SIP-01331.
        RuleProxy ip = proxy("USER_INSTALL_DIR", dir.toString(), "SIP.ADDRESSDOCTOR.DBPATH", dir.toString());
        new IA_Platon().install(ip);
        assertEquals("true", ip.getVariable("SIP.RETURN.VALUE"));
        assertFalse(rule(new IA_PlatonValidation(), ip));

        ip.setVariable("SIP.ADDRESSDOCTOR.DBPATH", dir.resolve("none").toString());
        new IA_Platon().install(ip);
        assertEquals("false", ip.getVariable("SIP.RETURN.VALUE"));
        assertTrue(rule(new IA_PlatonValidation(), ip));
        assertTrue(((String) ip.getVariable("SIP.ERROR.MESSAGE")).startsWith("SIP-01331"));
    }

    private RuleProxy addressDoctor(String config, String parameters, String correction) {
        RuleProxy ip = proxy("USER_INSTALL_DIR", dir.toString(), "SIP.ADDRESSDOCTOR.SETCONFIGFILE", config,
                "SIP.ADDRESSDOCTOR.PARAMETERSFILE", parameters, "SIP.ADDRESSDOCTOR.DEFAULTCORRECTIONTYPE", correction);
        new IA_AddressDoctorValidation().install(ip);
        return ip;
    }

    private static void assertFailed(RuleProxy ip, String code) {
        assertEquals("false", ip.getVariable("SIP.RETURN.VALUE"));
        assertTrue(((String) ip.getVariable("SIP.ERROR.MESSAGE")).startsWith(code), (String) ip.getVariable("SIP.ERROR.MESSAGE"));
    }

    @Test
    void addressDoctorChecksFilesAndCorrectionType() throws Exception {
        String config = Files.writeString(dir.resolve("SetConfig.xml"), "<x/>").toString();
        String parameters = Files.writeString(dir.resolve("Parameters.xml"), "<x/>").toString();
        // Spaces around the correction type are accepted. Paths under resources/AddressDoctor/5 of
        // the install directory also pass, although no files exist there.
        assertEquals("true", addressDoctor(config, parameters, " CORRECT_ONLY ").getVariable("SIP.RETURN.VALUE"));
        String defaultDir = dir + "/resources/AddressDoctor/5/";
        assertEquals("true", addressDoctor(defaultDir + "SetConfig.xml", defaultDir + "Parameters.xml", "PARSE_ONLY")
                .getVariable("SIP.RETURN.VALUE"));

        // The failure codes, in order, are for: an empty config path, a config that is a
        // directory, a missing parameters file, parameters that are a directory, and an unknown
        // correction type.
        assertFailed(addressDoctor("", parameters, "PARSE_ONLY"), "SIP-01333");
        assertFailed(addressDoctor(dir.toString(), parameters, "PARSE_ONLY"), "SIP-01334");
        assertFailed(addressDoctor(config, dir + "/none.xml", "PARSE_ONLY"), "SIP-01335");
        assertFailed(addressDoctor(config, dir.toString(), "PARSE_ONLY"), "SIP-01336");
        assertFailed(addressDoctor(config, parameters, "FIX_ALL"), "SIP-01338");
    }

    @Test
    void addressDoctor4ConfigurationIsDetectedAndConverted() throws Exception {
        String ad4 = "cleanse.library.addressDoctor.property.AddressDoctor.DatabasePath";
        RuleProxy ip = proxy(ad4, "/data/ad4");
        new IA_CheckForAD4().install(ip);
        assertEquals("true", ip.getVariable("IS_AD4_CONFIGURED"));
        // A blank value, here a single space, counts as not configured.
        ip.setVariable(ad4, " ");
        new IA_CheckForAD4().install(ip);
        assertEquals("false", ip.getVariable("IS_AD4_CONFIGURED"));

        // The converter comments out the old property with the installer prefix and keeps the
        // other lines. It writes the new config path with backslashes turned into slashes and adds
        // the correction type.
        Path cleanse = Files.createDirectories(dir.resolve("resources")).resolve("cmxcleanse.properties");
        Files.writeString(cleanse, "# cleanse\n" + ad4 + "=/data/ad4\nother=1\n");
        new IA_AD4ToAD5ConfigConverter().install(proxy("USER_INSTALL_DIR", dir.toString(),
                "SIP.ADDRESSDOCTOR.SETCONFIGFILE", "C:\\ad5\\SetConfig.xml", "SIP.ADDRESSDOCTOR.PARAMETERSFILE", "/ad5/p.xml",
                "SIP.ADDRESSDOCTOR.DEFAULTCORRECTIONTYPE", "PARSE_ONLY"));
        String text = Files.readString(cleanse);
        assertTrue(text.contains("## commented by installer ## " + ad4 + "=/data/ad4\nother=1\n"), text);
        assertTrue(text.contains("cleanse.library.addressDoctor.property.SetConfigFile=C:/ad5/SetConfig.xml"), text);
        assertTrue(text.contains("cleanse.library.addressDoctor.property.DefaultCorrectionType=PARSE_ONLY"), text);
    }

    @Test
    void logPropertiesAreWrittenUnderConfOrDeployConf() throws Exception {
        // The hub install type writes the log properties under conf and creates logs, while the
        // sample install type writes them under deploy/conf.
        new IA_CreateLogProperty().install(proxy("USER_INSTALL_DIR", dir.toString(), "SIP.INSTALL.TYPE", "HUB_SERVER_INSTALL"));
        assertTrue(Files.readString(dir.resolve("conf/log4jPrereq.properties"))
                .contains("log4j.appender.file.File=" + dir + "/logs/installPrereq.log"));
        assertTrue(Files.readString(dir.resolve("conf/log4jProdVer.properties")).contains("QuanotroVersionCheck.log"));
        assertTrue(Files.isDirectory(dir.resolve("logs")));

        new IA_CreateLogProperty().install(proxy("USER_INSTALL_DIR", dir.toString(), "SIP.INSTALL.TYPE", "QUANOTRO_SAMPLE_INSTALL"));
        assertTrue(Files.isRegularFile(dir.resolve("deploy/conf/log4jPrereq.properties")));
    }

    @Test
    void hostInfoSetsLocalNameAndAddress() {
        RuleProxy ip = proxy();
        new IA_HostInfo().install(ip);
        // Only non-empty values are checked, because the actual name and address depend on the
        // machine.
        assertFalse(((String) ip.getVariable("LOCAL_HOST")).isEmpty());
        assertFalse(((String) ip.getVariable("LOCAL_IP")).isEmpty());
    }

    @Test
    void avosDataFillsOnlyEmptyVariables() throws Exception {
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/avos.install.properties"), "database.type=Oracle\njdbc.database.username=avos\n"
                + "jdbc.database.url=jdbc:oracle:thin:@db-host.example:1522:ORCL\nb4p.url=http://localhost:8080/b4p\n");
        // A variable that is already set, such as AVOS.DB.USER, is kept. Host and port come from
        // the JDBC URL, the schema comes out as AVOS, and no database name is set for this Oracle
        // URL.
        RuleProxy ip = proxy("USER_INSTALL_DIR", dir.toString(), "AVOS.DB.USER", "kept");
        new AVOSDataResolver().install(ip);
        assertEquals("Oracle", ip.getVariable("AVOS.DB.TYPE"));
        assertEquals("kept", ip.getVariable("AVOS.DB.USER"));
        assertEquals("AVOS", ip.getVariable("AVOS.DB.SCHEMA_NAME"));
        assertEquals("db-host.example", ip.getVariable("AVOS.DB.SERVER"));
        assertEquals("1522", ip.getVariable("AVOS.DB.PORT"));
        assertEquals(null, ip.getVariable("AVOS.DB.DBNAME"));
    }
}
