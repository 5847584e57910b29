/*
 * Brings the desktop client up: `init` builds the merged configuration, prints it and creates both
 * REST proxies without dealer identity. `start` then shows a draggable splash and, on a background
 * thread, checks the database, applies Flyway migrations and looks up the dealer and the terminal.
 * Every UI change from that thread is queued onto the FX thread through `runOnUIThread`. A failed
 * check opens the authentication wizard at the step that failed, while passing all checks opens
 * the `Login` window. The static configuration, server addresses and proxies are read by other
 * classes, and `Login` rebuilds the proxies once the dealer's code is known.
 */
package uz.akfadealer.desktop.app;

import com.squareup.okhttp.OkHttpClient;
import com.sun.javafx.runtime.VersionInfo;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

import uz.akfadealer.desktop.app.controller.SplashScreenController;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.rest.DataConverter;
import uz.akfadealer.desktop.app.rest.RestService;
import uz.akfadealer.desktop.app.rest.RestServiceProxy;
import uz.akfadealer.desktop.app.service.DataBaseConnectionService;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.TypedProperties;

public class Launch extends Application {

    private static final Logger log = LoggerFactory.getLogger(Launch.class);

    public static Stage stage;
    private static Scene scene;
    /**
     * Filled by `configProperties` during `init`; the server addresses and both API builders read
     * it, so none of them may run before `init`.
     */
    public static TypedProperties properties;
    public static RestServiceProxy apiProxy;
    /**
     * Endpoint for `apiBuilder`, formed in `init` as the configured url, a colon and the port; for
     * example url "X" and port "9000" give "X:9000".
     */
    public static String server;

    public static RestServiceProxy smartApiProxy;
    /**
     * Endpoint for `smartApiBuilder`, formed the same way from the smart-server url and port keys.
     */
    public static String smartServer;

    /**
     * Substituted by `main` when the program is started with no arguments.
     */
    public static String[] defaultArgs = new String[]{
            "--url=http://app.example:2018",
            "--admin=John Smith"
    };

    // Splash-screen controller
    private SplashScreenController splashScreenController;

    /**
     * `launch` blocks until the JavaFX application ends; the following `System.exit(0)` then stops
     * the JVM even if non-daemon threads are still alive.
     */
    public static void main(String[] args) {
        if (args == null || args.length < 1) {
            System.out.println(" java -jar app.jar --url=http://xxx.xxx.xxx.xxx:xxxxx");
            args = defaultArgs;
        }
        launch(args);
        System.exit(0);
    }

    /**
     * `Platform.exit` alone only stops the FX toolkit; `System.exit` also ends any other running
     * threads.
     */
    public static void exit() {
        Platform.exit();
        System.exit(0);
    }


    @Override
    public void init() throws Exception {
        // Must come first, because every following line reads the static properties it fills.
        File config = configProperties(System.getProperty("user.dir"));
        server = properties.getStr("server-api3-url") + ":" + properties.getStr("server-api3-port");
        smartServer = properties.getStr("smart-server-api-url") + ":" + properties.getStr("smart-server-api-port");

        System.out.println("\n\nSample Dealer Desktop v1.0\n\n");
        logProperty("Java Version", System.getProperty("java.version"));
        logProperty("JavaFX Version", VersionInfo.getRuntimeVersion());
        logProperty("Working Directory", System.getProperty("user.dir"));
        logProperty("Config File", config.getCanonicalPath());
        logProperty("Server Url", server);
        System.out.println("\n****************************** START(config properties)\n");
        // Prints every key left after the merge in `configProperties`, padded by `logProperty`.
        for (String property : properties.getProperties()) {
            logProperty(property, properties.getStr(property));
        }
        System.out.println("\n****************************** END(config properties)\n");
        //proxy create
        apiBuilder(null);
        // Both proxies start without a dealer code, so the smart API sends no Authorization header
        // until `Login` rebuilds the proxies.
        smartApiBuilder(null, null);
    }

