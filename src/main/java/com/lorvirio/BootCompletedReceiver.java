/*
 * Rebuilds the saved alarm from the app preferences and schedules it again; schedule() arms
 * nothing when the alarm is disabled or already expired.
 */
package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valrivel.AppUtils;

public class BootCompletedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = AppUtils.getAppPrefs(context);
    AlarmSchedule alarm = new AlarmSchedule(context);

    alarm.loadFromPreferences(prefs);

    alarm.schedule();
  }
}
