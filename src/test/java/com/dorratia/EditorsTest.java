package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The word-book editor (editUserGroup_activity) and the dictionary editor (editDictionary). */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    private Application app;
    private DictionaryManager dm;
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
        dm.clearCurrentFile();
        dm.resetPicks();
    }

    @Test
    public void wordBookEditorPicksFiltersImportsByStarAndSaves() throws Exception {
        File book = newBook("Trip words", "");
        dm.getEntry("cat").put("Mk", "1");
        ActivityController<editUserGroup_activity> ctl = Robolectric.buildActivity(editUserGroup_activity.class,
                new Intent(app, editUserGroup_activity.class).putExtra("a_file", book.getPath()).putExtra("title", "Trip words"))
                .setup().visible();
        editUserGroup_activity editor = ctl.get();
        ShadowLooper.idleMainLooper();
        ListView list = editor.getListView();
        assertEquals(dm.getDictionary().size(), list.getAdapter().getCount());

        // Tap one word and tick another.
        row(list, "apple").findViewById(R.id.ItemTexts).performClick();
        row(list, "book").findViewById(R.id.ItemCheckBox).performClick();
        // Import the one-star words.
        shadowOf(editor).clickMenuItem(5);
        firstSwatch(shadowOf(app).getLatestPopupWindow().getContentView()).performClick();
        assertEquals("1", dm.getEntry("cat").get("Pk"));

        // Show the picked words only, by word only.
        shadowOf(editor).clickMenuItem(6);
        StudyPlanTest.clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.dispShowChecklist));
        assertEquals(Arrays.asList("apple", "book", "cat"), names(list));
        shadowOf(editor).clickMenuItem(6);
        StudyPlanTest.clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.dispShowDict));
        assertEquals(0, AppUtils.getAppPrefs(app).getInt("usrgrp_disp_method", -1));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ItemName).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ItemInfo).getVisibility());

        // Leaving asks to save; saving writes the book and returns RESULT_CANCELED.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        drainSaves();
        assertEquals(Arrays.asList("apple", "book", "cat"), Files.readAllLines(book.toPath()));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void dictionaryEditorAddsEditsDeletesAndSavesOnLeaving() throws Exception {
        java.util.HashMap<String, String> all = new java.util.HashMap<>();
        all.put("key", "ListAll");
        Activity dictList = Robolectric.buildActivity(dict_list_activity.class,
                new Intent(app, dict_list_activity.class).putExtra("HashObject", all)).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(dictList).clickMenuItem(6);
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(dictList).getNextStartedActivityForResult();
        assertEquals(9288, open.requestCode);
        editDictionary editor = Robolectric.buildActivity(editDictionary.class, open.intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ListView list = editor.getListView();
        int words = dm.getDictionary().size();
        assertEquals(words, list.getAdapter().getCount());

        // Add: a new "word=meaning" typed in the search box.
        android.widget.EditText search = editor.findViewById(R.id.search_keyword5);
        search.setText("zebra=n.斑馬");
        assertEquals(0, list.getAdapter().getCount());
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("n.斑馬", dm.getEntry("zebra").get("ItemInfo"));
        assertEquals(words + 1, list.getAdapter().getCount());

        // Edit a meaning.
        search.setText("egg");
        row(list, "egg").findViewById(R.id.ItemTexts).performClick();
        StudyPlanTest.clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.edit_name));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        editTexts(edit.getWindow().getDecorView()).get(1).setText("n.雞蛋");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("n.雞蛋", dm.getEntry("egg").get("ItemInfo"));

        // Delete a word.
        search.setText("dog");
        row(list, "dog").findViewById(R.id.ItemTexts).performClick();
        StudyPlanTest.clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.delete_name));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dm.getEntry("dog"));
        assertEquals(0, list.getAdapter().getCount());

        // Leaving asks; Save writes the user dictionary and returns RESULT_OK.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<String> lines = Files.readAllLines(new File(AppUtils.setBaseDir(app, false), "user_dictionary.txt").toPath());
        assertTrue(lines.contains("zebra=n.斑馬"));
        assertTrue(lines.contains("egg=$n.雞蛋"));
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("dog=")));
        // The next start reads the saved dictionary.
        dm.reload();
        assertEquals(words, dm.getDictionary().size());
        assertNull(dm.getEntry("dog"));
    }

    private static List<android.widget.EditText> editTexts(View v) {
        List<android.widget.EditText> out = new ArrayList<>();
        if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(editTexts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    // ---- helpers ----
    /** A word book of the user's folder, as myfolder_activity lists it. */
    private File newBook(String name, String content) throws Exception {
        File file = new File(AppUtils.getUserClassifyDir(app, true), name);
        Files.write(file.toPath(), content.getBytes());
        new ClassifyManager().addBook(name, file);
        return file;
    }

    private static View row(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(list.getAdapter().getItem(i))) return list.getAdapter().getView(i, null, list);
        throw new AssertionError("no row " + key);
    }

    private static List<Object> names(ListView list) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i));
        return out;
    }

    private static View firstSwatch(View v) {
        if (v instanceof com.belrevel.BelreVelSwatch) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View s = firstSwatch(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    private void drainSaves() {
        try {
            saves.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