    /********************************************************************
     *  Main starting method. Shows the splash screen, checks the database,
     *  runs the Flyway migrations and verifies the dealer and terminal
     */
    @Override
    public void start(Stage stage) throws Exception {

        /** Splash screen JavaFX */
        // Splash-screen initialization
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/splash.fxml"));
        StackPane splashRoot = loader.load();
        splashScreenController = loader.getController();
        // The splash closes itself as soon as the bar reaches 1.0, which `updateProgress(1, ...)`
        // below triggers before the terminal check has finished.
        splashScreenController.progressBar.progressProperty().addListener((obs, oldProgress, newProgress) -> {
            if (newProgress.doubleValue() >= 1.0) {
                Platform.runLater(() -> splashScreenController.closeSplashScreen());
            }
        });

        // Configure main stage
        configureStage(stage, splashRoot);

        // Database checks and migration run off the FX thread so the splash keeps animating; each
        // early return ends the thread after scheduling the wizard at step 0, 1 or 2.
        new Thread(() -> {
            updateProgress(0.2, StringConfig.getValue("splash.checkingDatabase"));
            if (!AuthenticationUtil.isDatabaseAvailable(properties.getStr("db-host"))) {
                // Step 0: the database host cannot be reached, so migration and the dealer lookups
                // are skipped.
                runOnUIThread(() -> Platform.runLater(() -> switchToAuthScene(stage, 0)));
                return;
            }

            // On failure `runFlywayMigration` has already shown the error and exited the FX
            // platform, so the thread only stops here.
            if (!runFlywayMigration(stage)) {
                return;
            }

            // The message is taken from the Russian locale regardless of other settings; progress
            // 0.7 marks the move from migration to verification.
            updateProgress(0.7, StringConfig.getLocaleValue("splash.verification", Locale.forLanguageTag("ru")));
            Tdealer dealer = AuthenticationUtil.getDealer();
            if (dealer == null) {
                // Step 1: no dealer record exists locally.
                runOnUIThread(() -> switchToAuthScene(stage, 1));
                return;
            }

            updateProgress(1, StringConfig.getLocaleValue("splash.verificationTerminal", Locale.forLanguageTag("ru")));
            Tterminal terminal = AuthenticationUtil.getTerminal();
            if (terminal == null) {
                // Step 2: a dealer exists but no terminal does.
                runOnUIThread(() -> switchToAuthScene(stage, 2));
                return;
            }
            // Both records were found, so the login window opens in a fresh Stage on the FX
            // thread.
            runOnUIThread(() -> {
                AuthenticationData.instance.log(getClass(), StringConfig.getLocaleValue("auth.terminal.activeInServerAndLocale", Locale.forLanguageTag("ru")));
                new Login().start(new Stage());
            });
        }).start();
    }

