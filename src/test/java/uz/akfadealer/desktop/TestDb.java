package uz.akfadealer.desktop;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationVersion;

import uz.akfadealer.desktop.common.persistence.HibernateUtil;

/**
 * Shared test setup: empties the test database and migrates it the way Launch does on a new
 * database.
 */
public class TestDb {

    public static final HibernateUtil.Config CONFIG = HibernateUtil.Config.getPostgresql();

    public static Flyway flyway() {
        return Flyway.configure()
                .dataSource(CONFIG.getUrl(), CONFIG.getUsername(), CONFIG.getPassword())
                .baselineOnMigrate(true)
                .sqlMigrationPrefix("V")
                .baselineVersion(MigrationVersion.fromVersion("0"))
                .locations("classpath:db/migrationT", "classpath:db/migrationV")
                .table("flyway_schema_history_v")
                .load();
    }

    public static void migrateClean() throws SQLException {
        execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        flyway().migrate();
    }

    public static void execute(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(CONFIG.getUrl(), CONFIG.getUsername(), CONFIG.getPassword());
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
