/*
 * Exercises the sales screen for sales, purchases and both kinds of return, and the stock count
 * screens, through the main window. F1 to F4 open the sales screen for each invoice kind. Products
 * are picked from the group and product tables, quantities go into the line dialog, and Save is
 * followed through the organisation and print dialogs. Results are checked through InvoiceService
 * and through stock read from ProductService. Setup logs in, syncs the products and buys 100 of
 * each product a week back. Tests without @Order run first; the two count tests follow, with the
 * full count dated tomorrow last, because it blocks edits to earlier invoices.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.ProductGroupProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.InvoiceService;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Sales, purchases, returns and stock counts made from the main window as a person would (F1-F4,
 * the line dialog, Save), with the stand-in's products brought by the program's own sync.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SalesControllerTest {

    /**
     * Names of the synced product group and two of its products, which the tests pick by name; the
     * helpers fail on get() if the sync does not bring them.
     */
    static final String PROFILES = "Window profiles";
    static final String WINDOW = "Window profile 60 mm";
    static final String DOOR = "Door profile 70 mm";

    /**
     * Runs once for the class, before any test reads stock.
     */
    @BeforeAll
    static void data() throws Exception {
        TestApp.login();
        // Products come from the sync, not from inserts, so the item insert below selects every
        // synced product.
        TestApp.sync();
        // Base Supplier is later found by client(..., CREDITOR) and Ali Valiyev by client(...,
        // DEBITOR). currval takes the id of the invoice inserted just before in the same batch, so
        // each item (qty 100 at rate 1, amount 100) attaches to it.
        TestDb.execute("INSERT INTO dealer_client(status, printable_name, account_type, opening_balance, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " VALUES (0, 'Base Supplier', 2, 0, 2, 1, 1, 12650), (0, 'Ali Valiyev', 3, 0, 2, 1, 1, 12650);"
                // 100 of each product bought a week ago
                + "INSERT INTO invoice(status, date, type, client_id, process_status) SELECT 0, now() - interval '7 days', 0, id, 'DRAFT' FROM dealer_client WHERE printable_name = 'Base Supplier';"
                + "INSERT INTO invoice_item(status, invoice_id, product_sid, qty, rate, amount, income, action_type, currency_sid, currency_val, alt_currency_sid, alt_currency_val)"
                + " SELECT 0, currval('invoice_id_seq'), sid, 100, 1, 100, 0, 1, 2, 1, 1, 12650 FROM t_product");
    }

    @Test
    void saleOfTwoProductsStoresInvoiceAndLowersStock() throws Exception {
        // Stock is read first because other tests move it too; the checks compare against these
        // values.
        int window = stock(WINDOW);
        int door = stock(DOOR);
        Parent screen = open(KeyCode.F1);
        // "Ali" matches Ali Valiyev among the debtors.
        client(screen, "Ali", DealerClient.AccountType.DEBITOR);
        line(screen, WINDOW, "5");
        line(screen, DOOR, "2");

        // true because a client sale asks for the organisation type before the print question.
        save(screen, true);

        InvoiceProperty invoice = last(Invoice.Type.RASXOD_KLIENT);
        assertEquals("Ali Valiyev", invoice.getClient().getPrintableName());
        List<InvoiceItemProperty> items = new InvoiceService().getInvoiceItems(invoice);
        // Sorting "quantity actionType" strings makes the check independent of line order; -1 on
        // both lines marks them as going out.
        assertEquals(List.of("2 -1", "5 -1"), items.stream()
                .map(item -> item.getQty().stripTrailingZeros().toPlainString() + " " + item.getActionType()).sorted().collect(Collectors.toList()));
        assertEquals(window - 5, stock(WINDOW));
        assertEquals(door - 2, stock(DOOR));

        // a line that cannot be stored takes the whole edit, or the whole new invoice, back with it
        items.forEach(item -> item.setQty(BigDecimal.ONE));
        // A null amount on the second line makes that line impossible to store.
        items.get(1).setAmount(null);
        invoice.getItems().setAll(items);
        // updateInvoice answers false and both stocks stay as they were after the sale, so the
        // first line's change to 1 was undone too.
        assertFalse(new InvoiceService().updateInvoice(invoice));
        assertEquals(window - 5, stock(WINDOW));
        assertEquals(door - 2, stock(DOOR));
        // With the invoice and item ids set to 0, the same lines go through saveInvoice as a new
        // invoice.
        invoice.setId(0);
        items.forEach(item -> item.setId(0));
        // saveInvoice answers 0, and again neither stock moves.
        assertEquals(0L, new InvoiceService().saveInvoice(invoice));
        assertEquals(window - 5, stock(WINDOW));
        assertEquals(door - 2, stock(DOOR));
    }

    @Test
    void saleOverTheStockIsRefused() throws Exception {
        int stock = stock(WINDOW);
        Parent screen = open(KeyCode.F1);
        // Opens the line dialog for the window profile.
        choose(screen, WINDOW);

        // stock + 1 is one more than is available, so the dialog's Save is disabled; the exact
        // stock enables it.
        DialogPane dialog = dialog(pane -> text(pane, String.valueOf(stock + 1)));
        assertTrue(TestFx.call(() -> button(dialog, "button.save").isDisabled()));
        TestFx.run(() -> text(dialog, String.valueOf(stock)));
        assertFalse(TestFx.call(() -> button(dialog, "button.save").isDisabled()));
        // Cancel adds no line to the order.
        press("button.cancel");
        assertTrue(TestFx.call(() -> table(screen, "#tbOrder").getItems().isEmpty()));
    }

    @Test
    void purchaseRaisesStock() throws Exception {
        int window = stock(WINDOW);
        Parent screen = open(KeyCode.F2);
        client(screen, "Base", DealerClient.AccountType.CREDITOR);
        // the line dialog keeps OK disabled until a quantity is typed
        choose(screen, WINDOW);
        // An empty filler only waits for the dialog to show.
        DialogPane dialog = dialog(pane -> { });
        assertTrue(TestFx.call(() -> button(dialog, "button.save").isDisabled()));
        TestFx.run(() -> text(dialog, "7"));
        press("button.save");
        // The line is added after the dialog closes, so the test waits for it.
        TestFx.await(() -> table(screen, "#tbOrder").getItems().size() == 1);

        // A purchase passes false, so only the print question is answered.
        save(screen, false);

        // The purchase of 7 raises stock by exactly 7.
        assertEquals(window + 7, stock(WINDOW));
        assertEquals("Base Supplier", last(Invoice.Type.PRIXOD_BAZA).getClient().getPrintableName());
    }

    @Test
    void eachReturnReversesItsKind() throws Exception {
        int window = stock(WINDOW);
        Parent screen = open(KeyCode.F3);
        client(screen, "Ali", DealerClient.AccountType.DEBITOR);
        line(screen, WINDOW, "3");
        save(screen, true);
        // A client return of 3 adds 3 to stock.
        assertEquals(window + 3, stock(WINDOW));

        screen = open(KeyCode.F4);
        client(screen, "Base", DealerClient.AccountType.CREDITOR);
        line(screen, WINDOW, "4");
        save(screen, false);
        // A return of 4 to the supplier takes 4 away: window + 3 - 4 = window - 1.
        assertEquals(window - 1, stock(WINDOW));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void todaysStockCountsAreListedAsTheirArchiveOpensAndDeletedThere() throws Exception {
        // The count screen is started through a navigation intent with an empty bundle, which
        // opens it for a new count.
        Parent count = start(new NavigateScreen.Intent(PhysicalStockController.class, Bundle.create()));
        // The partial type is the one that getInvoices and the archive are searched by below.
        TestFx.run(() -> ((ComboBox<Invoice.Type>) count.lookup("#cbInvoiceType")).setValue(Invoice.Type.ACTUAL_BALANCE_PARTIAL));
        line(count, DOOR, "50");
        // Saving a count asks nothing, and the screen stays open for the next count.
        TestFx.run(() -> ((Button) count.lookup("#btnSave")).fire());
        // a second count made on the same screen is stored too
        line(count, WINDOW, "1");
        TestFx.run(() -> ((Button) count.lookup("#btnSave")).fire());
        // No other test makes a partial count, so exactly the two made here exist.
        assertEquals(2, new InvoiceService().getInvoices(null, null, Invoice.Type.ACTUAL_BALANCE_PARTIAL).size());

        // listed without pressing Refresh; the sheet signs each line as the screen does
        Parent archive = TestApp.openMenu("menu.archive.physical.stock", PhysicalStockArchiveController.class);
        TableView<InvoiceProperty> counts = table(archive, "#tbInvoice");
        // The archive lists both counts as it opens.
        TestFx.await(() -> counts.getItems().size() == 2);
        TestFx.run(() -> ((CheckBox) archive.lookup("#chbAll")).setSelected(true));
        List<List<Object>> sheet = TestApp.excel(archive);
        // The first sheet row that mentions the door profile.
        int door = sheet.indexOf(sheet.stream().filter(row -> row.contains(DOOR)).findFirst().get());
        BigDecimal shortfall = amount(sheet.get(door));
        // The door stood at 98 before the count (100 bought, 2 sold by the first sale test), so 50
        // counted is below it and the amount is negative.
        assertTrue(shortfall.signum() < 0, sheet.toString());
        // The row after the door's row must carry the same signed amount.
        assertEquals(shortfall, amount(sheet.get(door + 1)));

        // the first count, opened for editing: Cancel on its line keeps the counted quantity, the
        // dialog shows it, and OK keeps it
        TestFx.run(() -> counts.getSelectionModel().select(counts.getItems().stream().min(Comparator.comparing(InvoiceProperty::getId)).get()));
        TestFx.run(() -> ((Button) archive.lookup("#btnEditInvoice")).fire());
        // Waits until the count screen has replaced the archive and loaded its single line.
        TestFx.await(() -> screen() instanceof PhysicalStockController && table((Parent) screen(), "#tbStock").getItems().size() == 1);
        Parent edit = (Parent) TestFx.call(SalesControllerTest::screen);
        TestFx.run(() -> table(edit, "#tbStock").getSelectionModel().select(0));
        // Enter is queued with runLater, so the dialog it opens does not hold up the test, which
        // then waits for it.
        Platform.runLater(() -> table(edit, "#tbStock").fireEvent(key(KeyCode.ENTER)));
        dialog(pane -> { });
        press("button.cancel");
        // Still 50 after Cancel.
        assertEquals(50, TestFx.call(() -> ((InvoiceItemProperty) table(edit, "#tbStock").getItems().get(0)).getActualQty().intValue()));
        Platform.runLater(() -> table(edit, "#tbStock").fireEvent(key(KeyCode.ENTER)));
        DialogPane line = dialog(pane -> { });
        // The dialog's field is prefilled with the counted 50.
        assertEquals("50", TestFx.call(() -> ((TextField) line.lookup(".text-field")).getText()));
        press("button.save");
        TestFx.run(() -> ((Button) edit.lookup("#btnSave")).fire());
        // Saving the edited count leaves the door at its counted 50.
        assertEquals(50, stock(DOOR));

        // Saving the edit brings the archive back as the current screen.
        TestFx.await(() -> screen() == archive);
        TestFx.run(() -> table(archive, "#tbInvoice").getSelectionModel().select(0));
        // Delete asks for confirmation, which is answered Yes below.
        Platform.runLater(() -> ((Button) archive.lookup("#btnDeleteInvoice")).fire());
        dialog(pane -> { });
        press("button.yes");
        // Deletion is awaited in the database; one partial count is left.
        TestFx.await(() -> new InvoiceService().getInvoices(null, null, Invoice.Type.ACTUAL_BALANCE_PARTIAL).size() == 1);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void laterFullStockCountBlocksEditingAnEarlierInvoice() throws Exception {
        Parent screen = open(KeyCode.F2);
        client(screen, "Base", DealerClient.AccountType.CREDITOR);
        line(screen, DOOR, "1");
        line(screen, WINDOW, "1");
        save(screen, false);
        // This purchase is dated today, before the count made next.
        InvoiceProperty purchase = last(Invoice.Type.PRIXOD_BAZA);

        // a full count dated tomorrow, from menu Transactions
        Parent count = start(new NavigateScreen.Intent(PhysicalStockController.class, Bundle.create()));
        TestFx.run(() -> {
            ((DatePicker) count.lookup("#dpDate")).setValue(LocalDate.now().plusDays(1));
            ((ComboBox<Invoice.Type>) count.lookup("#cbInvoiceType")).setValue(Invoice.Type.ACTUAL_BALANCE_FULL);
        });
        line(count, DOOR, "50");
        TestFx.run(() -> ((Button) count.lookup("#btnSave")).fire());
        // The full count is stored as the only one of its type.
        assertEquals(1, new InvoiceService().getInvoices(null, null, Invoice.Type.ACTUAL_BALANCE_FULL).size());

        // the purchase opened for editing (as from its archive), its window line deleted and the
        // door line saved with 3 instead of 1
        Parent edit = start(new NavigateScreen.Intent(SalesController.class,
                Bundle.create().put("invoice", purchase.getId()).put("invoiceType", Invoice.Type.PRIXOD_BAZA)));
        // Waits for both lines of the purchase to load.
        TestFx.await(() -> table(edit, "#tbOrder").getItems().size() == 2);
        TableView<InvoiceItemProperty> order = table(edit, "#tbOrder");
        // The window line is selected by name, so the order the lines load in does not matter.
        TestFx.run(() -> order.getSelectionModel().select(order.getItems().stream().filter(i -> WINDOW.equals(i.getProduct().getName())).findFirst().get()));
        Platform.runLater(() -> order.fireEvent(key(KeyCode.ENTER)));
        dialog(pane -> { });
        // Delete in the line dialog removes the line from the order table.
        press("button.delete");
        TestFx.await(() -> order.getItems().size() == 1);
        TestFx.run(() -> order.getSelectionModel().select(0));
        Platform.runLater(() -> order.fireEvent(key(KeyCode.ENTER)));
        // The door quantity goes from 1 to 3.
        dialog(pane -> text(pane, "3"));
        press("button.save");
        TestFx.run(() -> ((Button) edit.lookup("#btnSave")).fire());

        // The save is refused with the err.invoice.crud.after.phstk note, because the full count
        // dated tomorrow is later than the purchase.
        assertTrue(TestFx.call(() -> AppController.getInstance().boxNotes().getChildren().stream()
                .anyMatch(note -> StringConfig.getValue("err.invoice.crud.after.phstk").equals(((Label) note).getText()))));
        // The stored door quantity is still 1.
        assertEquals(1, new InvoiceService().getInvoiceItems(purchase).stream().filter(i -> DOOR.equals(i.getProduct().getName())).findFirst().get().getQty().intValue());
        // the refused save leaves the deleted line off the table, also when Save is pressed again
        assertEquals(1, TestFx.call(() -> order.getItems().size()));
        TestFx.run(() -> ((Button) edit.lookup("#btnSave")).fire());
        // A second refused save still shows the one remaining line.
        assertEquals(1, TestFx.call(() -> order.getItems().size()));
    }

    static Parent open(KeyCode key) throws Exception {
        // The current screen is remembered, so the new sales screen can be told apart even when it
        // is of the same class.
        Node before = TestFx.call(SalesControllerTest::screen);
        TestFx.run(() -> App.stage.getScene().getRoot().fireEvent(key(key)));
        // Waits until a different SalesController is the current screen.
        TestFx.await(() -> screen() instanceof SalesController && screen() != before);
        return (Parent) TestFx.call(SalesControllerTest::screen);
    }

    static Parent start(NavigateScreen.Intent intent) throws Exception {
        // Returns whatever screen shows right after startScreen; callers wait for its content
        // themselves.
        TestFx.run(() -> AppController.getInstance().startScreen(intent));
        return (Parent) TestFx.call(SalesControllerTest::screen);
    }

    static Node screen() {
        // The current screen is the first child of the content pane boxContent.
        return ((AnchorPane) App.stage.getScene().lookup("#boxContent")).getChildren().get(0);
    }

    static KeyEvent key(KeyCode code) {
        // A key press with no modifiers, as fired at the root or at a table.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false);
    }

    @SuppressWarnings("unchecked")
    static <T> TableView<T> table(Parent screen, String id) {
        // The cast is unchecked; a wrong element type shows up only when the items are read.
        return (TableView<T>) screen.lookup(id);
    }

    /** Picks the client the way the autocomplete does, from the clients of the screen's kind. */
    @SuppressWarnings("unchecked")
    static void client(Parent screen, String text, DealerClient.AccountType type) throws Exception {
        // Takes the first client the search returns for the text and kind, and fails if none
        // matches.
        DealerClientProperty client = new DealerClientService().listProperties(text, type).get(0);
        TestFx.run(() -> {
            ComboBox<DealerClientProperty> box = (ComboBox<DealerClientProperty>) screen.lookup("#cbClient");
            // The client is added before it is selected, so the combo lists it as the autocomplete
            // would.
            box.getItems().add(client);
            box.getSelectionModel().select(client);
        });
    }

    /** Selects the product in its group and presses Enter on it, which opens the line dialog. */
    static void choose(Parent screen, String product) throws Exception {
        TableView<ProductGroupProperty> groups = table(screen, "#tbGroup");
        TableView<ProductProperty> products = table(screen, "#tbProduct");
        // Groups load after the screen opens, so the helper waits for the group by name.
        TestFx.await(() -> groups.getItems().stream().anyMatch(g -> PROFILES.equals(g.getName())));
        TestFx.run(() -> {
            groups.getSelectionModel().select(groups.getItems().stream().filter(g -> PROFILES.equals(g.getName())).findFirst().get());
            // The product table must already hold the group's products by the time this line runs
            // in the same block.
            products.getSelectionModel().select(products.getItems().stream().filter(p -> product.equals(p.getName())).findFirst().get());
        });
        // Enter is queued so the modal line dialog it opens does not hold up the caller, which
        // waits for it.
        Platform.runLater(() -> products.fireEvent(key(KeyCode.ENTER)));
    }

    static void line(Parent screen, String product, String qty) throws Exception {
        // The sales screen lists lines in tbOrder and the count screen in tbStock; the count taken
        // now lets the wait below see one line added.
        int lines = TestFx.call(() -> table(screen, screen instanceof SalesController ? "#tbOrder" : "#tbStock").getItems().size());
        choose(screen, product);
        dialog(pane -> text(pane, qty));
        press("button.save");
        TestFx.await(() -> table(screen, screen instanceof SalesController ? "#tbOrder" : "#tbStock").getItems().size() == lines + 1);
    }

    /** Save, the organisation type for client documents, then "print?" answered No. */
    static void save(Parent screen, boolean organisation) throws Exception {
        // Queued so the dialogs that Save opens can be answered from here.
        Platform.runLater(() -> ((Button) screen.lookup("#btnSave")).fire());
        if (organisation) {
            // Takes the first organisation type offered in the dialog's combo.
            dialog(pane -> ((ComboBox<?>) pane.lookup(".combo-box")).getSelectionModel().select(0));
            press("button.save");
        }
        dialog(pane -> { });
        press("button.no");
        // An emptied order table marks the save as finished.
        TestFx.await(() -> table(screen, "#tbOrder").getItems().isEmpty());
    }

    static DialogPane openDialog() {
        // Looks through the showing windows for a dialog pane anywhere under their roots; null
        // while none is open, which dialog() polls for.
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }

    static DialogPane dialog(Consumer<DialogPane> fill) throws Exception {
        TestFx.await(() -> openDialog() != null);
        // The filler runs in the same call that finds the pane, so it acts on the pane found then.
        return TestFx.call(() -> {
            DialogPane pane = openDialog();
            fill.accept(pane);
            return pane;
        });
    }

    /**
     * Sets the first text field found in the pane.
     */
    static void text(DialogPane pane, String text) {
        ((TextField) pane.lookup(".text-field")).setText(text);
    }

    static Button button(DialogPane pane, String key) {
        // Matches button types by their localised text, then takes the Button the pane made for
        // that type; get() fails if there is none.
        return pane.getButtonTypes().stream().filter(b -> b.getText().equals(StringConfig.getValue(key)))
                .map(b -> (Button) pane.lookupButton(b)).findFirst().get();
    }

    static void press(String key) throws Exception {
        // Fires the button on whichever dialog is open at that moment, so it must be called after
        // the dialog has shown.
        TestFx.run(() -> button(openDialog(), key).fire());
    }

    static InvoiceProperty last(Invoice.Type type) {
        // The highest id is taken as the newest invoice of that type.
        return new InvoiceService().getInvoices(null, null, type).stream().max(Comparator.comparing(InvoiceProperty::getId)).get();
    }

    /** The last filled cell of a sheet's row, where its amount stands. */
    static BigDecimal amount(List<Object> row) {
        // The reduce keeps the last non-empty cell, which must be a String holding a number, or
        // the cast or the parse fails.
        return new BigDecimal((String) row.stream().filter(cell -> cell != null && !cell.toString().isEmpty()).reduce((a, b) -> b).get());
    }

    static int stock(String name) {
        // The quantity the product list for a purchase carries today for that name, cut to an int
        // by intValue.
        return new ProductService().tableWithRate(new Date(), null, null, Invoice.Type.PRIXOD_BAZA).stream()
                .filter(p -> name.equals(p.getName())).findFirst().get().getQty().intValue();
    }
}
