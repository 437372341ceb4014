/*
 * Holds shared static settings and builds date and time strings from the device clock in the
 * default time zone.
 */
package com.sdk.network;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DisplayConfig 
{
	static public int recordCount = 0;
	static public String dataFolder = "data";
	static public int fileIndex = 0;

    /**
		 * Formats the current date as year, month and day.
		 * 
		 * @param token the token that is used to separate the fields.
		 * @return The formatted date.
		 */	
	public static final String formatDate(String token)
	{
		Calendar myCalendar = Calendar.getInstance(TimeZone.getDefault());
		myCalendar.setTime(new Date());
		int theYear = myCalendar.get(Calendar.YEAR);
		// Calendar months count from zero, so one is added; month and day are zero-padded to two
		// digits while the year is not.
		int theMonth = myCalendar.get(Calendar.MONTH) + 1;
		int theDay = myCalendar.get(Calendar.DAY_OF_MONTH);
		return new StringBuffer().append(theYear).append(token).append(theMonth < 10 ? "0" : "").append(theMonth).append(token)
				.append(theDay < 10 ? "0" : "").append(theDay).toString();
	}
	
	public static final String formatTime(String token)
	{
		Calendar myCalendar = Calendar.getInstance(TimeZone.getDefault());
		myCalendar.setTime(new Date());
		int theHours = myCalendar.get(Calendar.HOUR);
		int theMinutes = myCalendar.get(Calendar.MINUTE);
		int theSeconds = myCalendar.get(Calendar.SECOND);
		int theApm = myCalendar.get(Calendar.AM_PM);
		// HOUR runs 0 to 11, so adding 12 for PM gives a 24-hour value; 3:07:09 PM with token ":"
		// yields 15:07:09.
		if(theApm == Calendar.PM)
			theHours += 12;
		return new StringBuffer().append(theHours < 10 ? "0" : "").append(theHours).append(token).append(theMinutes < 10 ? "0" : "")
				.append(theMinutes).append(token).append(theSeconds < 10 ? "0" : "").append(theSeconds).toString();
	}
}
