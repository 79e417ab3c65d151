/*
 * Pairs a UTC instant in milliseconds with a text form in the compact yyyyMMdd'T'HHmmss style,
 * which may carry a fraction. Text input is parsed in UTC and kept verbatim for toString, while
 * numeric or Date input is formatted with a six-digit fraction. Other methods truncate the instant
 * to its hour, day or month in UTC, or print it in UTC or in the JVM default zone.
 */
package com.pelrafen.an.model.axxonnext;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateParser;
import org.apache.commons.lang3.time.DatePrinter;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;

public class AxxonNextDateTime {

    public static String regexpPattern = "\\d+T\\d+[\\.\\d+]+";

    private static TimeZone utc = TimeZone.getTimeZone("UTC");
    /**
     * Parsing and the server printer both work in UTC without a fraction; the string constructor
     * handles the fraction by hand.
     */
    private static final DateParser format = FastDateFormat.getInstance(
            "yyyyMMdd'T'HHmmss", utc, Locale.US
    );
    private static final DatePrinter formatServerDateTime = FastDateFormat.getInstance(
            "yyyyMMdd'T'HHmmss", utc, Locale.US
    );
    /**
     * Prints the milliseconds followed by three literal zeros, so 250 ms becomes .250000.
     */
    private static final FastDateFormat formatX = FastDateFormat.getInstance(
            "yyyyMMdd'T'HHmmss.SSS000", utc, Locale.US
    );
    /**
     * The local printers capture the default zone when the class loads, so later changes to the
     * default zone do not affect them.
     */
    private static final DatePrinter formatLocalTime = FastDateFormat.getInstance(
            "HH:mm", TimeZone.getDefault(), Locale.US
    );
    private static final DatePrinter formatLocalDate = FastDateFormat.getInstance(
            "yyyy-MM-dd", TimeZone.getDefault(), Locale.US
    );
    private static final DatePrinter formatLocalTimeSec = FastDateFormat.getInstance(
            "ss", TimeZone.getDefault(), Locale.US
    );
    private static final DatePrinter formatLocalTimeWithSec = FastDateFormat.getInstance(
            "HH:mm.ss", TimeZone.getDefault(), Locale.US
    );
    private static final DatePrinter formatLocalDateTime = FastDateFormat.getInstance(
            "yyyy-MM-dd HH:mm.ss", TimeZone.getDefault(), Locale.US
    );

    public static AxxonNextDateTime from(long timeStampUtc) {
        return new AxxonNextDateTime(timeStampUtc);
    }

    public static AxxonNextDateTime nowUtc() {
        DateTime dateTime = DateTime.now(utc);
        return new AxxonNextDateTime(dateTime.getMilliseconds(utc));
    }

    private String dateString;
    private long dateUtc;

    /**
     * Keeps the input text as the string form. With exactly one dot, the part after it is read as
     * a decimal fraction of a second: a fraction of 250 adds (long)(1000 * 0.250) = 250 ms. Longer
     * fractions such as 123456 are cut to 123 by the cast.
     */
    public AxxonNextDateTime(@NotNull String dateString) throws ParseException {
        this.dateString = dateString;
        String[] array = dateString.split(Pattern.quote("."));
        if (array.length == 2) {
            dateUtc = format.parse(array[0]).getTime() + (long) (1e3f * Float.parseFloat("0." + array[1]));
        } else {
            // Text with no dot, or with more than one, goes whole to the parser.
            dateUtc = format.parse(dateString).getTime();
        }
    }

    public AxxonNextDateTime(@NotNull final Date date) {
        dateUtc = date.getTime();
        dateString = formatX.format(new Date(dateUtc));
    }

    public AxxonNextDateTime(long dateUtc) {
        this.dateUtc = dateUtc;
        dateString = formatX.format(new Date(this.dateUtc));
    }

    public long getDateUtc() {
        return dateUtc;
    }

    /**
     * Static fields initialize in text order, so these two constants must stay below formatX,
     * which their constructor uses.
     */
    public static AxxonNextDateTime DistantPast = new AxxonNextDateTime(
            DateTime.forDateOnly(2000, 1, 1).getMilliseconds(utc)
    );
    /**
     * Casting to long before multiplying keeps 2147483647 * 1000 = 2147483647000 from overflowing
     * int arithmetic.
     */
    public static AxxonNextDateTime DistantFuture = new AxxonNextDateTime(
            ((long) Integer.MAX_VALUE) * 1000  // <= TODO: 2038 year problem
    );

    /**
     * Adds the current UTC hour to the start of the day, so 13:47:10.500 becomes 13:00:00.000 of
     * the same day.
     */
    public long getStartOfHourUtc() {
        DateTime dateTime = DateTime.forInstant(dateUtc, utc);
        return dateTime.getStartOfDay()
                .plus(0, 0, 0, dateTime.getHour(), 0, 0, 0, DateTime.DayOverflow.FirstDay)
                .getMilliseconds(utc);
    }

    public long getStartOfDayUtc() {
        DateTime dateTime = DateTime.forInstant(dateUtc, utc);
        return dateTime.getStartOfDay().getMilliseconds(utc);
    }

    public long getStartOfMonthUtc() {
        DateTime dateTime = DateTime.forInstant(dateUtc, utc);
        return dateTime.getStartOfMonth().getMilliseconds(utc);
    }

    @Override
    public String toString() {
        return dateString;
    }

    public String toLocalDateTimeString() {
        return formatLocalDateTime.format(new Date(dateUtc));
    }

    public String toLocalTimeString() {
        return formatLocalTime.format(new Date(dateUtc));
    }

    public String toLocalDateString() {
        return formatLocalDate.format(new Date(dateUtc));
    }

    public String toLocalSecondsString() {
        return formatLocalTimeSec.format(new Date(dateUtc));
    }

    /**
     * Puts a dot between minutes and seconds, e.g. 14:05.09; the date-time printer does the same.
     */
    public String toLocalTimeWithSecString() {
        return formatLocalTimeWithSec.format(new Date(dateUtc));
    }

    /**
     * Gives UTC text in the input style without a fraction, so the milliseconds are dropped.
     */
    public String toServerTimeString() {
        return formatServerDateTime.format(new Date(dateUtc));
    }
}
