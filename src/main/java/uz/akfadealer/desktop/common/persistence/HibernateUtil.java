/*
 * Builds and keeps the app's single Hibernate SessionFactory for a PostgreSQL database, whose
 * host, port and database name come from the launch properties or fall back to defaults.
 * getSessionFactory builds lazily using the host recorded by the last buildSessionFactory call.
 * buildSessionFactory closes any existing factory first and leaves the field null when the build
 * fails. isDatabaseAvailable checks the same host with a short-lived plain JDBC connection,
 * independent of Hibernate. The factory and host are shared static state, and both methods that
 * change them are synchronized on the class.
 */
package uz.akfadealer.desktop.common.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQL95Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.InvoiceItem;
import uz.akfadealer.desktop.app.entity.LogHistory;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.entity.Tcurrency;
import uz.akfadealer.desktop.app.entity.TcurrencyRate;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.TdealerSegmentPercent;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.entity.TpriceDiscount;
import uz.akfadealer.desktop.app.entity.Tproduct;
import uz.akfadealer.desktop.app.entity.TproductDiscount;
import uz.akfadealer.desktop.app.entity.TproductGroup;
import uz.akfadealer.desktop.app.entity.TproductRate;
import uz.akfadealer.desktop.app.entity.Tregion;
import uz.akfadealer.desktop.app.entity.Tsegment;
import uz.akfadealer.desktop.app.entity.Tseries;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.entity.Tunit;

/**
 * Holds the one SessionFactory of the app. The schema belongs to Flyway, which runs after the
 * factory is built, so Hibernate neither creates nor validates tables.
 */
public class HibernateUtil {

    private static final Logger log = LoggerFactory.getLogger(HibernateUtil.class);

    /**
     * These are all the entity classes the factory maps; a class not listed here is unknown to
     * every session.
     */
    private static final Class<?>[] ENTITIES = {
            DealerClient.class, DealerRole.class, DealerUser.class, Invoice.class, InvoiceItem.class,
            LogHistory.class, PaymentReceipt.class, Tcurrency.class, TcurrencyRate.class, Tdealer.class,
            TdealerSegmentPercent.class, TdealerSetting.class, TpriceDiscount.class, Tproduct.class,
            TproductDiscount.class, TproductGroup.class, TproductRate.class, Tregion.class, Tsegment.class,
            Tseries.class, Tterminal.class, Tunit.class
    };

    private static SessionFactory sessionFactory;
    // host of the last build; null means the configured db-host
    private static String host;

    public static synchronized SessionFactory getSessionFactory() {
        // A failed build leaves the field null, so each later call retries with the same host and
        // may still return null.
        if (sessionFactory == null) {
            buildSessionFactory(host);
        }
        return sessionFactory;
    }

    /**
     * Replaces the factory with one for the given host; the old one is closed, as its pooled
     * connections may be dead. If the database cannot be reached, the factory stays null and the
     * error is only logged: callers check isDatabaseAvailable() next.
     */
    public static synchronized SessionFactory buildSessionFactory(String host) {
        // The host is recorded before building so that later lazy rebuilds and isDatabaseAvailable
        // target this host even if this build fails.
        HibernateUtil.host = host;
        // The old factory is closed and discarded before the new one is tried, so after a failed
        // rebuild there is no factory at all.
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
        Config config = Config.getPostgresql(host);
        // HBM2DDL_AUTO "none" leaves the schema untouched. The "thread" context binds
        // getCurrentSession to the calling thread.
        Configuration configuration = new Configuration()
                .setProperty(AvailableSettings.DRIVER, "org.postgresql.Driver")
                .setProperty(AvailableSettings.URL, config.getUrl())
                .setProperty(AvailableSettings.USER, config.getUsername())
                .setProperty(AvailableSettings.PASS, config.getPassword())
                .setProperty(AvailableSettings.DIALECT, PostgreSQL95Dialect.class.getName())
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "none")
                .setProperty(AvailableSettings.CURRENT_SESSION_CONTEXT_CLASS, "thread");
        for (Class<?> entity : ENTITIES) {
            configuration.addAnnotatedClass(entity);
        }
        // Any exception from the build is logged rather than thrown, so the caller only sees the
        // null return.
        try {
            sessionFactory = configuration.buildSessionFactory();
        } catch (Exception e) {
            log.error("Unable to build the session factory for " + config.getUrl(), e);
        }
        return sessionFactory;
    }

    /**
     * Opens and closes a plain JDBC connection to the current host, waiting a few seconds at most.
     */
    public static boolean isDatabaseAvailable() {
        // This uses the recorded host, not the factory, so it works even when the factory is null.
        Config config = Config.getPostgresql(host);
        Properties properties = new Properties();
        properties.setProperty("user", config.getUsername());
        properties.setProperty("password", config.getPassword());
        // These are PostgreSQL JDBC driver settings in seconds. Together with isValid(3), they
        // keep a dead host from blocking for long.
        properties.setProperty("connectTimeout", "3");
        properties.setProperty("loginTimeout", "5");
        try (Connection connection = DriverManager.getConnection(config.getUrl(), properties)) {
            return connection.isValid(3);
        } catch (SQLException e) {
            // Any SQLException means unavailable, whether the host is unreachable or login fails.
            return false;
        }
    }

    private static String property(String key, String defaultValue) {
        // A null Launch.properties or a missing key gives the default.
        String value = Launch.properties != null ? Launch.properties.getStr(key) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * Connection settings: host, port and database name come from the app properties.
     */
    public static class Config {

        private final String url;
        private final String username;
        private final String password;

        private Config(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Config getPostgresql() {
            return getPostgresql(null);
        }

        // A null host means the configured db-host.
        public static Config getPostgresql(String host) {
            if (host == null) {
                host = property("db-host", "127.0.0.1");
            }
            return new Config("jdbc:postgresql://" + host + ":" + property("db-port", "5432") + "/"
                    + property("db-name", "dealer_desktop"), "dealer", "dealer");
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
