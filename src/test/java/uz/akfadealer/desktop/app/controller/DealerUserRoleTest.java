/*
 * Tests the users-and-roles screens of the main window by pressing its controls on the JavaFX
 * thread through TestFx.run, call and await, after an admin login before each test. Helpers find
 * controls with scene lookups: menu toggles under #boxMenu and buttons by their localized caption
 * (buttons only when visible), and form fields by fx:id. fill types a user into the form and saves
 * it. Results are read three ways: from the notes in the AppController note box, by reloading
 * users and roles through their services, and by logging out and back in with TestApp.loginAs to
 * see which menu entries a role leaves.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.Login;
import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.property.DealerRolePermissionGroupedProperty;
import uz.akfadealer.desktop.app.service.DealerRoleService;
import uz.akfadealer.desktop.app.service.DealerUserService;
import uz.akfadealer.desktop.common.util.Encryption;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Users and roles (menu Utility), driven through the main window after admin has logged in.
 */
class DealerUserRoleTest {

    @BeforeEach
    void login() throws Exception {
        // Runs before every test, so App.stage holds the main window that root() and every lookup
        // below depend on.
        TestApp.login();
    }

    @Test
    void emptyFieldOrLoginInUseIsRefused() throws Exception {
        // Five saves in a row, each adding one note: an empty form, the login "ad min", a new
        // "Kassir", and then "Kassir" again after a fresh Add.
        TestFx.run(() -> {
            menu("menu.users").fire();
            button("button.add").fire();
            button("button.save").fire();
            fill("ad min", "ACTIVE");
            fill("Kassir", "ACTIVE");
            button("button.add").fire();
            fill("Kassir", "ACTIVE");
        });
        String refused = StringConfig.getValue("dealerUser.isUser");
        // The notes must come in exactly this order, one per save. The login with a space is
        // refused with the same message as a login already in use.
        assertEquals(List.of(StringConfig.getValue("empty.fields"), refused, StringConfig.getValue("text.created"), refused),
                TestFx.call(DealerUserRoleTest::notes));
        // Only the accepted save is stored; the refused ones leave nothing behind.
        assertNotNull(new DealerUserService().getByLogin("Kassir"));
    }

    @Test
    void permissionChangeInTheMatrixIsStored() throws Exception {
        // PRODUCT_GROUP holds the name PRODUCT, yet PRODUCT is not granted
        DealerRole role = role("Kassa", "PRODUCT_GROUP");
        TestFx.run(() -> menu("menu.roles").fire());
        // the role table lies in a scroll pane, which holds it only once shown
        TestFx.await(() -> root().lookupAll(".table-view").size() == 2);
        // The matrix matches whole permission names, so the PRODUCT box stays clear even though
        // the stored text contains that word.
        assertFalse(TestFx.call(cell("PRODUCT", role)::isSelected));
        // Firing the checkbox ticks it, and the role is written straight away with no separate
        // save.
        TestFx.run(cell("REPORT_SALES", role)::fire);
        // The new permission is appended after the existing one, joined with ';'.
        assertEquals("PRODUCT_GROUP;REPORT_SALES", new DealerRoleService().getById(role.getId()).getPermissions());
    }

    @Test
    void userSeesOnlyWhatTheRoleAllowsAfterTheNextLogin() throws Exception {
        DealerUser user = new DealerUser();
        user.setName("Kassir");
        user.setLogin("kassir");
        user.setPass(Encryption.convert("2"));
        user.setRoles(List.of(role("Kassa", "REPORT_PURCHASES;PRODUCT")));
        new DealerUserService().insert(user);
        // Admin sees the sales report, so its absence after the second login comes from the role
        // rather than from the menu itself.
        assertTrue(TestFx.call(DealerUserRoleTest::menuTitles).contains(StringConfig.getValue("menu.report.sales")));

        // Exiting closes the main window, and the login window is used next.
        TestFx.run(() -> AppController.getInstance().exit());
        // Clearing App.stage makes the await below wait for the window of the new login instead of
        // accepting the old one.
        App.stage = null;
        // The password matches the plain value that was passed through Encryption.convert when the
        // user was saved.
        TestApp.loginAs("kassir", "2");
        TestFx.await(() -> App.stage != null && App.stage.isShowing());

        List<String> titles = TestFx.call(DealerUserRoleTest::menuTitles);
        assertTrue(titles.contains(StringConfig.getValue("menu.report.purchases")));
        assertFalse(titles.contains(StringConfig.getValue("menu.report.sales")));
    }

