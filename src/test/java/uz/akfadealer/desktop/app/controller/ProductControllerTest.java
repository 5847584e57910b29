/*
 * Checks paging and filtering of the product list. The test writes 60 products straight into the
 * database: 55 in one group and 5 in another, plus a dealer setting that gives one product a
 * minimum balance quantity. It then opens the list from the menu and finds the TablePagination
 * inside #spProduct, whose center is the table and whose bottom is the pager. The filter helper
 * clears the filters, sets one control, presses Filter and counts the rows in a single FX call, so
 * each count reflects only that one filter.
 */
package uz.akfadealer.desktop.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uz.akfadealer.desktop.app.controller.DealerUserRoleTest.button;
import static uz.akfadealer.desktop.app.controller.DealerUserRoleTest.menu;
import static uz.akfadealer.desktop.app.controller.DealerUserRoleTest.root;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.TestApp;
import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.TestFx;
import uz.akfadealer.desktop.app.controller.ProductController.SettingTypeFilter;
import uz.akfadealer.desktop.app.property.ProductGroupProperty;
import uz.akfadealer.desktop.app.service.ProductGroupService;
import uz.akfadealer.desktop.common.widgets.TablePagination;

/**
 * The product list (Components ▸ Products): 50 rows a page, filtered by name, group and the
 * per-product minimum-balance setting.
 */
class ProductControllerTest {

    @Test
    void productListPagesAndFilters() throws Exception {
        TestApp.login();
        // Profiles get sids 1 to 55 and handles sids 56 to 60, 60 products in all. The setting is
        // added for each dealer and names only product 57, with quantity 3.
        TestDb.execute("INSERT INTO t_product_group (sid, status, name) VALUES (1001, 1, 'Profiles'), (1002, 1, 'Handles');"
                + "INSERT INTO t_product (sid, status, name, group_sid) SELECT n, 1, 'Profile ' || n, 1001 FROM generate_series(1, 55) n;"
                + "INSERT INTO t_product (sid, status, name, group_sid) SELECT n, 1, 'Handle ' || n, 1002 FROM generate_series(56, 60) n;"
                + "INSERT INTO t_dealer_setting (sid, status, dealer_sid, setting_type, value)"
                + " SELECT 9001, 1, sid, 'MIN_QTY_FOR_BALANCE_BY_PRODUCT', '[{\"sid\": 57, \"qty\": 3}]' FROM t_dealer");
        // get(0) takes the first group that the name search for "Handles" returns.
        ProductGroupProperty handles = new ProductGroupService().list("Handles").get(0);

        TestFx.run(() -> menu("menu.product").fire());
        // The pagination widget is the first child of the stack pane.
        TablePagination<?> products = TestFx.call(() -> (TablePagination<?>) ((StackPane) root().lookup("#spProduct")).getChildren().get(0));
        TableView<?> table = (TableView<?>) products.getCenter();
        Pagination pages = (Pagination) products.getBottom();
        // Rows load after the screen opens, so the test waits for a full first page of 50.
        TestFx.await(() -> table.getItems().size() == 50);
        assertEquals(2, pages.getPageCount());
        TestFx.run(() -> pages.setCurrentPageIndex(1));
        // The second page holds the rest: 60 − 50 = 10.
        assertEquals(10, TestFx.call(() -> table.getItems().size()));

        // The search matches "Handle n" for the lower-case "handle", and gives all 5 handles.
        assertEquals(5, filter(table, () -> ((TextField) root().lookup("#txtSearch")).setText("handle")));
        assertEquals(5, filter(table, () -> ((ComboBox<ProductGroupProperty>) root().lookup("#cbGroup")).setValue(handles)));
        // Only product 57 has a minimum balance setting.
        assertEquals(1, filter(table, () -> ((ComboBox<SettingTypeFilter>) root().lookup("#cbMinBalanceQty")).setValue(SettingTypeFilter.EXISTS)));
        // The other 59 products have no setting, so the first page shows 50 of them.
        assertEquals(50, filter(table, () -> ((ComboBox<SettingTypeFilter>) root().lookup("#cbMinBalanceQty")).setValue(SettingTypeFilter.NOT_EXISTS)));
        assertEquals(2, pages.getPageCount());
        TestFx.run(() -> pages.setCurrentPageIndex(1));
        // The second page holds the remaining 59 − 50 = 9.
        assertEquals(9, TestFx.call(() -> table.getItems().size()));
    }

    /** Clears the filters, sets one and presses Filter; returns the number of rows shown. */
    private static int filter(TableView<?> table, Runnable set) throws Exception {
        return TestFx.call(() -> {
            // Clearing first keeps the filter set in an earlier call from adding to this one.
            button("button.clear").fire();
            set.run();
            button("button.filter").fire();
            // The count is read in the same FX call, right after Filter, so the filter has to fill
            // the table at once.
            return table.getItems().size();
        });
    }
}
