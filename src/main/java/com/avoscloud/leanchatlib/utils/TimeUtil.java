/*
 * Formats and parses times for chat display: server UTC strings become Dates, and message
 * timestamps become relative text or a month-day clock.
 */
package com.avoscloud.leanchatlib.utils;

import org.ocpsoft.prettytime.PrettyTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtil {
	private static PrettyTime prettyTime = new PrettyTime();

	/**
	 * Parses a server time such as "2015-06-01T08:30:00.000Z" (UTC).
	 */
	public static Date ConverToDate(String text) throws ParseException {
		// The 'Z' is matched as a literal, so the UTC zone must be set on the format for the time
		// to be read as UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(text);
	}

	/**
	 * Under a day old: relative text without spaces; older: "MM-dd HH:mm".
	 */
	public static String millisecs2DateString(long timestamp) {
		long diff = System.currentTimeMillis() - timestamp;
		// A future timestamp gives a negative diff, so it also takes the relative branch.
		if (diff < TimeUnit.DAYS.toMillis(1)) {
			// Spaces are dropped from the relative phrase, so "3 minutes ago" becomes
			// "3minutesago".
			return prettyTime.format(new Date(timestamp)).replace(" ", "");
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(timestamp));
	}
}
