package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class StudyPlanTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DictionaryManager.getInstance().initialize(app);
        DictionaryManager.getInstance().reload();
        DictionaryManager.getInstance().pruneHistory(0);
    }

    @Test
    public void studyPlanPageIsBehindTheLicenceGate() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(main).clearNextStartedActivities();
        clickText(main.getWindow().getDecorView(), app.getString(R.string.bookplan_page));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.app_license_hint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void hubShowsLevelAndScoreAndEachButtonReachesItsScreen() {
        DictionaryManager.getInstance().setScoreTotal(2050);
        studyplan_activity hub = openHub();
        android.view.Menu menu = shadowOf(hub).getOptionsMenu();
        int score = DictionaryManager.getInstance().getScoreValue();
        assertEquals(AppUtils.getLevelName(app, score), ((TextView) menu.findItem(0).getActionView()).getText().toString());
        assertEquals(String.valueOf(score), ((TextView) menu.findItem(1).getActionView()).getText().toString());

        assertEquals(learningPlan.class.getName(), clickAndNext(hub, R.id.btnLearningPlan).getComponent().getClassName());
        Intent today = clickAndNext(hub, R.id.btnCurLearningWord);
        assertEquals(explain_activity.class.getName(), today.getComponent().getClassName());
        assertEquals("userdefined", hash(today).get("ItemName"));
        assertEquals(app.getString(R.string.learnunit_byday) + app.getString(R.string.learningword_tail), hash(today).get("ShowTitle"));
        assertEquals(learningProgress.class.getName(), clickAndNext(hub, R.id.btnLearningProgress).getComponent().getClassName());
        assertEquals("WrongRec", hash(clickAndNext(hub, R.id.btnIncorrect)).get("ItemName"));
        assertEquals(learningRecord.class.getName(), clickAndNext(hub, R.id.btnLearningRecord).getComponent().getClassName());
        assertEquals(leaderboard.class.getName(), clickAndNext(hub, R.id.btnRanking).getComponent().getClassName());

        hub.findViewById(R.id.btnFamiliar).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        HashMap<String, String> familiar = hash(shadowOf(hub).getNextStartedActivity());
        assertEquals("Unfamiliar", familiar.get("ItemName"));
        assertEquals("2", familiar.get("show_which"));
        assertEquals("T", familiar.get("show_group"));

        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        HashMap<String, String> review = hash(shadowOf(hub).getNextStartedActivity());
        assertEquals("reviewWord", review.get("ItemName"));
        assertEquals(String.valueOf((47 << 16) + (52 << 8) + 3), review.get("ItemInfo"));
    }

    @Test
    public void planEditorSavesTheObjectiveFilterUnitWordsAndOrder() {
        learningPlan plan = Robolectric.buildActivity(learningPlan.class, new Intent(app, learningPlan.class)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        int books = new com.ralrodor.ClassifyManager().getBookNames().size();
        ((android.widget.Spinner) plan.findViewById(R.id.learningobject_spinner)).setSelection(books + 4);
        ((android.widget.CheckBox) plan.findViewById(R.id.cbLearnFilter)).setChecked(true);
        ((android.widget.EditText) plan.findViewById(R.id.edtLearnFilter)).setText("b*");
        plan.findViewById(R.id.RBbyWeek).performClick();
        plan.findViewById(R.id.btnLearningquality).performClick();
        pickNumber(6);
        plan.findViewById(R.id.RBbyInterval).performClick();
        ((android.widget.Spinner) plan.findViewById(R.id.spnBookSorting)).setSelection(1);
        plan.findViewById(R.id.RBbyDescend_Sort).performClick();
        plan.findViewById(R.id.btnLearningAtleast).performClick();
        pickNumber(3);
        ShadowLooper.idleMainLooper();
        shadowOf(plan).getOptionsMenu().findItem(5).getActionView().performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(plan.isFinishing());
        android.content.SharedPreferences prefs = AppUtils.getAppPrefs(app);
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
        assertEquals(java.util.Arrays.asList("book", "because"), StudySession.getInstance().loadLearnList(plan));

        // Opened again, the editor shows the saved plan.
        learningPlan again = Robolectric.buildActivity(learningPlan.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(books + 4, ((android.widget.Spinner) again.findViewById(R.id.learningobject_spinner)).getSelectedItemPosition());
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.RBbyWeek)).isChecked());
        assertEquals(app.getString(R.string.learningquality) + 6 + app.getString(R.string.unit_aword),
                ((TextView) again.findViewById(R.id.learningquality)).getText().toString());
    }

    @Test
    public void reminderAlarmIsScheduledFromThePlanAndNeedsTheOverlayPermission() {
        learningPlan plan = Robolectric.buildActivity(learningPlan.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        android.widget.CheckBox box = plan.findViewById(R.id.alarm_checkbox);
        // Without the overlay permission the box opens its settings screen and stays unchecked.
        ShadowSettings.setCanDrawOverlays(false);
        box.performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(plan).getNextStartedActivity().getAction());
        assertFalse(box.isChecked());

        ShadowSettings.setCanDrawOverlays(true);
        box.performClick();
        assertTrue(box.isChecked());
        java.util.Calendar when = java.util.Calendar.getInstance();
        when.add(java.util.Calendar.DAY_OF_MONTH, 1);
        plan.findViewById(R.id.date_button).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(java.util.Calendar.YEAR), when.get(java.util.Calendar.MONTH), when.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        plan.findViewById(R.id.time_button).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        java.util.GregorianCalendar expected = new java.util.GregorianCalendar(when.get(java.util.Calendar.YEAR),
                when.get(java.util.Calendar.MONTH), when.get(java.util.Calendar.DAY_OF_MONTH), 7, 30);
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(com.lorvirio.AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        shadowOf(plan).getOptionsMenu().findItem(5).getActionView().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("com.lorvirio.alarm", false));
        assertEquals(expected.getTimeInMillis(), AppUtils.getAppPrefs(app).getLong("com.lorvirio.date", 0));

        // When it goes off, the reminder notification leads to the progress table.
        shadowOf(am).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(learningProgress.class.getName(), shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void todaysWordsListTheFirstUnitOfThePlan() {
        savePlan(4, 5, 0);
        Intent today = clickAndNext(openHub(), R.id.btnCurLearningWord);
        Robolectric.buildActivity(explain_activity.class, today).setup();
        assertEquals(java.util.Arrays.asList("apple", "because", "book", "cat", "computer"),
                StudySession.getInstance().getCandidates());
    }

    @Test
    public void progressTableGroupsThePlanAndClearingRemovesItsScores() {
        savePlan(4, 5, 2);
        AppUtils.getPrefsEditor(app).putInt("m_nLearningAtleast", 2).commit();
        for (String w : new String[]{"apple", "because", "book", "cat", "computer"})
            DictionaryManager.getInstance().getEntry(w).put("So", "3");
        DictionaryManager.getInstance().getEntry("doctor").put("So", "1");

        Intent open = clickAndNext(openHub(), R.id.btnLearningProgress);
        learningProgress progress = Robolectric.buildActivity(learningProgress.class, open).setup().visible().get();
        android.widget.GridView grid = progress.findViewById(R.id.gridView);
        java.text.SimpleDateFormat md = new java.text.SimpleDateFormat("MM/dd");
        long day = 86400000L, start = AppUtils.getAppPrefs(app).getLong("m_beginningDate", 0);
        // 13 primary-school words, 5 a day: 5, 5 and 3; scores count up to the 2 repeats.
        assertEquals(java.util.Arrays.asList(md.format(start), md.format(start), "5", "100%", "9",
                md.format(start + day), md.format(start + day), "5", "10%", "3",
                md.format(start + 2 * day), md.format(start + 2 * day), "3", "0%", ""), cells(grid, 5, 20));

        // A row opens that day's words.
        grid.getAdapter().getView(12, null, grid).findViewById(R.id.drowtext).performClick();
        HashMap<String, String> row = hash(shadowOf(progress).getNextStartedActivity());
        assertEquals("userdefined", row.get("ItemName"));
        assertEquals("2", row.get("ItemInfo"));

        shadowOf(progress).clickMenuItem(3);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DictionaryManager.getInstance().getEntry("apple").containsKey("So"));
        assertEquals(java.util.Arrays.asList("0%", "0%", "0%"), java.util.Arrays.asList(
                grid.getAdapter().getItem(8), grid.getAdapter().getItem(13), grid.getAdapter().getItem(18)));
    }

    @Test
    public void wrongFamiliarAndReviewPagesListTheirWords() {
        savePlan(4, 5, 0);
        DictionaryManager dm = DictionaryManager.getInstance();
        dm.updateWordScore("apple", -2, true);
        dm.updateWordScore("book", 3, true);
        java.util.Calendar past = java.util.Calendar.getInstance();
        past.add(java.util.Calendar.DAY_OF_MONTH, -20);
        dm.getEntry("cat").put("So", "8");
        dm.getEntry("cat").put("Da", new java.text.SimpleDateFormat("MM/dd").format(past.getTime()));

        // The gated home page button's intent for the incorrect words.
        HashMap<String, String> wrong = new HashMap<>();
        wrong.put("ItemName", "WrongRec");
        assertEquals(java.util.Arrays.asList("apple"), listed(new Intent(app, explain_activity.class).putExtra("HashObject", wrong)));

        studyplan_activity hub = openHub();
        hub.findViewById(R.id.btnFamiliar).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(java.util.Arrays.asList("book"), listed(shadowOf(hub).getNextStartedActivity()));

        // Preset "14 days, score 6 to 10": cat was tested 20 days ago with 8.
        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(java.util.Arrays.asList("cat"), listed(shadowOf(hub).getNextStartedActivity()));

        // Custom: tested within the last 30 days, any score.
        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(6);
        android.app.AlertDialog custom = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        View near = findText(custom.getWindow().getDecorView(), app.getString(R.string.review_day_near));
        near.performClick();
        ViewGroup line = (ViewGroup) near.getParent();
        line.getChildAt(line.indexOfChild(near) + 1).performClick();
        pickNumber(30);
        ((android.widget.CheckBox) findText(custom.getWindow().getDecorView(), app.getString(R.string.review_day_answer_range))).setChecked(false);
        custom.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent within = shadowOf(hub).getNextStartedActivity();
        assertEquals("Within", hash(within).get("ItemDateBy"));
        assertEquals(String.format(app.getString(R.string.review_day_user1), 30), hash(within).get("ShowTitle"));
        assertEquals(30, AppUtils.getAppPrefs(app).getInt("review_word_day_in", 0));
        java.util.List<String> recent = listed(within);
        java.util.Collections.sort(recent);
        assertEquals(java.util.Arrays.asList("apple", "book", "cat"), recent);
    }

    /** A plan over learning object {@code objective}, {@code perUnit} words a day, started {@code daysAgo} days ago. */
    private void savePlan(int objective, int perUnit, int daysAgo) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        c.add(java.util.Calendar.DAY_OF_MONTH, -daysAgo);
        AppUtils.getPrefsEditor(app).putInt("m_nLearningObjectSelect", objective).putInt("m_nLearningQuality", perUnit)
                .putLong("m_beginningDate", c.getTimeInMillis()).commit();
    }

    /** The words the list screen opened by this intent shows. */
    private static java.util.List<String> listed(Intent explain) {
        Robolectric.buildActivity(explain_activity.class, explain).setup();
        return new java.util.ArrayList<>(StudySession.getInstance().getCandidates());
    }

    private static java.util.List<Object> cells(android.widget.GridView grid, int from, int to) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        for (int i = from; i < to; i++) out.add(grid.getAdapter().getItem(i));
        return out;
    }

    /** Sets the number in the open range picker and presses OK. */
    private static void pickNumber(int value) {
        Dialog d = ShadowDialog.getLatestDialog();
        findNumberPicker(d.getWindow().getDecorView()).setValue(value);
        ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static android.widget.NumberPicker findNumberPicker(View v) {
        if (v instanceof android.widget.NumberPicker) return (android.widget.NumberPicker) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.NumberPicker p = findNumberPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    private studyplan_activity openHub() {
        studyplan_activity hub = Robolectric.buildActivity(studyplan_activity.class,
                new Intent(app, studyplan_activity.class)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return hub;
    }

    /** Clicks the view and waits (the loader buttons start their screen from a thread) for the next started screen. */
    private static Intent clickAndNext(Activity a, int id) {
        a.findViewById(id).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, String> hash(Intent i) {
        return (HashMap<String, String>) i.getSerializableExtra("HashObject");
    }

    // ---- helpers ----
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view with text " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static void waitFor(Supplier<Boolean> done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.get() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        ShadowLooper.idleMainLooper();
    }
}
