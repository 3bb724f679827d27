package cn.net.ixrenex.files.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.ixrenex.files.TestDocs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageToolsTest {

    @TempDir
    File dir;

    @Test
    void readsPrintedWordsFromFileAndStream() throws Exception {
        File png = new File(dir, "words.png");
        ImageIO.write(TestDocs.textImage("QUARTERLY LEDGER 2024"), "png", png);

        assertTrue(ImageTools.parse(png, "eng").contains("QUARTERLY LEDGER"));
        try (InputStream in = new FileInputStream(png)) {
            assertTrue(ImageTools.parse(in, "eng").contains("QUARTERLY LEDGER"));
        }
        // No language falls back to Simplified Chinese, which reads the digits as well.
        assertTrue(ImageTools.parse(png).contains("2024"));
        try (InputStream in = new FileInputStream(png)) {
            assertTrue(ImageTools.parse(in, " ").contains("2024"));
        }
        // A stream no image reader knows gives the message, as an unreadable file does.
        assertEquals("No image reader recognizes the stream", ImageTools.parse(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "eng"));
    }
}
