package com.ibm.oti.util;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Stand-in for the J9 class library's com.ibm.oti.util.Print: the names it prints dates with.
 */
public class Print {

	private Print() {
	}

	/**
	 * The time zone of the calendar, e.g. "GMT".
	 */
	public static String timeZone(Calendar calendar) {
		return calendar.getTimeZone().getID();
	}

	/**
	 * The short name of the day of the week (Calendar.SUNDAY is 1).
	 */
	public static String day(int day) {
		return new DateFormatSymbols().getShortWeekdays()[day];
	}

	/**
	 * The short name of the month (Calendar.JANUARY is 0).
	 */
	public static String month(int month) {
		return new DateFormatSymbols().getShortMonths()[month];
	}
}
