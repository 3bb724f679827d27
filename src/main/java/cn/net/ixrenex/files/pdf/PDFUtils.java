package cn.net.ixrenex.files.pdf;

import cn.net.ixrenex.files.pdf.entity.KeyWordPosition;
import cn.net.ixrenex.files.pdf.entity.SignPosition;
import cn.net.ixrenex.files.pdf.search.PdfBoxKeyWordSearch;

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
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PDFUtils {


    /**
     * 读取指定PDF文件，搜索每一页是否含有指定内容，如果含有，返回文件指定关键字所在位置
     * @param pdfFilePath 指定PDF文件路径
     * @param keyword 指定关键字
     * @return List<KeyWordPosition>
     * @throws IOException
     */
    public static List<KeyWordPosition> searchKeywordPositions(String pdfFilePath, String keyword) throws IOException {
        // 读取PDF文件
        File pdfFile = new File(pdfFilePath);
        try (PDDocument pdDocument = Loader.loadPDF(pdfFile)) {
            return searchKeywordPositions(pdDocument, keyword);
        }
    }

    /**
     * 读取指定PDF文件，搜索每一页是否含有指定内容，如果含有，返回文件指定关键字所在位置
     * @param pdfFile 指定PDF文件
     * @param keyword 指定关键字
     * @return List<KeyWordPosition>
     * @throws IOException
     */
    public static List<KeyWordPosition> searchKeywordPositions(File pdfFile, String keyword) throws IOException {
        // 读取PDF文件
        try (PDDocument pdDocument = Loader.loadPDF(pdfFile)) {
            return searchKeywordPositions(pdDocument, keyword);
        }
    }

    /**
     * 读取指定PDF文件，搜索每一页是否含有指定内容，如果含有，返回文件指定关键字所在位置
     * @param document 指定PDF文件
     * @param keyword 指定关键字
     * @return List<KeyWordPosition>
     * @throws IOException
     */
    public static List<KeyWordPosition> searchKeywordPositions(PDDocument document, String keyword) throws IOException {
        // 存储关键词的位置信息
        List<KeyWordPosition> keyWordPositions = new ArrayList<>();
        // 获取文件总页数
        int totalPages = document.getNumberOfPages();
        // Page numbers are 1-based here and are passed on unchanged to the per-page search.
        for (int pageNum = 1; pageNum <= totalPages; pageNum++) {
            List<KeyWordPosition> pageKeyWordPosition = searchKeywordPositions(document, keyword, pageNum);
            keyWordPositions.addAll(pageKeyWordPosition);
        }
        // 返回关键词的位置信息
        return keyWordPositions;
    }

    /**
     * 读取指定PDF指定页信息，如果含有指定内容，返回文件指定关键字所在位置
     * @param document PDF文件信息
     * @param keyword 指定关键字
     * @param pageNum 指定关键字所在页，从1开始
     * @return List<KeyWordPosition>
     * @throws IOException
     */
    public static List<KeyWordPosition> searchKeywordPositions(PDDocument document, String keyword, int pageNum) throws IOException {
        StringBuffer keywordSb = new StringBuffer(keyword);
        PdfBoxKeyWordSearch pdfBoxKeyWordSearch = new PdfBoxKeyWordSearch(document, keywordSb, pageNum);
        return pdfBoxKeyWordSearch.getKeywordPositionList();
    }


    /**
     * 根据PDF文件的位置信息，在PDF文件上贴图
     * @param document PDF文件
     * @param signPositions 贴图位置信息，包含页数
     * @param signImage 需要贴图的图片
     * @return 贴图后的PDF文件
     * @throws IOException
     */
    public static byte[] signPdf(PDDocument document, List<SignPosition> signPositions, File signImage) throws IOException {
        // 遍历 SignPosition 列表，将印章信息叠加到 PDF 文件上
        for (SignPosition signPosition : signPositions) {
            // 获取页号
            int pageNum = signPosition.getPageNum();
            // 获取指定页
            PDPage page = document.getPage(pageNum - 1);
            // 创建 PDImageXObject 对象，表示印章图片
            PDImageXObject stampImage = PDImageXObject.createFromFileByContent(signImage, document);
            // 创建 PDPageContentStream 对象，用于在页面上绘制图像，并在完成后关闭流
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                // 使用 PDPageContentStream 对象在页面上绘制印章图像，并根据 SignPosition 对象中的位置信息来确定印章的位置和大小
                contentStream.drawImage(stampImage, signPosition.getRealX(), signPosition.getRealY(), signPosition.getWidth(), signPosition.getHeight());
            }
        }
        // 创建一个字节输出流
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 将PDF文档保存到字节数组中
        document.save(outputStream);
        // 返回字节数组
        return outputStream.toByteArray();
    }

    /**
     *  根据要拆分的行列，拆分成N个图片
     *  没有特别要求，传picLens = null即可
     * @param image 需要拆分的图片
     * @param cols  列数
     * @param rows  行数
     * @param picLens   数组，分别为第一张图片的宽、其他图片的宽、其他图片的高，一般用于需要奇数比例拆分的情况
     * @param isAverage 是否平均拆分
     * @return byte[][] 拆分后按照从左到右、从上到下排列的图片数组
     * @throws IOException
     */
    public static byte[][] splitPic(BufferedImage image, int cols, int rows, boolean isAverage, int[] picLens) throws IOException {
        // An array that is not exactly three long is ignored and replaced by the computed
        // strategy.
        if (picLens == null || picLens.length != 3) {
            picLens = splitStrategy(image.getWidth(), image.getHeight(), cols, rows, isAverage);
        }
        // 第一张图片的宽、其他图片的宽、其他图片的高、
        int firstWidth = picLens[0], chunkWidth = picLens[1], chunkHeight = picLens[2];
        // 用于从左到右、从上到下的图片数组
        int count = 0, chunks = rows * cols;
        // Tiles are filled row by row, left to right, and the returned byte arrays keep that
        // order.
        BufferedImage[] imgs = new BufferedImage[chunks];
        int indexX1 = 0, indexX2 = 0, indexY1 = 0, indexY2 = chunkHeight;
        // 遍历拆分数组
        for (int y = 0; y < rows; y++) {
            for (int i = 0; i < cols; i++) {
                // 如果是第一列
                if (i == 0) {
                    indexX2 = firstWidth;
                    imgs[count++] = getImage(indexX1, firstWidth, indexY1, indexY2, image);
                } else {
                    // 第二列的起始横坐标和第一列的结束横坐标是一样的
                    indexX1 = indexX2;
                    // Later columns start where the previous one ended, so the tiles of a row
                    // never overlap or leave gaps.
                    indexX2 += chunkWidth;
                    imgs[count++] = getImage(indexX1, indexX2, indexY1, indexY2, image);
                }
            }
            // 每行结束后， 横坐标回到起点，纵坐标下移一行
            indexX1 = 0;
            // Rows are stacked back to back at chunkHeight each. Any remainder of height / rows is
            // never copied; for example, height 101 and rows 2 drop the bottom pixel row.
            indexY1 = indexY2;
            indexY2 += chunkHeight;
        }

        // 加入缓存并写出
        byte[][] arrays = new byte[imgs.length][];
        for (int i = 0; i < imgs.length; i++) {
            try (ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream()) {
                // 写入流中
                ImageIO.write(imgs[i], "png", byteOutputStream);
                // 转换成字节
                byte[] bytes = byteOutputStream.toByteArray();
                arrays[i] = bytes;
            }
        }
        return arrays;
    }

    /**
     * 根据要拆分的行列，计算各块的大小
     * @param width 原图片宽
     * @param height 原图片高
     * @param cols 需要拆分的列数
     * @param rows 需要拆分的行数
     * @param isAverage 是否平均拆分
     * @return 数组，分别为第一块的宽、其他块的宽、块的高
     */
    public static int[] splitStrategy(int width, int height, int cols, int rows, boolean isAverage) {
        // A rows or cols value of zero reaches an integer division and throws ArithmeticException.
        int[] lens = new int[3];
        // With more columns than pixels of width, every column is 1 pixel wide.
        if (width < cols) {
            lens[0] = 1;
            lens[1] = 1;
            lens[2] = height;
            return lens;
        }
        // In uneven mode, each later column shares (100 - ratio)% of the width and the first
        // column takes the rest. For example, width 1000, cols 4, ratio 40 gives 1000*60/100/4 =
        // 150 per later column and 1000 - 450 = 550 for the first. This mode applies only when
        // cols > 2; otherwise the split falls through to the even one.
        if (cols > 2 && !isAverage) {
            int ratio;
            if (cols <= 5) {
                ratio = 40;
            } else if (cols <= 11) {
                ratio = 30;
            } else if (cols <= 31) {
                ratio = 20;
            } else {
                ratio = 15;
            }
            lens[1] = width * (100 - ratio) / 100 / cols;
            // This keeps later columns at least 1 px wide when the width is small compared with
            // cols.
            if (lens[1] <= 0) {
                lens[1] = 1;
            }
            lens[2] = height / rows;
            lens[0] = width - lens[1] * (cols - 1);
            return lens;
        }
        // In the even split, the first column absorbs the integer remainder. For example, width
        // 1003 and cols 4 give three columns of 250 and a first column of 253, so the columns
        // always sum to the full width.
        lens[1] = width / cols;
        lens[2] = height / rows;
        lens[0] = width - lens[1] * (cols - 1);
        return lens;
    }


    /**
     * 根据原图片获取拆分后的图片
     * @param indexX1 第一个点的横坐标
     * @param indexX2 第二个点的横坐标
     * @param indexY1 第一个点的纵坐标
     * @param indexY2 第二个点的纵坐标
     * @param image 原图片
     * @return 拆分后的图片
     */
    private static BufferedImage getImage(int indexX1, int indexX2, int indexY1, int indexY2, BufferedImage image) {
        // 该块图片的宽高
        int chunkWidth = indexX2 - indexX1, chunkHeight = indexY2 - indexY1;
        // TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so custom-typed
        // sources are copied into ARGB tiles.
        int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
        BufferedImage chunkImage = new BufferedImage(chunkWidth, chunkHeight, type);
        // 开始截取
        Graphics2D gr = chunkImage.createGraphics();
        // The destination and source rectangles have the same size, so the region is copied at 1:1
        // scale without resampling.
        gr.drawImage(image, 0, 0, chunkWidth, chunkHeight, indexX1, indexY1, indexX2, indexY2, null);
        gr.dispose();
        return chunkImage;
    }


}
