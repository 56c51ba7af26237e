package com.dorratia;

import static org.junit.Assert.*;
import static com.dorratia.StudyPlanUi.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvirio.AlarmReceiver;
import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;

/** The learning-plan editor (learningPlan) and the reminder alarm set from it (com.lorvirio.AlarmSchedule). */
@RunWith(RobolectricTestRunner.class)
public class LearningPlanTest {
    private Application app;
    private ExecutorService background;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        background = start(app);
    }

    @After
    public void tearDown() {
        drain(background);
    }

    @Test
    public void planEditorSavesTheObjectiveFilterUnitWordsAndOrder() {
        learningPlan plan = openEditor();
        int books = new ClassifyManager().getBookNames().size();
        ((Spinner) plan.findViewById(R.id.learningobject_spinner)).setSelection(books + 4);
        ((CheckBox) plan.findViewById(R.id.cbLearnFilter)).setChecked(true);
        ((EditText) plan.findViewById(R.id.edtLearnFilter)).setText("b*");
        plan.findViewById(R.id.RBbyWeek).performClick();
        plan.findViewById(R.id.btnLearningquality).performClick();
        pickNumber(6);
        plan.findViewById(R.id.RBbyInterval).performClick();
        ((Spinner) plan.findViewById(R.id.spnBookSorting)).setSelection(1);
        plan.findViewById(R.id.RBbyDescend_Sort).performClick();
        plan.findViewById(R.id.btnLearningAtleast).performClick();
        pickNumber(3);
        pressOk(plan);

        assertTrue(plan.isFinishing());
        SharedPreferences prefs = AppUtils.getAppPrefs(app);
        assertEquals(4, prefs.getInt("m_nLearningObjectSelect", -9));
        assertTrue(prefs.getBoolean("cb_learn_filter", false));
        assertEquals("b*", prefs.getString("ed_learn_filter", null));
        assertEquals(1, prefs.getInt("m_nLearningUnit", -9));
        assertEquals(6, prefs.getInt("m_nLearningQuality", -9));
        assertEquals(1, prefs.getInt("m_nLearningCType", -9));
        assertEquals(1, prefs.getInt("m_nLearningSorting", -9));
        assertEquals(1, prefs.getInt("m_nLearningAscendDescend", -9));
        assertEquals(3, prefs.getInt("m_nLearningAtleast", -9));
        // The saved plan is what the study screens load: primary-school words containing a b.
        assertEquals(Arrays.asList("book", "because"), StudySession.getInstance().loadLearnList(plan));

        // Opened again, the editor shows the saved plan.
        learningPlan again = openEditor();
        assertEquals(books + 4, ((Spinner) again.findViewById(R.id.learningobject_spinner)).getSelectedItemPosition());
        assertTrue(((RadioButton) again.findViewById(R.id.RBbyWeek)).isChecked());
        assertEquals(app.getString(R.string.learningquality) + 6 + app.getString(R.string.unit_aword),
                ((TextView) again.findViewById(R.id.learningquality)).getText().toString());
    }

    @Test
    public void planOverAWordBookSlotsAndLeavingWithChanges() throws Exception {
        File book = new File(AppUtils.getUserClassifyDir(app, true), "Trip");
        Files.write(book.toPath(), "menu\nreceipt\npassport\n".getBytes());
        new ClassifyManager().addBook("Trip", book);
        AppUtils.getPrefsEditor(app).putInt("m_nLearningQuality", 2).commit();
        learningPlan plan = openEditor();
        // Word books are listed before the fixed learning objects.
        Spinner objects = plan.findViewById(R.id.learningobject_spinner);
        assertEquals("Trip", objects.getItemAtPosition(0));
        objects.setSelection(0);
        ShadowLooper.idleMainLooper();
        // Save into plan slot 2 under a new name, then as the active plan.
        shadowOf(plan).clickMenuItem(1);
        shadowOf(dialog()).clickOnItem(1);
        findView(dialog().getWindow().getDecorView(), EditText.class).setText("Holiday");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Holiday", AppUtils.getAppPrefs(app).getString("rm_disp_plan1", null));
        assertEquals("Trip", app.getSharedPreferences("rm_plan1", 0).getString("m_sUserClassifyObjective", null));
        pressOk(plan);
        assertEquals(-1, AppUtils.getAppPrefs(app).getInt("m_nLearningObjectSelect", 0));
        // Today's words are the first two of the book, in the book's order.
        studyplan_activity hub = Robolectric.buildActivity(studyplan_activity.class).setup().get();
        assertEquals(Arrays.asList("menu", "receipt"), listed(clickAndNext(hub, R.id.btnCurLearningWord)));

        // A changed editor asks on leaving; Cancel leaves without saving.
        learningPlan again = openEditor();
        again.findViewById(R.id.btnLearningquality).performClick();
        pickNumber(9);
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.settingDataChanged), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
        assertEquals(2, AppUtils.getAppPrefs(app).getInt("m_nLearningQuality", 0));

        // Loading the saved slot brings its plan back into the editor.
        learningPlan third = openEditor();
        ((Spinner) third.findViewById(R.id.learningobject_spinner)).setSelection(5);
        shadowOf(third).clickMenuItem(0);
        assertEquals("Holiday", shadowOf(dialog()).getItems()[1].toString());
        shadowOf(dialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((Spinner) third.findViewById(R.id.learningobject_spinner)).getSelectedItemPosition());
    }

    @Test
    public void reminderAlarmIsScheduledFromThePlanAndNeedsTheOverlayPermission() {
        learningPlan plan = openEditor();
        CheckBox box = plan.findViewById(R.id.alarm_checkbox);
        // Without the overlay permission the box opens its settings screen and stays unchecked.
        ShadowSettings.setCanDrawOverlays(false);
        box.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(plan).getNextStartedActivity().getAction());
        assertFalse(box.isChecked());

        ShadowSettings.setCanDrawOverlays(true);
        box.performClick();
        assertTrue(box.isChecked());
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        plan.findViewById(R.id.date_button).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        setTime(plan, 7, 30);

        long expected = at(when, 7, 30);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(expected, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        pressOk(plan);
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("com.lorvirio.alarm", false));
        assertEquals(expected, AppUtils.getAppPrefs(app).getLong("com.lorvirio.date", 0));

        // When it goes off, the reminder notification leads to the progress table.
        shadowOf(alarms()).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(learningProgress.class.getName(), shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void loadingAPlanSlotShowsAndSchedulesItsAlarm() {
        ShadowSettings.setCanDrawOverlays(true);
        learningPlan plan = openEditor();
        CheckBox box = plan.findViewById(R.id.alarm_checkbox);
        box.performClick();
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        plan.findViewById(R.id.date_button).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        setTime(plan, 7, 30);
        // Save the plan with its alarm on into slot 1, then switch the alarm off.
        shadowOf(plan).clickMenuItem(1);
        shadowOf(dialog()).clickOnItem(0);
        press(DialogInterface.BUTTON_NEGATIVE);
        box.performClick();
        setTime(plan, 8, 0);
        assertFalse(box.isChecked());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // Loading the slot turns the alarm back on: the box is checked and the alarm scheduled.
        shadowOf(plan).clickMenuItem(0);
        shadowOf(dialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue("alarm box shows the loaded plan's alarm", box.isChecked());
        assertEquals(at(when, 7, 30), shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void weeklyReminderGoesOffOnTheNextChosenWeekday() {
        ShadowSettings.setCanDrawOverlays(true);
        learningPlan plan = openEditor();
        plan.findViewById(R.id.alarm_checkbox).performClick();
        setTime(plan, 7, 30);
        ((Spinner) plan.findViewById(R.id.occurence_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Only the weekday of the day after tomorrow (Monday is the first entry).
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        int weekday = (when.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        plan.findViewById(R.id.date_button).performClick();
        AlertDialog days = dialog();
        boolean[] checked = new boolean[7];
        for (int i = 0; i < 7; i++) checked[i] = days.getListView().isItemChecked(i);
        for (int i = 0; i < 7; i++)
            if (checked[i] != (i == weekday)) days.getListView().performItemClick(days.getListView().getChildAt(i), i, i);
        press(DialogInterface.BUTTON_POSITIVE);

        String dayName = new DateFormatSymbols().getShortWeekdays()[when.get(Calendar.DAY_OF_WEEK)];
        assertEquals(dayName, ((TextView) plan.findViewById(R.id.date_button)).getText().toString());
        assertEquals(at(when, 7, 30), shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs());
    }

    // ---- helpers ----
    private learningPlan openEditor() {
        learningPlan plan = Robolectric.buildActivity(learningPlan.class, new Intent(app, learningPlan.class)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return plan;
    }

    /** The OK button of the action bar. */
    private static void pressOk(learningPlan plan) {
        shadowOf(plan).getOptionsMenu().findItem(5).getActionView().performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void setTime(learningPlan plan, int hour, int minute) {
        plan.findViewById(R.id.time_button).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private static long at(Calendar day, int hour, int minute) {
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), hour, minute).getTimeInMillis();
    }
}
