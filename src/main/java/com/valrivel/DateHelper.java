package com.valrivel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Chinese lunar date of a solar day, from the standard month table for lunar years 1900 to 2100.
 */
public class DateHelper {
    /**
     * One entry per lunar year from 1900. Bits 0-3: the month after which a leap month follows
     * (0 for none); bits 4-15: months 12 down to 1, set for 30 days, clear for 29; bit 16: the
     * leap month has 30 days.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
            0x0d520                                                                                    // 2100
    };
    // Lunar 1900-01-01 fell on solar 1900-01-31, counted here in days since 1970-01-01.
    private static final long BASE_DAY = -25537;

    private int month;
    private int day;
    private boolean leap;

    public DateHelper(Date date) {
        Calendar local = new GregorianCalendar();
        local.setTime(date);
        // The local calendar day, counted in UTC so that daylight saving cannot shift it.
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        long offset = utc.getTimeInMillis() / 86400000L - BASE_DAY;

        int year = 0;
        while (offset >= yearDays(year)) {
            offset -= yearDays(year);
            year++;
        }
        int leapMonth = LUNAR_INFO[year] & 0xf;
        month = 1;
        leap = false;
        while (true) {
            int days = leap ? leapDays(year) : monthDays(year, month);
            if (offset < days)
                break;
            offset -= days;
            if (!leap && month == leapMonth) {
                leap = true;
            } else {
                leap = false;
                month++;
            }
        }
        day = (int) offset + 1;
    }

    private static int monthDays(int year, int month) {
        return (LUNAR_INFO[year] & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static int leapDays(int year) {
        if ((LUNAR_INFO[year] & 0xf) == 0)
            return 0;
        return (LUNAR_INFO[year] & 0x10000) != 0 ? 30 : 29;
    }

    private static int yearDays(int year) {
        int days = leapDays(year);
        for (int m = 1; m <= 12; m++)
            days += monthDays(year, m);
        return days;
    }

    /** True when the day lies in a leap month. */
    public boolean isLeap() {
        return leap;
    }

    /** Lunar month and day as "M/d" without zero padding, e.g. "8/15". */
    public String getDateKey() {
        return month + "/" + day;
    }
}
