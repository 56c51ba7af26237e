package com.dorratia;

import static org.junit.Assert.*;
import static com.dorratia.StudyPlanUi.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;
import com.valtalix.NumberPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The study-plan hub (studyplan_activity) and the screens it opens: today's words, progress, wrong words, familiarity, review. */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanTest {
    private Application app;
    private DictionaryManager dm;
    private ExecutorService background;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        background = start(app);
        dm = DictionaryManager.getInstance();
    }

    @After
    public void tearDown() {
        drain(background);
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
        dm.setScoreTotal(2050);
        studyplan_activity hub = openHub();
        Menu menu = shadowOf(hub).getOptionsMenu();
        int score = dm.getScoreValue();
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
        shadowOf(dialog()).clickOnItem(2);
        HashMap<String, String> familiar = hash(shadowOf(hub).getNextStartedActivity());
        assertEquals("Unfamiliar", familiar.get("ItemName"));
        assertEquals("2", familiar.get("show_which"));
        assertEquals("T", familiar.get("show_group"));

        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf(dialog()).clickOnItem(0);
        HashMap<String, String> review = hash(shadowOf(hub).getNextStartedActivity());
        assertEquals("reviewWord", review.get("ItemName"));
        assertEquals(String.valueOf((47 << 16) + (52 << 8) + 3), review.get("ItemInfo"));
    }

    @Test
    public void hubLevelTableAndDailyMission() {
        studyplan_activity hub = openHub();
        Menu menu = shadowOf(hub).getOptionsMenu();
        menu.findItem(0).getActionView().performClick();
        String levels = shadowOf(dialog()).getMessage().toString();
        String[] names = app.getResources().getStringArray(R.array.level_name_array);
        assertTrue(levels, levels.startsWith(names[0] + app.getString(R.string.score_beyond) + AppUtils.getLevelThreshold(0) + "\n"
                + names[1] + app.getString(R.string.score_beyond) + AppUtils.getLevelThreshold(1) + "\n"));

        // Never claimed: the daily mission starts.
        menu.findItem(1).getActionView().performClick();
        shadowOf(dialog()).clickOnItem(0);
        Intent mission = shadowOf(hub).getNextStartedActivity();
        assertEquals(mission_activity.class.getName(), mission.getComponent().getClassName());
        assertEquals(app.getString(R.string.mission_geteveryday), mission.getStringExtra("title"));
        assertEquals(8, mission.getIntExtra("startval", 0));
        assertEquals(300, mission.getIntExtra("special2", 0));
        // Claimed an hour ago: a countdown instead.
        AppUtils.getPrefsEditor(app).putLong("mission_everyday", System.currentTimeMillis() - 3600000L).commit();
        menu.findItem(1).getActionView().performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertNull(shadowOf(hub).getNextStartedActivity());
        String wait = shadowOf(dialog()).getMessage().toString();
        String head = app.getString(R.string.mission_expeveryday_describe);
        assertTrue(wait, wait.startsWith(head + "22 hour, 59 min") || wait.startsWith(head + "23 hour, 00 min"));
    }

    @Test
    public void todaysWordsListTheFirstUnitOfThePlan() {
        savePlan(4, 5, 0);
        Intent today = clickAndNext(openHub(), R.id.btnCurLearningWord);
        assertEquals(Arrays.asList("apple", "because", "book", "cat", "computer"), listed(today));
    }

    @Test
    public void progressTableGroupsThePlanAndClearingRemovesItsScores() {
        savePlan(4, 5, 2);
        AppUtils.getPrefsEditor(app).putInt("m_nLearningAtleast", 2).commit();
        for (String w : new String[]{"apple", "because", "book", "cat", "computer"})
            dm.getEntry(w).put("So", "3");
        dm.getEntry("doctor").put("So", "1");

        Intent open = clickAndNext(openHub(), R.id.btnLearningProgress);
        learningProgress progress = Robolectric.buildActivity(learningProgress.class, open).setup().visible().get();
        GridView grid = progress.findViewById(R.id.gridView);
        SimpleDateFormat md = new SimpleDateFormat("MM/dd");
        long day = 86400000L, start = AppUtils.getAppPrefs(app).getLong("m_beginningDate", 0);
        // 13 primary-school words, 5 a day: 5, 5 and 3; scores count up to the 2 repeats.
        assertEquals(Arrays.asList(md.format(start), md.format(start), "5", "100%", "9",
                md.format(start + day), md.format(start + day), "5", "10%", "3",
                md.format(start + 2 * day), md.format(start + 2 * day), "3", "0%", ""), cells(grid, 5, 20));

        // A row opens that day's words.
        grid.getAdapter().getView(12, null, grid).findViewById(R.id.drowtext).performClick();
        HashMap<String, String> row = hash(shadowOf(progress).getNextStartedActivity());
        assertEquals("userdefined", row.get("ItemName"));
        assertEquals("2", row.get("ItemInfo"));

        shadowOf(progress).clickMenuItem(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dm.getEntry("apple").containsKey("So"));
        assertEquals(Arrays.asList("0%", "0%", "0%"), Arrays.asList(
                grid.getAdapter().getItem(8), grid.getAdapter().getItem(13), grid.getAdapter().getItem(18)));
    }

    @Test
    public void longPlanWithItsFirstUnitLearnedEarnsAMissionOnce() throws Exception {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 205; i++) words.append(String.format("w%03d=x\n", i));
        File book = new File(AppUtils.getUserClassifyDir(app, true), "Big");
        Files.write(book.toPath(), words.toString().getBytes());
        new ClassifyManager().addBook("Big", book);
        savePlan(-1, 5, 0);
        AppUtils.getPrefsEditor(app).putString("m_sUserClassifyObjective", "Big").putInt("m_nLearningAtleast", 2).commit();
        dm.loadFromStorage("Big");
        for (int i = 0; i < 5; i++) dm.getEntry(String.format("w%03d", i)).put("So", "2");

        // As the reminder notification opens the table.
        Robolectric.buildActivity(learningProgress.class, new Intent(app, learningProgress.class)).setup();
        String earned = app.getString(R.string.mission_flearn1) + "Big" + app.getString(R.string.mission_flearn2);
        assertEquals(Collections.singleton(earned), AppUtils.getAppPrefs(app).getStringSet("mission_finish_learn", null));
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("Biglotto", false));
        studyplan_activity hub = openHub();
        shadowOf(hub).getOptionsMenu().findItem(1).getActionView().performClick();
        shadowOf(dialog()).clickOnItem(2);
        Intent mission = shadowOf(hub).getNextStartedActivity();
        assertEquals(earned, mission.getStringExtra("title"));
        assertEquals(40, mission.getIntExtra("startval", 0));

        // Once the first unit drops below 10 %, the mission can be earned again.
        learningProgress progress = Robolectric.buildActivity(learningProgress.class).setup().get();
        shadowOf(progress).clickMenuItem(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppUtils.getAppPrefs(app).getBoolean("Biglotto", false));
    }

    @Test
    public void wrongFamiliarAndReviewPagesListTheirWords() {
        savePlan(4, 5, 0);
        dm.updateWordScore("apple", -2, true);
        dm.updateWordScore("book", 3, true);
        dm.getEntry("cat").put("So", "8");
        dm.getEntry("cat").put("Da", daysAgo(20));

        // The gated home page button's intent for the incorrect words.
        HashMap<String, String> wrong = new HashMap<>();
        wrong.put("ItemName", "WrongRec");
        assertEquals(Arrays.asList("apple"), listed(new Intent(app, explain_activity.class).putExtra("HashObject", wrong)));

        studyplan_activity hub = openHub();
        hub.findViewById(R.id.btnFamiliar).performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(Arrays.asList("book"), listed(shadowOf(hub).getNextStartedActivity()));

        // Preset "14 days, score 6 to 10": cat was tested 20 days ago with 8.
        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(Arrays.asList("cat"), listed(shadowOf(hub).getNextStartedActivity()));

        // Custom: tested within the last 30 days, any score.
        AlertDialog custom = openCustomReview(hub);
        View near = findText(custom.getWindow().getDecorView(), app.getString(R.string.review_day_near));
        near.performClick();
        next(near, 1).performClick();
        pickNumber(30);
        ((CheckBox) findText(custom.getWindow().getDecorView(), app.getString(R.string.review_day_answer_range))).setChecked(false);
        press(custom, DialogInterface.BUTTON_POSITIVE);
        Intent within = shadowOf(hub).getNextStartedActivity();
        assertEquals("Within", hash(within).get("ItemDateBy"));
        assertEquals(String.format(app.getString(R.string.review_day_user1), 30), hash(within).get("ShowTitle"));
        assertEquals(30, AppUtils.getAppPrefs(app).getInt("review_word_day_in", 0));
        List<String> recent = listed(within);
        Collections.sort(recent);
        assertEquals(Arrays.asList("apple", "book", "cat"), recent);
    }

    @Test
    public void customReviewByDateRangeAndScoreRange() {
        dm.updateWordScore("apple", 4, true);
        dm.getEntry("cat").put("So", "4");
        dm.getEntry("cat").put("Da", daysAgo(20));
        dm.getEntry("dog").put("So", "40");
        dm.getEntry("dog").put("Da", daysAgo(20));

        studyplan_activity hub = openHub();
        AlertDialog custom = openCustomReview(hub);
        View range = findText(custom.getWindow().getDecorView(), app.getString(R.string.review_day_range));
        range.performClick();
        // From 25 to 10 days ago, scores -5 to 10.
        pickDate(next(range, 1), -25);
        pickDate(next(range, 3), -10);
        next(findText(custom.getWindow().getDecorView(), app.getString(R.string.review_day_answer_range)), 3).performClick();
        Dialog max = ShadowDialog.getLatestDialog();
        findView(max.getWindow().getDecorView(), NumberPickerView.class).setValue(10);
        press(DialogInterface.BUTTON_POSITIVE);
        press(custom, DialogInterface.BUTTON_POSITIVE);
        Intent review = shadowOf(hub).getNextStartedActivity();
        assertEquals(daysAgo(25), hash(review).get("ItemDate1"));
        assertEquals(daysAgo(10), hash(review).get("ItemDate2"));
        assertEquals(String.valueOf((45 << 16) + (60 << 8)), hash(review).get("ItemInfo"));
        assertEquals(3, AppUtils.getAppPrefs(app).getInt("review_word_by", 0));
        assertEquals(Arrays.asList("cat"), listed(review));
    }

    // ---- helpers ----
    private studyplan_activity openHub() {
        studyplan_activity hub = Robolectric.buildActivity(studyplan_activity.class,
                new Intent(app, studyplan_activity.class)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return hub;
    }

    /** A plan over learning object {@code objective}, {@code perUnit} words a day, started {@code daysAgo} days ago. */
    private void savePlan(int objective, int perUnit, int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        AppUtils.getPrefsEditor(app).putInt("m_nLearningObjectSelect", objective).putInt("m_nLearningQuality", perUnit)
                .putLong("m_beginningDate", c.getTimeInMillis()).commit();
    }

    private static AlertDialog openCustomReview(studyplan_activity hub) {
        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf(dialog()).clickOnItem(6);
        return dialog();
    }

    /** The view {@code n} places after {@code v} in its row. */
    private static View next(View v, int n) {
        ViewGroup row = (ViewGroup) v.getParent();
        return row.getChildAt(row.indexOfChild(v) + n);
    }

    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("MM/dd").format(c.getTime());
    }

    private static void pickDate(View button, int daysFromToday) {
        button.performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static List<Object> cells(GridView grid, int from, int to) {
        List<Object> out = new ArrayList<>();
        for (int i = from; i < to; i++) out.add(grid.getAdapter().getItem(i));
        return out;
    }
}

