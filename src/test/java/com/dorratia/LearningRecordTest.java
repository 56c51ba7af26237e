package com.dorratia;

import static com.dorratia.StudyPlanUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrivel.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/** Test records (learningRecord), review history (review_history) and the review / wrong-record editor (edit_history_activity). */
@RunWith(RobolectricTestRunner.class)
public class LearningRecordTest {
    private static final long DAY = 86400000L;
    private Application app;
    private DictionaryManager dm;
    private ExecutorService background;
    private long recent, old;
    private ActivityController<learningRecord> records;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        background = start(app);
        dm = DictionaryManager.getInstance();
        // Two finished tests, as the test screens record them: an older one without wrong words
        // and a recent one whose wrong words were saved.
        old = System.currentTimeMillis() - 10 * DAY;
        recent = System.currentTimeMillis() - 3600000L;
        dm.addRecord("Spelling", "Primary school", old, 95000, 20, 18, 2, 36, null);
        dm.addRecord("Meaning", "Level 1", recent, 61000, 10, 7, 3, 14, "apple\nbook\ncat");
    }

    @After
    public void tearDown() {
        drain(background);
    }

    @Test
    public void recordTableListsNewestFirstAndShowsAndDeletesARecord() {
        GridView grid = openRecords().findViewById(R.id.gridView);
        assertEquals(18, grid.getAdapter().getCount());
        SimpleDateFormat md = new SimpleDateFormat("MM/dd", Locale.US);
        assertEquals(Arrays.asList(md.format(recent), "M/L", "10", "3", "14"), cells(grid, 6, 8, 9, 10, 11));
        assertEquals(Arrays.asList(md.format(old), "S/P", "20", "2", "36"), cells(grid, 12, 14, 15, 16, 17));
        // The wrong-count cell is marked where the wrong words were saved.
        assertEquals(Color.MAGENTA, ((TextView) grid.getAdapter().getView(10, null, grid)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) grid.getAdapter().getView(16, null, grid)).getCurrentTextColor());

        grid.getAdapter().getView(8, null, grid).performClick();
        String details = shadowOf(dialog()).getMessage().toString();
        assertTrue(details, details.contains(app.getString(R.string.test_right) + " : 7\n"));
        assertTrue(details, details.contains(app.getString(R.string.test_wrong) + " : 3\n"));
        String spent = new SimpleDateFormat("mm:ss", Locale.US).format(new java.util.Date(61000));
        assertTrue(details, details.contains(app.getString(R.string.test_period) + " : " + spent + "\n"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals("S/P", grid.getAdapter().getItem(8));
        assertFalse(new File(AppUtils.getHistoryDir(app, false), String.valueOf(recent)).exists());

        // Leaving the screen stores the changed records: read back, only the older test is left.
        records.pause().stop();
        drain(background);
        dm.pruneHistory(0);
        dm.reload();
        assertEquals(1, dm.getHistory().size());
        assertEquals(old, dm.getHistory().get(0).getPosition());
    }

    @Test
    public void wrongCountCellOpensTheTestsWrongWords() {
        learningRecord screen = openRecords();
        GridView grid = screen.findViewById(R.id.gridView);
        grid.getAdapter().getView(10, null, grid).performClick();
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(3482, open.requestCode);
        assertEquals("user_classify", hash(open.intent).get("ItemName"));
        assertTrue(open.intent.getBooleanExtra("ForceItemDelete", false));
        List<String> words = listed(open.intent);
        Collections.sort(words);
        assertEquals(Arrays.asList("apple", "book", "cat"), words);
    }

    @Test
    public void clearingDropsRecordsOlderThanTheChosenAgeOrAll() {
        learningRecord screen = openRecords();
        GridView grid = screen.findViewById(R.id.gridView);
        shadowOf(screen).clickMenuItem(2);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals("M/L", grid.getAdapter().getItem(8));
        assertTrue(new File(AppUtils.getHistoryDir(app, false), String.valueOf(recent)).exists());
        shadowOf(screen).clickMenuItem(2);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(6, grid.getAdapter().getCount());
        assertTrue(dm.getHistory().isEmpty());
    }

    @Test
    public void reviewHistoryListsLookedUpWordsAndEditsAndClearsThem() throws Exception {
        File history = new File(AppUtils.setBaseDir(app, true), "query_history");
        Files.write(history.toPath(), "apple\nbook\ncat\n".getBytes());
        // A home page showing the review-history button.
        AppUtils.getPrefsEditor(app).putString("show_list_index", "14").commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        clickText(main.getWindow().getDecorView(), app.getString(R.string.reviewHistory));
        ActivityController<review_history> reviewCtl = Robolectric.buildActivity(review_history.class,
                shadowOf(main).getNextStartedActivity()).setup().visible();
        review_history review = reviewCtl.get();
        ListView list = review.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(review).clickMenuItem(3);
        Intent edit = shadowOf(review).getNextStartedActivity();
        assertEquals("EditReviewRec", edit.getStringExtra("mode"));
        ActivityController<edit_history_activity> editCtl = Robolectric.buildActivity(edit_history_activity.class, edit).setup().visible();
        ListView rows = editCtl.get().findViewById(R.id.list6);
        View book = rowOf(rows, "book");
        assertTrue(((CheckBox) book.findViewById(R.id.ItemCheckBox)).isChecked());
        book.findViewById(R.id.ItemTexts).performClick();
        editCtl.pause().stop().destroy();
        drain(background);
        assertEquals(Arrays.asList("apple", "cat"), sortedLines(history));

        reviewCtl.pause().resume();
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(review).clickMenuItem(4);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(history.exists());
        assertTrue(review.isFinishing());
    }

    @Test
    public void wrongRecordEditorUnmarksWrongWordsAndSavesThem() {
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
        ListView rows = editCtl.get().findViewById(R.id.list6);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(((CheckBox) rowOf(rows, "apple").findViewById(R.id.ItemCheckBox)).isChecked());
        // Untick "select all", then tick book again.
        CheckBox all = (CheckBox) shadowOf(editCtl.get()).getOptionsMenu().findItem(2).getActionView();
        all.setChecked(true);
        all.setChecked(false);
        assertFalse(dm.getEntry("apple").containsKey("Ne"));
        assertFalse(dm.getEntry("book").containsKey("Ne"));
        rowOf(rows, "book").findViewById(R.id.ItemCheckBox).performClick();
        editCtl.pause().stop();
        // The saved wrong-word list is what the next start reads.
        drain(background);
        dm.reload();
        assertFalse(dm.getEntry("apple").containsKey("Ne"));
        assertTrue(dm.getEntry("book").containsKey("Ne"));
    }

    // ---- helpers ----
    /** Opens the records from the home page's mission list, which is not licence-gated. */
    private learningRecord openRecords() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(main).getOptionsMenu().findItem(1).getActionView().performClick();
        AlertDialog missions = dialog();
        shadowOf(missions).clickOnItem(Arrays.asList(shadowOf(missions).getItems()).indexOf(app.getString(R.string.learningRecord)));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(learningRecord.class.getName(), open.getComponent().getClassName());
        records = Robolectric.buildActivity(learningRecord.class, open).setup().visible();
        ShadowLooper.idleMainLooper();
        return records.get();
    }

    private static List<Object> cells(GridView grid, int... at) {
        List<Object> out = new ArrayList<>();
        for (int i : at) out.add(grid.getAdapter().getItem(i));
        return out;
    }

    private static View rowOf(ListView rows, String word) {
        return rows.getAdapter().getView(StudySession.getInstance().getCandidates().indexOf(word), null, rows);
    }

    private static List<String> sortedLines(File f) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(f.toPath()));
        Collections.sort(lines);
        return lines;
    }
}
