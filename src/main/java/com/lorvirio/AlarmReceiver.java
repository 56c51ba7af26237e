package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AlarmSchedule alarm = new AlarmSchedule(context);
            alarm.loadFromIntent(intent);
            // A weekly alarm is armed again for its next selected day.
            if (alarm.getOccurrence() == 1) {
                try {
                    alarm.schedule();
                } catch (Exception e) {
                    Log.e("AlarmReceiver", "Could not schedule the next weekly alarm", e);
                }
            }
            // From Android O on, only a notification is posted. Below O, the alarm extras are
            // copied into the intent that starts the overlay service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OverlayNoticeService.showNotification(context);
            } else {
                Intent alarmServiceIntent = new Intent(context, OverlayNoticeService.class);
                alarm.saveToIntent(alarmServiceIntent);
                alarmServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startService(alarmServiceIntent);
            }
        } catch (Exception e) {
            Log.e("AlarmReceiver", "Could not handle the alarm", e);
        }
    }
}
