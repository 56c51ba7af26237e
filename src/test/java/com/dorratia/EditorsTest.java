package com.dorratia;

import static com.dorratia.StudyPlanUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belrevel.BelreVelSwatch;
import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/** The word-book editor (editUserGroup_activity) and the dictionary editor (editDictionary). */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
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
    public void wordBookEditorPicksFiltersImportsByStarAndSaves() throws Exception {
        File book = newBook("Trip words", "");
        dm.getEntry("cat").put("Mk", "1");
        editUserGroup_activity editor = openBook(book, "Trip words");
        ListView list = editor.getListView();
        assertEquals(dm.getDictionary().size(), list.getAdapter().getCount());

        // Tap one word and tick another.
        row(list, "apple").findViewById(R.id.ItemTexts).performClick();
        row(list, "book").findViewById(R.id.ItemCheckBox).performClick();
        // Import the one-star words.
        shadowOf(editor).clickMenuItem(5);
        findView(shadowOf(app).getLatestPopupWindow().getContentView(), BelreVelSwatch.class).performClick();
        assertEquals("1", dm.getEntry("cat").get("Pk"));

        // Show the picked words only, by word only.
        shadowOf(editor).clickMenuItem(6);
        clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.dispShowChecklist));
        assertEquals(Arrays.asList("apple", "book", "cat"), names(list));
        shadowOf(editor).clickMenuItem(6);
        clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.dispShowDict));
        assertEquals(0, AppUtils.getAppPrefs(app).getInt("usrgrp_disp_method", -1));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ItemName).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ItemInfo).getVisibility());

        // Leaving asks to save; saving writes the book and returns RESULT_CANCELED.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(DialogInterface.BUTTON_POSITIVE);
        drain(background);
        assertEquals(Arrays.asList("apple", "book", "cat"), Files.readAllLines(book.toPath()));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void wordBookSearchAddsAndDeletesOwnWordsAndAbandonKeepsTheBook() throws Exception {
        File book = newBook("Colours", "apple\n");
        editUserGroup_activity editor = openBook(book, "Colours");
        ListView list = editor.getListView();
        EditText search = editor.findViewById(R.id.search_keyword5);
        // Letters search the words, other text the meanings.
        search.setText("oo");
        assertEquals(Arrays.asList("book"), names(list));
        search.setText("蘋果");
        assertEquals(Arrays.asList("apple"), names(list));

        // Enter on a "word=meaning" that matches nothing adds it as the user's own, picked word.
        search.setText("<b>indigo</b>=n.靛藍");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        press(DialogInterface.BUTTON_POSITIVE);
        Map<String, String> indigo = dm.getEntry("indigo");
        assertEquals("1", indigo.get("Pk"));
        assertEquals("1", indigo.get("USER"));

        // Deleting the own word removes it from the dictionary.
        search.setText("indigo");
        row(list, "indigo").findViewById(R.id.ItemTexts).performClick();
        clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.delete_name));
        ShadowLooper.idleMainLooper();
        assertNull(dm.getEntry("indigo"));

        // Abandoning the changes leaves the book as it was and returns RESULT_OK.
        search.setText("");
        row(list, "book").findViewById(R.id.ItemTexts).performClick();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(DialogInterface.BUTTON_NEUTRAL);
        drain(background);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(Arrays.asList("apple"), Files.readAllLines(book.toPath()));
    }

    @Test
    public void dictionaryEditorAddsEditsDeletesAndSavesOnLeaving() throws Exception {
        HashMap<String, String> all = new HashMap<>();
        all.put("key", "ListAll");
        Activity dictList = Robolectric.buildActivity(dict_list_activity.class,
                new Intent(app, dict_list_activity.class).putExtra("HashObject", all)).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(dictList).clickMenuItem(6);
        ShadowActivity.IntentForResult open = shadowOf(dictList).getNextStartedActivityForResult();
        assertEquals(9288, open.requestCode);
        editDictionary editor = Robolectric.buildActivity(editDictionary.class, open.intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ListView list = editor.getListView();
        int words = dm.getDictionary().size();
        assertEquals(words, list.getAdapter().getCount());

        // Add: a new "word=meaning" typed in the search box.
        EditText search = editor.findViewById(R.id.search_keyword5);
        search.setText("zebra=n.斑馬");
        assertEquals(0, list.getAdapter().getCount());
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("n.斑馬", dm.getEntry("zebra").get("ItemInfo"));
        assertEquals(words + 1, list.getAdapter().getCount());

        // Edit a meaning.
        search.setText("egg");
        row(list, "egg").findViewById(R.id.ItemTexts).performClick();
        clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.edit_name));
        editTexts(dialog().getWindow().getDecorView()).get(1).setText("n.雞蛋");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("n.雞蛋", dm.getEntry("egg").get("ItemInfo"));

        // Delete a word.
        search.setText("dog");
        row(list, "dog").findViewById(R.id.ItemTexts).performClick();
        clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.delete_name));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(dm.getEntry("dog"));
        assertEquals(0, list.getAdapter().getCount());

        // Leaving asks; Save writes the user dictionary and returns RESULT_OK.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(DialogInterface.BUTTON_POSITIVE);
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

    @Test
    public void dictionaryEditorImportsABookSortsResetsAndAbandons() throws Exception {
        newBook("Animals", "zebra=n.斑馬\napple\n");
        editDictionary editor = Robolectric.buildActivity(editDictionary.class).setup().visible().get();
        ListView list = editor.getListView();
        int words = dm.getDictionary().size();

        // Import the words of a word book.
        editor.findViewById(R.id.btnImportClassify).performClick();
        AlertDialog books = dialog();
        books.getListView().performItemClick(books.getListView().getChildAt(0), 0, 0);
        books.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("n.斑馬", dm.getEntry("zebra").get("ItemInfo"));
        assertEquals(words + 1, list.getAdapter().getCount());

        // Sort orders the words alphabetically.
        editor.findViewById(R.id.btnDispMethod).performClick();
        List<Object> shown = names(list);
        List<Object> sorted = new ArrayList<>(shown);
        sorted.sort((a, b) -> ((String) a).compareToIgnoreCase((String) b));
        assertEquals(sorted, shown);
        assertEquals("zebra", shown.get(shown.size() - 1));

        // Reset to default goes back to the bundled dictionary.
        editor.findViewById(R.id.ivMenu).performClick();
        clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.reset_default));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(dm.getEntry("zebra"));
        assertEquals(words, list.getAdapter().getCount());

        // An edit abandoned on leaving is dropped.
        EditText search = editor.findViewById(R.id.search_keyword5);
        search.setText("dog");
        row(list, "dog").findViewById(R.id.ItemTexts).performClick();
        clickText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.delete_name));
        press(DialogInterface.BUTTON_POSITIVE);
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertNotNull(dm.getEntry("dog"));
        assertFalse(new File(AppUtils.setBaseDir(app, false), "user_dictionary.txt").exists());
    }

    @Test
    public void userDictionaryWithAnEmptyMeaningStillLoadsTheWordsAfterIt() throws Exception {
        // The user's own dictionary file has a word left without a meaning before another word.
        File file = new File(AppUtils.setBaseDir(app, true), "user_dictionary.txt");
        Files.write(file.toPath(), "abc=\nzebra=n.斑馬\n".getBytes(StandardCharsets.UTF_8));
        dm.reload();
        assertNotNull(dm.getEntry("zebra"));
        assertEquals("n.斑馬", dm.getEntry("zebra").get("ItemInfo"));
        assertEquals("", dm.getEntry("abc").get("ItemInfo"));
    }

    // ---- helpers ----
    /** A word book of the user's folder, as myfolder_activity lists it. */
    private File newBook(String name, String content) throws Exception {
        File file = new File(AppUtils.getUserClassifyDir(app, true), name);
        Files.write(file.toPath(), content.getBytes());
        new ClassifyManager().addBook(name, file);
        return file;
    }

    /** The editor as myfolder_activity opens it for an empty word book. */
    private editUserGroup_activity openBook(File book, String title) {
        editUserGroup_activity editor = Robolectric.buildActivity(editUserGroup_activity.class, new Intent(app, editUserGroup_activity.class)
                .putExtra("a_file", book.getPath()).putExtra("title", title)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return editor;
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

    private static List<EditText> editTexts(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(editTexts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
