package uz.akfadealer.desktop;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.Login;
import uz.akfadealer.desktop.app.controller.DealerClientAddController;
import uz.akfadealer.desktop.app.controller.DealerClientController;
import uz.akfadealer.desktop.app.controller.SyncController;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.property.RegionProperty;
import uz.akfadealer.desktop.app.property.ui.UIProgressBarProperty;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.PaymentReceiptService;
import uz.akfadealer.desktop.common.util.Modul;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.excel.ExcelReader;

/**
 * Brings a test to where a person is after the first start: a clean database, dealer D001 and this
 * PC registered through the stand-in with the program's wizard, and admin logged in through the
 * login window, with the main window open.
 */
public class TestApp {

    public static final String DEALER_CODE = "D001";

    public static void login() throws Exception {
        register();
        // Cleared first so the wait below sees the window this login opens, not one left by an
        // earlier test.
        App.stage = null;
        loginAs("admin", "1");
        TestFx.await(() -> App.stage != null && App.stage.isShowing());
    }

    /**
     * Starts the program on an empty database (splash, migration), runs wizard steps 1 and 2 and
     * waits for the login window.
     */
    public static void register() throws Exception {
        Login.stage = null;
        // Closed from a copied list, because closing a stage changes Window.getWindows while it is
        // being walked.
        TestFx.run(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).toList().forEach(w -> ((Stage) w).close()));
        // An empty schema makes the start below run the migration and the wizard as on a first
        // start.
        TestDb.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        Launch.apiBuilder(null);
        // Cleared so the wait sees the splash this start opens.
        Launch.stage = null;
        TestFx.call(() -> {
            new Launch().start(new Stage());
            return null;
        });
        TestFx.await(() -> Launch.stage != null && Launch.stage.isShowing());
        Stage stage = Launch.stage;
        // Step 1 takes the dealer code and the PC name, in the order of the editable fields.
        fill(stage, DEALER_CODE, "TEST-PC");
        // step 2 is skipped when the server already lists this PC among the dealer's terminals
        TestFx.await(() -> loginShown() || stage.getScene().getRoot().lookupAll(".text-field").stream().anyMatch(f -> !((TextField) f).isEditable()));
        if (!TestFx.call(TestApp::loginShown)) {
            fill(stage, "TEST-PC");
        }
        TestFx.await(TestApp::loginShown);
    }

    private static boolean loginShown() {
        return Login.stage != null && Login.stage.isShowing();
    }

    /**
     * Types the login and password into the open login window and presses its button.
     */
    public static void loginAs(String login, String password) throws Exception {
        TestFx.run(() -> {
            Node root = Login.stage.getScene().getRoot();
            ((TextField) root.lookup(".text-field")).setText(login);
            ((PasswordField) root.lookup(".password-field")).setText(password);
            // The login button is taken as the one with an action and exactly one style class.
            root.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getOnAction() != null && b.getStyleClass().size() == 1).findFirst().get().fire();
        });
    }

    /**
     * Fills the text fields of a wizard page in order and presses its OK button.
     */
    public static void fill(Stage stage, String... texts) throws Exception {
        TestFx.run(() -> {
            Node root = stage.getScene().getRoot();
            int i = 0;
            for (Node field : root.lookupAll(".text-field")) {
                // Read-only fields are skipped. Extra texts are ignored, and fields beyond the
                // texts keep their content.
                if (((TextField) field).isEditable() && i < texts.length) {
                    ((TextField) field).setText(texts[i++]);
                }
            }
            // get() throws if the page has no default button.
            root.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(Button::isDefaultButton).findFirst().get().fire();
        });
    }

    /**
     * Runs the program's synchronisation with the stand-in as the Sync screen's button does
     * (SyncController.onSync, without its messages) and waits for it: currencies, rates, products,
     * prices, discounts, settings and terminals arrive, unsynced documents are sent and marked.
     */
    public static void sync() throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // A private method reached by reflection, so renaming it or changing its parameters fails
        // only at run time.
        Method onSync = SyncController.class.getDeclaredMethod("onSync", boolean.class, UIProgressBarProperty.Callback.class);
        onSync.setAccessible(true);
        // The method is invoked on the JavaFX thread, and the callback completes the future with
        // the sync's result.
        TestFx.call(() -> onSync.invoke(Modul.instanceSync(), false, (UIProgressBarProperty.Callback) done::complete));
        // A sync that outlasts 60 seconds throws TimeoutException, and a false result fails the
        // test.
        if (!done.get(60, TimeUnit.SECONDS)) {
            throw new AssertionError("sync failed");
        }
    }

    /** Presses the side-menu item of the main window whose title is the text of this bundle key. */
    public static void openMenu(String titleKey) throws Exception {
        // Matched by the translated title, so the lookup follows the bundle's current language.
        TestFx.run(() -> App.stage.getScene().getRoot().lookupAll(".menu-sub-item").stream().map(ToggleButton.class::cast)
                .filter(b -> b.getText().equals(StringConfig.getValue(titleKey))).findFirst().get().fire());
    }

    /** Presses the side-menu item with this title key and returns the screen of this class it shows. */
    public static <T extends Node> T openMenu(String titleKey, Class<T> type) throws Exception {
        openMenu(titleKey);
        return screen(type);
    }

    /** The screen of this class shown in the main window, once it is there. */
    public static <T extends Node> T screen(Class<T> type) throws Exception {
        // Waits for the screen first so that the lookup below finds it, because get() throws on an
        // empty result.
        TestFx.await(() -> App.stage.getScene().getRoot().lookupAll("*").stream().anyMatch(type::isInstance));
        return TestFx.call(() -> type.cast(App.stage.getScene().getRoot().lookupAll("*").stream().filter(type::isInstance).findFirst().get()));
    }

    /** Presses the screen's Excel button and reads back the first sheet of the file it writes. */
    public static List<List<Object>> excel(Node screen) throws Exception {
        // One second of slack, so a file stamped slightly before the press still counts.
        long start = System.currentTimeMillis() - 1000;
        TestFx.run(() -> screen.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> StringConfig.getValue("button.excel").equals(b.getText())).findFirst().get().fire());
        // listFiles gives null if the directory cannot be read. No matching file makes max().get()
        // throw.
        File[] written = new File(System.getProperty("java.io.tmpdir")).listFiles(f -> f.getName().endsWith(".xlsx") && f.lastModified() >= start);
        return ExcelReader.asList(Arrays.stream(written).max(Comparator.comparing(File::lastModified)).get().getPath(), 0);
    }

    /** The node with this fx:id inside the screen. */
    @SuppressWarnings("unchecked")
    public static <T> T node(Node screen, String fxId) {
        // Unchecked cast: asking for the wrong type fails only where the caller uses the result.
        return (T) screen.lookup("#" + fxId);
    }

    /**
     * Opens Accounts ▸ Clients ▸ Add and fills the form as a person does: name Karimov, passport
     * AB 1234567, the phone typed as digits, the first region and the first currency.
     */
    public static DealerClientAddController clientForm(String firstName, String phone) throws Exception {
        DealerClientController list = openMenu("menu.accounts.clients", DealerClientController.class);
        TestFx.run(() -> ((Button) node(list, "btnAdd")).fire());
        DealerClientAddController form = screen(DealerClientAddController.class);
        TestFx.run(() -> {
            ((TextField) node(form, "txtLastName")).setText("Karimov");
            ((TextField) node(form, "txtFirstName")).setText(firstName);
            ((TextField) node(form, "txtPatronymic")).setText("Bahodirovich");
            ((TextField) node(form, "txtPassportSeries")).setText("AB");
            ((TextField) node(form, "txtPassportNumber")).setText("1234567");
            ((TextField) node(form, "txtPhone")).setText(phone);
            TreeView<RegionProperty> regions = node(form, "tvRegion");
            // Takes the first child of the tree's root, so at least one region must be stored.
            regions.getSelectionModel().select(regions.getRoot().getChildren().get(0));
            ((ComboBox<CurrencyProperty>) node(form, "cbCurrency")).getSelectionModel().select(0);
        });
        return form;
    }

    /** Adds a client through the client form with VIP ticked and this discount card typed, and returns it as stored. */
    public static DealerClientProperty cardHolder(String firstName, String phone, String card) throws Exception {
        DealerClientAddController form = clientForm(firstName, phone);
        TestFx.run(() -> {
            ((CheckBox) node(form, "cbClientType")).setSelected(true);
            ((TextField) node(form, "txtDiscountCard")).setText(card);
            ((Button) node(form, "btnSave")).fire();
        });
        // Returns the first DEBITOR matching firstName, so that name should belong to one client
        // in the test.
        return new DealerClientService().list(firstName, DealerClient.AccountType.DEBITOR).get(0);
    }

    /** Inserts a payment document of today through PaymentReceiptService, in this currency at 1 on both sides. */
    public static void payment(PaymentReceipt.Type type, DealerClientProperty from, DealerClientProperty to, String amount, CurrencyProperty currency) {
        PaymentReceiptProperty payment = new PaymentReceiptProperty();
        // Today at local midnight.
        payment.setDate(DateUtil.fromLocale(LocalDate.now()));
        payment.setType(type);
        payment.setActionType(type.getActionType());
        payment.setAmount(new BigDecimal(amount));
        payment.setFromClient(from);
        payment.setToClient(to);
        payment.setCurrency(currency);
        // The same currency on both sides at rate 1 leaves the amount unconverted.
        payment.setAltCurrency(currency);
        payment.setCurrencyVal(BigDecimal.ONE);
        payment.setAltCurrencyVal(BigDecimal.ONE);
        new PaymentReceiptService().insert(payment);
    }

    /** Inserts an account through DealerClientService: opening balance 0, both currencies this one at 1. */
    public static DealerClientProperty account(String name, DealerClient.AccountType type, CurrencyProperty currency) {
        DealerClientProperty account = new DealerClientProperty();
        account.setPrintableName(name);
        account.setAccountType(type);
        account.setOpeningBalance(BigDecimal.ZERO);
        account.setCurrency(currency);
        account.setAltCurrency(currency);
        account.setCurrencyVal(BigDecimal.ONE);
        account.setAltCurrencyVal(BigDecimal.ONE);
        // The id from insert is set back so later documents can refer to this account.
        account.setId(new DealerClientService().insert(account));
        return account;
    }
}
