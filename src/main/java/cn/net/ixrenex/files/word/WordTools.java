/*
 * Converts a Word file into the bytes of a PDF, or of a .docx, by having an office application
 * write the result to a temporary file and then reading that file back into memory. wordToPdf
 * chooses the route by operating system: on Windows it drives Word through COM, on macOS it
 * throws, and elsewhere it uses a local office installation through JODConverter, as docToDocx
 * also does. Each route starts its engine on every call and shuts it down in a finally block, so
 * no state is shared between calls. The COM route must call InitSTA before creating the Word
 * object, and must call Release after Quit.
 */
package cn.net.ixrenex.files.word;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.jodconverter.core.DocumentConverter;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.core.util.OSUtils;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.LocalOfficeManager;
import org.jodconverter.local.office.LocalOfficeUtils;

public class WordTools {

    /**
     * Returns the converted PDF as a byte array. IOException and OfficeException from the
     * conversion routes come out wrapped in a RuntimeException, and macOS gets a RuntimeException
     * before any conversion is tried.
     */
    public static byte[] wordToPdf(File sourceFile) {
        if (OSUtils.IS_OS_WINDOWS){
            return wordToPdf_windows(sourceFile);
        }else if(OSUtils.IS_OS_MAC) {
            throw new RuntimeException("MAC OS is not supported");
        }else {
            return wordToPdf_linux(sourceFile);
        }
    }

    private static byte[] wordToPdf_windows(File sourceFile) {
        // Declared outside the try so that the finally block can quit Word. It stays null if
        // temp-file creation fails before Word is created, and then Quit is skipped.
        ActiveXComponent word = null;
        try {
            // 先构造一个临时文件
            File pdfTempFile = File.createTempFile(UUID.randomUUID().toString(), ".pdf");

            // 初始化COM环境
            ComThread.InitSTA();
            // 启动Word应用程序对象
            word = new ActiveXComponent("Word.Application");
            // 设置Word应用程序不可见
            word.setProperty("Visible", new Variant(false));

            Dispatch documents = word.getProperty("Documents").toDispatch(); // 获取Documents对象
            Dispatch document = Dispatch.call(documents,
                    "Open", new Object[] { sourceFile.getAbsolutePath(), false, true }).toDispatch();
            // 将Word文档另存为PDF格式
            Dispatch.call(document, "SaveAs", new Object[] { pdfTempFile.getAbsolutePath(), new Variant(17) });
            // 关闭原始的Word文档
            Dispatch.call(document, "Close", new Object[] { false });

            var pdfBytes = new ByteArrayOutputStream();

            try (FileInputStream fis = new FileInputStream(pdfTempFile);) {

                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies the PDF in chunks of up to 1024 bytes until read returns -1 at end of
                // file, so a zero-length file gives an empty array.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    pdfBytes.write(buffer, 0, bytesRead);
                }
            }

            // 清理临时文件
            if (pdfTempFile.exists()) {
                pdfTempFile.delete();
            }

            return pdfBytes.toByteArray();
        }catch (IOException e) {
            throw new RuntimeException(e);
        }finally {
            // 关闭Word应用程序
            if (word != null) {
                // Runs even when the conversion failed, so the hidden Word instance is shut down.
                // It comes before ComThread.Release because Word is a COM object on this thread.
                word.invoke("Quit", new Variant[] {});
            }
            // 释放COM环境
            ComThread.Release();
        }
    }

    private static byte[] wordToPdf_linux(File sourceFile) {
        File officeHome = LocalOfficeUtils.getDefaultOfficeHome();
        // A new manager is built and started on every call, so each conversion pays the full
        // office start-up and shutdown cost.
        LocalOfficeManager officeManager = LocalOfficeManager.builder().officeHome(officeHome).install().build();

        try  {
            File pdfTempFile = File.createTempFile(UUID.randomUUID().toString(), ".pdf");
            // The manager must be running before the converter built on it executes a conversion.
            officeManager.start();
            DocumentConverter converter = LocalConverter.builder().officeManager(officeManager).build();

            // No output format is set explicitly, so the .pdf suffix of the temp file decides the
            // target format.
            converter.convert(sourceFile).to(pdfTempFile).execute();

            byte[] pdfBytes;
            try (FileInputStream fis = new FileInputStream(pdfTempFile)) {
                pdfBytes = fis.readAllBytes();
            }

            // 清理临时文件
            if (pdfTempFile.exists()) {
                pdfTempFile.delete();
            }
            return pdfBytes;
        }catch (IOException | OfficeException e ) {
            throw new RuntimeException(e);
        }finally {
            try {
                // A failure to stop is rethrown here and replaces any exception already leaving
                // the try block, whereas docToDocx only prints such a failure.
                officeManager.stop(); // 停止 LibreOffice 服务
            } catch (OfficeException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Follows the same start, convert, read and stop sequence as the non-Windows PDF route, but
     * the .docx suffix of the temp file selects the output format.
     */
    public static byte[] docToDocx(File sourceFile) {
        // 初始化 LibreOffice 服务
        File officeHome = LocalOfficeUtils.getDefaultOfficeHome();
        LocalOfficeManager officeManager = LocalOfficeManager.builder().officeHome(officeHome).install().build();

        try{

            // 构造临时输出文件
            File docxTempFile = File.createTempFile(UUID.randomUUID().toString(), ".docx");

            // 启动 LibreOffice 服务
            officeManager.start();

            // 使用 LibreOffice 启动转换
            DocumentConverter converter = LocalConverter.builder().officeManager(officeManager).build();
            converter.convert(sourceFile).to(docxTempFile).execute();

            byte[] docxBytes;
            try (FileInputStream fis = new FileInputStream(docxTempFile)) {
                docxBytes = fis.readAllBytes();
            }

            // 清理临时文件
            if (docxTempFile.exists()) {
                docxTempFile.delete();
            }
            return docxBytes;
        } catch (OfficeException | IOException e) {
            throw new RuntimeException(e);
        }finally {
            // 停止 LibreOffice 服务
            try {
                officeManager.stop();
            } catch (OfficeException e) {
                System.err.println("停止 LibreOffice 服务失败：" + e.getMessage());
            }
        }
    }
}
