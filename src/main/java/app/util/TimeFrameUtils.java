/*
 * Computes the start and end of the period around a given moment for daily, weekly, bi-weekly,
 * half-month, four-weekly, monthly and yearly frames, and maps frames to and from spinner
 * positions. Each start comes from getAdjustedCalendar, which moves the day boundary forward by
 * _4amHourOffset hours. getRange turns a start into a range that ends one millisecond before the
 * next period. Bi-weekly and four-weekly cycles count whole days from the fixed epoch, so the same
 * weeks begin a cycle on every call.
 */
package app.util;

import android.widget.Spinner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeFrameUtils {
	public enum TimeFrame {
		Daily, Weekly, BiWeekly, TwiceAMonth, FourWeekly, Monthly, Annually
	}
	
	/**
	 * Fixed anchor for the bi-weekly and four-weekly cycles; changing it shifts which weeks start
	 * a cycle.
	 */
	public static final Date epoch = new GregorianCalendar(1900, Calendar.FEBRUARY, 1).getTime();	
	
	/**
	 * Returns {start, end}, so consecutive ranges touch without overlapping. For example, a daily
	 * start of 04:00 with _4amHourOffset 4 ends at 03:59:59.999 the next day. weekStartDay uses
	 * Calendar.DAY_OF_WEEK numbering, where 1 is Sunday.
	 */
	public static Date[] getRange(TimeFrame timeFrame, Date calendarTime, int _4amHourOffset, int weekStartDay, 
				int monthStartDay, boolean biweekStartThisWeek, int fourweekPeriod) {
		Date[] range = null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(calendarTime);
		switch(timeFrame) {
		case Daily:
			Date todayStart = getDayStart(calendar, _4amHourOffset);
			range = new Date[]{todayStart, new Date()};
			range[1].setTime(plusDays(todayStart, 1) - 1);
			break;
		case Weekly:
			Date thisWeekStart = getWeekStart(calendar, _4amHourOffset, weekStartDay);
			range = new Date[]{thisWeekStart, new Date()};
			range[1].setTime(plusDays(thisWeekStart, 7) - 1);
			break;
		case BiWeekly:
			Date biweekStart = getBiWeekStart(calendar, _4amHourOffset, weekStartDay, biweekStartThisWeek);
			range = new Date[]{biweekStart, new Date()};
			range[1].setTime(plusDays(biweekStart, 14) - 1);
			break;
		case FourWeekly:
			Date fourWeekStart = getFourWeekStart(calendar, _4amHourOffset, weekStartDay, fourweekPeriod);
			range = new Date[]{fourWeekStart, new Date()};
			range[1].setTime(plusDays(fourWeekStart, 28) - 1);
			break;
		case TwiceAMonth:
			range = getHalfMonthRange(calendar, _4amHourOffset);
			break;
		case Monthly:
			Date monthlyStart = getMonthStart(calendar, _4amHourOffset, monthStartDay);
			Calendar calMonthlyStart = Calendar.getInstance();
			calMonthlyStart.setTime(monthlyStart);
			calMonthlyStart.add(GregorianCalendar.MONTH, 1);
			range = new Date[]{monthlyStart, new Date()};
			range[1].setTime(calMonthlyStart.getTime().getTime() - 1);
			break;
		case Annually:
			Calendar calAdjustedCur = getAdjustedCalendar(calendar, _4amHourOffset);
			// The year starts on January monthStartDay, so a moment on January 3rd with
			// monthStartDay 5 still belongs to the year that began the previous January.
			Calendar calAnnualStart = new GregorianCalendar(calAdjustedCur.get(Calendar.YEAR), Calendar.JANUARY, monthStartDay);
			if (calAdjustedCur.get(Calendar.DATE) < monthStartDay && calAdjustedCur.get(Calendar.MONTH) == 0)
				calAnnualStart.add(GregorianCalendar.YEAR, -1);
			if (_4amHourOffset > 0)
				calAnnualStart.add(GregorianCalendar.HOUR, _4amHourOffset);
			Date annualStart = calAnnualStart.getTime();
			Calendar annualEnd = Calendar.getInstance();
			annualEnd.setTime(annualStart);
			annualEnd.add(GregorianCalendar.YEAR, 1);
			range = new Date[]{annualStart, new Date()};
			range[1].setTime(annualEnd.getTime().getTime() - 1);
			break;
		default:
			throw new RuntimeException("Invalid TimeFrameEnum value: " + timeFrame.toString());
		}
		return range;
	}

	/**
	 * Returns midnight of curCal's date, moved to the day boundary. With offset 4, 02:30 gives
	 * 04:00 the previous day, while 05:00 gives 04:00 the same day. An offset of zero or less
	 * leaves plain midnight.
	 */
	public static Calendar getAdjustedCalendar(Calendar curCal, int _4amHourOffset) {
		Calendar calAdjustedCur = new GregorianCalendar(curCal.get(Calendar.YEAR),  curCal.get(Calendar.MONTH), curCal.get(Calendar.DATE));
		if (_4amHourOffset > 0) {
			if (curCal.get(Calendar.HOUR_OF_DAY) < _4amHourOffset)
				calAdjustedCur.add(Calendar.DATE, -1);
			calAdjustedCur.add(Calendar.HOUR, _4amHourOffset);
		}
		return calAdjustedCur;
	}
	
	/**
	 * Positions outside 0 to 6, including no selection, fall back to Daily; keep this in step with
	 * setTimeFrameSelection and the spinner's entries.
	 */
	public static TimeFrame getTimeFrame(Spinner timeFrameSpinner) {
		switch (timeFrameSpinner.getSelectedItemPosition()) {
		case 0:
			return TimeFrame.Daily;
		case 1:
			return TimeFrame.Weekly;
		case 2:
			return TimeFrame.BiWeekly;
		case 3:
			return TimeFrame.TwiceAMonth;
		case 4:
			return TimeFrame.FourWeekly;
		case 5:
			return TimeFrame.Monthly;
		case 6:
			return TimeFrame.Annually;
		default:
			return TimeFrame.Daily;
		}
	}
	
	public static Calendar toCalendar(Date date){ 
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
	
	/**
	 * Steps whole calendar days, so a daylight-saving change in between keeps the time of day.
	 */
	private static long plusDays(Date date, int days) {
		Calendar calendar = toCalendar(date);
		calendar.add(Calendar.DATE, days);
		return calendar.getTimeInMillis();
	}

	public static Date getDayStart(Calendar calendar, int _4amHourOffset) {
		return getAdjustedCalendar(calendar, _4amHourOffset).getTime();
	}
	
	/**
	 * The start is monthStartDay of the adjusted month, or of the previous month when the adjusted
	 * date is earlier. For example, day 10 with monthStartDay 25 starts on the previous month's
	 * 25th. The offset hours are added last.
	 */
	public static Date getMonthStart(Calendar calendar, int _4amHourOffset, int monthStartDay) {
		Calendar calMonth = getAdjustedCalendar(calendar, _4amHourOffset);
		Calendar calMonthlyStart = new GregorianCalendar(calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH), monthStartDay);
		if (calMonth.get(Calendar.DATE) < monthStartDay) calMonthlyStart.add(GregorianCalendar.MONTH, -1);
		if (_4amHourOffset > 0)	calMonthlyStart.add(GregorianCalendar.HOUR, _4amHourOffset);
		return calMonthlyStart.getTime();
	}
	
	/**
	 * Steps back to the current week start, then finds that week's slot 0 to 3 in the 28-day cycle
	 * from epoch and moves back (slot - fourweekPeriod) weeks, adding 4 once if that is negative.
	 * For example, 7000 days from epoch gives slot 0; fourweekPeriod 1 makes -1, which wraps to 3,
	 * so the start moves 21 days back.
	 */
	public static Date getFourWeekStart(Calendar calendar, int _4amHourOffset, int weekStartDay, int fourweekPeriod) {
		calendar = getAdjustedCalendar(calendar, _4amHourOffset);
		int days = calendar.get(Calendar.DAY_OF_WEEK) - weekStartDay;
		if (days < 0) 
			days += 7;
		Date thisWeekStart = new Date();
		thisWeekStart.setTime(plusDays(calendar.getTime(), -days));
		// The daylight-saving offset is added back, so a summer week start counts the same whole
		// days from the epoch as a winter one.
		long offset = (thisWeekStart.getTime() + toCalendar(thisWeekStart).get(Calendar.DST_OFFSET) - epoch.getTime())/(24*60*60*1000);
		offset = (offset % 28) / 7;
		offset -= fourweekPeriod;
		if(offset < 0)
			offset += 4;
		thisWeekStart.setTime(plusDays(thisWeekStart, (int) -offset * 7));
		return thisWeekStart;
	}
	
	/**
	 * Takes the week start's day count from epoch modulo 14. If the remainder is 7 or more and
	 * biweekStartThisWeek is false, or under 7 and it is true, the start moves back a further 7
	 * days, so the flag picks which alternate weeks begin a period.
	 */
	public static Date getBiWeekStart(Calendar calendar, int _4amHourOffset, int weekStartDay, boolean biweekStartThisWeek) {
		calendar = getAdjustedCalendar(calendar, _4amHourOffset);
		int days = calendar.get(Calendar.DAY_OF_WEEK) - weekStartDay;
		if (days < 0) 
			days += 7;
		Date biweekStart = new Date();
		biweekStart.setTime(plusDays(calendar.getTime(), -days));
		long offset = (biweekStart.getTime() + toCalendar(biweekStart).get(Calendar.DST_OFFSET) - epoch.getTime())/(24*60*60*1000);
		offset = offset % 14;
		if ((offset >= 7 && !biweekStartThisWeek) ||
			(offset < 7 && biweekStartThisWeek)) 
			biweekStart.setTime(plusDays(calendar.getTime(), -(days + 7)));
		return biweekStart;
	}

	/**
	 * Inverse of getTimeFrame: selects the spinner row for timeFrame.
	 */
	public static void setTimeFrameSelection(TimeFrame timeFrame,
			Spinner timeFrameSpinner) {
		int timeFramePos = 0;
		switch (timeFrame) {
		case Daily:
			timeFramePos = 0;
			break;
		case Weekly:
			timeFramePos = 1;
			break;
		case BiWeekly:
			timeFramePos = 2;
			break;
		case TwiceAMonth:
			timeFramePos = 3;
			break;
		case FourWeekly:
			timeFramePos = 4;
			break;
		case Monthly:
			timeFramePos = 5;
			break;
		case Annually:
			timeFramePos = 6;
			break;
		default:
			return;
		}
		timeFrameSpinner.setSelection(timeFramePos);
	}
	
	/**
	 * Moves the given calendar to midnight of its own day, changing it in place.
	 */
	public static void clearTimeOfDay(Calendar calendar) 
	{
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Steps back to the most recent weekStartDay, counting today. Wednesday (4) with Monday (2)
	 * goes back 2 days, and Sunday (1) gives -1, which wraps to 6. The result keeps the adjusted
	 * day-boundary hour.
	 */
	public static Date getWeekStart(Calendar calendar, int _4amHourOffset, int weekStartDay) {
		calendar = getAdjustedCalendar(calendar, _4amHourOffset);
		int days = calendar.get(Calendar.DAY_OF_WEEK) - weekStartDay;
		if (days < 0) 
			days += 7;
		Date thisWeekStart = new Date();
		thisWeekStart.setTime(plusDays(calendar.getTime(), -days));
		return thisWeekStart;
	}

	/**
	 * Splits each month at the 16th: adjusted days 1 to 15 run from the 1st to just before the
	 * 16th, and later days run from the 16th to just before the next month's 1st, both shifted by
	 * the offset hours. The second branch reaches the 1st by subtracting 15 days and then adds a
	 * month.
	 */
	public static Date[] getHalfMonthRange(Calendar calendar, int _4amHourOffset) {
		Date[] range;
		calendar = getAdjustedCalendar(calendar, _4amHourOffset);
		if (calendar.get(Calendar.DATE) <= 15) {
			Calendar calMonthlyStart = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
			if (_4amHourOffset > 0)
				calMonthlyStart.add(GregorianCalendar.HOUR, _4amHourOffset);
			Date monthlyStart = calMonthlyStart.getTime();
			calMonthlyStart.add(Calendar.DAY_OF_MONTH, 15);
			range = new Date[]{monthlyStart, new Date()};
			range[1].setTime(calMonthlyStart.getTime().getTime() - 1);
		}
		else {
			Calendar calMonthlyStart = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 16);
			if (_4amHourOffset > 0)
				calMonthlyStart.add(GregorianCalendar.HOUR, _4amHourOffset);
			Date monthlyStart = calMonthlyStart.getTime();
			calMonthlyStart.add(Calendar.DAY_OF_MONTH, -15);
			calMonthlyStart.add(Calendar.MONTH, 1);
			range = new Date[]{monthlyStart, new Date()};
			range[1].setTime(calMonthlyStart.getTime().getTime() - 1);
		}
		return range;
	}
}
