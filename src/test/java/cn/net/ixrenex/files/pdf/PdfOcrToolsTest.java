/*
 * Checks PDF OCR: pages are read in order into one text, and the file and stream paths give the
 * same result. The file must be released afterwards, and a missing file gives a message naming it.
 * Rendering for OCR stacks the pages into one image.
 */
package cn.net.ixrenex.files.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.files.TestDocs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfOcrToolsTest {

    @TempDir
    File dir;

    @Test
    void readsPrintedWordsOfEveryPage() throws Exception {
        File pdf = TestDocs.pdf(dir, "QUARTERLY LEDGER", "ANNUAL BUDGET");
        String text = PdfOcrTools.ocrParse(pdf, "eng");
        assertFalse(TestDocs.isOpen(pdf));
        // indexOf returns -1 for missing text, so this order check only means something together
        // with the next assertion.
        assertTrue(text.indexOf("QUARTERLY LEDGER") < text.indexOf("ANNUAL BUDGET"), text);
        assertTrue(text.contains("QUARTERLY LEDGER"), text);
        try (InputStream in = new FileInputStream(pdf)) {
            assertEquals(text, PdfOcrTools.ocrParse(in, "eng"));
        }
        // Called without a language; a missing file comes back as text naming it rather than as an
        // exception.
        assertTrue(PdfOcrTools.ocrParse(new File(dir, "absent.pdf")).contains("absent.pdf"));
    }

    @Test
    void stacksPagesIntoOneLongImage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(500, 800)));
            document.addPage(new PDPage(new PDRectangle(400, 600)));
            document.save(out);
        }
        // At 72 dpi one PDF unit is one pixel, so the image is as wide as the widest page, 500,
        // and as tall as both pages added, 800 + 600 = 1400.
        byte[] png = PdfOcrTools.pdfToImageByteArray(new ByteArrayInputStream(out.toByteArray()), 72);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(500, image.getWidth());
        assertEquals(800 + 600, image.getHeight());
    }
}
