package com.lorvirio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * One alarm. Sorting by compareTo orders alarms by trigger time, soonest first.
 */
public class AlarmSchedule implements Comparable<AlarmSchedule> {
	private long alarmId;
	private long date;
	private boolean enabled;
	private int occurrence;
	private int days;
	private long triggerTime;


	private Context context;

	public AlarmSchedule(Context context) {
		this.context = context;

		alarmId = 0;
		date = System.currentTimeMillis();
		enabled = false;
		occurrence = 0;
		// Bit 0 is Monday through bit 6 Sunday. 0x7F sets all seven.
		days = 0x7F;				// all days
		recalculateTriggerTime();
	}

	public long getAlarmId() {
		return alarmId;
	}

	public long getDate() {
		return date;
	}

	public int getDays() {
		return days;
	}

	public int getOccurrence() {
		return occurrence;
	}

	/**
	 * @return returns true if enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return true if this alarm is expired (i.e., if its trigger time is before now)
	 */
	public boolean isExpired() {
		return triggerTime < System.currentTimeMillis();
	}

	public void setDays(int days) {
		this.days = days;
		recalculateTriggerTime();
	}

	public void setDate(long dateTime) {
		this.date = dateTime;
		recalculateTriggerTime();
	}


	public long getTriggerTime() {
		return triggerTime;
	}


	public void setEnabled(boolean enabled) {
		// The trigger time does not depend on enabled, so it is not recalculated.
		this.enabled = enabled;
	}

	public void setOccurrence(int occ) {
		this.occurrence = occ;
		recalculateTriggerTime();
	}

	/**
	 * Compares the given AlarmSchedule with this AlarmSchedule
	 * @param  alarm AlarmSchedule to compare
	 * @return  the value 0 if both are the same instance or have the same trigger time; a value
	 *          less than 0 if this alarm is before the given argument; and a value
	 *          greater than 0 if this alarm is after the given argument (sorted
	 *          with the soonest at the beginning of the list).
	 */
	@Override
	public int compareTo(AlarmSchedule alarm)
	{
		long thisAlarmTime = getTriggerTime();
		long otherAlarmTime = alarm.getTriggerTime();

		if (this == alarm) {
			return  0;
		}
		else if (thisAlarmTime > otherAlarmTime) {
			return 1;
		}
		else if (thisAlarmTime < otherAlarmTime) {
			return -1;
		}
		else {
			return 0;
		}
	}


	/** Get and load values from intent
	 * @param intent
	 */
	public void loadFromIntent(Intent intent) {
		// The keys, including the spelling "occurence", must match saveToIntent and saveToEditor.
		// Missing extras give days 0, which pushes a repeating alarm ten years ahead.
		alarmId = intent.getLongExtra("com.lorvirio.id", 0);
		date = intent.getLongExtra("com.lorvirio.date", 0);
		enabled = intent.getBooleanExtra("com.lorvirio.alarm", false);
		occurrence = intent.getIntExtra("com.lorvirio.occurence", 0);
		days = intent.getIntExtra("com.lorvirio.days", 0);

		recalculateTriggerTime();
	}

	/**
	 * Saves state to the supplied editor
	 * @param editor editor to save too
	 */
	public void saveToEditor(SharedPreferences.Editor editor) {
		editor.putLong("com.lorvirio.id", alarmId);
		editor.putLong("com.lorvirio.date", date);
		editor.putBoolean("com.lorvirio.alarm", enabled);
		editor.putInt("com.lorvirio.occurence", occurrence);
		editor.putInt("com.lorvirio.days", days);

		// apply() writes asynchronously and reports no failure.
		editor.apply();
	}

	/** Get and load values from Shared Preferences
	 * @param prefs
	 */
	public void loadFromPreferences(SharedPreferences prefs) {
		alarmId = prefs.getLong("com.lorvirio.id", 0);
		date = prefs.getLong("com.lorvirio.date", 0);
		enabled = prefs.getBoolean("com.lorvirio.alarm", false);
		occurrence = prefs.getInt("com.lorvirio.occurence", 0);
		days = prefs.getInt("com.lorvirio.days", 0);

		recalculateTriggerTime();
	}
    public void cancel2() {

        Intent intent = new Intent(context, AlarmReceiver.class);
        // This matches the scheduled alarm only through the same receiver and the same request
        // code. The request code is alarmId truncated to int, and extras play no part in the
        // match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) getAlarmId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }



    public void saveToIntent(Intent intent) {
		intent.putExtra("com.lorvirio.id", alarmId);
		intent.putExtra("com.lorvirio.date", date);
		intent.putExtra("com.lorvirio.alarm", enabled);
		intent.putExtra("com.lorvirio.occurence", occurrence);
		intent.putExtra("com.lorvirio.days", days);
	}


	public void schedule() {
		if (isEnabled() && !isExpired()) {
			Intent in = new Intent(context, AlarmReceiver.class);

			this.saveToIntent(in);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) getAlarmId(), in, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// From KitKat on, set() may be deferred or batched. setExact keeps the requested
				// time.
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, getDate(), pendingIntent);
			}
			else {
				// getDate() equals triggerTime here, because recalculateTriggerTime copies the
				// trigger time into date.
				alarmManager.set(AlarmManager.RTC_WAKEUP, getDate(), pendingIntent);
			}
		}
	}


	/**
	 * Occurrence 1 repeats on the days set in the mask. Any other value fires once at date.
	 * Because date is overwritten, later calls move a repeating alarm forward.
	 */
	public void recalculateTriggerTime() {
		Calendar calendar = Calendar.getInstance();
		long timeToCompare = 0;

		if(this.occurrence == 1) {
			Calendar dateCalendar = Calendar.getInstance();
			dateCalendar.setTimeInMillis(date);

			// Change alarm the same year month date. We are only interested in hours and minutes
			dateCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

			if (days != 0) {
				while (true) {
					// DAY_OF_WEEK runs Sunday=1 to Saturday=7. Monday (2+5)%7 gives 0, and Sunday
					// (1+5)%7 gives 6, matching the days bits.
					int n = (dateCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;	// Start on monday

					// Takes the first selected day that is strictly after now. With any of the low
					// seven bits set, this happens within eight steps.
					if (dateCalendar.getTimeInMillis() > calendar.getTimeInMillis() && ((days & (1 << n) )) > 0) {
						break;
					}

					// Bump up day
					dateCalendar.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
			else {
				// Alarm is not set for any days. Pick it to be 10 years in future
				dateCalendar.add(Calendar.YEAR, 10);
			}

			timeToCompare = dateCalendar.getTimeInMillis();
		}
		else {
			//Just pick the date
			timeToCompare = date;
		}

		// Record the trigger time
		triggerTime = timeToCompare;

		// Update date
		date = triggerTime;
    }

}
