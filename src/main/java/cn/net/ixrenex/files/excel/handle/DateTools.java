/*
 * Formats dates with a caller pattern, falling back to a default when the pattern is null or
 * blank, and parses text back to Date. The java.time overloads use DateTimeFormatter. The Date
 * overloads build a fresh SimpleDateFormat on each call, since that class is not thread-safe.
 */
package cn.net.ixrenex.files.excel.handle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期工具
 *
 */
public class DateTools {

    /**
     * Formats today's date from the system clock; a pattern with time fields such as HH throws,
     * since LocalDate has none.
     */
    public static String format(String formatStr) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(formatStr);
        return dtf.format(LocalDate.now());
    }

    public static String format(LocalDate localDate, String formatStr) {
        if (formatStr == null || formatStr.isBlank()) {
            // LocalDate 不含时间字段，默认格式只能使用日期部分
            formatStr = "yyyy-MM-dd";
        }
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(formatStr);
        return dtf.format(localDate);
    }

    public static String format(LocalDateTime localDateTime, String formatStr) {
        if (formatStr == null || formatStr.isBlank()) {
            formatStr = "yyyy-MM-dd HH:mm:ss";
        }
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(formatStr);
        return dtf.format(localDateTime);
    }

    public static String format(Date date, String formatStr) {
        if (formatStr == null || formatStr.isBlank()) {
            formatStr = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat dtf = new SimpleDateFormat(formatStr);
        return dtf.format(date);
    }

    /**
     * There is no default pattern here, and unparseable text yields null instead of an exception;
     * SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year.
     */
    public static Date parseDate(String dateStr, String formatStr) {
        SimpleDateFormat dtf = new SimpleDateFormat(formatStr);
        try {
            return dtf.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }
}
