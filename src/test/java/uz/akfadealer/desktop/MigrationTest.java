/*
 * Migrates an emptied database and checks how many public tables result, then checks that a second
 * migrate finds nothing left to apply.
 */
package uz.akfadealer.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class MigrationTest {

    @Test
    void migratesEmptyDatabaseOnce() throws Exception {
        TestDb.migrateClean();
        try (Connection connection = DriverManager.getConnection(TestDb.CONFIG.getUrl(), TestDb.CONFIG.getUsername(), TestDb.CONFIG.getPassword());
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public' AND table_name <> 'flyway_schema_history_v'")) {
            rs.next();
            assertEquals(23, rs.getInt(1));
        }
        // Zero scripts executed shows that the first run recorded every migration.
        assertEquals(0, TestDb.flyway().migrate().migrationsExecuted);
    }
}
