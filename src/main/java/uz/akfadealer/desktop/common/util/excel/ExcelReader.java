package uz.akfadealer.desktop.common.util.excel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * Reads one sheet of an .xlsx or .xls file into rows of cell values: date cells as Date, empty
 * cells as null and every other cell as the String it shows (a number as Excel writes it, 1500 or
 * 12.5), since the callers read text columns whatever type Excel gave a cell. Rows with no
 * cells at all are left out; each row is as long as its last used cell.
 */
public class ExcelReader {

    public static List<List<Object>> asList(String path, int sheet) throws IOException {
        List<List<Object>> rows = new ArrayList<>();
        // The null is the password, and true opens the file read-only, so closing the workbook
        // never writes to the file.
        try (Workbook book = WorkbookFactory.create(new File(path), null, true)) {
            // The iterator skips rows that were never created, so list indexes can differ from
            // sheet row numbers.
            for (Row row : book.getSheetAt(sheet)) {
                List<Object> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell, or -1 for a row without cells. Cells
                // missing in between become null.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(value(row.getCell(c)));
                }
                // A row of blank cells is still kept, as a list of nulls.
                if (!cells.isEmpty()) {
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    private static Object value(Cell cell) {
        if (cell == null) {
            return null;
        }
        // A formula cell gives the type of its last computed result. The formula is not evaluated
        // again.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue()
                        : NumberToTextConverter.toText(cell.getNumericCellValue());
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                // Blank and error cells give null.
                return null;
        }
    }
}
