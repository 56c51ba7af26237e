package com.dorratia;

import static com.dorratia.StudyPlanUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.valrivel.AppUtils;
import com.valtalix.EntryActionMenu;
import com.valtalix.richedit.RichEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

/** The note editor (word_notebook) and its settings screen (word_nbPreferences). */
@RunWith(RobolectricTestRunner.class)
public class NotebookTest {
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
    public void folderTextFileIsEditedAndSavedOnLeaving() throws Exception {
        File file = folderFile("shopping.txt", "milk\n");
        word_notebook note = Robolectric.buildActivity(word_notebook.class, new Intent(app, word_notebook.class)
                .putExtra("a_file", file.getPath()).putExtra("mimeType", "plain").putExtra("title", "Shopping"))
                .setup().visible().get();
        assertEquals("Shopping", note.getTitle().toString());
        EditText editor = editor(note);
        assertFalse(editor instanceof RichEditText);
        assertEquals("milk\n", editor.getText().toString());
        editor.append("eggs\n");

        note.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(note.isFinishing());
        assertEquals("milk\neggs\n", read(file));
    }

    @Test
    public void htmlFileGetsStylesAndALinkAndIsSavedAsHtml() throws Exception {
        File file = folderFile("lesson.htm", "<p>good morning</p>");
        word_notebook note = Robolectric.buildActivity(word_notebook.class, new Intent(app, word_notebook.class)
                .putExtra("a_file", file.getPath()).putExtra("title", "Lesson")).setup().visible().get();
        RichEditText editor = (RichEditText) editor(note);
        assertEquals("good morning", editor.getText().toString().trim());
        editor.setSelection(0, 4);
        shadowOf(note).clickMenuItem(2);
        editor.setSelection(5, 12);
        shadowOf(note).clickMenuItem(4);
        shadowOf(note).clickMenuItem(6);
        findView(dialog().getWindow().getDecorView(), EditText.class).setText("http://example.com/");
        press(DialogInterface.BUTTON_POSITIVE);
        // Bold is on over the first word and toggles off again.
        editor.setSelection(0, 4);
        assertTrue(RichEditText.BOLD.isSpanActive(editor));

        shadowOf(note).clickMenuItem(1);
        String html = read(file);
        assertTrue(html, html.contains("<b>good</b> <u><a href=\"http://example.com/\">morning</a></u>"));

        shadowOf(note).clickMenuItem(2);
        assertFalse(RichEditText.BOLD.isSpanActive(editor));
    }

    @Test
    public void styleTurnedOnAgainRightAfterAFormattedWordKeepsTheWordFormatted() throws Exception {
        File file = folderFile("greeting.htm", "<p>good morning</p>");
        word_notebook note = Robolectric.buildActivity(word_notebook.class, new Intent(app, word_notebook.class)
                .putExtra("a_file", file.getPath()).putExtra("title", "Greeting")).setup().visible().get();
        RichEditText editor = (RichEditText) editor(note);
        // Bold "good" and underline "morning"; then, with the cursor right after each word, its style again.
        editor.setSelection(0, 4);
        shadowOf(note).clickMenuItem(2);
        editor.setSelection(5, 12);
        shadowOf(note).clickMenuItem(4);
        editor.setSelection(4);
        shadowOf(note).clickMenuItem(2);
        editor.setSelection(12);
        shadowOf(note).clickMenuItem(4);

        shadowOf(note).clickMenuItem(1);
        String html = read(file);
        assertTrue(html, html.contains("<b>good</b>"));
        assertTrue(html, html.contains("<u>morning</u>"));
    }

    @Test
    public void wordNoteStartsWithTheWordAndItsMeaningAndIsFoundAsTheWordsNote() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        EntryActionMenu menu = new EntryActionMenu(list);
        menu.showNoteOptions(DictionaryManager.getInstance().getEntry("absent"));
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("<a>ab</f>sent", open.getStringExtra("a_name"));

        word_notebook note = Robolectric.buildActivity(word_notebook.class, open).setup().visible().get();
        assertEquals("absent", note.getTitle().toString());
        assertEquals("absent\nadj.缺席的\n", editor(note).getText().toString());
        shadowOf(note).clickMenuItem(1);
        assertEquals("absent\nadj.缺席的\n", read(new File(AppUtils.getNotesDir(app, false), "absent.txt")));
        assertTrue(menu.hasWordFile("absent"));

        // The settings entry opens the notebook settings.
        shadowOf(note).clickMenuItem(7);
        Intent settings = shadowOf(note).getNextStartedActivity();
        assertEquals(word_nbPreferences.class.getName(), settings.getComponent().getClassName());
        word_nbPreferences prefs = Robolectric.buildActivity(word_nbPreferences.class, settings).setup().get();
        assertEquals("word_nbPreferences", prefs.getPreferenceManager().getSharedPreferencesName());
    }

    @Test
    public void wordNoteWithoutStorageClosesWithAHint() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        word_notebook note = Robolectric.buildActivity(word_notebook.class, new Intent(app, word_notebook.class)
                .putExtra("a_name", "apple")).setup().get();
        assertTrue(note.isFinishing());
        assertEquals(app.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----
    private File folderFile(String name, String content) throws Exception {
        File file = new File(AppUtils.setBaseDir(app, true), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static EditText editor(Activity a) {
        return findView(a.getWindow().getDecorView(), EditText.class);
    }
}
