/*
 * Public entry points for Excel work: readExcel and writeExcel forward to the protected statics
 * inherited from ExcelAbstractHandle, and xlsToXlsx turns a workbook into .xlsx bytes through a
 * local office installation driven by JODConverter. Each xlsToXlsx call builds and starts its own
 * office process, converts into a temp file, reads that file back and stops the process in
 * finally.
 */
package cn.net.ixrenex.files.excel;

import cn.net.ixrenex.files.excel.handle.ExcelAbstractHandle;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.jodconverter.core.DocumentConverter;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.LocalOfficeManager;
import org.jodconverter.local.office.LocalOfficeUtils;

public class ExcelTools extends ExcelAbstractHandle {
    /**
     * 解析Excel数据
     */
    public static JSONArray readExcel(File file) {
        try {
            // A FileNotFoundException is rethrown unchecked; the opened stream is handed on and
            // not closed in this method.
            InputStream inputStream = new FileInputStream(file);
            return ExcelAbstractHandle.readExcel(inputStream);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] writeExcel(JSONObject template, JSONArray dataArray) {
        return ExcelAbstractHandle.writeExcel(template, dataArray);
    }

    public static JSONArray readExcel(InputStream inputStream) {
        return ExcelAbstractHandle.readExcel(inputStream);
    }

    public static byte[] xlsToXlsx(File sourceFile) {
        // 自动查找默认的 LibreOffice Home
        File officeHome = LocalOfficeUtils.getDefaultOfficeHome();

        LocalOfficeManager officeManager = LocalOfficeManager.builder()
                .officeHome(officeHome)
                .install()
                .build();

        try {
            // The random UUID prefix keeps concurrent conversions apart, and the .xlsx suffix is
            // what tells JODConverter the target format.
            File xlsxTempFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            // 启动 office 进程
            officeManager.start();
            // 使用默认配置创建转换器
            DocumentConverter converter = LocalConverter.builder()
                    .officeManager(officeManager)
                    .build();
            // Conversion needs the manager started first; execute blocks until the output file is
            // written.
            converter.convert(sourceFile).to(xlsxTempFile).execute();
            byte[] bytes;
            try (FileInputStream fis = new FileInputStream(xlsxTempFile)) {
                bytes = fis.readAllBytes();
            }
            if (xlsxTempFile.exists()) {
                // The temp file is deleted only after its bytes are in memory.
                xlsxTempFile.delete();
            }
            return bytes;
        } catch (OfficeException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            // 始终停止 office 进程
            if (officeManager.isRunning()) {
                try {
                    officeManager.stop();
                } catch (OfficeException e) {
                    // A failed stop is only logged, so it neither hides the returned bytes nor
                    // replaces an exception already thrown.
                    System.err.println("停止LibreOffice进程失败：" + e.getMessage());
                }
            }
        }
    }
}
