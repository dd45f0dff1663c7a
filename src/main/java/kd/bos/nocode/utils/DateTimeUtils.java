package kd.bos.nocode.utils;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading the date and date-time texts that users type: "2026-01-31", "2026/1/31", "20260131",
 * "2026-01-31 08:30[:15]", "2026-01-31T08:30:15", "20260131083015", "2026年1月31日", a month "2026-01" or a year
 * "2026". Times are read in the server's time zone.
 */
public final class DateTimeUtils {

    private static final Pattern DASHED = Pattern.compile(
        "(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");
    private static final Pattern COMPACT = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?:(\\d{2})(\\d{2})(\\d{2}))?");
    private static final Pattern MONTH = Pattern.compile("(\\d{4})[-/](\\d{1,2})");
    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    private DateTimeUtils() {
    }

    /**
     * The start of the period a date text names (a second, minute, day, month or year).
     *
     * @throws ParseException when the text is none of the forms above
     */
    public static Date loopParse(String text) throws java.text.ParseException {
        Period period = parse(text);
        if (period == null) {
            throw new java.text.ParseException("not a date: " + text, 0);
        }
        return Date.from(period.start.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** True for a text with a time of day ("2026-01-31 08:30"), false for a date, month or year. */
    public static boolean isLongDate(String text) {
        Period period = parse(text);
        return period != null && period.unit.compareTo(ChronoUnit.DAYS) < 0;
    }

    /**
     * The last moment of the period the text names: "2026-01-31" gives 2026-01-31 23:59:59.999999999,
     * "2026-02" the end of February, "2026" the end of the year. A text that does not parse gives
     * the end of the day of {@code date}.
     */
    public static LocalDateTime getMaxLocalDateTime(Date date, String text) {
        Period period = parse(text);
        if (period == null) {
            LocalDate day = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
            return day.plusDays(1).atStartOfDay().minusNanos(1);
        }
        return period.start.plus(1, period.unit).minusNanos(1);
    }

    /** The period a text names, or null. */
    private static Period parse(String text) {
        String s = text == null ? "" : text.trim().replaceAll("\\s+", " ").replaceAll("(\\d)[年月]", "$1-").replaceFirst("(\\d)日$", "$1");
        try {
            Matcher m = DASHED.matcher(s);
            if (!m.matches()) {
                m = COMPACT.matcher(s);
            }
            if (m.matches()) {
                LocalDate day = LocalDate.of(num(m, 1), num(m, 2), num(m, 3));
                if (m.group(4) == null) {
                    return new Period(day.atStartOfDay(), ChronoUnit.DAYS);
                }
                boolean seconds = m.group(6) != null;
                return new Period(day.atTime(num(m, 4), num(m, 5), seconds ? num(m, 6) : 0),
                    seconds ? ChronoUnit.SECONDS : ChronoUnit.MINUTES);
            }
            m = MONTH.matcher(s);
            if (m.matches()) {
                return new Period(LocalDate.of(num(m, 1), num(m, 2), 1).atStartOfDay(), ChronoUnit.MONTHS);
            }
            if (YEAR.matcher(s).matches()) {
                return new Period(LocalDate.of(Integer.parseInt(s), 1, 1).atStartOfDay(), ChronoUnit.YEARS);
            }
        } catch (DateTimeException e) {
            // a month, day or time out of range, e.g. 2026-02-30
        }
        return null;
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    private record Period(LocalDateTime start, ChronoUnit unit) {
    }

    /** A date-time as "yyyy-MM-dd HH:mm:ss" in the server's time zone. */
    public static String formatDateTime(Date date) {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .format(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }

    /** The start of the period a date text names, as {@link #loopParse}; a blank text gives the epoch. */
    public static Date parseDate(String text) {
        try {
            return text == null || text.trim().isEmpty() ? new Date(0) : loopParse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** As {@link #loopParse}, but null for a text that is not a date. */
    public static Date loopParseSilent(String text) {
        try {
            return text == null ? null : loopParse(text.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** True for a text that names a whole day, month or year, without a time of day. */
    public static boolean isShortDate(String text) {
        Period period = parse(text);
        return period != null && period.unit.compareTo(ChronoUnit.DAYS) >= 0;
    }

    /** The conditions that keep the field from {@code date} on, up to the end of the day it falls on. */
    public static java.util.List<kd.bos.orm.query.QFilter> getDateRangeQFilter(String field, Date date) {
        LocalDateTime end = getMaxLocalDateTime(date, null);
        return java.util.List.of(new kd.bos.orm.query.QFilter(field, ">=", date),
            new kd.bos.orm.query.QFilter(field, "<=", Date.from(end.atZone(ZoneId.systemDefault()).toInstant())));
    }

    /** The pattern of a date field's format type: "1" date and minutes, "2" date and seconds, else the date. */
    public static String getFormatString(String formatType) {
        if ("1".equals(formatType)) {
            return "yyyy-MM-dd HH:mm";
        }
        return "2".equals(formatType) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
    }
}
