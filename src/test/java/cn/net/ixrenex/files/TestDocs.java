/*
 * Builds test fixtures: PDFs with one line of text per page, a one-paragraph .docx, and a rendered
 * text image for OCR, plus a check for whether the process still holds a file open. Files are made
 * with createTempFile inside the given directory, so repeated calls get distinct names and a JUnit
 * temp directory removes them after the test.
 */
package cn.net.ixrenex.files;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Makes the documents and images the tests read.
 */
public class TestDocs {

    /**
     * Shared so tests can measure text widths in the same font the pages were written in;
     * getStringWidth is in thousandths of the font size, so a width times 24 over 1000 gives PDF
     * units.
     */
    public static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    /**
     * An A4 PDF with one page per text, each written in Helvetica 24 with its baseline at (72, 700).
     */
    public static File pdf(File dir, String... pageTexts) throws IOException {
        File file = File.createTempFile("doc", ".pdf", dir);
        try (PDDocument document = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                // The content stream must be closed before the next page is added or the document
                // saved, which the try block ensures.
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(FONT, 24);
                    // A4 is about 842 units high, so a baseline at 700 is roughly 142 below the
                    // top; the keyword search test expects y 700 for text placed here.
                    stream.newLineAtOffset(72, 700);
                    stream.showText(text);
                    stream.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    /**
     * A .docx of one paragraph holding the text.
     */
    public static File docx(File dir, String text) throws IOException {
        File file = File.createTempFile("doc", ".docx", dir);
        // Both the document and the output stream are closed even if write fails, and the file is
        // complete only once the stream is closed.
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            document.createParagraph().createRun().setText(text);
            document.write(out);
        }
        return file;
    }

    /**
     * Whether this process still holds the file open, read from /proc/self/fd.
     */
    public static boolean isOpen(File file) throws IOException {
        // Made absolute because the links under /proc name absolute paths, and a relative path
        // would never be equal to one.
        Path path = file.toPath().toAbsolutePath();
        // Each entry in /proc/self/fd is a symbolic link to what that descriptor holds; the stream
        // from Files.list is closed by the try.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    // A descriptor can close between listing and reading, which throws; that case
                    // counts as no match rather than failing the check.
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    /**
     * Black words on white, large enough for Tesseract.
     */
    public static BufferedImage textImage(String text) {
        // RGB without alpha, and filled white first, because a new image of this type starts
        // black.
        BufferedImage image = new BufferedImage(900, 140, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
        // A baseline at 95 of 140 leaves room above for the 56-point glyphs and below for
        // descenders.
        g.drawString(text, 30, 95);
        g.dispose();
        return image;
    }
}
