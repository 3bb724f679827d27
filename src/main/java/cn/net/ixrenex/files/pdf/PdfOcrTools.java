/*
 * Turns a PDF into text by rendering each page to an RGB image and passing it to an OcrFactory
 * Tesseract. It can also stack every page into one tall PNG. The file and stream overloads all
 * funnel into ocrParse(InputStream, String, int), which defaults to 144 dpi and simplified
 * Chinese. The OCR path returns failures as the message string; the image path rethrows them
 * unchecked.
 */
package cn.net.ixrenex.files.pdf;

import cn.net.ixrenex.files.ocr.OcrFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfOcrTools {

    public static String ocrParse(File file) {
        // Try-with-resources closes the file stream once the document has been read. A file that
        // cannot be opened returns its exception message.
        try (InputStream inputStream = new FileInputStream(file)) {
            return ocrParse(inputStream, null, 144);
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    public static String ocrParse(File file, int dpi) {
        try (InputStream inputStream = new FileInputStream(file)) {
            return ocrParse(inputStream, null, dpi);
        } catch (IOException e) {
            return e.getMessage();
        }
    }


    public static String ocrParse(File file, String language) {
        try (InputStream inputStream = new FileInputStream(file)) {
            return ocrParse(inputStream, language, 144);
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    public static String ocrParse(File file, String language, int dpi) {
        try (InputStream inputStream = new FileInputStream(file)) {
            return ocrParse(inputStream, language, dpi);
        } catch (IOException e) {
            return e.getMessage();
        }
    }


    public static String ocrParse(InputStream inputStream) {
        return ocrParse(inputStream, null, 144);
    }

    public static String ocrParse(InputStream inputStream, int dpi) {
        return ocrParse(inputStream, null, dpi);
    }


    public static String ocrParse(InputStream inputStream, String language) {
        return ocrParse(inputStream, language, 144);
    }

    public static String ocrParse(InputStream inputStream, String language, int dpi) {
        // Same fallback as ImageTools, so both tools default to the chi_sim instance.
        if (language == null || language.isBlank()) {
            language = "chi_sim";
        }
        StringBuilder strBuilder = new StringBuilder();
        // The whole stream is read into memory before parsing, and the document is closed after
        // the last page is recognized.
        try (PDDocument pdfDocument = Loader.loadPDF(inputStream.readAllBytes())) {
            PDFRenderer pdfRenderer = new PDFRenderer(pdfDocument);
            Tesseract tesseract = OcrFactory.createTesseract(language);
            // Renderer page indexes are 0-based and run over every page in order. Page texts are
            // appended with no separator between them.
            for (int i = 0; i < pdfDocument.getNumberOfPages(); i++) {
                // PDFBox scales by dpi/72. At 144 dpi, an A4 page of 595x842 points renders at
                // about 1190x1684 pixels.
                BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
                String ocrResult = tesseract.doOCR(bufferedImage);
                strBuilder.append(ocrResult);
            }
        } catch (IOException | TesseractException e) {
            // A failure on any page drops the text already collected and returns only the message.
            return e.getMessage();
        }
        return strBuilder.toString();
    }

    /**
     * 将PDF文件转换为长图并返回字节数组。
     * 
     * @param inputStream PDF文件的输入流。
     * @param dpi         图像的DPI（每英寸点数）。
     * @return 长图的字节数组。
     */
    public static byte[] pdfToImageByteArray(InputStream inputStream, int dpi) {
        // Every page image stays in memory until the canvas is composed, so memory grows with page
        // count and with the square of dpi.
        try (PDDocument pdfDocument = Loader.loadPDF(inputStream.readAllBytes())) {
            PDFRenderer pdfRenderer = new PDFRenderer(pdfDocument);

            int pageCount = pdfDocument.getNumberOfPages();
            int totalHeight = 0;
            int maxWidth = 0;
            BufferedImage[] pageImages = new BufferedImage[pageCount];

            // 渲染每一页为图像，并计算长图的总高度和最大宽度
            for (int page = 0; page < pageCount; page++) {
                pageImages[page] = pdfRenderer.renderImageWithDPI(page, dpi, ImageType.RGB);
                totalHeight += pageImages[page].getHeight();
                maxWidth = Math.max(maxWidth, pageImages[page].getWidth());
            }

            // 创建一个新的长图
            BufferedImage longImage = new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = longImage.createGraphics();
            // TYPE_INT_RGB pixels start black. The white fill makes narrower pages, drawn
            // left-aligned, leave white space on their right.
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, maxWidth, totalHeight);

            int currentY = 0;
            // 将每一页图像绘制到长图上
            for (BufferedImage pageImage : pageImages) {
                // For pages of 1190x1684 and 842x1190, the canvas is 1190x2874. The second page is
                // drawn at y = 1684.
                g2d.drawImage(pageImage, 0, currentY, null);
                currentY += pageImage.getHeight();
            }
            g2d.dispose();

            // 将长图转换为字节数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
            if (!writers.hasNext()) {
                throw new IllegalStateException("No PNG image writer found.");
            }

            // 使用ImageWriter将BufferedImage写入到ByteArrayOutputStream中
            ImageWriter writer = writers.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            writer.setOutput(new MemoryCacheImageOutputStream(baos));
            // Written with the writer's default parameters and with no metadata or thumbnails.
            writer.write(null, new IIOImage(longImage, null, null), param);
            writer.dispose();

            return baos.toByteArray();
        } catch (IOException e) {
            // 抛出运行时异常，表示转换过程中发生了错误
            throw new RuntimeException(e.getMessage());
        }
    }

}
