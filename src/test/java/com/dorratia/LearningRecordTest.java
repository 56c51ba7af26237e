package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Test records (learningRecord), review history (review_history) and the review / wrong-record editor (edit_history_activity). */
@RunWith(RobolectricTestRunner.class)
public class LearningRecordTest {
    private static final long DAY = 86400000L;
    private Application app;
    private DictionaryManager dm;
    private long recent, old;
    private ActivityController<learningRecord> controller;
    /** Runs the app's background saves one after another, so a test can wait for them. */
    private final ExecutorService saves = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(saves);
        dm = DictionaryManager.getInstance();
        dm.initialize(app);
        dm.reload();
        dm.pruneHistory(0);
        dm.clearCurrentFile();
        // Two finished tests, as the test screens record them: an older one without wrong words
        // and a recent one whose wrong words were saved.
        old = System.currentTimeMillis() - 10 * DAY;
        recent = System.currentTimeMillis() - 3600000L;
        dm.addRecord("Spelling", "Primary school", old, 95000, 20, 18, 2, 36, null);
        dm.addRecord("Meaning", "Level 1", recent, 61000, 10, 7, 3, 14, "apple\nbook\ncat");
    }

    @Test
    public void recordTableListsNewestFirstAndShowsAndDeletesARecord() {
        learningRecord records = openRecords();
        GridView grid = records.findViewById(R.id.gridView);
        assertEquals(18, grid.getAdapter().getCount());
        SimpleDateFormat md = new SimpleDateFormat("MM/dd", Locale.US);
        assertEquals(Arrays.asList(md.format(recent), "M/L", "10", "3", "14"), Arrays.asList(cell(grid, 6), cell(grid, 8), cell(grid, 9), cell(grid, 10), cell(grid, 11)));
        assertEquals(Arrays.asList(md.format(old), "S/P", "20", "2", "36"), Arrays.asList(cell(grid, 12), cell(grid, 14), cell(grid, 15), cell(grid, 16), cell(grid, 17)));
        // The wrong-count cell is marked where the wrong words were saved.
        assertEquals(Color.MAGENTA, ((TextView) grid.getAdapter().getView(10, null, grid)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) grid.getAdapter().getView(16, null, grid)).getCurrentTextColor());

        grid.getAdapter().getView(8, null, grid).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        String msg = shadowOf(details).getMessage().toString();
        assertTrue(msg, msg.contains(app.getString(R.string.test_right) + " : 7\n"));
        assertTrue(msg, msg.contains(app.getString(R.string.test_wrong) + " : 3\n"));
        assertTrue(msg, msg.contains(app.getString(R.string.test_period) + " : 01:01\n"));
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals("S/P", cell(grid, 8));
        assertFalse(new File(AppUtils.getHistoryDir(app, false), String.valueOf(recent)).exists());

        // Leaving the screen stores the changed records: read back, only the older test is left.
        controller.pause().stop();
        drainSaves();
        dm.pruneHistory(0);
        dm.reload();
        assertEquals(1, dm.getHistory().size());
        assertEquals(old, dm.getHistory().get(0).getPosition());
    }

    @Test
    public void wrongCountCellOpensTheTestsWrongWords() {
        learningRecord records = openRecords();
        GridView grid = records.findViewById(R.id.gridView);
        grid.getAdapter().getView(10, null, grid).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(records).getNextStartedActivityForResult();
        assertEquals(3482, open.requestCode);
        assertEquals("user_classify", hash(open.intent).get("ItemName"));
        assertTrue(open.intent.getBooleanExtra("ForceItemDelete", false));
        Robolectric.buildActivity(explain_activity.class, open.intent).setup();
        List<String> words = new ArrayList<>(StudySession.getInstance().getCandidates());
        java.util.Collections.sort(words);
        assertEquals(Arrays.asList("apple", "book", "cat"), words);
    }

    @Test
    public void clearingDropsRecordsOlderThanTheChosenAgeOrAll() {
        learningRecord records = openRecords();
        GridView grid = records.findViewById(R.id.gridView);
        shadowOf(records).clickMenuItem(2);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals("M/L", cell(grid, 8));
        assertTrue(new File(AppUtils.getHistoryDir(app, false), String.valueOf(recent)).exists());
        shadowOf(records).clickMenuItem(2);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(6, grid.getAdapter().getCount());
        assertTrue(dm.getHistory().isEmpty());
    }

    @Test
    public void reviewHistoryListsLookedUpWordsAndEditsAndClearsThem() throws Exception {
        File history = new File(AppUtils.setBaseDir(app, true), "query_history");
        java.nio.file.Files.write(history.toPath(), "apple\nbook\ncat\n".getBytes());
        // A home page showing the review-history button.
        AppUtils.getPrefsEditor(app).putString("show_list_index", "14").commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        StudyPlanTest.clickText(main.getWindow().getDecorView(), app.getString(R.string.reviewHistory));
        ActivityController<review_history> reviewCtl = Robolectric.buildActivity(review_history.class,
                shadowOf(main).getNextStartedActivity()).setup().visible();
        review_history review = reviewCtl.get();
        android.widget.ListView list = review.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(review).clickMenuItem(3);
        Intent edit = shadowOf(review).getNextStartedActivity();
        assertEquals("EditReviewRec", edit.getStringExtra("mode"));
        ActivityController<edit_history_activity> editCtl = Robolectric.buildActivity(edit_history_activity.class, edit).setup().visible();
        android.widget.ListView rows = editCtl.get().findViewById(R.id.list6);
        int book = new ArrayList<>(StudySession.getInstance().getCandidates()).indexOf("book");
        android.view.View row = rows.getAdapter().getView(book, null, rows);
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.ItemCheckBox)).isChecked());
        row.findViewById(R.id.ItemTexts).performClick();
        editCtl.pause().stop().destroy();
        drainSaves();
        assertEquals(Arrays.asList("apple", "cat"), sortedLines(history));

        reviewCtl.pause().resume();
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(review).clickMenuItem(4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(history.exists());
        assertTrue(review.isFinishing());
    }

    @Test
    public void wrongRecordEditorUnmarksAWrongWordAndSavesIt() {
        dm.updateWordScore("apple", -1, true);
        dm.updateWordScore("book", -1, true);
        HashMap<String, String> wrongPage = new HashMap<>();
        wrongPage.put("ItemName", "WrongRec");
        explain_activity explain = Robolectric.buildActivity(explain_activity.class,
                new Intent(app, explain_activity.class).putExtra("HashObject", wrongPage)).setup().get();
        shadowOf(explain).clickMenuItem(4);
        Intent edit = shadowOf(explain).getNextStartedActivity();
        assertEquals("EditWrongRec", edit.getStringExtra("mode"));
        ActivityController<edit_history_activity> editCtl = Robolectric.buildActivity(edit_history_activity.class, edit).setup().visible();
        android.widget.ListView rows = editCtl.get().findViewById(R.id.list6);
        assertEquals(2, rows.getAdapter().getCount());
        android.widget.CheckBox apple = rows.getAdapter().getView(StudySession.getInstance().getCandidates().indexOf("apple"), null, rows)
                .findViewById(R.id.ItemCheckBox);
        assertTrue(apple.isChecked());
        apple.performClick();
        assertFalse(dm.getEntry("apple").containsKey("Ne"));
        editCtl.pause().stop();
        // The saved wrong-word list is what the next start reads.
        drainSaves();
        dm.reload();
        assertFalse(dm.getEntry("apple").containsKey("Ne"));
        assertTrue(dm.getEntry("book").containsKey("Ne"));
    }

    private void drainSaves() {
        try {
            saves.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    private static byte[] readAll(File f) {
        try { return java.nio.file.Files.readAllBytes(f.toPath()); } catch (java.io.IOException e) { return new byte[0]; }
    }

    private static List<String> sortedLines(File f) {
        List<String> lines = new ArrayList<>(Arrays.asList(new String(readAll(f)).trim().split("\n")));
        java.util.Collections.sort(lines);
        return lines;
    }

    private learningRecord openRecords() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(main).getOptionsMenu().findItem(1).getActionView().performClick();
        AlertDialog missions = (AlertDialog) ShadowDialog.getLatestDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(missions).getItems());
        shadowOf(missions).clickOnItem(items.indexOf(app.getString(R.string.learningRecord)));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(learningRecord.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(learningRecord.class, open).setup().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static Object cell(GridView grid, int i) {
        return grid.getAdapter().getItem(i);
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, String> hash(Intent i) {
        return (HashMap<String, String>) i.getSerializableExtra("HashObject");
    }
}
