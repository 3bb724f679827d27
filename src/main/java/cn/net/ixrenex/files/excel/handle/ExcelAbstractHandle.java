/*
 * Reads the first sheet of an .xlsx workbook into a JSON array of rows, each an array of cell
 * objects, and builds a one-sheet .xlsx from a column template and a list of records. Reading
 * sends every cell through getCellValue, which maps POI cell types to Java values; getString,
 * getInt, getDate and getNumDate convert single cells for subclasses, and the merge helpers report
 * spans. Merged regions are keyed by their top-left address, so only a region's anchor cell
 * carries its bounds. Writing lays out optional caption rows, a header row at index titleNo − 1,
 * then one row per record.
 */
package cn.net.ixrenex.files.excel.handle;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel数据读写基础工具类
 */
public class ExcelAbstractHandle {

    /**
     * Date-formatted numbers come back as java.util.Date and other numbers as Double; text is
     * trimmed; blank and error cells give null.
     */
    private static Object getCellValue(Cell cell) {
        switch (cell.getCellType()) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                } else {
                    return cell.getNumericCellValue();
                }
            case STRING:
                return cell.getStringCellValue().trim();
            case FORMULA:
                // A formula cell yields its formula text, such as SUM(A1:A3) without the leading
                // equals sign, not its computed result.
                return String.valueOf(cell.getCellFormula());
            case BLANK:
                return null;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case ERROR:
                return null;
            default:
                return cell.getStringCellValue().trim();
        }
    }

    /**
     * 获取String类型单元格的值
     *
     * @param cell 单元格
     * @return String类型值
     */
    protected static String getString(Cell cell) {
        Object value = getCellValue(cell);
        if (value == null) {
            return null;
        }
        // Numbers go through Double.toString, so a cell holding 12 gives "12.0"; dates and
        // booleans fall through to null.
        if (value instanceof Double) {
            return value.toString().trim();
        }
        if (value instanceof String) {
            return value.toString().trim();
        }
        return null;
    }

    /**
     * 获取日期类型单元格的值
     *
     * @param cell 单元格
     * @return Date类型值
     */
    protected static Date getDate(Cell cell, String dateFormat) {
        // The cell must hold text: POI's getStringCellValue throws IllegalStateException on a
        // numeric cell.
        String value = cell.getStringCellValue();
        Date tfDate;
        // A slash or blank text means no date and gives null.
        if (value.trim().equals("/")) {
            return null;
        } else if (value.trim().isEmpty()) {
            return null;
        }
        // Every lowercase "x" becomes "1", so "2024.0x.xx" parses as "2024.01.11". A "yyyy.MM"
        // value then gets a day appended, so "2024.03" becomes "2024.03.01"; dateFormat
        // must therefore accept a day part.
        if (value.contains(".")) {
            value = value.replace("x", "1");
            if (value.matches("^\\d{4}\\.\\d{2}$")) {
                value = value + ".01";
            }
            // DateTools.parseDate returns null when the text does not fit dateFormat, so a bad
            // value gives null rather than an exception.
            tfDate = DateTools.parseDate(value, dateFormat);
        } else {
            try {
                // Whole-number text is taken as an Excel serial day: start at 1900-01-01 and add n
                // − 2 days, one for serial 1 being that day and one for Excel's nonexistent
                // 1900-02-29, so "45292" gives 2024-01-01.
                int valueNum = Integer.parseInt(value);
                // Calendar.getInstance starts from now and set changes only year, month and day,
                // so the result carries the current time of day.
                Calendar c = Calendar.getInstance();
                c.set(1900, 0, 1);
                c.add(Calendar.DATE, valueNum - 2);
                tfDate = c.getTime();
            } catch (NumberFormatException e) {
                // Every lowercase "x" becomes "1" before parsing, so "2024-0x-xx" parses as
                // "2024-01-11".
                value = value.replace("x", "1");
                tfDate = DateTools.parseDate(value, dateFormat);
            }
        }
        return tfDate;
    }

    /**
     * 获取数字日期类型单元格的值
     *
     * @param cell 单元格
     * @return Date类型值
     */
    protected static Date getNumDate(Cell cell, String dateFormat) {
        // Same text-cell precondition as getDate, but only "/" short-circuits; blank text reaches
        // parseDate, which returns null on a ParseException.
        String value = cell.getStringCellValue();
        Date tfDate = null;
        if (value.trim().equals("/")) {
            return null;
        }
        // Other failures, such as a null or malformed dateFormat, are printed and also end as
        // null.
        try {
            tfDate = DateTools.parseDate(value, dateFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tfDate;
    }

    /**
     * 获取Integer类型单元格的值
     *
     * @param cell 单元格
     * @return int类型值
     */
    protected static Integer getInt(Cell cell) {
        Object value = getCellValue(cell);
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            // intValue truncates toward zero, so 3.9 gives 3 and −2.5 gives −2; values outside the
            // int range clamp to Integer.MAX_VALUE or MIN_VALUE.
            return ((Double) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Only plain integer text parses: "12" gives 12, while "12.0" or formula text
                // gives null.
                return Integer.valueOf(value.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 返回Excel单元格合并行数量
     */
    protected static int getMergeRowNum(Cell cell, Sheet sheet) {
        // A cell outside every merged region counts as one row; the first region containing the
        // cell decides, so A1:A3 gives 3.
        int mergeSize = 1;
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        for (CellRangeAddress cellRangeAddress : mergedRegions) {
            if (cellRangeAddress.isInRange(cell)) {
                mergeSize = cellRangeAddress.getLastRow() - cellRangeAddress.getFirstRow() + 1;
                break;
            }
        }
        return mergeSize;
    }

    /**
     * 返回Excel单元格合并列数量
     */
    protected static int getMergeColumNum(Cell cell, Sheet sheet) {
        // Same scan as getMergeRowNum but over columns: a cell in B2:D2 gives 3, and an unmerged
        // cell gives 1.
        int mergeSize = 1;
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        for (CellRangeAddress cellRangeAddress : mergedRegions) {
            if (cellRangeAddress.isInRange(cell)) {
                mergeSize = cellRangeAddress.getLastColumn() - cellRangeAddress.getFirstColumn() + 1;
                break;
            }
        }
        return mergeSize;
    }

    /**
     * 解析Excel数据（第一个工作表）
     */
    protected static JSONArray readExcel(InputStream inputStream) {
        // Reads only the first sheet of an .xlsx workbook. An IOException is rethrown unchecked.
        JSONArray datas = new JSONArray();
        try (Workbook wb = new XSSFWorkbook(inputStream)) {
            Sheet sheet = wb.getSheetAt(0);
            // 以合并区域左上角单元格地址为键
            List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
            Map<String, CellRangeAddress> mergedMap = new HashMap<>();
            for (CellRangeAddress rangeAddress : mergedRegions) {
                String formatAsString = rangeAddress.formatAsString();
                // The text before the colon is the anchor, so region "B2:D3" is stored under "B2"
                // and matches only that cell's address.
                mergedMap.put(formatAsString.substring(0, formatAsString.indexOf(":")), rangeAddress);
            }
            //得到总行数
            int rowNums = sheet.getLastRowNum();
            // getLastRowNum is the zero-based index of the last row, hence <= to include it.
            for (int i = 0; i <= rowNums; i++) {
                //遇到空行停止读取
                Row row = sheet.getRow(i);
                // Reading stops at the first missing row, so rows after a gap are dropped; up to
                // that point each entry of datas matches a sheet row index.
                if (row == null) {
                    break;
                }
                JSONArray cellArray = new JSONArray();
                // getLastCellNum is one past the last column index, so j < columns covers every
                // cell; missing cells are skipped, leaving rows sparse, and each object carries
                // its own columnIndex.
                int columns = row.getLastCellNum();
                for (int j = 0; j < columns; j++) {
                    Cell cell = row.getCell(j);
                    if (cell != null) {
                        JSONObject json = new JSONObject();
                        CellAddress address = cell.getAddress();
                        json.put("address", address.formatAsString());
                        json.put("rowIndex", cell.getRowIndex());
                        json.put("columnIndex", cell.getColumnIndex());
                        Object value = getCellValue(cell);
                        json.put("value", value);
                        // Trimmed text that is empty counts as blank, the same as a null value.
                        if (value != null && !"".equals(value)) {
                            // 有数据的单元格
                            if (mergedMap.containsKey(address.formatAsString())) {
                                // 合并单元格
                                json.put("mergedCell", "Y");
                                // Bounds are zero-based: for region B2:D3 the anchor B2 gets
                                // firstRow 1, firstColumn 1, lastRow 2, lastColumn 3. A non-empty
                                // cell inside a region but not at its anchor is marked N.
                                json.put("firstRow", mergedMap.get(address.formatAsString()).getFirstRow());
                                json.put("firstColumn", mergedMap.get(address.formatAsString()).getFirstColumn());
                                json.put("lastRow", mergedMap.get(address.formatAsString()).getLastRow());
                                json.put("lastColumn", mergedMap.get(address.formatAsString()).getLastColumn());
                            } else {
                                //非合并单元格
                                json.put("mergedCell", "N");
                            }
                            cellArray.add(json);
                        } else {
                            // 空白单元格
                            boolean isInRange = false;
                            // A blank cell inside any merged region, an empty anchor included, is
                            // dropped; a blank cell outside one is kept with no mergedCell key.
                            for (CellRangeAddress rangeAddress : mergedRegions) {
                                // 判断空白单元格是不是合并单元格的一部份
                                if (rangeAddress.isInRange(cell)) {
                                    isInRange = true;
                                }
                            }
                            if (!isInRange) {
                                cellArray.add(json);
                            }
                        }
                    }
                }
                // A row with no kept cells is still added as an empty array.
                datas.add(cellArray);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return datas;
    }

    /**
     * The template supplies titleCells (each with width, label, code and format), the caption
     * label and titleNo, the one-based row number of the header row; titleNo must be at least 1,
     * since the header goes at index titleNo − 1.
     */
    protected static byte[] writeExcel(JSONObject template, JSONArray dataArray) {
        Workbook workbook = new XSSFWorkbook();
        // Centred, thin-bordered style used for the first caption row, the header cells and every
        // data cell.
        CellStyle normalStyle = workbook.createCellStyle();
        //显示边框
        normalStyle.setBorderBottom(BorderStyle.THIN);
        normalStyle.setBorderLeft(BorderStyle.THIN);
        normalStyle.setBorderRight(BorderStyle.THIN);
        normalStyle.setBorderTop(BorderStyle.THIN);
        //设置居中对齐
        normalStyle.setAlignment(HorizontalAlignment.CENTER);
        normalStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // Right-aligned variant, used only for the second caption row.
        CellStyle normalStyle2 = workbook.createCellStyle();
        //显示边框
        normalStyle2.setBorderBottom(BorderStyle.THIN);
        normalStyle2.setBorderLeft(BorderStyle.THIN);
        normalStyle2.setBorderRight(BorderStyle.THIN);
        normalStyle2.setBorderTop(BorderStyle.THIN);
        //设置居右
        normalStyle2.setAlignment(HorizontalAlignment.RIGHT);
        normalStyle2.setVerticalAlignment(VerticalAlignment.CENTER);

        Sheet sheet = workbook.createSheet("Sheet1");

        JSONArray titleCells = template.getJSONArray("titleCells");
        for (int i = 0; i < titleCells.size(); i++) {
            JSONObject json = titleCells.getJSONObject(i);
            int width = json.getIntValue("width");
            // width counts characters while setColumnWidth takes 1/256 of a character, so 20
            // becomes 5120; widths under 5, including a missing one that getIntValue reads as 0,
            // keep the default width.
            if (width >= 5) {
                sheet.setColumnWidth(i, width * 256);
            }
        }

        // 行号
        int titleNo = template.getIntValue("titleNo");
        // With titleNo 2 or more, row 0 holds the template label as a caption across the table;
        // for titleNo 3 the caption is at row 0, a second at row 1, the header at row 2 and data
        // from row 3.
        if (titleNo >= 2) {
            Row headerRow0 = sheet.createRow(0);
            //设置第一行默认高度18
            headerRow0.setHeightInPoints(18);
            Cell cell = headerRow0.createCell(0);
            cell.setCellValue(template.getString("label"));
            // 设置表头的样式
            cell.setCellStyle(normalStyle);
            // POI rejects a merged region of one cell, so a single-column table keeps the caption
            // unmerged.
            if (titleCells.size() > 1) {
                CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, titleCells.size() - 1);
                sheet.addMergedRegion(cellRangeAddress);
                // The cell style applies only to the anchor cell, so RegionUtil draws the border
                // around the whole merged region.
                RegionUtil.setBorderTop(BorderStyle.THIN, cellRangeAddress, sheet);
                RegionUtil.setBorderRight(BorderStyle.THIN, cellRangeAddress, sheet);
                RegionUtil.setBorderBottom(BorderStyle.THIN, cellRangeAddress, sheet);
                RegionUtil.setBorderLeft(BorderStyle.THIN, cellRangeAddress, sheet);
            }
        }
        if (titleNo == 3) {
            Row headerRow1 = sheet.createRow(1);
            //设置第二行默认高度18
            headerRow1.setHeightInPoints(18);
            Cell cell = headerRow1.createCell(0);
            // The second caption repeats the same template label, right-aligned.
            cell.setCellValue(template.getString("label"));
            // 设置表头的样式
            cell.setCellStyle(normalStyle2);
            if (titleCells.size() > 1) {
                CellRangeAddress cellRangeAddress = new CellRangeAddress(1, 1, 0, titleCells.size() - 1);
                sheet.addMergedRegion(cellRangeAddress);
                RegionUtil.setBorderTop(BorderStyle.THIN, cellRangeAddress, sheet);
                RegionUtil.setBorderRight(BorderStyle.THIN, cellRangeAddress, sheet);
                RegionUtil.setBorderBottom(BorderStyle.THIN, cellRangeAddress, sheet);
                RegionUtil.setBorderLeft(BorderStyle.THIN, cellRangeAddress, sheet);
            }
        }

        Row titleRow = sheet.createRow(titleNo - 1);
        //设置标题行默认高度18
        titleRow.setHeightInPoints(18);
        for (int i = 0; i < titleCells.size(); i++) {
            JSONObject json = titleCells.getJSONObject(i);
            Cell cell = titleRow.createCell(i);
            cell.setCellValue(json.getString("label"));
            // 设置表头的样式
            cell.setCellStyle(normalStyle);
        }

        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject data = dataArray.getJSONObject(i);
            // Record i goes right below the header, at row index titleNo + i.
            Row row = sheet.createRow(titleNo + i);
            //设置数据行默认高度18
            row.setHeightInPoints(18);
            for (int j = 0; j < titleCells.size(); j++) {
                // 标题对象
                JSONObject title = titleCells.getJSONObject(j);
                Cell cell = row.createCell(j);
                // Each column reads its value from the record by its code; a missing value leaves
                // the cell empty but still bordered.
                Object value = data.get(title.getString("code"));
                if (value != null) {
                    if (value instanceof String) {
                        cell.setCellValue((String) value);
                    } else if (value instanceof Double) {
                        cell.setCellValue((double) value);
                    } else if (value instanceof Float) {
                        // Float widens to double here; Long, BigDecimal and other types reach the
                        // last branch and are written as text.
                        cell.setCellValue((Float) value);
                    } else if (value instanceof Integer) {
                        cell.setCellValue((int) value);
                    } else if (value instanceof Boolean) {
                        cell.setCellValue((boolean) value);
                    } else if (value instanceof Date) {
                        // Dates become formatted text, not Excel date values, using the column's
                        // format or DateTools' default pattern when it is blank.
                        cell.setCellValue(DateTools.format((Date) value, title.getString("format")));
                    } else if (value instanceof LocalDateTime) {
                        cell.setCellValue(DateTools.format((LocalDateTime) value, title.getString("format")));
                    } else if (value instanceof LocalDate) {
                        cell.setCellValue(DateTools.format((LocalDate) value, title.getString("format")));
                    } else {
                        cell.setCellValue(value.toString());
                    }
                }
                cell.setCellStyle(normalStyle);
            }
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // try (workbook) closes the workbook once it is written; the in-memory output stream needs
        // no closing.
        try (workbook) {
            workbook.write(outputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return outputStream.toByteArray();
    }

}
