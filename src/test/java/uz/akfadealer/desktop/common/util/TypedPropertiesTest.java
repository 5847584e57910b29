/*
 * Saves a TypedProperties to a temporary file and reads it back, checking that keys, a numeric
 * string and a Cyrillic value survive and that a deleted key is gone.
 */
package uz.akfadealer.desktop.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TypedPropertiesTest {

    @Test
    void valuesSurviveARoundTripThroughAFile(@TempDir File dir) {
        TypedProperties properties = new TypedProperties();
        properties.add("db-host", "127.0.0.1");
        properties.add("connect-time", "300");
        properties.add("app-name", "Дилер");
        properties.add("obsolete", "x");
        // Deleting before save keeps the key out of the file, so only three keys are read back.
        properties.delete("obsolete");
        File file = new File(dir, "app.properties");
        properties.save(file);

        TypedProperties read = TypedProperties.fromFile(file);
        assertEquals(Set.of("db-host", "connect-time", "app-name"), read.getProperties());
        assertEquals("127.0.0.1", read.getStr("db-host"));
        // The stored text 300 comes back as the integer 300.
        assertEquals(300, read.getInt("connect-time"));
        assertEquals("Дилер", read.getStr("app-name"));
        // getInt on a non-numeric value gives null rather than throwing.
        assertNull(read.getInt("db-host"));
        assertFalse(read.has("obsolete"));
    }
}
