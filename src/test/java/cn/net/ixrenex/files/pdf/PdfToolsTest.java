/*
 * Checks the PDF helpers through both entry classes, PdfTools and PDFUtils, and expects them to
 * agree. It covers keyword search, drawing a seal image at a position, the split-size arithmetic,
 * image slicing, and the paging seal that puts one strip of a seal on each page as a stamp
 * annotation. Images are built from three colored bands, so each slice or rendered spot can be
 * identified by its color. Files passed by path or File are checked to be closed afterwards.
 */
package cn.net.ixrenex.files.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.files.TestDocs;
import cn.net.ixrenex.files.pdf.entity.KeyWordPosition;
import cn.net.ixrenex.files.pdf.entity.SealSize;
import cn.net.ixrenex.files.pdf.entity.SignPosition;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfToolsTest {

    /**
     * Entry i is the color of the band covering x 100*i to 100*i+99, used to tell which slice a
     * pixel came from.
     */
    private static final Color[] BANDS = { Color.RED, Color.GREEN, Color.BLUE };

    @TempDir
    File dir;

    /** Three vertical bands of 100 pixels, red, green and blue, 300 high. */
    private static BufferedImage bands() {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // x / 100 maps columns 0 to 99 to red, 100 to 199 to green and 200 to 299 to blue.
                image.setRGB(x, y, BANDS[x / 100].getRGB());
            }
        }
        return image;
    }

    private File png(BufferedImage image) throws IOException {
        File file = File.createTempFile("img", ".png", dir);
        ImageIO.write(image, "png", file);
        return file;
    }

    private static BufferedImage read(byte[] png) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    void findsKeywordOnEachPageWhereItStands() throws Exception {
        File pdf = TestDocs.pdf(dir, "quarterly ledger", "nothing here", "ledger");
        // The spaced and plain keywords must give equal results, so the space in the keyword is
        // expected to be ignored.
        List<KeyWordPosition> fromTools = PdfTools.searchKeywordPositions(pdf, "led ger");
        assertEquals(fromTools.toString(), PDFUtils.searchKeywordPositions(pdf.getPath(), "led ger").toString());
        assertEquals(fromTools.toString(), PdfTools.searchKeywordPositions(pdf.getPath(), "ledger").toString());
        assertEquals(fromTools.toString(), PDFUtils.searchKeywordPositions(pdf, "ledger").toString());
        assertFalse(TestDocs.isOpen(pdf));
        // The middle page lacks the word, so there are two hits, on pages 1 and 3.
        assertEquals(2, fromTools.size());
        // The position is that of the keyword's last character, y measured up from the bottom.
        float before = TestDocs.FONT.getStringWidth("quarterly ledge") / 1000 * 24;
        assertEquals(1, fromTools.get(0).getPageNum());
        assertEquals(72 + before, fromTools.get(0).getX(), 0.5);
        assertEquals(700, fromTools.get(0).getY(), 0.5);
        assertEquals(3, fromTools.get(1).getPageNum());
        assertEquals(72 + TestDocs.FONT.getStringWidth("ledge") / 1000 * 24, fromTools.get(1).getX(), 0.5);
    }

    @Test
    void signPdfDrawsTheImageAtPositionPlusOffset() throws Exception {
        File pdf = TestDocs.pdf(dir, "one", "two");
        File seal = png(bands());
        SignPosition position = new SignPosition();
        position.setPageNum(2);
        position.setX(100);
        position.setY(200);
        // The drawing point is expected to be the position plus the offset, x 100 - 20 and y 200 +
        // 10, with the image scaled to 30 by 40.
        position.setOffsetX(-20);
        position.setOffsetY(10);
        position.setWidth(30);
        position.setHeight(40);
        for (byte[] signed : new byte[][] { PdfTools.signPdf(pdf, List.of(position), seal),
                PDFUtils.signPdf(Loader.loadPDF(Files.readAllBytes(pdf.toPath())), List.of(position), seal) }) {
            try (PDDocument document = Loader.loadPDF(signed)) {
                PDFRenderer renderer = new PDFRenderer(document);
                BufferedImage page2 = renderer.renderImage(1);
                // The image spans x 80..110 and y 210..250 from the bottom of the 842-high page.
                assertEquals(Color.RED.getRGB(), page2.getRGB(82, 842 - 212));
                assertEquals(Color.RED.getRGB(), page2.getRGB(82, 842 - 248));
                // Points just past the image's right and upper edges stay white, and page 1 has no
                // image at all.
                assertEquals(Color.WHITE.getRGB(), page2.getRGB(112, 842 - 230));
                assertEquals(Color.WHITE.getRGB(), page2.getRGB(82, 842 - 252));
                assertEquals(Color.WHITE.getRGB(), renderer.renderImage(0).getRGB(82, 842 - 212));
            }
        }
        assertFalse(TestDocs.isOpen(pdf));
    }

    @Test
    void splitsIntoStripsAndGrids() throws Exception {
        // The first value is the size of the first piece and the second the size of each other
        // piece. Split evenly, 310 over 3 gives 103 each, and the first piece takes the remainder,
        // 104. The uneven 4-way split gives each other piece 45 of 300 and the first piece the
        // rest, 165, while two pieces share evenly. The last value is the seal size divided by the
        // row count in the grid form, as 100 over 2 rows gives 50.
        assertArrayEquals(new int[] { 104, 103, 50 }, PdfTools.splitStrategy(310, 50, 3, true));
        assertArrayEquals(new int[] { 165, 45, 50 }, PdfTools.splitStrategy(300, 50, 4, false));
        assertArrayEquals(new int[] { 150, 150, 50 }, PdfTools.splitStrategy(300, 50, 2, false));
        // Even a total of 2 over three pieces is expected to give each piece at least 1.
        assertArrayEquals(new int[] { 1, 1, 50 }, PdfTools.splitStrategy(2, 50, 3, true));
        assertArrayEquals(new int[] { 550, 150, 50 }, PDFUtils.splitStrategy(1000, 100, 4, 2, false));
        assertArrayEquals(new int[] { 253, 250, 100 }, PDFUtils.splitStrategy(1003, 100, 4, 1, true));

        // With null sizes and an even split, the image gives three 100-wide strips of full height,
        // each one band.
        byte[][] strips = PdfTools.splitPic(bands(), 3, true, null);
        assertEquals(3, strips.length);
        for (int i = 0; i < 3; i++) {
            BufferedImage strip = read(strips[i]);
            assertEquals(100, strip.getWidth());
            assertEquals(300, strip.getHeight());
            assertEquals(BANDS[i].getRGB(), strip.getRGB(0, 0));
            assertEquals(BANDS[i].getRGB(), strip.getRGB(99, 299));
        }
        // Uneven: the first strip takes 150, the other two 75 each.
        strips = PdfTools.splitPic(bands(), 3, false, new int[] { 150, 75, 300 });
        assertEquals(150, read(strips[0]).getWidth());
        assertEquals(75, read(strips[1]).getWidth());
        // The second strip starts at x 150, inside the green band, and the third at 225, inside
        // blue.
        assertEquals(Color.GREEN.getRGB(), read(strips[1]).getRGB(0, 0));
        assertEquals(Color.BLUE.getRGB(), read(strips[2]).getRGB(0, 0));

        BufferedImage grid = bands();
        // A black pixel at the left edge of row 150 marks the tile that begins the lower half.
        grid.setRGB(0, 150, Color.BLACK.getRGB());
        // 3 columns by 2 rows give six tiles; tiles[3] holding the black pixel and tiles[4] being
        // green show the order runs across the top row first, then the bottom row.
        byte[][] tiles = PDFUtils.splitPic(grid, 3, 2, true, null);
        assertEquals(6, tiles.length);
        assertEquals(100, read(tiles[4]).getWidth());
        assertEquals(150, read(tiles[4]).getHeight());
        assertEquals(Color.GREEN.getRGB(), read(tiles[4]).getRGB(0, 0));
        assertEquals(Color.BLACK.getRGB(), read(tiles[3]).getRGB(0, 0));
        assertEquals(Color.RED.getRGB(), read(tiles[0]).getRGB(0, 0));
        // More columns than pixels: each column is one pixel of the image.
        BufferedImage narrow = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        narrow.setRGB(1, 0, Color.GREEN.getRGB());
        tiles = PDFUtils.splitPic(narrow, 3, 1, true, null);
        assertEquals(1, read(tiles[0]).getWidth());
        assertEquals(Color.GREEN.getRGB(), read(tiles[1]).getRGB(0, 0));
    }

    @Test
    void pagingSealLaysOneStripOnEachPage() throws Exception {
        File pdf = TestDocs.pdf(dir, "one", "two", "three");
        SealSize size = new SealSize();
        size.setWidth(120);
        size.setHeight(120);
        // Three pages and a 120 by 120 seal give three 40-wide strips, one per page, each with the
        // seal's full height.
        byte[] sealed = PdfTools.signPagingSeal(pdf, png(bands()), size, true);
        assertFalse(TestDocs.isOpen(pdf));

        try (PDDocument document = Loader.loadPDF(sealed)) {
            for (int i = 0; i < 3; i++) {
                PDPage page = document.getPage(i);
                PDRectangle box = page.getMediaBox();
                List<PDAnnotation> annotations = page.getAnnotations();
                assertEquals(1, annotations.size());
                PDAnnotation stamp = annotations.get(0);
                assertEquals("Stamp", stamp.getSubtype());
                assertTrue(stamp.isPrinted());
                PDRectangle rect = stamp.getRectangle();
                // 40 wide at the right edge, the last page 30 in from it; centred vertically.
                assertEquals(box.getWidth() - 40 - (i == 2 ? 30 : 0), rect.getLowerLeftX(), 0.01);
                assertEquals(40, rect.getWidth(), 0.01);
                assertEquals((box.getHeight() - 120) / 2, rect.getLowerLeftY(), 0.01);
                assertEquals(120, rect.getHeight(), 0.01);

                // Its appearance draws strip i of the seal inside the rectangle.
                BufferedImage rendered = new PDFRenderer(document).renderImage(i);
                // 20 in from the strip's left edge at mid-height falls inside strip i, so the
                // pixel must show band i.
                assertEquals(BANDS[i].getRGB(), rendered.getRGB((int) rect.getLowerLeftX() + 20, rendered.getHeight() / 2));
            }
        }
        // On a landscape A3 page the seal stands at x 1071, a number written without grouping.
        try (PDDocument a3 = new PDDocument()) {
            // Landscape A3 is made by swapping the portrait width and height.
            a3.addPage(new PDPage(new PDRectangle(PDRectangle.A3.getHeight(), PDRectangle.A3.getWidth())));
            try (PDDocument document = Loader.loadPDF(PdfTools.signPagingSeal(a3, png(bands()), size, true))) {
                BufferedImage rendered = new PDFRenderer(document).renderImage(0);
                // The test expects red 100 pixels in from the right edge at mid-height, inside the
                // seal's first band.
                assertEquals(Color.RED.getRGB(), rendered.getRGB(rendered.getWidth() - 100, rendered.getHeight() / 2));
            }
        }
    }
}
