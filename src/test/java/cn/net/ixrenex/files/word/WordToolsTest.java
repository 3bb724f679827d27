/*
 * Checks filling a Word template and converting documents. The template holds one placeholder in a
 * paragraph run and one in a table cell. Both fill entry points, WordUtils and WordUtilsBak, must
 * replace them, keep the other run, and append eleven rows of "/" to the second table. Each
 * conversion is checked by extracting text from the PDF or .docx it produces and looking for the
 * words that went in.
 */
package cn.net.ixrenex.files.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.files.TestDocs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordToolsTest {

    @TempDir
    File dir;

    /** A paragraph of runs "${name}" and " keep", and two tables of four columns, the first holding "${city}". */
    private File template() throws Exception {
        File file = new File(dir, "template.docx");
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            XWPFParagraph paragraph = document.createParagraph();
            paragraph.createRun().setText("${name}");
            paragraph.createRun().setText(" keep");
            document.createTable(1, 4).getRow(0).getCell(2).setText("${city}");
            // This table starts with two rows, so the appended rows are expected at indexes 2 to
            // 12.
            document.createTable(2, 4).getRow(0).getCell(0).setText("head");
            document.write(out);
        }
        return file;
    }

    private static String pdfText(byte[] pdf) throws Exception {
        // Loads the PDF from bytes and strips the text of all pages into one string.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void fillsRunsAndAppendsElevenRowsToTheSecondTable() throws Exception {
        String path = template().getPath();
        Map<String, String> values = Map.of("${name}", "Ann", "${city}", "Paris");
        // Both fill implementations get the same template path and map and must produce the same
        // content.
        for (byte[] filled : new byte[][] { WordUtils.fillWord(path, values), WordUtilsBak.fillWord(path, values) }) {
            try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(filled))) {
                assertEquals("Ann keep", document.getParagraphs().get(0).getText());
                List<XWPFTable> tables = document.getTables();
                assertEquals("Paris", tables.get(0).getRow(0).getCell(2).getText());
                assertEquals("head", tables.get(1).getRow(0).getCell(0).getText());
                // The two existing rows plus the eleven appended ones.
                assertEquals(2 + 11, tables.get(1).getNumberOfRows());
                for (XWPFTableRow row : tables.get(1).getRows().subList(2, 13)) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        // Every cell of the appended rows, across all four columns, must read as a
                        // slash.
                        assertEquals("/", cell.getText());
                    }
                }
            }
        }
    }

    @Test
    void convertsThroughLibreOffice() throws Exception {
        File docx = TestDocs.docx(dir, "quarterly ledger");
        assertTrue(pdfText(WordTools.wordToPdf(docx)).contains("quarterly ledger"));
        // The byte form takes the suffix as a second argument and returns the PDF bytes, while the
        // path form below writes to the given output path.
        assertTrue(pdfText(WordUtils.docToPdf(Files.readAllBytes(docx.toPath()), ".docx")).contains("quarterly ledger"));
        File pdf = new File(dir, "out.pdf");
        WordUtils.docToPdf(docx.getPath(), pdf.getPath());
        assertTrue(pdfText(Files.readAllBytes(pdf.toPath())).contains("quarterly ledger"));

        File rtf = new File(dir, "old.rtf");
        // A minimal RTF document in ASCII, given to docToDocx as the input to convert into .docx.
        Files.write(rtf.toPath(), "{\\rtf1\\ansi annual budget\\par}".getBytes(StandardCharsets.US_ASCII));
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(WordTools.docToDocx(rtf)));
                XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
            assertTrue(extractor.getText().contains("annual budget"));
        }
    }
}
