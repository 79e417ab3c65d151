/*
 * Wraps an instant as UTC milliseconds together with its formatted text, and converts between
 * strings, Dates and calendar boundaries. Each constructor sets dateUtc first and then formats
 * dateString from it, so the two always describe the same instant. The three formatters are shared
 * static instances.
 */
package com.pelrafen.an.model.intellect;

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

public class IntellectDateTime {

    private static TimeZone utc = TimeZone.getTimeZone("UTC");

    private static final DateParser formatIso8601 = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZZ",
            IntellectDateTime.utc, Locale.US);
    private static final FastDateFormat formatIso8601x = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
            IntellectDateTime.utc, Locale.US);
    /**
     * The default time zone is read once, when the class loads, so later changes to it do not
     * affect this formatter.
     */
    private static final DatePrinter formatLocal = FastDateFormat
            .getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", TimeZone.getDefault(), Locale.US);

    public static IntellectDateTime nowUtc() {
        return new IntellectDateTime(DateTime.now(utc).getMilliseconds(utc));
    }

    /**
     * Midnight UTC of the fixed date given.
     */
    public static final IntellectDateTime DistantPast = new IntellectDateTime(DateTime
            .forDateOnly(2000, 1, 1).getMilliseconds(IntellectDateTime.utc));

    /**
     * The cast to long comes before the multiplication, so the product is computed in long
     * arithmetic and cannot overflow int.
     */
    public static final IntellectDateTime DistantFuture = new IntellectDateTime((long) 0x7FFFFFFF * 1000);

    public IntellectDateTime(long dateUtc) {
        this.dateUtc = dateUtc;
        dateString = formatIso8601x.format(new Date(this.dateUtc));
    }

    public IntellectDateTime(@NotNull Date date) {
        this.dateUtc = date.getTime();
        dateString = formatIso8601x.format(new Date(this.dateUtc));
    }

    public IntellectDateTime(@NotNull String date) throws ParseException {

        // Picks the pattern by counting dots: exactly one dot splits into two parts and selects
        // the pattern with milliseconds. Text with no dot uses the pattern without fractional
        // seconds.
        if (date.split(Pattern.quote(".")).length == 2) {
            dateUtc = formatIso8601x.parse(date).getTime();
        }
        else {
            dateUtc = formatIso8601.parse(date).getTime();
        }
        dateString = formatIso8601x.format(new Date(this.dateUtc));
    }

    private String dateString;
    private long dateUtc;

    public long getDateUtc() {
        return dateUtc;
    }

    public long getStartOfHourUtc() {
        DateTime t = DateTime.forInstant(dateUtc, utc);
        // Adds the hour count to midnight. That sum is always under 24 hours, so the overflow
        // policy never applies.
        return t.getStartOfDay().plus(0, 0, 0, t.getHour(), 0, 0, 0, DateTime.DayOverflow.FirstDay)
                .getMilliseconds(utc);
    }

    public long getStartOfDayUtc() {
        return DateTime.forInstant(dateUtc, utc).getStartOfDay().getMilliseconds(utc);
    }

    public long getStartOfMonthUtc() {
        return DateTime.forInstant(dateUtc, utc).getStartOfMonth().getMilliseconds(utc);
    }

    @Override
    public String toString() {
        // Turns any Z zone marker into an explicit +00:00 offset.
        return dateString.replace("Z", "+00:00");
    }

    public String toLocalDateTimeString() {
        return formatLocal.format(new Date(dateUtc));
    }

}
