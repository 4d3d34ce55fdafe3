/*
 * Small date helpers; getUtcOffsetString formats the device's current offset from UTC in hours
 * with one decimal place.
 */
package com.quaderia.sdk.internal.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

    private static DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
    private static DecimalFormat offsetFormat = new DecimalFormat("+#0.0;-#0.0", decimalSymbols);
    /**
     * The default time zone is read once when the class loads, so later changes to it are not seen
     * here.
     */
    private static TimeZone timeZone = TimeZone.getDefault();

    @SuppressWarnings("deprecation")
	public static Date fromMillis(long millis) {
        return new Date(millis);
    }

    @SuppressWarnings("deprecation")
	public static Date createDate(int month, int day) {
        // the year is fixed at 2014; only month and day come from the caller
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Calendar.MONTH is zero-based, so month 0 means January; the hour, minute and second keep
        // the current time of day.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, 2014);
        return new Date(calendar.getTimeInMillis());
    }

    public static String getUtcOffsetString() {
        Date now = new Date();
        int offsetMillis = timeZone.getOffset(now.getTime());
        // Example: an offset of 19800000 ms gives 5.5 and formats as "+5.5", -3600000 ms gives
        // "-1.0", and zero gives "+0.0".
        float offsetHours = ((float) (offsetMillis)) / (60f * 60f * 1000f);
        return offsetFormat.format(offsetHours);
    }

}
