/*
 * Tests the property file tools and the version list check, writing each input into a per-test
 * temporary directory. Each tool runs through its main method with command-line arguments, and the
 * edited file is read back with PropertyUtil.loadProperties. Failures of the version check are
 * told apart by the error code that starts the exception message.
 */
package com.quanotro.ia.installprereqs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The property file tools and the version list rules the prerequisite checks use. */
class PropertyToolsTest {

    @TempDir
    Path dir;

    @Test
    void mergerAddsMissingAndEmptyKeysOnly() throws Exception {
        Path source = Files.writeString(dir.resolve("new.properties"), "a=new\nb=new\nc=new\n");
        // The target holds all three cases: a has a value to keep, b is empty and c is missing.
        Path target = Files.writeString(dir.resolve("old.properties"), "# kept\na=old\nb=\n");
        PropertyMerger.main(source.toString(), target.toString());
        Properties p = PropertyUtil.loadProperties(target.toString());
        assertEquals(Arrays.asList("old", "new", "new"), Arrays.asList(p.get("a"), p.get("b"), p.get("c")));
        assertTrue(Files.readString(target).startsWith("# kept"));
        assertThrows(PropertyException.class, () -> PropertyMerger.main(source.toString()));
    }

    @Test
    void removerAndUpdaterEditTheFile() throws Exception {
        Path file = Files.writeString(dir.resolve("f.properties"), "a.x=1\na.y=2\nb=3\nc=4\n");
        // The pattern a.* removes a.x and a.y and c goes by name; the updater then changes b and
        // adds d, which leaves two keys.
        PropertyRemover.main(file.toString(), "a.*", "c");
        PropertyUpdater.main(file.toString(), "b", "30", "d", "40");
        Properties p = PropertyUtil.loadProperties(file.toString());
        assertEquals(2, p.size());
        assertEquals("30", p.get("b"));
        assertEquals("40", p.get("d"));
        assertThrows(PropertyException.class, () -> PropertyRemover.main(file.toString()));
        // Keys and values come in pairs, so an odd count of arguments after the file must fail.
        assertThrows(PropertyException.class, () -> PropertyUpdater.main(file.toString(), "b"));
        assertThrows(PropertyException.class, () -> PropertyUpdater.main(file.toString(), "b", "1", "c"));
    }

    @Test
    void versionCompareFromListRules() throws Exception {
        // That 10.10 passes a minimum of 10.9 shows the parts compare as numbers, not as text.
        assertTrue(PrereqValidation.versionCompareFromList("X", "10.10", Arrays.asList()));
        assertTrue(PrereqValidation.versionCompareFromList("X", "10.10", Arrays.asList("10.9")));
        assertEquals("SIP-01015", code(() -> PrereqValidation.versionCompareFromList("X", "10.2", Arrays.asList("10.9"))));
        assertEquals("SIP-01014", code(() -> PrereqValidation.versionCompareFromList("X", "", Arrays.asList("1"))));

        // A version below the first entry gives SIP-01015 and one above the last passes. Between
        // entries, only a version extending an entry passes, such as 4.0.5; 4.1 gives SIP-01016.
        java.util.List<String> list = Arrays.asList("4.0", "4.2", "5.0");
        assertTrue(PrereqValidation.versionCompareFromList("X", "4.2", list));
        assertTrue(PrereqValidation.versionCompareFromList("X", "4.0.5", list));
        assertTrue(PrereqValidation.versionCompareFromList("X", "6.1", list));
        assertEquals("SIP-01016", code(() -> PrereqValidation.versionCompareFromList("X", "4.1", list)));
        assertEquals("SIP-01015", code(() -> PrereqValidation.versionCompareFromList("X", "3.9", list)));
        assertEquals("SIP-01016", code(() -> PrereqValidation.versionCompareFromList("X", "4.1", Arrays.asList("4.0", "4.2"))));
    }

    interface Check {
        boolean run() throws InstallPrereqException;
    }

    static String code(Check check) {
        InstallPrereqException e = assertThrows(InstallPrereqException.class, check::run);
        // The code is the first nine characters of the message, as in SIP-01015.
        return e.getMessage().substring(0, 9);
    }
}
