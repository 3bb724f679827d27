package cn.net.ixrenex.files;

import com.alibaba.fastjson2.JSONObject;

import java.io.InputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.TeeContentHandler;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.apache.tika.sax.ToXMLContentHandler;

/**
 * 文件解析（自动识别文件类型）
 */
public class FileParse {

    /**
     * Detects the document's type and parses it once, feeding the plain text, XHTML and XML
     * handlers together, since the stream can be read only once. Errors are thrown to the caller.
     *
     * @param inputStream 待解析文件流
     * @return {"code": 1, "textContent", "htmlContent", "xmlContent"}
     */
    public JSONObject handleStream(InputStream inputStream) throws Exception {
        // -1 lifts the default limit on the length of the text.
        BodyContentHandler textHandler = new BodyContentHandler(-1);
        ToHTMLContentHandler htmlHandler = new ToHTMLContentHandler();
        ToXMLContentHandler xmlHandler = new ToXMLContentHandler();
        AutoDetectParser parser = new AutoDetectParser();
        parser.parse(inputStream, new TeeContentHandler(textHandler, htmlHandler, xmlHandler), new Metadata(), new ParseContext());
        JSONObject rs = new JSONObject();
        rs.put("code", 1);
        rs.put("textContent", textHandler.toString());
        rs.put("htmlContent", htmlHandler.toString());
        rs.put("xmlContent", xmlHandler.toString());
        return rs;
    }
}
