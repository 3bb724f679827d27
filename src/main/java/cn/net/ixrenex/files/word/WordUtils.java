/*
 * Fills a Word .docx template using Apache POI, and converts Word documents to PDF through a local
 * LibreOffice or OpenOffice process driven by JODConverter. fillWord replaces matching runs, first
 * in body paragraphs and then in every table cell. It then appends filler rows to the second table
 * and returns the result as bytes, leaving the template file as it was. Each docToPdf overload
 * builds, starts and stops its own office manager on every call. One converts between given paths;
 * the other writes bytes to temporary files so callers deal only in byte arrays.
 */
package cn.net.ixrenex.files.word;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ooxml.POIXMLDocument;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jodconverter.core.DocumentConverter;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.LocalOfficeManager;
import org.jodconverter.local.office.LocalOfficeUtils;

public class WordUtils {

    /**
     * A key only matches when the whole text of one run equals it exactly. A run holding
     * "{{date}}" with a map entry "{{date}}" is replaced, but a placeholder that Word split into
     * runs "{{da" and "te}}" is left untouched. Keys that are not in the map are also left
     * unchanged.
     */
    public static byte[] fillWord(String wordFilePath, Map<String, String> map) throws IOException {
        XWPFDocument document = new XWPFDocument(POIXMLDocument.openPackage(wordFilePath));

        Iterator<XWPFParagraph> itPara = document.getParagraphsIterator();
        while(itPara.hasNext()){
            XWPFParagraph paragraph = itPara.next();
            List<XWPFRun> run = paragraph.getRuns();
            Iterator<XWPFRun> iterator = run.iterator();
            while(iterator.hasNext()){
                XWPFRun xwpfRun = iterator.next();
                // Null or blank run text is skipped before the map lookup, so an empty run can
                // never match a key.
                String key = xwpfRun.getText(xwpfRun.getTextPosition());
                if(key != null && !key.isBlank() && map.containsKey(key))
                    xwpfRun.setText(map.get(key), 0);
            }
        }

        Iterator<XWPFTable> itTables = document.getTablesIterator();
        while(itTables.hasNext()){
            XWPFTable table = itTables.next();
            // Rows are visited by index up to the count read here; the inner loops then reach
            // every cell, paragraph and run, using the same replacement rule as the body.
            int rcount = table.getNumberOfRows();
            for(int i = 0; i < rcount; i++){
                XWPFTableRow row = table.getRow(i);
                List<XWPFTableCell> cells = row.getTableCells();
                Iterator<XWPFTableCell> iteratorCell = cells.iterator();
                while(iteratorCell.hasNext()){
                    XWPFTableCell cell = iteratorCell.next();
                    List<XWPFParagraph> paraList = cell.getParagraphs();
                    Iterator<XWPFParagraph> itParaCell = paraList.iterator();
                    while(itParaCell.hasNext()){
                        XWPFParagraph paragraph = itParaCell.next();
                        List<XWPFRun> run = paragraph.getRuns();
                        Iterator<XWPFRun> iterator = run.iterator();
                        while(iterator.hasNext()){
                            XWPFRun xwpfRun = iterator.next();
                            String key = xwpfRun.getText(xwpfRun.getTextPosition());
                            if(key != null && !key.isBlank() && map.containsKey(key))
                                xwpfRun.setText(map.get(key), 0);
                        }
                    }
                }
            }
        }

        // 找到第二个表格，添加行。
        List<XWPFTable> tables = document.getTables();
        // The template must have at least two tables, otherwise get(1) throws
        // IndexOutOfBoundsException.
        XWPFTable secondTable = tables.get(1);
        // The bound is inclusive, so eleven rows are appended (i = 0 through 10).
        for(int i = 0; i <= 10; i++){
            XWPFTableRow newRow = secondTable.createRow();
            // Cells 0 to 3 are written, so the table's rows need at least four cells; otherwise
            // getCell returns null and the call fails.
            newRow.getCell(0).setText("/");
            newRow.getCell(1).setText("/");
            // Only cells 1 to 3 are centred; cell 0 keeps its default paragraph alignment.
            newRow.getCell(1).getParagraphs().get(0).setAlignment(ParagraphAlignment.CENTER);
            newRow.getCell(2).setText("/");
            newRow.getCell(2).getParagraphs().get(0).setAlignment(ParagraphAlignment.CENTER);
            newRow.getCell(3).setText("/");
            newRow.getCell(3).getParagraphs().get(0).setAlignment(ParagraphAlignment.CENTER);
        }
        ByteArrayOutputStream outPut = new ByteArrayOutputStream();
        // The document is serialised to memory so the filled content can be returned without
        // writing a file.
        document.write(outPut);
        // revert, not close: close would save the filled document back into the template.
        document.getPackage().revert();
        return outPut.toByteArray();
    }


