/*
 * Finds keyword positions in PDF pages, stamps an image at given positions, and applies a paging
 * seal that cuts one image into vertical strips, one per page. Keyword search walks pages 1 to n
 * through PdfBoxKeyWordSearch and merges the results in page order. Both signing paths draw onto
 * the loaded document and return the saved bytes. splitStrategy sizes the strips for both the
 * source image and the target seal, and splitPic cuts the image before LangePDFBoxPageUtils places
 * each strip. File overloads load and close the document themselves; PDDocument overloads leave
 * closing to the caller.
 */
package cn.net.ixrenex.files.pdf;

import cn.net.ixrenex.files.pdf.entity.KeyWordPosition;
import cn.net.ixrenex.files.pdf.entity.SealSize;
import cn.net.ixrenex.files.pdf.entity.SignPosition;
import cn.net.ixrenex.files.pdf.search.PdfBoxKeyWordSearch;
import cn.net.ixrenex.files.pdf.split.LangePDFBoxPageUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * PDF 工具类
 * 提供PDF处理相关的工具方法，包括关键词搜索、签章、图像分割等功能
 * 支持从文件或PDF文档对象进行处理
 */
public class PdfTools {

    /**
     * 在PDF文件中搜索关键词位置
     *
     * @param pdfFilePath PDF文件路径
     * @param keyword     要搜索的关键词
     * @return 关键词位置信息列表
     * @throws IOException 文件读取异常
     */
    public static List<KeyWordPosition> searchKeywordPositions(String pdfFilePath, String keyword) throws IOException {
        File pdfFile = new File(pdfFilePath);
        try (PDDocument pdDocument = Loader.loadPDF(pdfFile)) {
            return searchKeywordPositions(pdDocument, keyword);
        }
    }

    /**
     * 在PDF文件中搜索关键词位置
     *
     * @param pdfFile PDF文件对象
     * @param keyword 要搜索的关键词
     * @return 关键词位置信息列表
     * @throws IOException 文件读取异常
     */
    public static List<KeyWordPosition> searchKeywordPositions(File pdfFile, String keyword) throws IOException {
        try (PDDocument pdDocument = Loader.loadPDF(pdfFile)) {
            return searchKeywordPositions(pdDocument, keyword);
        }
    }

    /**
     * 在PDF文档中搜索关键词位置
     *
     * @param document PDF文档对象
     * @param keyword  要搜索的关键词
     * @return 关键词位置信息列表
     * @throws IOException 文件读取异常
     */
    public static List<KeyWordPosition> searchKeywordPositions(PDDocument document, String keyword) throws IOException {
        List<KeyWordPosition> keyWordPositions = new ArrayList<>();
        int totalPages = document.getNumberOfPages();
        // Page numbers here are 1-based, matching the three-argument overload.
        for (int pageNum = 1; pageNum <= totalPages; pageNum++) {
            List<KeyWordPosition> pageKeyWordPosition = searchKeywordPositions(document, keyword, pageNum);
            keyWordPositions.addAll(pageKeyWordPosition);
        }
        return keyWordPositions;
    }

    /**
     * 在PDF文档中搜索关键词位置
     *
     * @param document PDF文档对象
     * @param keyword  要搜索的关键词
     * @param pageNum  要搜索的页码
     * @return 关键词位置信息列表
     * @throws IOException 文件读取异常
     */
    public static List<KeyWordPosition> searchKeywordPositions(PDDocument document, String keyword, int pageNum) throws IOException {
        StringBuffer keywordSb = new StringBuffer(keyword);
        PdfBoxKeyWordSearch pdfBoxKeyWordSearch = new PdfBoxKeyWordSearch(document, keywordSb, pageNum);
        return pdfBoxKeyWordSearch.getKeywordPositionList();
    }

