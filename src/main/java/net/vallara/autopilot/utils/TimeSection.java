/*
 * Decides whether the current time falls inside a daily window given as "HH:mm" start and end
 * strings. It does this by converting both strings to today's epoch milliseconds in the default
 * time zone.
 */
package net.vallara.autopilot.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeSection {

    public static String DATE_PATTERN = "yyyy-MM-dd";
    public static String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * Joins today's "yyyy-MM-dd" date with sTime and parses the result with the date-time pattern;
     * any failure returns 0.
     */
    private static long parseTodayTime(String sTime) {
        try {
            String simpleDate = new SimpleDateFormat(DATE_PATTERN).format(new Date());
            SimpleDateFormat beginFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
            Date beginDate = beginFormat.parse(simpleDate + " " + sTime);
            Calendar beginCarlendar = Calendar.getInstance();
            beginCarlendar.setTime(beginDate);
            return beginCarlendar.getTimeInMillis();
        } catch (Throwable e) {
            return 0;
        }
    }

    public static boolean isNowInSection(String sectionStartTime, String sectionEndTime) {
        long sectionStartMs = parseTodayTime(sectionStartTime);
        long sectionEndMs = parseTodayTime(sectionEndTime);
        long now = System.currentTimeMillis();
        // A time that fails to parse makes the window count as always open.
        if (sectionStartMs == 0 || sectionEndMs == 0) {
            return true;
        }

        // A start later than the end means the window crosses midnight. For example, "22:00" to
        // "06:00" moves the start to 22:00 yesterday before 06:00, else the end to 06:00 tomorrow.
        if (sectionStartMs > sectionEndMs) {
            if (now < sectionEndMs) {
                sectionStartMs -= 24 * 60 * 60 * 1000;
            } else {
                sectionEndMs += 24 * 60 * 60 * 1000;
            }
        }
        // Both bounds are exclusive: for "09:00" to "17:00", 12:00 is inside, but exactly 09:00 or
        // 17:00 is outside.
        if (sectionStartMs < now && sectionEndMs > now) {
            Logger.info("Autopilot:true,sectionStartTime：" + sectionStartMs + "\nsectionEndTime" + sectionEndMs + "\nnow time：" + now);
            return true;
        } else {
            Logger.info("Autopilot:false,sectionStartTime：" + sectionStartMs + "\nsectionEndTime" + sectionEndMs + "\nnow time：" + now);
            return false;
        }
    }
}
