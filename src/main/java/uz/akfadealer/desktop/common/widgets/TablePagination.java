package uz.akfadealer.desktop.common.widgets;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Pagination;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

import uz.akfadealer.desktop.common.util.DataGrid;

/**
 * A table with page buttons below it. Each page is asked from getData (pages count from 1) with
 * the filter of getParam; the page count follows the DataGrid total.
 */
public abstract class TablePagination<T> extends BorderPane {

    /**
     * Rows asked for per page. The page count is derived from the same value.
     */
    private static final int ROWS = 50;

    private final TableView<T> table;
    private final Pagination pagination = new Pagination(1);

    public TablePagination(TableView<T> table) {
        this.table = table;
        pagination.setMaxHeight(Region.USE_PREF_SIZE);
        // Each page change fetches that page.
        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> load(newValue.intValue()));
        // the first page is loaded when the table is first shown
        pagination.skinProperty().addListener((observable, oldValue, newValue) -> load(pagination.getCurrentPageIndex()));
        setCenter(table);
        setBottom(pagination);
    }

    protected Map<String, Object> getParam() {
        return new HashMap<>();
    }

    protected abstract DataGrid<T> getData(Map<String, Object> param, int page, int rows);

    /** Loads the first page again with the current filter. */
    public void reload() {
        // Setting the index to its current value fires no change, so page 0 is loaded directly.
        if (pagination.getCurrentPageIndex() == 0) {
            load(0);
        } else {
            pagination.setCurrentPageIndex(0);
        }
    }

    public TableView.TableViewSelectionModel<T> getSelectionModel() {
        return table.getSelectionModel();
    }

    private void load(int pageIndex) {
        // The pager index counts from 0, while getData pages count from 1.
        DataGrid<T> grid = getData(getParam(), pageIndex + 1, ROWS);
        table.getItems().setAll(grid.getRows());
        // Ceiling division that keeps at least one page: a total of 101 gives 3 pages, and 0 gives
        // 1.
        pagination.setPageCount(Math.max(1, (grid.getTotal() + ROWS - 1) / ROWS));
    }
}
