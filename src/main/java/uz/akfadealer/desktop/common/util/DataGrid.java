package uz.akfadealer.desktop.common.util;

import java.util.List;

/**
 * One page of rows and the total row count.
 */
public class DataGrid<T> {

    /**
     * total counts every matching row, so it can exceed rows.size(). rows stays null until set.
     */
    private int total;
    private List<T> rows;

    public DataGrid() {
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<T> getRows() {
        return rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
    }
}
