/*
 * Checks the protected cell readers by extending the handler and calling them directly. Each cell
 * goes into the next free column of one row on one sheet. Merges added after the cells are made
 * can therefore be checked against those cells.
 */
package cn.net.ixrenex.files.excel.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Reads cells through the handler's protected readers, as a subclass does.
 */
class ExcelAbstractHandleTest extends ExcelAbstractHandle {

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own sheet
     * and merges never carry over.
     */
    private final Sheet sheet = new XSSFWorkbook().createSheet();

    private final Row row = sheet.createRow(0);

    private Cell cell(Object value) {
        // getLastCellNum is -1 on an empty row and one past the last cell otherwise, so this
        // appends to the next free column; a null value leaves the cell blank.
        Cell cell = row.createCell(Math.max(row.getLastCellNum(), 0));
        if (value instanceof String) {
            cell.setCellValue((String) value);
        } else if (value instanceof Double) {
            cell.setCellValue((Double) value);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        }
        return cell;
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    void readsStringsAndInts() {
        // A numeric cell reads as the text of its double, booleans and blanks read as null, and
        // text is trimmed.
        assertEquals("12.0", getString(cell(12.0)));
        assertEquals("a b", getString(cell(" a b ")));
        assertNull(getString(cell(true)));
        assertNull(getString(cell(null)));
        // getInt truncates a number, parses whole-number text, and gives null for text with a
        // decimal point.
        assertEquals(3, getInt(cell(3.9)));
        assertEquals(42, getInt(cell("42")));
        assertNull(getInt(cell("3.0")));
        assertNull(getInt(cell(null)));
    }

    @Test
    void readsDatesFromText() {
        // A slash or blank text means no date, for both readers.
        assertNull(getDate(cell("/"), "yyyy.MM.dd"));
        assertNull(getDate(cell(" "), "yyyy.MM.dd"));
        // The test expects a digit string to be taken as a day serial, a year and month alone to
        // give the first of the month, and x placeholders to be filled as the expected days show,
        // with either separator.
        assertEquals(LocalDate.of(2024, 1, 1), day(getDate(cell("45292"), "yyyy.MM.dd")));
        assertEquals(LocalDate.of(2024, 3, 1), day(getDate(cell("2024.03"), "yyyy.MM.dd")));
        assertEquals(LocalDate.of(2024, 3, 15), day(getDate(cell("2024.03.15"), "yyyy.MM.dd")));
        assertEquals(LocalDate.of(2024, 1, 11), day(getDate(cell("2024-0x-xx"), "yyyy-MM-dd")));
        assertEquals(LocalDate.of(2024, 1, 11), day(getDate(cell("2024.0x.xx"), "yyyy.MM.dd")));
        assertEquals(LocalDate.of(2024, 1, 1), day(getDate(cell("2024.0x"), "yyyy.MM.dd")));

        assertNull(getNumDate(cell("/"), "yyyyMMdd"));
        assertNull(getNumDate(cell(" "), "yyyyMMdd"));
        assertEquals(LocalDate.of(2024, 3, 15), day(getNumDate(cell("20240315"), "yyyyMMdd")));
    }

    @Test
    void countsMergedRowsAndColumns() {
        Cell inside = cell("merged");
        Cell outside = cell("single");
        // A1 spans three rows in one column and B1 spans three columns in one row, so each reader
        // must find the region holding the cell; the other dimension counts as 1.
        sheet.addMergedRegion(new CellRangeAddress(0, 2, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 3));
        assertEquals(3, getMergeRowNum(inside, sheet));
        assertEquals(1, getMergeColumNum(inside, sheet));
        assertEquals(1, getMergeRowNum(outside, sheet));
        assertEquals(3, getMergeColumNum(outside, sheet));
    }
}
