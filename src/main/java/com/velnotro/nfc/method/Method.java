package com.velnotro.nfc.method;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static converters between three date text patterns. Each call builds its own SimpleDateFormat
 * because that class is not thread-safe to share. Text that is not in a converter's pattern, or
 * null, converts to an empty text.
 */
public class Method {

    /**
     * A formatter of the pattern for a birth date, which is never in the future: a two-digit year
     * falls in the hundred years before today, so "40" is 1940, where the default window (80
     * years back, 20 ahead) would make it 2040.
     */
    public static SimpleDateFormat BirthDateFormat(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Calendar hundredYearsAgo = Calendar.getInstance();
        hundredYearsAgo.add(Calendar.YEAR, -100);
        simpleDateFormat.set2DigitYearStart(hundredYearsAgo.getTime());
        return simpleDateFormat;
    }

    // convert date format
    public static String ChangeDateFormat(String date) {
        // parse date
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yy", Locale.ENGLISH);
        // E.g. "Thu, 05 Mar 20" becomes "2020-03-05". The two-digit year is resolved relative to
        // the current date, and Locale.ENGLISH keeps day and month names the same on any device.
        Date date_inisial = null;
        try {
            date_inisial = simpleDateFormat.parse(date);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        // set simple Date format
        simpleDateFormat.applyPattern("yyyy-MM-dd");
        // return date; text that does not parse (or null) gives an empty text
        return date_inisial == null ? "" : simpleDateFormat.format(date_inisial);
    }


    // convert date format
    public static String ChangeDate1Format(String date) {
        // parse date
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        // E.g. "05/03/2020" becomes "Thu, 05 Mar 20". Parsing is lenient by default, so
        // "32/01/2020" rolls over to 01 Feb.
        Date date_inisial = null;
        try {
            date_inisial = simpleDateFormat.parse(date);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        // set simple Date format
        simpleDateFormat.applyPattern("EEE, dd MMM yy");
        // return date; text that does not parse (or null) gives an empty text
        return date_inisial == null ? "" : simpleDateFormat.format(date_inisial);
    }


    // convert date format
    public static String ChangeDate2Format(String date) {
        // parse date
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
        // E.g. "Mar 05 2020" becomes "Thu, 05 Mar 20", the same output pattern as the method
        // above.
        Date date_inisial = null;
        try {
            date_inisial = simpleDateFormat.parse(date);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        // set simple Date format
        simpleDateFormat.applyPattern("EEE, dd MMM yy");
        // return date; text that does not parse (or null) gives an empty text
        return date_inisial == null ? "" : simpleDateFormat.format(date_inisial);
    }


}