/** Screen helpers shared by the study-plan, record, editor and notebook tests. */
final class StudyPlanUi {
    private StudyPlanUi() {
    }

    /**
     * Storage mounted as on a device, a fresh dictionary without records or open word book, no word
     * filter left from another list, and the app's background saves run one after another on the
     * returned executor, so a test can wait for them.
     */
    static ExecutorService start(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        DictionaryManager dm = DictionaryManager.getInstance();
        dm.initialize(app);
        dm.reload();
        dm.pruneHistory(0);
        dm.clearCurrentFile();
        dm.resetPicks();
        StudySession.getInstance().resetFilters();
        StudySession.getInstance().resetMask();
        return background;
    }

    /** Waits for the background saves started so far. */
    static void drain(ExecutorService background) {
        try {
            background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        press(dialog(), which);
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the number in the open range picker and presses OK. */
    static void pickNumber(int value) {
        findView(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(value);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view with text " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T findView(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = findView(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Idles the main looper until done, for at most 5 s. */
    static void waitFor(Supplier<Boolean> done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.get() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view and waits (the loader buttons start their screen from a thread) for the next started screen. */
    static Intent clickAndNext(Activity a, int id) {
        a.findViewById(id).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /** The words the list screen opened by this intent shows. */
    static List<String> listed(Intent explain) {
        Robolectric.buildActivity(explain_activity.class, explain).setup();
        return new ArrayList<>(StudySession.getInstance().getCandidates());
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, String> hash(Intent i) {
        return (HashMap<String, String>) i.getSerializableExtra("HashObject");
    }
}
