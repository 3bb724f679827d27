/*
 * Lazily builds Tesseract instances and caches one per supported language, so repeated requests
 * for a language get the same object. Every instance takes the tessdata path held in datapath,
 * which is resolved on the first build. Codes other than "deu" and "eng" share the simplified
 * Chinese instance.
 */
package cn.net.ixrenex.files.ocr;

import java.util.Properties;

import net.sourceforge.tess4j.Tesseract;

public class OcrFactory {

    private static Tesseract eng_tesseract;
    private static Tesseract chi_tesseract;

    private static Tesseract deu_tesseract;

    /**
     * Must be set before the first instance is built. init copies it into each new Tesseract, so a
     * later change does not reach instances already cached.
     */
    public static String datapath;

    /**
     * 根据操作系统取得默认的 tessdata 路径，Windows 下为 Tesseract 默认安装目录，其他系统返回 null。
     *
     * @return 默认的 tessdata 路径
     */
    private static String defaultDatapath() {
        String path = null;
        Properties pro = System.getProperties();
        String os_name = pro.getProperty("os.name").toLowerCase();
        System.out.println(os_name);
        // On any other system the path stays null and is passed to setDatapath as is.
        if (os_name.contains("window")) {
            path = "C:\\Program Files\\Tesseract-OCR\\tessdata";
        }
        return path;
    }


    private static Tesseract init(String language) {
        Tesseract tesseract = new Tesseract();
        // Only filled in while still null, so a value assigned by a caller takes precedence. A
        // null default is looked up again on every build.
        if (datapath == null) {
            datapath = defaultDatapath();
        }
        tesseract.setDatapath(datapath);
        tesseract.setLanguage(language);
        return tesseract;
    }


    public static Tesseract createTesseract(String language) {
        Tesseract tesseract = null;
        switch (language) {
            case "deu":
                if (deu_tesseract == null) {
                    deu_tesseract = init(language);
                }
                tesseract = deu_tesseract;
                break;
            case "eng":
                if (eng_tesseract == null) {
                    eng_tesseract = init(language);
                }
                tesseract = eng_tesseract;
                break;
            // Any other code, such as "fra" or "chi_sim", gets the chi_sim instance.
            default:
                if (chi_tesseract == null) {
                    chi_tesseract = init("chi_sim");
                }
                tesseract = chi_tesseract;
        }
        return tesseract;
    }

    /**
     * Returns the same cached object as the default branch of createTesseract(String).
     */
    public static Tesseract createTesseract() {
        if (chi_tesseract == null) {
            chi_tesseract = init("chi_sim");
        }
        return chi_tesseract;
    }

}
