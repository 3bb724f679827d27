/*
 * Fills a Word template by replacing placeholder runs with map values, then appends filler rows to
 * the document's second table, and returns the result as bytes without saving into the template
 * file. A run is replaced only when its whole text equals a map key, so a placeholder split across
 * several runs stays unchanged. Body paragraphs are handled first, then the paragraphs in every
 * cell of the top-level tables, and last the second table is extended.
 */
package cn.net.ixrenex.files.word;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ooxml.POIXMLDocument;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * 使用POI API实现
 */
public class WordUtilsBak {

    /**
     * Description:填写Word模板
     *
     * @param wordFilePath Word模板文件路径
     * @param map          替换内容
     * @return 填充后的word文档字节数组
     * @throws IOException 读取或写出文档失败
     */
    public static byte[] fillWord(String wordFilePath, Map<String, String> map) throws IOException {


        // 获取文档 对象
        XWPFDocument document = new XWPFDocument(POIXMLDocument.openPackage(wordFilePath));

        // 遍历段落
        Iterator<XWPFParagraph> itPara = document.getParagraphsIterator();
        while (itPara.hasNext()) {
            XWPFParagraph paragraph = itPara.next();
            List<XWPFRun> run = paragraph.getRuns();
            for (XWPFRun xwpfRun : run) {
                // Reads the run's text at its own text position and, on a match, overwrites
                // position 0. For example, a run reading exactly "title" with the map
                // {title=Report} becomes "Report", while null or blank runs are skipped.
                String key = xwpfRun.getText(xwpfRun.getTextPosition());
                if (key != null && !key.isBlank() && map.containsKey(key)) {
                    xwpfRun.setText(map.get(key), 0);
                }
            }
        }

        // 遍历表格
        Iterator<XWPFTable> itTables = document.getTablesIterator();
        while (itTables.hasNext()) {
            XWPFTable table = itTables.next();
            int rcount = table.getNumberOfRows();
            for (int i = 0; i < rcount; i++) {
                XWPFTableRow row = table.getRow(i);
                List<XWPFTableCell> cells = row.getTableCells();
                for (XWPFTableCell cell : cells) {
                    List<XWPFParagraph> paraList = cell.getParagraphs();
                    for (XWPFParagraph paragraph : paraList) {
                        List<XWPFRun> run = paragraph.getRuns();
                        for (XWPFRun xwpfRun : run) {
                            // Uses the same exact-run matching as body paragraphs, applied to each
                            // paragraph of each cell. Tables nested inside cells are not visited.
                            String key = xwpfRun.getText(xwpfRun.getTextPosition());
                            if (key != null && !key.isBlank() && map.containsKey(key)) {
                                xwpfRun.setText(map.get(key), 0);
                            }
                        }
                    }
                }

            }
        }

        // 单独处理第二个表格
        List<XWPFTable> tables = document.getTables();
        // Throws IndexOutOfBoundsException when the template has fewer than two top-level tables.
        XWPFTable secondTable = tables.get(1); // 第二个表格索引为1
            // The bound is inclusive, so i runs from 0 through 10 and eleven rows are appended.
            for (int i = 0; i <=10; i++) {
            // Each new row needs at least four cells, because cells 0 to 3 are written. Column 0
            // keeps its default alignment and columns 1 to 3 are centred.
            XWPFTableRow newRow = secondTable.createRow();
            // 每列都添加 "/"
            newRow.getCell(0).setText("/");
            newRow.getCell(1).setText("/");
                newRow.getCell(1).getParagraphs().get(0).setAlignment(ParagraphAlignment.CENTER);
            newRow.getCell(2).setText("/");
                newRow.getCell(2).getParagraphs().get(0).setAlignment(ParagraphAlignment.CENTER);
            newRow.getCell(3).setText("/");
                newRow.getCell(3).getParagraphs().get(0).setAlignment(ParagraphAlignment.CENTER);
        }

        ByteArrayOutputStream outPut = new ByteArrayOutputStream();

        document.write(outPut);
        // revert, not close: close would save the filled document back into the template.
        document.getPackage().revert();
        // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns the
        // whole written document.
        outPut.close();

        return outPut.toByteArray();
    }
}