    /**
     * Any existing file at pdfPath is removed first, and the conversion then writes the PDF there.
     * OfficeException is rethrown as RuntimeException, and the office process is stopped in
     * finally whether conversion succeeds or not.
     */
    public static void docToPdf(String wordPath, String pdfPath){
        // Automatically finds office path
        File officeHome = LocalOfficeUtils.getDefaultOfficeHome();

        // Creates an office manager
        // which will manage an office process.
        // Note that it will automatically creates an office process
        // when started and will terminate it in case it seems no
        // more used.
        // LibreOffice (or OpenOffice) does not support to have more
        // than one instance running on the same profile.
        // As a result, a temporary user profile is created in temp folder
        // and will be removed when stopped.
        LocalOfficeManager officeManager = LocalOfficeManager.builder().officeHome(officeHome)
                .install().build();
        try {
            File wordFile = new File(wordPath);
            File pdfFile = new File(pdfPath);
            if(pdfFile.exists())
                pdfFile.delete();
            // Start an office process and connect to the
            // started instance.
            officeManager.start();
            // Initializes a office document converter,
            // backed by the office manager.
            DocumentConverter converter = LocalConverter.builder().officeManager(officeManager)
                    .build();
            // JODConverter works out the input and output formats from the file extensions, so
            // pdfPath should end in .pdf.
            converter.convert(wordFile).to(pdfFile).execute();
        } catch(OfficeException e) {
            throw new RuntimeException(e);
        } finally {
            if(officeManager != null)
                try {
                    officeManager.stop();
                } catch (OfficeException e) {
                    throw new RuntimeException(e);
                }
        }
    }

    /**
     * fileType becomes the temporary file's suffix and so its extension, which the converter uses
     * to detect the input format. It therefore needs its leading dot, e.g. ".docx" rather than
     * "docx".
     */
    public static byte[] docToPdf(byte[] wordContents, String fileType){

        File officeHome = LocalOfficeUtils.getDefaultOfficeHome();
        LocalOfficeManager officeManager = LocalOfficeManager.builder().officeHome(officeHome).install().build();
        try {
            // A random UUID prefix keeps concurrent calls from sharing a temporary file name.
            File wordTempFile = File.createTempFile(UUID.randomUUID().toString(), fileType);
            try (FileOutputStream fileOutputStream = new FileOutputStream(wordTempFile)) {
                fileOutputStream.write(wordContents);
            }
            // The output temp file already exists, empty, when the converter writes the PDF into
            // it.
            File pdfTempFile = File.createTempFile(UUID.randomUUID().toString(), ".pdf");
            officeManager.start();
            DocumentConverter converter = LocalConverter.builder().officeManager(officeManager).build();
            converter.convert(wordTempFile).to(pdfTempFile).execute();
            byte[] pdfBytes;
            // The PDF is copied into memory in 1024-byte chunks until read returns -1 at end of
            // file.
            try (FileInputStream fis = new FileInputStream(pdfTempFile); ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1)
                    bos.write(buffer, 0, bytesRead);

                pdfBytes = bos.toByteArray();
            }

            // The PDF bytes are already held in memory, so both temporary files can be removed
            // before returning.
            if(wordTempFile.exists())
                wordTempFile.delete();

            if(pdfTempFile.exists())
                pdfTempFile.delete();
            
            return pdfBytes;
        } catch (IOException|OfficeException e) {
            // Checked I/O and office failures are rethrown unchecked, so callers receive either
            // the PDF bytes or a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if(officeManager != null)
                try {
                    // The office process is stopped on both the success and failure paths, since
                    // each call starts its own.
                    officeManager.stop();
                } catch (OfficeException e) {
                    throw new RuntimeException(e);
                }
        }
    }
    
}