    /**
     * The window is undecorated, so dragging is done by hand; one-element arrays let the lambdas
     * change the offsets. Pressing at scene point (100, 50) and dragging to screen point (600,
     * 400) moves the stage to (500, 350).
     */
    private void configureStage(Stage stage, StackPane splashRoot) {
        stage.initStyle(StageStyle.UNDECORATED);
        double[] offsetX = {0}, offsetY = {0};

        splashRoot.setOnMousePressed(event -> {
            offsetX[0] = event.getSceneX();
            offsetY[0] = event.getSceneY();
        });
        splashRoot.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() - offsetX[0]);
            stage.setY(event.getScreenY() - offsetY[0]);
        });

        stage.setScene(new Scene(splashRoot, 690, 380));
        stage.setTitle("Initializing...");
        stage.show();

    }

    /**
     * Returns true once `migrate` succeeds; on a `FlywayException` it logs, closes the splash,
     * shows a blocking error dialog, exits the FX platform and returns false.
     */
    private boolean runFlywayMigration(Stage splashStage) {
        updateProgress(0.5, StringConfig.getValue("splash.configuration"));

        HibernateUtil.Config config = HibernateUtil.Config.getPostgresql(properties.getStr("db-host"));
        DataBaseConnectionService dataBaseConnectionService = new DataBaseConnectionService();

        // An absent dealer table counts as an empty database, which selects baseline version 0 in
        // `configureFlyway`.
        boolean emptyDB = !AuthenticationUtil.existsDealerTable();
        Flyway flyway = configureFlyway(config, emptyDB);

        try {
            MigrationInfo[] pending = flyway.info().pending();
            // Other terminals are disconnected only when there is something to migrate, so an
            // up-to-date database is left alone.
            if (pending.length > 0) {
                dataBaseConnectionService.closeOtherTerminalConnections();
            }

            flyway.migrate();
            return true;
        } catch (FlywayException e) {
            // After the exception, the failed migration is taken to be the first one Flyway still
            // lists as pending.
            MigrationInfo failedMigration = findFailedMigration(flyway);
            String failedVersion = (failedMigration != null) ? failedMigration.getVersion().toString() : "Unknown";
            String failedDesc = (failedMigration != null) ? failedMigration.getDescription() : "Unknown description";
            String errorMessage = "Migration failed at version: " + failedVersion + " - " + failedDesc;

            log.error(errorMessage, e);
            runOnUIThread(() -> {
                if (splashStage != null) splashStage.close();
                showErrorDialog("Migration Error", errorMessage + "\nPlease check logs for details.");
                Platform.exit();
            });
        }
        return false;
    }

    /**
     * With `baselineOnMigrate`, a schema without a history table is baselined: at version 0 for a
     * new database, so every versioned script runs, or at version 1 otherwise, so only scripts
     * above 1 apply. Scripts come from both classpath folders, and history is kept in a table of
     * its own.
     */
    private Flyway configureFlyway(HibernateUtil.Config config, boolean isNewDatabase) {
        return Flyway.configure()
                .dataSource(config.getUrl(), config.getUsername(), config.getPassword())
                .baselineOnMigrate(true)
                .sqlMigrationPrefix("V")
                .baselineVersion(MigrationVersion.fromVersion(isNewDatabase ? "0" : "1"))
                .locations("classpath:db/migrationT", "classpath:db/migrationV")
                .table("flyway_schema_history_v")
                .load();
    }

    /**
     * Always queues the action, even on the FX thread, so it runs after the current event
     * finishes.
     */
    private void runOnUIThread(Runnable action) {
        Platform.runLater(action);
    }

    /**
     * Safe to call from the background thread, because both splash updates are queued onto the FX
     * thread.
     */
    private void updateProgress(double progress, String message) {
        runOnUIThread(() -> {
            splashScreenController.animateProgressBar(progress);
            splashScreenController.setLoadingMessage(message);
        });
    }

    /**
     * Builds a Stage, so it must run on the FX thread; every caller here wraps it in
     * `runOnUIThread`. The step tells `AuthenticationWizard` where to start, and the wizard is
     * shown only after the splash is closed.
     */
    private void switchToAuthScene(Stage stage, int step) {
        AuthenticationData.instance.log(getClass(), "Authentication step " + step + " failed.");
        Stage authStage = new Stage();
        authStage.initStyle(StageStyle.UNDECORATED);
        Scene authScene = new Scene(new AuthenticationWizard(authStage, step), 400, 300);
        authStage.setScene(authScene);
        // show later when splash is hidden
        Platform.runLater(() -> {
            splashScreenController.closeSplashScreen();
            authStage.show();
            if (stage != null) stage.close();
        });
    }

    /**
     * `showAndWait` blocks until the dialog is dismissed, so the `Platform.exit` that follows it
     * in `runFlywayMigration` waits for the user.
     */
    private void showErrorDialog(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Queries Flyway again after the failure; it returns null when nothing is pending, which the
     * caller reports as "Unknown".
     */
    private MigrationInfo findFailedMigration(Flyway flyway) {
        MigrationInfo[] pendingMigrations = flyway.info().pending();
        if (pendingMigrations != null && pendingMigrations.length > 0) {
            return pendingMigrations[0]; // The first pending migration
        }
        return null;
    }

    /***************************************************************************
     * Initial API builder for all cases.
     */
    public static RestServiceProxy apiBuilder(String dealerCode) {
        Integer connectionTimeout = properties.getInt("connect-time");
        if (connectionTimeout == null || connectionTimeout == 0)
            connectionTimeout = 300;
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(connectionTimeout, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(connectionTimeout, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(connectionTimeout, TimeUnit.SECONDS);
        apiProxy = RestServiceProxy.from(new RestAdapter.Builder()
                .setLog(log::info)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setConverter(DataConverter.jackson())
                .setEndpoint(server)
                .setClient(new OkClient(okHttpClient))
                .setRequestInterceptor(request -> request.addHeader(properties.getStr("header"), dealerCode))
                .build()
                .create(RestService.class));
        return apiProxy;
    }

    /**
     * Uses the same timeout rule as `apiBuilder` and replaces the shared `smartApiProxy`. The
     * interceptor runs per request, so each request with a dealer code gets a freshly signed token
     * with a new issue time.
     */
    public static RestServiceProxy smartApiBuilder(String dealerCode, Long dealerSid) {
        Integer connectionTimeout = properties.getInt("connect-time");
        if (connectionTimeout == null || connectionTimeout == 0)
            connectionTimeout = 300;
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(connectionTimeout, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(connectionTimeout, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(connectionTimeout, TimeUnit.SECONDS);
        smartApiProxy = RestServiceProxy.from(new RestAdapter.Builder()
                .setLog(log::info)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setConverter(DataConverter.jackson())
                .setEndpoint(smartServer)
                .setClient(new OkClient(okHttpClient))
                .setRequestInterceptor((request -> {
                    if (dealerCode != null) {
                        String jwt = generateJwt(dealerCode, dealerSid);
                        request.addHeader("Authorization", "Bearer " + jwt);
                    }
                }))
                .build()
                .create(RestService.class));
        return smartApiProxy;
    }


    /*****************************************************************************
     * Load params from config file
     * Config file created from default.properties or from app.property
     */
    private File configProperties(String pathname) {
        TypedProperties defaultProperties = TypedProperties
                .fromResource("default.properties");
        String appTheme = defaultProperties.getStr("app-theme");
        String appVersion = defaultProperties.getStr("app-version");
        String appName = defaultProperties.getStr(String
                .format("app-name-%s", appTheme));

        // dir + '/app.properties'
        File userFile = new File(pathname + "/app.properties");

        // Properties fetch from app.properties file !!!
        if (userFile.isFile()) {
            properties = TypedProperties.fromFile(userFile);
        } else {
            properties = new TypedProperties();
        }

        // Don't forgot default-*.properties cofirgs.
        TypedProperties themeProperties = TypedProperties
                .fromResource(String.format("default-%s.properties", appTheme));

        // For example, with theme keys a and b and a user file holding b and c, a takes the theme
        // value, b keeps the user value, and c is removed by the next step.
        themeProperties.getProperties()
                .stream()
                .filter(property -> !properties.has(property))
                .forEach(property -> properties.add(property, themeProperties.getStr(property)));

        properties.getProperties()
                .stream()
                .filter(property -> !themeProperties.has(property))
                .forEach(property -> properties.delete(property));


        // Added after the pruning step, so these three keys survive even when the theme file does
        // not list them.
        properties.add("app-theme", appTheme);
        properties.add("app-version", appVersion);
        properties.add("app-name", appName);

        // Saving the merged set means the next start reads the user's overrides together with any
        // newly added theme keys.
        properties.save(userFile);

        try {
            // Copies the theme defaults next to the user file under the name `default.properties`;
            // a copy failure is only logged and does not stop startup.
            IOUtils.copy(
                    getClass()
                            .getResourceAsStream(
                                    String.format("/default-%s.properties", appTheme)),
                    new FileOutputStream(pathname + "/default.properties"));
        } catch (IOException e) {
            log.info("Unable to copy default.properties");
        }
        return userFile;
    }

    /**
     * Keys longer than 30 characters are cut to 27 plus "...", so a 35-character key prints as its
     * first 27 characters followed by "..."; the value starts at column 31.
     */
    private void logProperty(String key, String val) {
        if (key.length() > 30) {
            key = key.substring(0, 27) + "...";
        }
        System.out.println(String.format("%-30s%s", key, val));
    }

    /**
     * The lock file sits in the home directory with one name per theme. `tryLock` returns null
     * when another process holds it, which gives false; otherwise a shutdown hook releases the
     * lock, closes the file and deletes it.
     */
    private static boolean lockInstance() {
        TypedProperties defaultProperties = TypedProperties
                .fromResource("default.properties");
        String appTheme = defaultProperties.getStr("app-theme");
        final File lockFile = new File(String.format("%s/lock-%s.rxr", System.getProperty("user.home"), appTheme));

        try {
            final RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw");
            final FileChannel channel = randomAccessFile.getChannel();
            final FileLock lock = channel.tryLock();

            if (lock == null) {
                randomAccessFile.close();
                log.error("LOCK### Another instance is already running.");
                return false;
            }

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    lock.release();
                    channel.close();
                    randomAccessFile.close();
                    lockFile.delete();
                } catch (Exception e) {
                    log.error("LOCK### Unable to remove lock file: " + lockFile, e);
                }
            }));
            return true;
        } catch (Exception e) {
            log.error("LOCK### Unable to create and/or lock file: " + lockFile, e);
            return false;
        }
    }

    /**
     * Signs an HS256 token keyed with the dealer code's bytes, with subject "dealer-auth", a
     * `dealerSid` claim and an expiry 86,400,000 ms (24 hours) after issue. It returns null for a
     * null or empty code.
     */
    public static String generateJwt(String dealerCode, Long dealerSid) {
        if (dealerCode != null && !dealerCode.isEmpty()) {
            return Jwts.builder()
                    .setSubject("dealer-auth")
                    .setIssuedAt(new Date())
                    .setExpiration(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000))
                    .claim("dealerSid", dealerSid)
                    .signWith(SignatureAlgorithm.HS256, dealerCode.getBytes())
                    .compact();
        }
        return null;
    }
}
