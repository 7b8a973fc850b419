package com.ca.endevor.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date texts shown for the dates the service returns.
 */
public class DateUtils {

	/**
	 * Formats a date as "yyyy-MM-dd HH:mm:ss" in its own time zone; an unset date gives "".
	 */
	public static String calendarToString(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}
}