    @Test
    void aUserSetPassiveInTheFormCannotLogIn() throws Exception {
        // Creates two users through the form without any role: one saved PASSIVE and one ACTIVE.
        TestFx.run(() -> {
            menu("menu.users").fire();
            button("button.add").fire();
            fill("sleeper", "PASSIVE");
            button("button.add").fire();
            fill("norole", "ACTIVE");
        });
        TestFx.run(() -> AppController.getInstance().exit());
        TestApp.loginAs("sleeper", "2");
        // The refusal shows only as text in the login window's error label, so the test polls that
        // label.
        TestFx.await(() -> "User does not exist or inactive!".equals(((Label) Login.stage.getScene().getRoot().lookup("#lbErrorLogin")).getText()));

        // an active user saved without any role, so without permissions, gets in
        App.stage = null;
        TestApp.loginAs("norole", "2");
        // Also waits for the login window to close, which shows the login was accepted.
        TestFx.await(() -> App.stage != null && App.stage.isShowing() && !Login.stage.isShowing());
        assertFalse(TestFx.call(DealerUserRoleTest::menuTitles).contains(StringConfig.getValue("menu.report.sales")));
    }

    /** Fills the user form with the given login and status and presses Save. */
    private static void fill(String login, String status) {
        // The name is always the same, so the form can only refuse a duplicate through the login;
        // the password matches what loginAs uses later.
        field("#txtName").setText("Kassir");
        field("#txtLogin").setText(login);
        field("#txtPassword").setText("2");
        ((ComboBox<String>) root().lookup("#cbStatus")).setValue(status);
        // Save is looked up among visible buttons only, so it is the button of the form that was
        // just filled.
        button("button.save").fire();
    }

    /** Scrolls the roles matrix to the permission's row and returns the role's checkbox in it. */
    private static CheckBox cell(String permission, DealerRole role) throws Exception {
        TestFx.run(() -> {
            // Two tables are on the roles screen; the matrix is the one with more than one column,
            // with one column per role.
            TableView<DealerRolePermissionGroupedProperty> roles = (TableView<DealerRolePermissionGroupedProperty>) root().lookupAll(".table-view").stream()
                    .filter(t -> ((TableView<?>) t).getColumns().size() > 1).findFirst().get();
            // TableView only builds cells for rows in view, so scrolling to the permission's row
            // is needed before its checkbox exists. get() throws if no row holds this permission.
            roles.scrollTo(roles.getItems().stream().filter(p -> permission.equals(String.valueOf(p.getPermission()))).findFirst().get());
        });
        // Each matrix checkbox has the id permission, two underscores, then the role id.
        String id = "#" + permission + "__" + role.getId();
        // The cell appears only after the next layout pass, so the lookup is polled.
        TestFx.await(() -> root().lookup(id) != null);
        return TestFx.call(() -> (CheckBox) root().lookup(id));
    }

    private static DealerRole role(String name, String permissions) {
        DealerRole role = new DealerRole();
        role.setName(name);
        role.setPermissions(permissions);
        // The role may not change data, with a day allowance of 0.
        role.setAccessToChangeData(false);
        role.setAccessToChangeDataWithDay(0);
        // Saved directly through the service; cell and the read-back later use this same object's
        // getId().
        new DealerRoleService().insert(role);
        return role;
    }

    static Node root() {
        return App.stage.getScene().getRoot();
    }

    static ToggleButton menu(String key) {
        // Compares the toggle text with the localized caption of the key; get() throws if no menu
        // entry shows it.
        return (ToggleButton) root().lookup("#boxMenu").lookupAll(".toggle-button").stream()
                .filter(b -> StringConfig.getValue(key).equals(((ToggleButton) b).getText())).findFirst().get();
    }

    private static List<String> menuTitles() {
        // Collects the captions of every menu toggle the current user sees.
        return root().lookup("#boxMenu").lookupAll(".toggle-button").stream().map(b -> ((ToggleButton) b).getText()).collect(Collectors.toList());
    }

    static Button button(String key) {
        // Several screens can hold buttons with the same caption, so only a button whose whole
        // chain of parents is visible is taken.
        return (Button) root().lookupAll(".button").stream()
                .filter(b -> shown(b) && StringConfig.getValue(key).equals(((Button) b).getText())).findFirst().get();
    }

    private static boolean shown(Node node) {
        // Walks up the parents: reaching null means every level was visible, and any hidden
        // ancestor gives false.
        return node == null || node.isVisible() && shown(node.getParent());
    }

    private static TextField field(String id) {
        return (TextField) root().lookup(id);
    }

    private static List<String> notes() {
        // Reads the note box in display order; every child is expected to be a Label.
        return AppController.getInstance().boxNotes().getChildren().stream().map(n -> ((Label) n).getText()).collect(Collectors.toList());
    }
}
