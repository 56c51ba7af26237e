/*
 * Plays the alarm as an on-screen overlay with sound and vibration, then falls back to a
 * notification. onCreate prepares the ringtone, vibrator, overlay and a timeout; each
 * onStartCommand shows the overlay, restarts the timeout and plays sound or vibration according to
 * the ringer mode. When the timeout fires or the overlay is hidden, the notification is posted and
 * sound, vibration and overlay stop. Dismissing the overlay stops the service, and onDestroy
 * releases everything and cancels pending callbacks.
 */
package com.lorvirio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.dorratia.R;
import com.dorratia.learningProgress;
import com.service.NotificationBaseService;

public class OverlayNoticeService extends NotificationBaseService
{
    private OverlayNoticeView overlay = null;
    private Ringtone ringtone = null;
    private Vibrator vibrator = null;
    /**
     * Off/on durations in ms for Vibrator.vibrate: 0 ms wait, 500 ms on, 500 ms off; with repeat
     * index 0 the cycle loops until cancel().
     */
    private final long[] vibratePattern = { 0, 500, 500 };
    private Handler handler = null;
    private Runnable timeoutRunnable = null;
    /**
     * Play time in ms, read in onCreate and reused by onStartCommand to restart the timeout.
     */
    private long alarmTimeout = 0;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    /**
     * Posts the notification that opens the learning progress screen; AlarmReceiver calls it
     * directly from Android O on, and the service calls it when the overlay stops. Notification id
     * 0 is fixed, so a later call replaces the earlier notification rather than adding another.
     */
    static void showNotification(Context context)
    {
        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (manager == null)
            return;

        Intent alarmIntent = new Intent(context, learningProgress.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String id = "54566";

        Notification notification;
        // From O on, a notification must name a channel, so a high-importance channel with lights
        // and vibration is registered before building.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(id, context.getString(R.string.bookplan_page), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            manager.createNotificationChannel(channel);

            notification = new Notification.Builder(context, id)
                    .setContentTitle(context.getString(R.string.bookplan_page))
                    .setContentText(context.getString(R.string.learningProgress))
                    .setContentIntent(contentIntent).setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(false).build();
        } else
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
            builder.setContentTitle(context.getString(R.string.bookplan_page));
            builder.setContentText(context.getString(R.string.learningProgress));
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setAutoCancel(false);
            notification = builder.build();
        }

        manager.notify(0, notification);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The preference holds seconds as a string; the default "15" gives 15 * 1000L = 15000 ms.
        long timeout = Integer.parseInt(prefs.getString("alarm_play_time_pref", "15")) * 1000L;
        alarmTimeout = timeout;

        this.ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Stop the alarm and leave a notification once the play time is over
        handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper once the play time is over. It leaves the service running; only
        // an exception here stops it.
        timeoutRunnable = () -> {
            try {
                showNotification(getApplicationContext());

                if (overlay != null)
                    overlay.setVisibility(View.GONE);

                if ((vibrator != null) && vibrator.hasVibrator())
                    vibrator.cancel();

                if ((this.ringtone != null) && this.ringtone.isPlaying())
                    this.ringtone.stop();
            } catch (Exception e) {
                stopSelf();
            }
        };
        // This first post is replaced in onStartCommand, which removes it and posts again, so the
        // timer runs from the latest start.
        handler.postDelayed(timeoutRunnable, timeout);

        overlay = new OverlayNoticeView(this);
        overlay.setAfterHideListener(new OverlayNoticeView.AfterHideListener()
        {
            // Same stop-and-notify steps as the timeout, without stopping the service.
            @Override
            public void onHidden()
            {
                showNotification(getApplicationContext());

                if (overlay != null)
                    overlay.setVisibility(View.GONE);

                if ((vibrator != null) && vibrator.hasVibrator())
                    vibrator.cancel();

                if ((OverlayNoticeService.this.ringtone != null) && OverlayNoticeService.this.ringtone.isPlaying())
                    OverlayNoticeService.this.ringtone.stop();
            }

            // Dismissal ends the service, so onDestroy releases the overlay and clears the
            // handler.
            @Override
            public void onDismissed()
            {
                stopSelf();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        if ((vibrator != null) && vibrator.hasVibrator())
            vibrator.cancel();
        vibrator = null;

        if ((ringtone != null) && ringtone.isPlaying())
            ringtone.stop();
        ringtone = null;


        if (overlay != null)
        {
            overlay.release();
            overlay = null;
        }

        // Removes the pending timeout so it does not fire after the service is gone.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (overlay != null)
            overlay.show();

        // Removing first keeps a single pending timeout when the service is started again while
        // already running.
        if (handler != null && timeoutRunnable != null)
        {
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, alarmTimeout);
        }

        try
        {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
            {
                // Sound plays in normal and vibrate modes, vibration only in vibrate mode.
                // Failures here are ignored so the overlay still shows.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && ringtone != null)
                    ringtone.play();

                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && vibrator != null && vibrator.hasVibrator())
                    vibrator.vibrate(vibratePattern, 0);
            }
        } catch (Exception ignored) { }

        return START_STICKY_COMPATIBILITY;
    }
}
