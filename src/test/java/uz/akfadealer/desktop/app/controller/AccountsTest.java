/*
 * Drives Accounts ▸ Clients and Accounts ▸ Expenses through their screens. Helpers add clients
 * directly through DealerClientService, open a list and search it, and read its table. Others
 * press buttons that open modal dialogs and answer those dialogs by localized button text. All
 * tests share one login and one database set up once, so each test uses its own client names and
 * searches for them. Checks cover form validation and the printable name built from the name and
 * phone, and refusal of duplicates and of deleting an account that has an invoice. They also cover
 * soft delete, import of the sample sheet, debt limits with their Excel export, and adding and
 * renaming an expense account.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.akfadealer.desktop.TestApp.node;
import static uz.akfadealer.desktop.TestApp.screen;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.model.DebtModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.ImportDialog;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Menu Accounts ▸ Clients driven as a person would: the client form, search, delete, the Excel
 * upload of the shipped sample sheet and the debt limit.
 */
public class AccountsTest {

    /**
     * Runs once for the whole class: registration, admin login, then the reference data the forms
     * need.
     */
    @BeforeAll
    static void data() throws Exception {
        TestApp.login();
        // The currency and rate inserts skip rows whose keys already exist. The region insert has
        // no such clause, so t_region must not hold sid 1 yet. The rate row is 12650 from currency
        // 2 to currency 1.
        TestDb.execute("INSERT INTO t_currency(sid, status, code, description, current, front) VALUES (1, 0, 'UZS', 'sum', true, false), (2, 0, 'SHB', 'USD', false, true), (3, 0, 'RUB', 'rouble', false, false) ON CONFLICT DO NOTHING;"
                + "INSERT INTO t_currency_rate(sid, status, from_currency_sid, to_currency_sid, rate, date) VALUES (1, 0, 2, 1, 12650, '2020-01-01') ON CONFLICT DO NOTHING;"
                + "INSERT INTO t_region(sid, status, name, type) VALUES (1, 0, 'Tashkent', 0);");
    }

    /**
     * Adds a debitor account directly through the service, bypassing the form. It uses the first
     * listed currency on both sides at rate 1 and returns the account with the id the insert
     * gives.
     */
    static DealerClientProperty client(String name) {
        // Takes the first entry of getListCurrency; the name uzs holds whatever that list puts
        // first.
        CurrencyProperty uzs = new CurrencyService().getListCurrency().get(0);
        DealerClientProperty client = new DealerClientProperty();
        client.setPrintableName(name);
        client.setAccountType(DealerClient.AccountType.DEBITOR);
        client.setCurrency(uzs);
        client.setAltCurrency(uzs);
        client.setCurrencyVal(BigDecimal.ONE);
        client.setAltCurrencyVal(BigDecimal.ONE);
        client.setId(new DealerClientService().insert(client));
        return client;
    }

    static DealerClientController clients(String search) throws Exception {
        return list("menu.accounts.clients", search);
    }

    /** Opens the list of the Accounts menu and searches for the text. */
    static DealerClientController list(String menuKey, String search) throws Exception {
        DealerClientController list = TestApp.openMenu(menuKey, DealerClientController.class);
        TestFx.run(() -> {
            ((TextField) node(list, "txtSearch")).setText(search);
            ((Button) node(list, "btnFilter")).fire();
        });
        return list;
    }

    /** The table rows; read on the JavaFX thread. */
    static List<DealerClientProperty> rows(DealerClientController list) {
        // Returns the table's live items list, so callers read it inside TestFx.call or copy it
        // there, as the import test does with List.copyOf.
        return ((TableView<DealerClientProperty>) node(list, "tbDealerClient")).getItems();
    }

