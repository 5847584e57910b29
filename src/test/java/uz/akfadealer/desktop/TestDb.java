/*
 * Points Launch's settings at the test database and server ports when the class loads, then builds
 * the connection settings from them. Each reset drops the public schema and rebuilds it with
 * Flyway from the two migration folders. Raw SQL runs through a new JDBC connection on each call.
 */
package uz.akfadealer.desktop;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationVersion;

import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;
import uz.akfadealer.desktop.common.util.TypedProperties;

/**
 * Shared test setup: empties the test database and migrates it the way Launch does on a new
 * database.
 */
public class TestDb {

    static {
        // the program's own settings; a run beside another one may name its own database and stand-in port
        Launch.properties = TypedProperties.fromResource("default-dealer.properties");
        TypedProperties defaults = TypedProperties.fromResource("default.properties");
        Launch.properties.add("app-theme", defaults.getStr("app-theme"));
        Launch.properties.add("app-version", defaults.getStr("app-version"));
        // The system properties test.db, test.port and test.smart.port override these defaults.
        // For example, -Dtest.port=9090 makes Launch.server end in ":9090".
        Launch.properties.add("db-name", System.getProperty("test.db", "dealer_desktop"));
        Launch.properties.add("server-api3-port", System.getProperty("test.port", "8080"));
        Launch.properties.add("smart-server-api-port", System.getProperty("test.smart.port", "8081"));
        // Built only after the ports are added, so both URLs carry any overridden port.
        Launch.server = Launch.properties.getStr("server-api3-url") + ":" + Launch.properties.getStr("server-api3-port");
        Launch.smartServer = Launch.properties.getStr("smart-server-api-url") + ":" + Launch.properties.getStr("smart-server-api-port");
    }

    /**
     * Static initializers run in textual order, so the block above has already filled
     * Launch.properties when this config is created.
     */
    public static final HibernateUtil.Config CONFIG = HibernateUtil.Config.getPostgresql();

    public static Flyway flyway() {
        // baselineOnMigrate with baseline 0 lets migrate run on a schema that has tables but no
        // history table. The history table name is the one MigrationTest leaves out of its count.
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
        // Dropping the schema also drops the history table, so migrate applies every script again.
        execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        flyway().migrate();
    }

    public static void execute(String sql) throws SQLException {
        // Each call opens and closes its own connection. Callers pass several statements in one
        // string, separated by semicolons.
        try (Connection connection = DriverManager.getConnection(CONFIG.getUrl(), CONFIG.getUsername(), CONFIG.getPassword());
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
