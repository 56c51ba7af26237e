package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // From Android O on, only a notification is posted. Below O, the alarm extras are
            // parsed and copied into the intent that starts the overlay service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OverlayNoticeService.showNotification(context);
            } else {
                Intent alarmServiceIntent = new Intent(context, OverlayNoticeService.class);
                AlarmSchedule alarm = new AlarmSchedule(context);
                alarm.loadFromIntent(intent);
                alarm.saveToIntent(alarmServiceIntent);
                alarmServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startService(alarmServiceIntent);
            }
        } catch (Exception e) {
        }
    }
}
