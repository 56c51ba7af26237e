package com.lorvirio;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Texts and weekday flags for the reminder options. Weekday arrays and names run Monday first,
 * matching the AlarmSchedule days mask (bit 0 Monday through bit 6 Sunday).
 */
public class AlarmOptionHelper {
	// Calendar day constants in mask order, Monday first.
	private static final int[] WEEK_DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

	private Context context;

	public AlarmOptionHelper(Context context) {
		this.context = context;
	}

	public boolean[] getWeekDays(AlarmSchedule alarm) {
		boolean[] days = new boolean[7];
		for (int i = 0; i < 7; i++) {
			days[i] = (alarm.getDays() & (1 << i)) != 0;
		}
		return days;
	}

	public void setWeekDays(AlarmSchedule alarm, boolean[] days) {
		int mask = 0;
		for (int i = 0; i < 7; i++) {
			if (days[i])
				mask |= 1 << i;
		}
		alarm.setDays(mask);
	}

	public String[] getWeekDayNames() {
		String[] names = DateFormatSymbols.getInstance().getWeekdays();
		String[] result = new String[7];
		for (int i = 0; i < 7; i++) {
			result[i] = names[WEEK_DAYS[i]];
		}
		return result;
	}

	public String getDateText(AlarmSchedule alarm) {
		return DateFormat.getDateFormat(context).format(new Date(alarm.getDate()));
	}

	/** Short names of the set days, e.g. "Mon, Wed". */
	public String getWeekDaysText(AlarmSchedule alarm) {
		String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if ((alarm.getDays() & (1 << i)) != 0) {
				if (text.length() > 0)
					text.append(", ");
				text.append(names[WEEK_DAYS[i]]);
			}
		}
		return text.toString();
	}

	public String getTimeText(AlarmSchedule alarm) {
		return DateFormat.getTimeFormat(context).format(new Date(alarm.getDate()));
	}

	public boolean is24HourFormat() {
		return DateFormat.is24HourFormat(context);
	}
}
