/*
 * Checks reading and writing of workbooks. Reading uses a small sheet with a merged block, a
 * numeric cell and a missing row: the file and stream readers must agree, a merge anchor must
 * report its extent, cells covered by the merge are dropped, and reading stops at the first
 * missing row. Writing is checked for one to three title rows, column widths, date formatting and
 * how each value type is stored. A legacy .xls is also converted and read back.
 */
package cn.net.ixrenex.files.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelToolsTest {

    @TempDir
    File dir;

    /**
     * The workbook sits in the try-with-resources beside the stream, so it is closed here and
     * callers hand it over.
     */
    private File save(Workbook workbook, String name) throws Exception {
        File file = new File(dir, name);
        try (workbook; FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

    @Test
    void readsCellsMergesAndStopsAtTheFirstMissingRow() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        Row row0 = sheet.createRow(0);
        // The padding is there to show that values are trimmed on read.
        row0.createCell(0).setCellValue(" Title ");
        row0.createCell(2).setCellValue(12);
        Row row1 = sheet.createRow(1);
        // A2 and B2 are created as blanks so they exist yet lie inside the merge; D2 lies outside
        // it.
        row1.createCell(0);
        row1.createCell(1);
        row1.createCell(3);
        // The region covers rows 0 to 1 and columns 0 to 1, so the anchor A1 is expected to report
        // lastRow 1 and lastColumn 1.
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
        // Row 2 is never created, so this row after the gap must not show up in the result.
        sheet.createRow(3).createCell(0).setCellValue("after the gap");
        File file = save(workbook, "read.xlsx");

        JSONArray rows = ExcelTools.readExcel(file);
        try (InputStream in = new FileInputStream(file)) {
            assertEquals(rows, ExcelTools.readExcel(in));
        }
        // Only two rows come back, because the read stops at the missing row 2.
        assertEquals(2, rows.size());
        JSONObject anchor = rows.getJSONArray(0).getJSONObject(0);
        assertEquals("A1", anchor.getString("address"));
        assertEquals("Title", anchor.getString("value"));
        assertEquals("Y", anchor.getString("mergedCell"));
        assertEquals(1, anchor.getIntValue("lastRow"));
        assertEquals(1, anchor.getIntValue("lastColumn"));
        JSONObject number = rows.getJSONArray(0).getJSONObject(1);
        assertEquals("C1", number.getString("address"));
        assertEquals(0, number.getIntValue("rowIndex"));
        assertEquals(2, number.getIntValue("columnIndex"));
        // The number comes back as a double even though it was written from an int.
        assertEquals(12.0, number.getDoubleValue("value"));
        assertEquals("N", number.getString("mergedCell"));
        // A2 and B2 lie inside the merge and are dropped; the empty D2 outside it stays.
        JSONArray second = rows.getJSONArray(1);
        assertEquals(1, second.size());
        assertEquals("D2", second.getJSONObject(0).getString("address"));
        // An empty cell is kept, with no value, rather than dropped.
        assertNull(second.getJSONObject(0).get("value"));
    }

    @Test
    void writesHeaderRowsWidthsAndValuesByCode() throws Exception {
        JSONObject template = new JSONObject();
        template.put("label", "Report");
        JSONArray titleCells = new JSONArray();
        // Widths are given in characters and stored by the sheet in 1/256ths of a character, so 20
        // becomes 5120.
        titleCells.add(JSONObject.of("label", "Name", "code", "name", "width", 20));
        // The test expects this width of 3 to give the default column width, and this pattern to
        // apply to every date type in the column.
        titleCells.add(JSONObject.of("label", "Day", "code", "day", "width", 3, "format", "yyyy/MM/dd"));
        template.put("titleCells", titleCells);
        LocalDateTime time = LocalDateTime.of(2024, 3, 5, 8, 30);
        Date date = Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
        JSONArray data = new JSONArray();
        data.add(JSONObject.of("name", "Ann", "day", LocalDate.of(2024, 3, 5)));
        // 7 is expected to stay numeric while the long 8 is written as text, and the row with
        // neither key gets an empty name cell.
        data.add(JSONObject.of("name", 7, "day", date));
        data.add(JSONObject.of("name", 8L, "day", time));
        data.add(JSONObject.of("other", "x"));

        // titleNo counts header rows: each row before the last holds the label in a merged region,
        // and the last holds the column labels, so data starts at row titleNo.
        for (int titleNo = 1; titleNo <= 3; titleNo++) {
            template.put("titleNo", titleNo);
            try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(ExcelTools.writeExcel(template, data)))) {
                Sheet sheet = workbook.getSheetAt(0);
                assertEquals(titleNo - 1, sheet.getNumMergedRegions());
                for (int i = 0; i < titleNo - 1; i++) {
                    assertEquals("Report", sheet.getRow(i).getCell(0).getStringCellValue());
                }
                assertEquals("Day", sheet.getRow(titleNo - 1).getCell(1).getStringCellValue());
                assertEquals(20 * 256, sheet.getColumnWidth(0));
                assertEquals(sheet.getDefaultColumnWidth() * 256, sheet.getColumnWidth(1));
                assertEquals("Ann", sheet.getRow(titleNo).getCell(0).getStringCellValue());
                assertEquals(7.0, sheet.getRow(titleNo + 1).getCell(0).getNumericCellValue());
                assertEquals("8", sheet.getRow(titleNo + 2).getCell(0).getStringCellValue());
                for (int i = 0; i < 3; i++) {
                    // LocalDate, Date and LocalDateTime must all render through the column's
                    // yyyy/MM/dd pattern.
                    assertEquals("2024/03/05", sheet.getRow(titleNo + i).getCell(1).getStringCellValue());
                }
                assertEquals("", sheet.getRow(titleNo + 3).getCell(0).getStringCellValue());
            }
        }
    }

    @Test
    void convertsXlsThroughLibreOffice() throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        Row row = workbook.createSheet().createRow(0);
        row.createCell(0).setCellValue("ledger");
        row.createCell(1).setCellValue(42);
        File xls = save(workbook, "old.xls");

        // The converted bytes are read with the .xlsx reader, so both the text and the number must
        // survive the conversion.
        JSONArray cells = ExcelTools.readExcel(new ByteArrayInputStream(ExcelTools.xlsToXlsx(xls))).getJSONArray(0);
        assertEquals("ledger", cells.getJSONObject(0).getString("value"));
        assertEquals(42.0, cells.getJSONObject(1).getDoubleValue("value"));
    }
}
