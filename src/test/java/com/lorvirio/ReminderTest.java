package com.lorvirio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Spinner;

import com.dorratia.R;
import com.dorratia.learningPlan;
import com.dorratia.learningProgress;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application app;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The trigger time of the next scheduled alarm, or -1. */
    private long nextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        return alarm == null ? -1 : alarm.getTriggerAtMs();
    }

    /** The next time at hour:minute on a day of the mask (bit 0 Monday), strictly after now. */
    private static long nextWeekly(int mask, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        while (c.getTimeInMillis() <= now || (mask & (1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7))) == 0)
            c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    @Test
    public void weeklyReminderFromThePlanIsArmedAgainWhenItFires() {
        learningPlan plan = Robolectric.buildActivity(learningPlan.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        plan.findViewById(R.id.alarm_checkbox).performClick();
        ((Spinner) plan.findViewById(R.id.occurence_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Weekdays: only Wednesday (index 2, Monday first).
        plan.findViewById(R.id.date_button).performClick();
        AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < 7; i++)
            if (days.getListView().isItemChecked(i) != (i == 2))
                shadowOf(days).clickOnItem(i);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        plan.findViewById(R.id.time_button).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        time.updateTime(18, 45);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        AlarmOptionHelper helper = new AlarmOptionHelper(plan);
        String wednesday = java.text.DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.WEDNESDAY];
        assertEquals(wednesday, ((android.widget.Button) plan.findViewById(R.id.date_button)).getText().toString());
        long wednesdayEvening = nextWeekly(1 << 2, 18, 45);
        assertEquals(wednesdayEvening, nextAlarm());

        // Firing: the reminder is posted and the same alarm is set for the Wednesday after.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.bookplan_page),
                shadowOf(nm).getNotification(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals(wednesdayEvening, nextAlarm());
        assertNotNull(helper);
    }

    @Test
    public void savedReminderIsArmedAgainAfterBoot() {
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 7);
        evening.set(Calendar.MINUTE, 5);
        evening.set(Calendar.SECOND, 0);
        evening.set(Calendar.MILLISECOND, 0);
        // Weekly on Monday and Friday, as the plan screen saves it.
        AppUtils.getPrefsEditor(app).putLong("com.lorvirio.id", 0).putLong("com.lorvirio.date", evening.getTimeInMillis())
                .putBoolean("com.lorvirio.alarm", true).putInt("com.lorvirio.occurence", 1)
                .putInt("com.lorvirio.days", 1 | (1 << 4)).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(nextWeekly(1 | (1 << 4), 7, 5), nextAlarm());
        Intent fire = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals(1 | (1 << 4), fire.getIntExtra("com.lorvirio.days", 0));
    }

    @Test
    public void alarmRules() {
        // A one-time alarm fires once and is not armed again.
        AlarmSchedule once = new AlarmSchedule(app);
        once.setEnabled(true);
        once.setDate(System.currentTimeMillis() + 3_600_000L);
        once.schedule();
        assertEquals(once.getDate(), nextAlarm());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(-1, nextAlarm());

        // Disabled or past alarms are not set; a weekly alarm without days goes ten years ahead.
        once.setEnabled(false);
        once.schedule();
        once.setEnabled(true);
        once.setDate(System.currentTimeMillis() - 60_000L);
        once.schedule();
        assertEquals(-1, nextAlarm());
        AlarmSchedule never = new AlarmSchedule(app);
        never.setOccurrence(1);
        never.setDays(0);
        assertTrue(never.getTriggerTime() > System.currentTimeMillis() + 9L * 365 * 24 * 3_600_000L);

        // The options helper reads and writes the days mask Monday first.
        AlarmOptionHelper helper = new AlarmOptionHelper(app);
        helper.setWeekDays(never, new boolean[]{false, true, false, false, false, false, true});
        assertEquals(2 | 64, never.getDays());
        assertArrayEquals(new boolean[]{false, true, false, false, false, false, true}, helper.getWeekDays(never));
        assertEquals(java.text.DateFormatSymbols.getInstance().getWeekdays()[Calendar.MONDAY], helper.getWeekDayNames()[0]);
    }

    @Test
    public void overlayReminderRingsVibratesAndOpensTheProgress() {
        // Below O the receiver hands the alarm to the overlay service.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        AlarmSchedule alarm = new AlarmSchedule(app);
        alarm.setEnabled(true);
        Intent intent = new Intent(app, OverlayNoticeService.class);
        alarm.saveToIntent(intent);
        ServiceController<OverlayNoticeService> controller =
                Robolectric.buildService(OverlayNoticeService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        OverlayNoticeView overlay = overlay();
        assertNotNull(overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // After the play time (15 s) the alarm falls silent and leaves a notification.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(shadowOf(vibrator).isVibrating());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(learningProgress.class.getName(),
                shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // The next alarm shows it again; its button opens the progress table and ends the service.
        controller.startCommand(0, 2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.findViewById(R.id.btOverlayAlarm).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(learningProgress.class.getName(), next.getComponent().getClassName());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertNull(overlay());
    }

    private static OverlayNoticeView overlay() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
            if (windows.getRootView(name) instanceof OverlayNoticeView)
                return (OverlayNoticeView) windows.getRootView(name);
        return null;
    }
}
