/*
 * Wraps FileParse so callers get either the whole JSONObject from handleStream or one text field
 * of it, with a new FileParse made on every call. The two parse overloads turn any exception into
 * a result object holding code 0 and the exception's message. parseToText, parseToHtml and
 * parseToXml instead rethrow unchecked and return the textContent, htmlContent or xmlContent key.
 * Only parse(File) opens and closes its own stream.
 */
package cn.net.ixrenex.files;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 通用文件解析工具类（统一调用入口）
 */
public class FileTools {
    /**
     * 统一解析入口
     *
     * @param file 待解析文件
     * @return 解析结果（JSONObject）
     */
    public static JSONObject parse(File file) {
        // The try-with-resources closes the FileInputStream whether handleStream returns or
        // throws, and a missing file also ends in the catch below.
        try (InputStream inputStream = new FileInputStream(file)) {
            FileParse fileParse = new FileParse();
            return fileParse.handleStream(inputStream);
        } catch (Exception e) {
            JSONObject rs = new JSONObject();
            rs.put("code", 0);
            rs.put("msg", e.getMessage());
            return rs;
        }
    }

    public static JSONObject parse(InputStream inputStream) {
        try {
            FileParse fileParse = new FileParse();
            return fileParse.handleStream(inputStream);
        } catch (Exception e) {
            JSONObject rs = new JSONObject();
            rs.put("code", 0);
            rs.put("msg", e.getMessage());
            return rs;
        }
    }

    public static String parseToText(InputStream inputStream) {
        try {
            FileParse fileParse = new FileParse();
            JSONObject json = fileParse.handleStream(inputStream);
            // fastjson2's getString gives null when the key is absent, so a result without
            // textContent returns null rather than throwing.
            return json.getString("textContent");
        } catch (Exception e) {
            // The new exception keeps only the message text, not the caught exception as its
            // cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String parseToHtml(InputStream inputStream) {
        try {
            FileParse fileParse = new FileParse();
            JSONObject json = fileParse.handleStream(inputStream);
            return json.getString("htmlContent");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

    }

    public static String parseToXml(InputStream inputStream) {
        try {
            FileParse fileParse = new FileParse();
            JSONObject json = fileParse.handleStream(inputStream);
            return json.getString("xmlContent");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
