/*
 * Checks the parse entry points on a Word document and a PDF. Parsing a file must give one JSON
 * result with code 1 holding the three renderings, and must release the file afterwards. Each
 * rendering must match what the single-format call gives for a fresh stream of the same file.
 * Failures are checked both ways: parse returns a code-0 result with a message, while parseToText
 * throws a RuntimeException.
 */
package cn.net.ixrenex.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {

    @TempDir
    File dir;

    @Test
    void parsesDocxAndPdfIntoTextHtmlAndXml() throws Exception {
        // The same checks run for a .docx and a PDF, so both kinds of input go through type
        // detection.
        for (File file : new File[] { TestDocs.docx(dir, "quarterly ledger"), TestDocs.pdf(dir, "quarterly ledger") }) {
            JSONObject rs = FileTools.parse(file);
            // isOpen reads /proc/self/fd, so this check only works on Linux; it shows that parse
            // closes the stream it opened on the file.
            assertFalse(TestDocs.isOpen(file));
            assertEquals(1, rs.getIntValue("code"));
            for (String key : new String[] { "textContent", "htmlContent", "xmlContent" }) {
                assertTrue(rs.getString(key).contains("quarterly ledger"), key);
            }
            // Each single-format call gets its own stream, since one parse reads a stream to its
            // end.
            try (InputStream in = new FileInputStream(file)) {
                assertEquals(rs.getString("textContent"), FileTools.parseToText(in));
            }
            try (InputStream in = new FileInputStream(file)) {
                assertEquals(rs.getString("htmlContent"), FileTools.parseToHtml(in));
            }
            try (InputStream in = new FileInputStream(file)) {
                assertEquals(rs.getString("xmlContent"), FileTools.parseToXml(in));
            }
        }
    }

    @Test
    void failuresComeBackAsCodeZeroFromParseAndAreRethrownByParseTo() {
        JSONObject rs = FileTools.parse(new File(dir, "absent.pdf"));
        assertEquals(0, rs.getIntValue("code"));
        assertTrue(rs.getString("msg").contains("absent.pdf"));

        // A stream that fails on its first read makes the parse fail, and its message must come
        // back unchanged in msg.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk gone");
            }
        };
        assertEquals("disk gone", FileTools.parse(broken).getString("msg"));
        assertThrows(RuntimeException.class, () -> FileTools.parseToText(broken));
    }
}
