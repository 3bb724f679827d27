/*
 * Runs Tesseract OCR on an image given as a file or a stream, using the shared per-language
 * instance from OcrFactory. A null or blank language falls back to simplified Chinese. Errors are
 * not thrown; the exception message comes back as the result string.
 */
package cn.net.ixrenex.files.image;

import cn.net.ixrenex.files.ocr.OcrFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

public class ImageTools {

    public static String parse(File file) {
        return parse(file, null);
    }

    public static String parse(File file, String language) {
        try {
            if (language == null || language.isBlank()) {
                // chi_sim is the language code OcrFactory also uses for its default instance.
                language = "chi_sim";
            }
            Tesseract tesseract = OcrFactory.createTesseract(language);
            return tesseract.doOCR(file);
        } catch (TesseractException e) {
            return e.getMessage();
        }
    }

    public static String parse(InputStream inputStream) {
        return parse(inputStream, null);
    }

    public static String parse(InputStream inputStream, String language) {
        if (language == null || language.isBlank()) {
            language = "chi_sim";
        }
        Tesseract tesseract = OcrFactory.createTesseract(language);
        try {
            BufferedImage bufferedImage = ImageIO.read(inputStream);
            // ImageIO.read returns null when no registered reader can decode the stream. Turning
            // that into an IOException sends it down the same message-returning path as a read
            // failure.
            if (bufferedImage == null) {
                throw new IOException("No image reader recognizes the stream");
            }
            return tesseract.doOCR(bufferedImage);
        } catch (IOException | TesseractException e) {
            return e.getMessage();
        }
    }
}
