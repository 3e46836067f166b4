/*
 * Converts between Date values and numeric timestamps in three digit layouts: 14-digit
 * yyyyMMddHHmmss, 12-digit yyyyMMddHHmm and 8-digit yyyyMMdd. Each layout has a per-thread
 * SimpleDateFormat, because that class holds mutable state and cannot be shared across threads.
 * Formatting uses the default time zone and locale. Day-range helpers build the lowest and highest
 * number sharing a day prefix, and parsing picks the layout by string length.
 */
package gaf3.core.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtil
{
	/**
	 * Bounds in the 12-, 14- and 8-digit layouts. In this file only MIN_TIME08 is read, as the
	 * lower limit in the long-argument day-range helpers.
	 */
	public static final long MIN_TIME = 201301010000L;		
	public static final long MAX_TIME = 209912312400L;	
	
	public static final long MIN_TIME14 = 20130101000000L;
	public static final long MAX_TIME14 = 20991231240000L;	
		
	public static final int MIN_TIME08 = 19491001;
	public static final int MAX_TIME08 = 20990101;	
	
	/**
	 * withInitial creates each formatter the first time a thread calls get.
	 */
	private static final ThreadLocal<DateFormat> format14 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));
	private static final ThreadLocal<DateFormat> format12 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmm"));	
	private static final ThreadLocal<DateFormat> format8 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));
	
	public static Long toLongDate(Date date)
	{
		if (date == null)
			return null;
		
		// Formatting to digits and parsing the result as a long gives a number that sorts in time
		// order.
		String str = format12.get().format(date);
		return Long.parseLong(str);
	}
	
	public static Long toLongDate14(Date date)
	{
		if (date == null)
			return null;
		
		String str = format14.get().format(date);
		return Long.parseLong(str);
	}
	
	public static Long toLongDate()
	{
		Calendar cal = Calendar.getInstance();
		return toLongDate(cal.getTime());
	}
	
	public static Long toLongDate14()
	{
		Calendar cal = Calendar.getInstance();
		return toLongDate14(cal.getTime());
	}
	
	public static Integer toShortDate()
	{
		Calendar cal = Calendar.getInstance();
		return toShortDate(cal.getTime());
	}
	
	public static Integer toShortDate(Date date)
	{
		if (date == null)
			return null;
		
		// Eight digits always fit in an int.
		return Integer.parseInt(format8.get().format(date));
	}
	
	
	public static String toStringDate()
	{
		Calendar cal = Calendar.getInstance();
		return format12.get().format(cal.getTime());
	}
	
	/**
	 * The layout is chosen by length alone, 14, 12 or 8 characters. Any other length, or a null or
	 * empty string, returns null, as does a parse error after its stack trace is printed.
	 * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing.
	 */
	public static Date parseDate(String value)
	{
		if (StringUtil.isNullOrEmpty(value))
			return null;
		
		
		try {
			if (value.length() == 14)
				return format14.get().parse(value);
			if (value.length() == 12)
				return format12.get().parse(value);
			if (value.length() == 8)
				return format8.get().parse(value);
		} catch (ParseException e) {
			
			e.printStackTrace();
			return null;
		}
		
		return null;
	}
	
	/**
	 * Only values with 8, 12 or 14 decimal digits parse.
	 */
	public static Date parseDate(long value) {
		return parseDate(Long.toString(value));
	}
	
	public static String toStringDate14()
	{
		Calendar cal = Calendar.getInstance();
		return format14.get().format(cal.getTime());
	}
	
	/**
	 * Multiplying the 8-digit day by 1000000 appends six zeros. The end variant adds 999999,
	 * giving the largest 14-digit number with that prefix, so a between test on 14-digit stamps
	 * covers the whole day.
	 */
	public static Long startDateNum14(Date date)
	{
		if (date == null)
			return null;
		
		long value = Long.parseLong(format8.get().format(date));
		return value * 1000000L;
	}
	
	public static Long endDateNum14(Date date)
	{
		if (date == null)
			return null;
		
		long value = Long.parseLong(format8.get().format(date));
		return value * 1000000L + 999999L;
	}
	
	/**
	 * Same day bounds as above with four trailing digits, for 12-digit stamps.
	 */
	public static Long startDateNum12(Date date)
	{
		if (date == null)
			return null;
		
		long value = Long.parseLong(format8.get().format(date));
		return value * 10000L;
	}
	
	public static Long endDateNum12(Date date)
	{
		if (date == null)
			return null;
		
		long value = Long.parseLong(format8.get().format(date));
		return value * 10000L + 9999L;
	}
	
	/**
	 * Any value of at least MIN_TIME08 has eight or more digits, and its first eight are kept. So
	 * 8-, 12- and 14-digit inputs all reduce to their day prefix.
	 */
	public static Long startDateNum14(long date)
	{
		if (date < MIN_TIME08)
			return null;
		
		String str = String.format("%s", date);
		str = str.substring(0, 8);
		long value = Long.parseLong(str);
		return value * 1000000L;
	}
	
	public static Long endDateNum14(long date)
	{
		if (date < MIN_TIME08)
			return null;
		
		String str = String.format("%s", date);
		str = str.substring(0, 8);
		long value = Long.parseLong(str);
		return value * 1000000L + 999999L;
	}
	
	/**
	 * Takes the first four digits as the year and subtracts it from the current year, ignoring
	 * month and day. Any date in the current year gives 0, and values with fewer than four digits
	 * also return 0.
	 */
	public static int computeAge(long date)
	{		
		String str = Long.toString(date);
		if (str.length() < 4)
			return 0;
		
		str = str.substring(0, 4);
		int year = Integer.parseInt(str);
		return  Calendar.getInstance().get(Calendar.YEAR) - year; 
	}	
}
