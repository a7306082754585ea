/*
 * A bare holder with one public field that callers set and read.
 */
package com.norsalix.game.colorfy.model.calendar;

import java.util.Calendar;

/**
 * One month of the daily-challenge calendar; calendar holds its first day.
 */
public final class CalendarMonth {
    public Calendar calendar;
}
