/*
 * Turns dates into text and back with SimpleDateFormat, using either a fixed pattern or one the
 * caller gives; both directions use the default locale and time zone.
 */
package com.dorvolio.live.client.impl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses the protocol's dates and times.
 */
public class DateTimeUtils {

	public static final String DEFAULT_TIME_PATTERN = "HH:mm:ss";
	public static final String DEFAULT_DATE_TIME_PATTERN = "yyyy.MM.dd HH:mm:ss";

	public static String fromTime(Date time) {
		return fromDateTime(time, DEFAULT_TIME_PATTERN);
	}

	public static String fromDateTime(Date dateTime) {
		return fromDateTime(dateTime, DEFAULT_DATE_TIME_PATTERN);
	}

	public static String fromDateTime(Date dateTime, String pattern) {
		// A new formatter on each call keeps SimpleDateFormat instances, which hold mutable state,
		// from being used by two threads at once.
		return new SimpleDateFormat(pattern).format(dateTime);
	}

	public static Date toDateTime(String dateTime, String pattern) throws ParseException {
		// ParseException is thrown when the start of the text does not fit the pattern.
		return new SimpleDateFormat(pattern).parse(dateTime);
	}
}
