/*
 * Checks date formatting and parsing: a pattern with text is used as given, a blank or null
 * pattern falls back to a default, and text that does not match the pattern parses to null.
 */
package cn.net.ixrenex.files.excel.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateToolsTest {

    @Test
    void formatsWithAPatternOrTheDefault() {
        LocalDateTime time = LocalDateTime.of(2024, 3, 5, 8, 30, 15);
        // Built in the system zone so the formatted wall-clock time matches the one given.
        Date date = Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
        assertEquals("2024/03/05", DateTools.format(date, "yyyy/MM/dd"));
        // A blank pattern counts as none; Date and LocalDateTime share a date-and-time default,
        // while LocalDate defaults to the date alone.
        assertEquals("2024-03-05 08:30:15", DateTools.format(date, " "));
        assertEquals("05.03.2024", DateTools.format(time.toLocalDate(), "dd.MM.yyyy"));
        assertEquals("2024-03-05", DateTools.format(time.toLocalDate(), null));
        assertEquals("08:30", DateTools.format(time, "HH:mm"));
        assertEquals("2024-03-05 08:30:15", DateTools.format(time, ""));
        // With only a pattern given, the current date is formatted.
        assertEquals(LocalDate.now().toString(), DateTools.format("yyyy-MM-dd"));
    }

    @Test
    void parsesMatchingTextAndGivesNullOtherwise() {
        Date date = DateTools.parseDate("2024-03-05", "yyyy-MM-dd");
        assertEquals(LocalDate.of(2024, 3, 5), date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        assertNull(DateTools.parseDate("March", "yyyy-MM-dd"));
    }
}
