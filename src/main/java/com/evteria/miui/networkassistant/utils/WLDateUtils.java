/*
 * Date helpers for a data-usage period that begins on a chosen day of the month, plus small
 * timestamp formatters. monthStart finds the current period's first instant and isInThisMonth
 * tests a time against it. getThisMonthRealTraffic uses that test to decide whether a stored
 * manual adjustment applies to this period's traffic. adjustStatus turns the time of the last
 * adjustment into a relative, localized description.
 */
package com.evteria.miui.networkassistant.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.evteria.miui.networkassistant.R;

import java.util.Calendar;

public class WLDateUtils {
	public static String smsTemplateUpdateTime(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);		
		// Month and day are not zero-padded, and two spaces separate date from time; Calendar
		// months start at 0, hence the +1.
		return String.format("%04d-%d-%d  %02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	public static long getThisMonthRealTraffic(Context context, long subTraffic, int start) {
		long realSubTraffic = subTraffic;
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			// The default -1 stands for an absent setting, which isInThisMonth treats as outside
			// the period, so no adjustment is added.
			long adjustingTime = Settings.Secure.getLong(resolver, "data_usage_adjusting_time", -1L);
			boolean inThisMonth = isInThisMonth(adjustingTime, start);
			if (inThisMonth) {
				long adjustment = Settings.Secure.getLong(resolver, "data_usage_adjustment", 0L);
				realSubTraffic = realSubTraffic + adjustment;
			}
		}
		return realSubTraffic;
	}
	
	public static boolean isInThisMonth(long time, int start) {
		boolean inPeriod = false;
		if (-1L == time) {
			inPeriod = false;
		} else {
			long start_time_in_month = monthStart(start);
			// The time must fall between the period start and now, both inclusive, so a future
			// time also counts as outside.
			if (time >= start_time_in_month && time <= System.currentTimeMillis()) {
				inPeriod = true;
			} else {
				inPeriod = false;
			}
		}
		return inPeriod;
	}
	
	public static long monthStart(int start) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int today = cal.get(Calendar.DAY_OF_MONTH);
		int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Before the start day the period began last month, e.g. start 25 on day 10 steps back one
		// month, wrapping January to December of the prior year.
		if (today < start) {
			if (month == Calendar.JANUARY) {
				year--;
				month = Calendar.DECEMBER;
			} else {
				month--;
			}
			// Day 1 is set first so that getActualMaximum reports the previous month's length.
			cal.set(year, month, 1, 0, 0, 0);
			daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		// A start beyond the month's length is clamped to its last day, e.g. start 31 in a 28-day
		// month gives day 28.
		cal.set(year, month, start >= daysInMonth ? daysInMonth : start, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();		
	}
	
	public static String timeInterval(long time, int hour_num) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time + DateUtils.HOUR_IN_MILLIS * hour_num);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// hour + 1 is not wrapped, so hour 23 prints 23:00 ~ 24:00; the result ends in a newline.
		return String.format("%02d:00 ~ %02d:00\n", hour, hour + 1);
	}
	
	public static String dayInterval(long time, int day_num) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time +  DateUtils.DAY_IN_MILLIS * day_num);
		// Zero-padded month-day of time plus day_num days, ending in a newline.
		return String.format("%02d-%02d\n", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}
	
	private WLDateUtils() {
        super();
    }
	
	public static String adjustStatus(Context context, long time) {
		String status = null;
		Resources resources = context.getResources();
		// A time of 0 reads as never adjusted and uses the more-than-a-week text.
		if (0L == time) {
			status = resources.getString(R.string.adjust_traffic_carrier_summary_more_oneweek_before);
		} else {
			Calendar Cal = Calendar.getInstance();
			int currYear = Cal.get(Calendar.YEAR);
			int currDay = Cal.get(Calendar.DAY_OF_YEAR);
			
			Cal.setTimeInMillis(time);
			int beforeYear = Cal.get(Calendar.YEAR);
			int beforeDay = Cal.get(Calendar.DAY_OF_YEAR);
			int beforeDayNum = Cal.getActualMaximum(Calendar.DAY_OF_YEAR);
			int beforeHour = Cal.get(Calendar.HOUR_OF_DAY);
			int beforeMinute = Cal.get(Calendar.MINUTE);
			
			int delday = currDay - beforeDay;
			// A time late in the previous year counts on from that year's length.
			if (delday < 0 && beforeYear < currYear) {
				// Example: today is day 3 and the time was day 364 of a 365-day year; -361 becomes
				// 4, which falls in the up-to-a-week bucket.
				delday = beforeDayNum + delday;
			}
			if (0 == delday) {
				status = resources.getString(R.string.adjust_traffic_carrier_summary_today, beforeHour, beforeMinute);
			} else if (1 == delday) {
				status = resources.getString(R.string.adjust_traffic_carrier_summary_yesterday, beforeHour, beforeMinute);
			} else if (delday > 1 && delday <= 3) {
				status = resources.getString(R.string.adjust_traffic_carrier_summary_three_day_before);
			} else if (delday > 3 && delday <= 7) {
				status = resources.getString(R.string.adjust_traffic_carrier_summary_oneweek_before);
			} else if (delday > 7 && delday < 30) {
				status = resources.getString(R.string.adjust_traffic_carrier_summary_more_oneweek_before);
			} else if (delday >= 30) {
				status = resources.getString(R.string.adjust_traffic_carrier_summary_more_onemonth_before);
			} else {
				// Reached by a difference still negative, such as a time later in this year than
				// now.
				status = resources.getString(R.string.adjust_traffic_carrier_summary_more_oneweek_before);
			}
		}
		return status;
	}
}
