/*
 * Drives the Utility menu's jobs through the logged-in app and checks their effects on the
 * database, on files and on stored settings. One login before all tests is shared by the
 * synchronisation, update, backup and settings checks. count() reads query results over its own
 * JDBC connection, separate from the app's. The update test switches the app version in
 * Launch.properties and restores it in a finally block, together with the files the download
 * leaves.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Locale;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.constant.SalesReceiptFormat;
import uz.akfadealer.desktop.app.entity.AppVersion;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.app.service.UpdatingService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;

/**
 * The Utility menu's jobs against the stand-in: synchronisation, update, backup and settings.
 */
public class UtilityTest {

    @BeforeAll
    static void login() throws Exception {
        // Every test below needs the logged-in stage, so the login runs once before any of them.
        TestApp.login();
    }

    @Test
    void syncBringsProductsAndMarksUploadedInvoice() throws Exception {
        // An invoice row inserted directly is expected to count as not yet synced until the sync
        // below uploads it.
        TestDb.execute("INSERT INTO invoice(created, updated, status, date, type, info) VALUES (now(), now(), 0, now(), 0, 'sync')");
        TestApp.sync();
        // After the sync the product table holds three products.
        assertEquals(3, count("SELECT count(*) FROM t_product"));
        // Every invoice, including the one inserted above, is flagged as synced after the upload.
        assertEquals(0, count("SELECT count(*) FROM invoice WHERE NOT has_synced"));
    }

    @Test
    void updateDownloadsAndExtractsThePackage() throws Exception {
        // The current version is kept so the finally block can restore it and the downloaded
        // package name can be built from it.
        String version = Launch.properties.getStr("app-version");
        // A very old version makes the update screen offer the download.
        Launch.properties.add("app-version", "0.0.1");
        try {
            // versions compare part by part: 1.10.0 is newer than 1.9.0
            AppVersion newer = new AppVersion();
            newer.setVersionCode("1.10.0");
            Launch.properties.add("app-version", "1.9.0");
            assertTrue(UpdatingService.hasNewVersion(newer));
            Launch.properties.add("app-version", "0.0.1");
            // updateController shows the update screen with the #btUpdating button that is fired
            // next.
            TestFx.run(() -> AppController.getInstance().updateController());
            TestFx.run(() -> ((Button) App.stage.getScene().lookup("#btUpdating")).fire());
            TestFx.await(() -> dialog() != null);
            // The YES button of the first dialog confirms the download.
            TestFx.run(() -> ((Button) dialog().lookupButton(dialog().getButtonTypes().stream()
                    .filter(b -> b.getButtonData() == ButtonBar.ButtonData.YES).findFirst().get())).fire());
            // the "restart?" message: closed without the restart, which runs Windows commands
            TestFx.await(() -> dialog() != null);
            TestFx.run(() -> {
                Window window = dialog().getScene().getWindow();
                // A close request shuts the restart dialog without pressing either button.
                window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            });
            // The download leaves the updater and the package, the package named after the version
            // saved at the start.
            assertTrue(UpdatingService.getAppFile("updater.jar").isFile());
            assertTrue(UpdatingService.getAppFile("dealer-desktop-" + version + ".zip").isFile());
        } finally {
            // Restored even when an assertion fails, so later tests see the real version and no
            // leftover files.
            Launch.properties.add("app-version", version);
            UpdatingService.getAppFile("updater.jar").delete();
            UpdatingService.getAppFile("dealer-desktop-" + version + ".zip").delete();
        }
    }

    @Test
    void backupWritesADump(@TempDir File dir) throws Exception {
        // The temp directory is managed by JUnit, so the dump does not outlive the test.
        File file = new File(dir, "dealer.backup");
        // The backup runs on the FX thread, and the size check follows once that call returns.
        TestFx.run(() -> new BackupController().backup(file));
        assertTrue(Files.size(file.toPath()) > 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsAreReadBack() throws Exception {
        TestApp.sync();
        // a stored scale the screen does not offer (0 to 4) is neither overwritten nor replaced by 0 when another setting changes
        TestDb.execute("UPDATE t_dealer_setting SET value = '6' WHERE setting_type = 'AMOUNT_ROUNDING_SCALE'");
        TestFx.run(() -> AppController.getInstance().startScreen(new NavigateScreen.Intent(SettingsController.class, Bundle.create())));
        // Changing only the rounding mode saves the settings while the stored scale of 6 is
        // outside the values the screen offers.
        TestFx.run(() -> ((ComboBox<RoundingMode>) App.stage.getScene().lookup("#cbAmountRoundingMode")).setValue(RoundingMode.HALF_DOWN));
        DealerSettingService settings = new DealerSettingService();
        // The stored scale stays 6, while the app's working amount scale reads 2.
        assertEquals(6, settings.getAmountRoundingScale());
        assertEquals(2, AppManager.getInstance().getAmountScale());
        // Each combo change is stored, and the service reads the new values back below.
        TestFx.run(() -> {
            ((ComboBox<Integer>) App.stage.getScene().lookup("#cbAmountRoundingScale")).setValue(3);
            ((ComboBox<RoundingMode>) App.stage.getScene().lookup("#cbAmountRoundingMode")).setValue(RoundingMode.HALF_UP);
            ((ComboBox<Locale>) App.stage.getScene().lookup("#cbAppLanguage")).setValue(Locale.forLanguageTag("uz"));
            ((ComboBox<SalesReceiptFormat>) App.stage.getScene().lookup("#cbSalesReceiptFormat")).setValue(SalesReceiptFormat.TERMAL_PRINTER);
        });
        assertEquals(3, settings.getAmountRoundingScale());
        assertEquals(RoundingMode.HALF_UP, settings.getAmountRoundingMode());
        assertEquals("uz", settings.getAppLocale().getLanguage());
        assertEquals("TERMAL_PRINTER", settings.getSetting(TdealerSetting.SettingType.SALES_RECEIPT_FORMAT, String.class));
    }

    private static DialogPane dialog() {
        // Returns the first showing window whose root is a dialog pane, or null, so callers can
        // poll until a dialog opens.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    private static long count(String sql) throws Exception {
        // A separate JDBC connection with the test database settings reads the value independently
        // of the app's own connection.
        try (Connection connection = DriverManager.getConnection(TestDb.CONFIG.getUrl(), TestDb.CONFIG.getUsername(), TestDb.CONFIG.getPassword());
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            rs.next();
            // Only the first column of the first row is read, so each query must return a single
            // count.
            return rs.getLong(1);
        }
    }
}