    public static byte[] signPdf(PDDocument document, List<SignPosition> signPositions, File signImage) throws IOException {
        for (SignPosition signPosition : signPositions) {
            int pageNum = signPosition.getPageNum();
            // SignPosition page numbers are 1-based.
            PDPage page = document.getPage(pageNum - 1); // 页面索引从0开始
            // A separate image object is created from the file for each position, with the format
            // detected from the file's content.
            PDImageXObject stampImage = PDImageXObject.createFromFileByContent(signImage, document);

            // 将图章绘制到PDF页面上
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                // The image is scaled to the given width and height at that point in PDF user
                // space, where the origin is the page's bottom-left.
                contentStream.drawImage(stampImage, signPosition.getRealX(), signPosition.getRealY(), signPosition.getWidth(), signPosition.getHeight());
            }
        }
        // 将修改后的PDF文档保存到ByteArrayOutputStream中
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The modified document is written out in full; the caller still owns and must close the
        // passed document.
        document.save(outputStream);
        return outputStream.toByteArray();
    }

    public static byte[] signPdf(File pdfFile, List<SignPosition> signPositions, File signImage) throws IOException {
        try (PDDocument pdDocument = Loader.loadPDF(pdfFile)) {
            return signPdf(pdDocument, signPositions, signImage);
        }
    }

    public static byte[][] splitPic(BufferedImage image, int splitNum, boolean isAverage, int[] picLens) throws IOException {
        // picLens holds {first strip width, width of every other strip, strip height}. Any array
        // not of length 3 is replaced by splitStrategy's result.
        if (picLens == null || picLens.length != 3) {
            picLens = splitStrategy(image.getWidth(), image.getHeight(), splitNum, isAverage);
        }
        int firstWidth = picLens[0];
        int chunkWidth = picLens[1];
        int chunkHeight = picLens[2];
        int count = 0;
        BufferedImage[] imgs = new BufferedImage[splitNum];
        int indexX1 = 0;
        int indexX2 = 0;
        int indexY1 = 0;
        int indexY2 = 0;
        // The first strip spans x from 0 to firstWidth. Each later strip starts where the previous
        // one ended and is chunkWidth wide. indexY2 is set on the first pass and reused, so every
        // strip has the full chunkHeight. With lens {55,15,h} and 4 strips, the spans are 0-55,
        // 55-70, 70-85 and 85-100.
        for (int i = 0; i < splitNum; i++) {
            if (i == 0) {
                indexX2 = firstWidth;
                indexY2 = chunkHeight;
                imgs[count++] = getImage(indexX1, firstWidth, indexY1, chunkHeight, image);
            } else {
                indexX1 = indexX2;
                indexX2 += chunkWidth;
                imgs[count++] = getImage(indexX1, indexX2, indexY1, indexY2, image);
            }
        }
        byte[][] arrays = new byte[imgs.length][];
        for (int i = 0; i < imgs.length; i++) {
            try (ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();) {
                // Each strip is encoded as a separate PNG, in the same order as the pages it will
                // go on.
                ImageIO.write(imgs[i], "png", byteOutputStream);
                arrays[i] = byteOutputStream.toByteArray();
            }
        }
        return arrays;
    }

    public static int[] splitStrategy(int width, int height, int splitNum, boolean isAverage) {
        int[] lens = new int[3];
        // When there are more strips than pixels of width, every strip is 1 pixel wide.
        if (width < splitNum) {
            lens[0] = 1;
            lens[1] = 1;
            lens[2] = height;
            return lens;
        }
        // Two or fewer strips, or isAverage, use the even split. For width 101 and 2 strips, that
        // gives {51,50,101...}: the first strip absorbs the remainder.
        if (splitNum > 2 && !isAverage) {
            int ratio;
            if (splitNum <= 5) {
                ratio = 40;
            } else if (splitNum <= 11) {
                ratio = 30;
            } else if (splitNum <= 31) {
                ratio = 20;
            } else {
                ratio = 15;
            }
            // Later strips share (100 - ratio)% of the width, and the first strip keeps the rest.
            // For width 100 and 4 strips, ratio is 40, so lens[1] = 100*60/100/4 = 15 and lens[0]
            // = 100 - 45 = 55.
            lens[1] = width * (100 - ratio) / 100 / splitNum;
            // Integer division can yield 0 for narrow images with many strips. It is raised to 1
            // so every strip has some width.
            if (lens[1] <= 0) {
                lens[1] = 1;
            }
            lens[2] = height;
            lens[0] = width - (lens[1] * (splitNum - 1));
            return lens;
        } else {
            lens[1] = width / splitNum;
            lens[2] = height;
            lens[0] = width - (lens[1] * (splitNum - 1));
            return lens;
        }
    }

    private static BufferedImage getImage(int indexX1, int indexX2, int indexY1, int indexY2, BufferedImage image) {
        int chunkWidth = indexX2 - indexX1;
        int chunkHeight = indexY2 - indexY1;
        // The BufferedImage constructor rejects TYPE_CUSTOM, so such images are copied into ARGB.
        // Other images keep their own type.
        int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
        BufferedImage chunkImage = new BufferedImage(chunkWidth, chunkHeight, type);
        Graphics2D gr = chunkImage.createGraphics();
        // The source rectangle and the destination have the same size, so the strip is copied
        // without scaling.
        gr.drawImage(image, 0, 0, chunkWidth, chunkHeight, indexX1, indexY1, indexX2, indexY2, null);
        gr.dispose();
        return chunkImage;
    }

    public static byte[] signPagingSeal(PDDocument pdfDocument, File signImage, SealSize sealsize, boolean isAverage) throws IOException {
        PDPageTree pdPages = pdfDocument.getPages();
        int pagesCount = pdPages.getCount();
        BufferedImage image = ImageIO.read(signImage);
        // Source strip widths come from the seal image's pixel width, with one strip per page.
        int[] picLens = splitStrategy(image.getWidth(), image.getHeight(), pagesCount, isAverage);
        int firstWidth = picLens[0];
        byte[][] picsSourcesData = splitPic(image, pagesCount, isAverage, picLens);
        // The same strategy on the target seal size sets the placed width of the later strips. The
        // first width is then rescaled from the source, keeping its proportion of the whole. For
        // an image 100 px wide, a seal 50 wide and 4 pages without isAverage, the target is
        // {29,7,...}. The first entry then becomes 55*50/100 = 27.
        int[] picTargetLens = splitStrategy(sealsize.getWidth(), sealsize.getHeight(), pagesCount, isAverage);
        picTargetLens[0] = firstWidth * sealsize.getWidth() / image.getWidth();
        // Keeps the first target strip at least 1 unit wide when rescaling rounds it down to zero.
        picTargetLens[0] = picTargetLens[0] > 0 ? picTargetLens[0] : 1;
        // Stops at whichever is fewer, pages or image pixel columns. When the image is narrower
        // than the page count, the extra pages get no strip.
        for (int i = 0; i < pdPages.getCount() && i < image.getWidth(); i++) {
            if (i < picsSourcesData.length) {
                // Page index i is 0-based, and picTargetLens gives the placed size of each strip.
                LangePDFBoxPageUtils.pageInsertSplitImage(picsSourcesData[i], pdfDocument, i, picTargetLens);
            }
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Saves the whole document with every strip added; the passed document is not closed here.
        pdfDocument.save(outputStream);
        return outputStream.toByteArray();
    }

    public static byte[] signPagingSeal(File pdfFile, File signImage, SealSize sealsize, boolean isAverage) throws IOException {
        try (PDDocument pdDocument = Loader.loadPDF(pdfFile)) {
            return signPagingSeal(pdDocument, signImage, sealsize, isAverage);
        }
    }
}