    /** Presses the toolbar button later, since what it opens waits for an answer. */
    static void pressLater(Node screen, String buttonId) throws Exception {
        // Firing inside TestFx.run would keep its task from finishing until the dialog is
        // answered, so call would wait out its 60 seconds. The nested runLater lets run return
        // first, and the button fires on a later FX cycle.
        TestFx.run(() -> Platform.runLater(() -> ((Button) node(screen, buttonId)).fire()));
    }

    /**
     * Polls until some open window's root is a DialogPane and returns the first such root. If two
     * dialogs are open, the pick is whichever Window.getWindows lists first.
     */
    static DialogPane dialog() throws Exception {
        TestFx.await(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
        return TestFx.call(() -> (DialogPane) Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
                .findFirst().get().getScene().getRoot());
    }

    static void answer(DialogPane dialog, String buttonKey) throws Exception {
        TestFx.run(() -> {
            // Matches the button by the bundle text of the key, so a dialog without that text
            // makes get() throw NoSuchElementException.
            ButtonType type = dialog.getButtonTypes().stream().filter(b -> b.getText().equals(StringConfig.getValue(buttonKey))).findFirst().get();
            ((Button) dialog.lookupButton(type)).fire();
        });
    }

    /** Fills the new-client form; the phone is typed as digits and the mask lays them out. */
    static DealerClientAddController newClientForm(String firstName, String phone) throws Exception {
        DealerClientAddController form = TestApp.clientForm(firstName, phone);
        // TestApp.clientForm typed seven passport digits. Six must leave Save disabled and seven
        // must enable it again, so the form is returned in a valid state.
        TestFx.run(() -> ((TextField) node(form, "txtPassportNumber")).setText("123456"));
        // a passport number of 6 digits is not enough
        assertTrue(TestFx.call(() -> ((Button) node(form, "btnSave")).isDisabled()));
        TestFx.run(() -> ((TextField) node(form, "txtPassportNumber")).setText("1234567"));
        assertFalse(TestFx.call(() -> ((Button) node(form, "btnSave")).isDisabled()));
        return form;
    }

    @Test
    void aClientSavedThroughTheFormIsListedAndFoundBySearch() throws Exception {
        // An unrelated client, so the search below must actually filter rather than list
        // everything.
        client("Somebody else");
        DealerClientAddController form = newClientForm("Jasur", "998901234567");
        // The printable name is the first name followed by the masked phone: the digits
        // 998901234567 are laid out as +998(90)123-4567.
        assertEquals("Jasur (+998(90)123-4567)", TestFx.call(() -> ((TextField) node(form, "txtName")).getText()));
        TestFx.run(() -> ((Button) node(form, "btnSave")).fire());
        // Waits until the client list is back on screen after saving.
        screen(DealerClientController.class);

        // Searching for "jasur" must find "Jasur", so the search ignores case.
        DealerClientController list = clients("jasur");
        TestFx.await(() -> rows(list).size() == 1);
        // Reloads the client from the database by the row's id instead of trusting the table row.
        DealerClientProperty saved = new DealerClientService().getClient(TestFx.call(() -> rows(list).get(0).getId()));
        assertEquals("Jasur (+998(90)123-4567)", saved.getPrintableName());
        assertEquals("AB", saved.getPassportSeries());
        assertEquals("Tashkent", saved.getRegion().getName());
        assertEquals("UZS", saved.getCurrency().getCode());
    }

    @Test
    void aDuplicatePrintableNameIsRefused() throws Exception {
        // Stored beforehand with exactly the printable name the form will build from Bobur and
        // 998901112233.
        client("Bobur (+998(90)111-2233)");
        DealerClientAddController form = newClientForm("Bobur", "998901112233");
        TestFx.run(() -> ((Button) node(form, "btnSave")).fire());
        // the form stays open and no second client is stored
        assertTrue(TestFx.call(() -> form.getScene() != null));
        assertEquals(1, new DealerClientService().find("Bobur (+998(90)111-2233)").size());
    }

    @Test
    void deletingAnAccountWithAnInvoiceIsRefused() throws Exception {
        DealerClientProperty withInvoice = client("Deleted not (invoice)");
        DealerClientProperty without = client("Deleted yes");
        // One invoice, for the first client only; the refusal text below is formatted with that
        // count, 1.
        TestDb.execute("INSERT INTO invoice(status, date, type, client_id) VALUES (1, now(), 0, " + withInvoice.getId() + ")");

        DealerClientController list = clients("deleted");
        // Both names contain "Deleted", so the search shows exactly these two. The steps below
        // assume row 0 is the client with the invoice.
        TestFx.await(() -> rows(list).size() == 2);
        TestFx.run(() -> ((TableView<?>) node(list, "tbDealerClient")).getSelectionModel().select(0));
        pressLater(list, "btnDelete");
        // The refusal arrives as a dialog and is answered with OK; afterwards the client must not
        // be DELETED.
        DialogPane refusal = dialog();
        assertTrue(TestFx.call(refusal::getContentText).contains(StringConfig.formatValue("dealerClient.has-active-invoice", 1)));
        answer(refusal, "button.ok");
        assertNotEquals(EntityStatus.DELETED, new DealerClientService().getClient(withInvoice.getId()).getStatus());

        TestFx.run(() -> ((TableView<?>) node(list, "tbDealerClient")).getSelectionModel().select(1));
        pressLater(list, "btnDelete");
        // For the client without invoices the dialog is a confirmation, answered with Yes.
        answer(dialog(), "button.yes");
        TestFx.await(() -> rows(list).size() == 1);
        // Deletion sets the status to DELETED but leaves the row readable by id; the search no
        // longer lists it.
        assertEquals(EntityStatus.DELETED, new DealerClientService().getClient(without.getId()).getStatus());
    }

    @Test
    void importingTheSampleSheetAddsItsClients() throws Exception {
        // the sample the Upload dialog offers, found the way the screen finds it
        File sample = new File(System.getProperty("user.dir") + Launch.properties.getStr("dealer-client-sample-file"));
        // The path is the working directory followed directly by the property value, so that value
        // must start with a separator for the file to be found.
        assertTrue(sample.isFile());
        DealerClientController list = clients("");
        pressLater(list, "btnUpload");
        // Waits for the upload dialog, recognised by its .bt-yes button.
        TestFx.await(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot().lookup(".bt-yes") != null));
        TestFx.run(() -> {
            // stands for the pick in the system file chooser
            try {
                // selectedFile is a static field of ImportDialog, so it is set with a null target
                // before Yes is pressed and decides the file to import.
                Field selected = ImportDialog.class.getDeclaredField("selectedFile");
                selected.setAccessible(true);
                selected.set(null, sample);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ((Button) Window.getWindows().stream().map(w -> w.getScene().getRoot().lookup(".bt-yes"))
                    .filter(b -> b != null).findFirst().get()).fire();
        });
        // Waits for one of the sheet's clients to appear, which shows the import has reached the
        // list.
        TestFx.await(() -> rows(list).stream().anyMatch(c -> c.getPrintableName().equals("Sardor (+998(97)555-1020)")));
        // Copies the live items on the FX thread so the checks below read a fixed snapshot.
        List<DealerClientProperty> imported = TestFx.call(() -> List.copyOf(rows(list)));
        DealerClientProperty dilnoza = imported.stream().filter(c -> c.getPrintableName().equals("Dilnoza (+998(93)765-4321)")).findFirst().get();
        // The opening balance and last name come from the sheet's columns. compareTo ignores
        // scale, so a value such as 150000.00 also matches.
        assertEquals(0, new BigDecimal("150000").compareTo(dilnoza.getOpeningBalance()));
        assertEquals("Rahimova", dilnoza.getLastName());
        assertTrue(imported.stream().anyMatch(c -> c.getPrintableName().equals("Alisher (+998(90)123-4567)")));
    }

    @Test
    void aDebtLimitIsStoredAndReadBack() throws Exception {
        DealerClientProperty client = client("Limited client");
        DealerClientController list = clients("limited");
        TestFx.await(() -> rows(list).size() == 1);
        TestFx.run(() -> ((TableView<?>) node(list, "tbDealerClient")).getSelectionModel().select(0));
        pressLater(list, "btnDebtLimit");
        DialogPane dialog = dialog();
        // The field with suffix _2 is the one whose limit is stored with currencySid 2, as checked
        // below.
        TestFx.run(() -> ((TextField) dialog.lookup("#client_debt_limit_amount_2")).setText("5000000"));
        answer(dialog, "button.save");

        // what the sale's debt check reads
        TestFx.await(() -> !new DealerClientService().getDealerClientDebts(client.getId()).isEmpty());
        Set<DebtModel> limits = new DealerClientService().getDealerClientDebts(client.getId());
        DebtModel limit = limits.iterator().next();
        // Only one field was filled, so exactly one limit is stored.
        assertEquals(1, limits.size());
        assertEquals(2L, limit.getCurrencySid());
        assertEquals(0, new BigDecimal("5000000").compareTo(limit.getLimit()));

        // the Excel export shows the limits of the server's setting, cached as at login; of three currencies only SHB has one
        TestDb.execute("INSERT INTO t_dealer_setting (sid, status, dealer_sid, setting_type, value) SELECT 9001, 1, sid, 'DEALER_CLIENT_DEBT_LIMIT',"
                + " '[{\"id\": " + client.getId() + ", \"limit\": 5000000, \"currencySid\": 2}]' FROM t_dealer");
        // Reloads the cache the export reads; without this, the cache still holds the values from
        // login.
        AppManager.getInstance().updateClientDebtLimits(new DealerSettingService().getDealerClientDebtsAsMap());
        // Takes the first exported row that contains the client's name.
        List<Object> row = TestApp.excel(list).stream().filter(r -> r.contains("Limited client")).findFirst().get();
        // Column 7 shows the currency code, then the amount grouped in threes with spaces and two
        // decimals, so 5000000 becomes "SHB 5 000 000.00".
        assertEquals("SHB 5 000 000.00", row.get(7));
    }

    @Test
    void anExpenseAccountIsStoredAndCanBeRenamed() throws Exception {
        // Expense accounts use DealerClientController too, opened under their own menu key.
        DealerClientController list = list("menu.accounts.expenses", "");
        TestFx.run(() -> ((Button) node(list, "btnAdd")).fire());
        ExpenseAddOrEditController form = screen(ExpenseAddOrEditController.class);
        TestFx.run(() -> {
            ((TextField) node(form, "txtName")).setText("Rent");
            ((Button) node(form, "btnSave")).fire();
        });
        // Reopens the list searched for "rent", so only the new account shows.
        DealerClientController expenses = list("menu.accounts.expenses", "rent");
        TestFx.await(() -> rows(expenses).size() == 1);
        TestFx.run(() -> {
            ((TableView<?>) node(expenses, "tbDealerClient")).getSelectionModel().select(0);
            ((Button) node(expenses, "btnEdit")).fire();
        });
        ExpenseAddOrEditController edit = screen(ExpenseAddOrEditController.class);
        TestFx.run(() -> ((TextField) node(edit, "txtName")).setText("Office rent"));
        // Save must be enabled after the rename.
        assertFalse(TestFx.call(() -> ((Button) node(edit, "btnSave")).isDisabled()));
        TestFx.run(() -> ((Button) node(edit, "btnSave")).fire());
        // The search "rent" also matches "Office rent", so the renamed account is found with its
        // old search text.
        List<DealerClientProperty> saved = new DealerClientService().list("rent", DealerClient.AccountType.EXPENSE);
        assertEquals("Office rent", saved.get(0).getPrintableName());
        // The form typed only a name, yet the stored account must have currency UZS.
        assertEquals("UZS", saved.get(0).getCurrency().getCode());
    }
}
