/*
 * Tests three installer helpers driven through a RuleProxy. ArchivePropertiesFileReader copies a
 * properties file into installer variables, AvosChecker reads a version out of a jar, and
 * DatabaseConnection turns a failed Kerberos login into a coded ProdVersionException. Each test
 * builds its input files in a fresh temporary folder and reads the outcome back from the proxy's
 * variables.
 */
package com.quanotro.ia.prodversion;

import static com.quanotro.ia.prodversion.VersionRecordTest.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmeto.ia.avos.AvosChecker;
import com.zerog.ia.api.pub.RuleProxy;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Archive properties, the AVOS version lookup and the database login paths. */
class InstallerHelpersTest {

    @TempDir
    Path dir;

    /**
     * Both location variables hold paths without the .properties suffix. With INSTALLER_LOCALE de,
     * the tests expect texts_de.properties to be read and $HOST$ in a value to be filled from the
     * HOST variable.
     */
    private RuleProxy readArchive(String... nameValues) throws Exception {
        Files.writeString(dir.resolve("hub.properties"), "DB_HOST=$HOST$\nDB_PORT=1521\nNEW_KEY=new\n");
        Files.writeString(dir.resolve("texts_de.properties"), "GREETING=Hallo\n");
        RuleProxy ip = proxy(nameValues);
        ip.setVariable("HOST", "dbhost");
        ip.setVariable("PROPERTIES_INSTALLER_TYPE_LOCATION", dir.resolve("hub").toString());
        ip.setVariable("PROPERTIES_FILE_ARCHIVE_LOCATION", dir.resolve("texts").toString());
        new ArchivePropertiesFileReader().install(ip);
        return ip;
    }

    @Test
    void archivePropertiesSetVariables() throws Exception {
        // DB_PORT is preset to 1433, and by default the file's 1521 replaces it.
        RuleProxy ip = readArchive("DB_PORT", "1433", "INSTALLER_LOCALE", "de");
        assertEquals("dbhost", ip.getVariable("DB_HOST"));
        assertEquals("1521", ip.getVariable("DB_PORT"));
        assertEquals("Hallo", ip.getVariable("GREETING"));
    }

    @Test
    void archivePropertiesOverrideSubstituteAndIgnoreRules() throws Exception {
        // Checks each switch at once: the existing DB_PORT is kept, $HOST$ stays as text and
        // NEW_KEY is skipped. With locale en, no texts file is found.
        RuleProxy ip = readArchive("DB_PORT", "1433", "INSTALLER_LOCALE", "en", "OVERRIDE_EXISTING_VARIABLES", "false",
                "SUBSTITUTE_VARIABLES", "false", "PROPERTIES_TO_IGNORE", "NEW_KEY");
        assertEquals("1433", ip.getVariable("DB_PORT"));
        assertEquals("$HOST$", ip.getVariable("DB_HOST"));
        assertNull(ip.getVariable("NEW_KEY"));
        assertNull(ip.getVariable("GREETING"), "texts.properties does not exist");

        // The override value maybe is expected to leave even DB_HOST unset.
        ip = readArchive("INSTALLER_LOCALE", "en", "OVERRIDE_EXISTING_VARIABLES", "maybe");
        assertNull(ip.getVariable("DB_HOST"));
    }

    @Test
    void avosCheckerReadsVersionFromJar() throws Exception {
        // The jar is a plain zip holding the one entry path and key that AvosChecker is expected
        // to read.
        Path jar = Files.createDirectories(dir.resolve("avos/lib")).resolve("ae_versioning.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar.toFile()))) {
            zip.putNextEntry(new ZipEntry("com/activee/rt/bpel/versioning/version.properties"));
            zip.write("build.version=9.2.4\n".getBytes(StandardCharsets.UTF_8));
        }
        RuleProxy ip = proxy("YES", "Yes", "AVOS.INSTALLED", "Yes", "AVOS.INSTALL", "Yes",
                "AVOS_INSTALL_DIR", dir.resolve("avos").toString());
        new AvosChecker().install(ip);
        assertEquals("9.2.4", ip.getVariable("AVOS.INSTALLED_VERSION"));

        // With AVOS.INSTALL set to No, the version is reported as undefined even though the jar is
        // still there.
        ip.setVariable("AVOS.INSTALL", "No");
        new AvosChecker().install(ip);
        assertEquals("undefined", ip.getVariable("AVOS.INSTALLED_VERSION"));

        // a jar without version.properties, then one without build.version, leave it undefined
        ip.setVariable("AVOS.INSTALL", "Yes");
        // Each pass rewrites the jar, first without the versioning entry, then with the entry but
        // no build.version key.
        for (String entry : new String[] {"other.properties", "com/activee/rt/bpel/versioning/version.properties"}) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar.toFile()))) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("other=1\n".getBytes(StandardCharsets.UTF_8));
            }
            new AvosChecker().install(ip);
            assertEquals("undefined", ip.getVariable("AVOS.INSTALLED_VERSION"));
        }
    }

    @Test
    void kerberosLoginFailureReachesCallerAsSipCode() throws Exception {
        Path krb5 = dir.resolve("krb5.conf");
        // A KDC at port 1 and a keytab that does not exist make the login fail. The test expects
        // the factory's message to survive inside the SIP-01008 error.
        Files.writeString(krb5, "[libdefaults]\n default_realm = EXAMPLE.TEST\n[realms]\n EXAMPLE.TEST = {\n  kdc = localhost:1\n }\n");
        ProdVersionException e = assertThrows(ProdVersionException.class, () -> new DatabaseConnection()
                .getSQLServerConnection("jdbc:sqlserver://localhost:1;databaseName=x", "u", "p", "kerberos",
                        "user@EXAMPLE.TEST", dir.resolve("missing.keytab").toString(), krb5.toString()));
        assertTrue(e.getMessage().startsWith("SIP-01008"), e.getMessage());
        assertTrue(e.getMessage().contains("Kerberos login of user@EXAMPLE.TEST failed"), e.getMessage());
    }
}
