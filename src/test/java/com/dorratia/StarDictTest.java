package com.dorratia;

import static com.dorratia.DictionaryPagesTest.build;
import static com.dorratia.DictionaryPagesTest.findByClass;
import static com.dorratia.DictionaryPagesTest.idle;
import static com.dorratia.DictionaryPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The StarDict viewer on a small dictionary that the test writes into the app's dictionary folder, and the lookups
 * that other screens make in it.
 */
@RunWith(RobolectricTestRunner.class)
public class StarDictTest {
    private Application app;
    private File dictDir;

    @Before
    public void setUp() throws Exception {
        app = DictionaryPagesTest.prepareApp();
        dictDir = new File(AppUtils.getUserClassifyDir(app, true));
        // A new process: no search table in memory yet.
        AppUtils.markTimesCache = null;
        writeDictionary("ministar", "Mini Dict",
                "apple", "[ˈæpl] n. 苹果；a round fruit",
                "book", "[bʊk] n. 書",
                "dog", "[dɔg] n. 狗",
                "zebra", "[ˈziːbrə] n. 斑馬");
    }

    /** A StarDict dictionary (.ifo, .idx, .dict) of word/meaning pairs, in sorted order, type "m". */
    private void writeDictionary(String name, String bookName, String... pairs) throws Exception {
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(idx);
        for (int i = 0; i < pairs.length; i += 2) {
            byte[] text = pairs[i + 1].getBytes("UTF-8");
            index.write(pairs[i].getBytes("UTF-8"));
            index.write(0);
            index.writeInt(dict.size());
            index.writeInt(text.length);
            dict.write(text);
        }
        String ifo = "StarDict's dict ifo file\nversion=2.4.2\nwordcount=" + pairs.length / 2 + "\nidxfilesize=" + idx.size()
                + "\nbookname=" + bookName + "\nsametypesequence=m\n";
        write(new File(dictDir, name + ".ifo"), ifo.getBytes("UTF-8"));
        write(new File(dictDir, name + ".idx"), idx.toByteArray());
        write(new File(dictDir, name + ".dict"), dict.toByteArray());
    }

    private static void write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Opens the viewer on a word and waits for its search table. */
    private star_dictionary open(Intent intent) throws Exception {
        star_dictionary viewer = build(intent);
        waitFor(() -> viewer.findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        return viewer;
    }

    private static String text(star_dictionary viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    @Test
    public void viewer_openedFromAWordRow_showsTheEntry_andLooksUpTypedWords() throws Exception {
        // The offline dictionary is preferred to the web one.
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("m_bWebDict", false).commit();
        explain_activity page = build(WordListPageTest.page("priLevelChar", "ItemInfo", "$"));
        // The word list found the dictionary in its folder.
        assertEquals(new File(dictDir, "ministar").getAbsolutePath(),
                app.getSharedPreferences("root_memo", 0).getString("m_dictName", null));
        ListView list = page.findViewById(R.id.list);
        WordListPageTest.tap(WordListPageTest.row(list, "apple").findViewById(R.id.ItemName), 0, 0);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(star_dictionary.class.getName(), intent.getComponent().getClassName());
        assertEquals("apple", intent.getStringExtra("searchkey"));

        star_dictionary viewer = open(intent);
        assertEquals("Mini Dict", text(viewer, R.id.ItemTitle));
        assertEquals("[ˈæpl]", text(viewer, R.id.ItemWord2));
        assertEquals("n. 苹果；a round fruit", text(viewer, R.id.textView1));
        // The search table is kept beside the dictionary for the next time.
        assertTrue(new File(dictDir, "auto_generate_search_table.cache").exists());

        // Another word typed in the box.
        EditText word = viewer.findViewById(R.id.etItemWord);
        word.setText("Zebra");
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("n. 斑馬", text(viewer, R.id.textView1));
        assertEquals("[ˈziːbrə]", text(viewer, R.id.ItemWord2));
        word.setText("cat");
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(app.getString(R.string.unfound_data), text(viewer, R.id.textView1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void viewer_menuAndSecondDictionary() throws Exception {
        writeDictionary("otherstar", "Other Dict", "apple", "[ˈæpəl] n. 蘋果樹的果實");
        app.getSharedPreferences("root_memo", 0).edit()
                .putString("m_dictName", new File(dictDir, "ministar").getAbsolutePath()).commit();
        star_dictionary viewer = open(new Intent(app, star_dictionary.class).putExtra("searchkey", "apple"));

        // Conversion of the Chinese text to the device's script (traditional outside China) on and off.
        assertEquals("n. 苹果；a round fruit", text(viewer, R.id.textView1));
        viewer.findViewById(R.id.ivMenu).performClick();
        DictionaryPagesTest.clickInPopup(app.getString(R.string.transform_china));
        assertEquals("n. 蘋果；a round fruit", text(viewer, R.id.textView1));
        assertTrue(app.getSharedPreferences("root_memo", 0).getBoolean("Auto_Tranform_China", false));
        viewer.findViewById(R.id.ivMenu).performClick();
        DictionaryPagesTest.clickInPopup(app.getString(R.string.no_transform_china));
        assertEquals("n. 苹果；a round fruit", text(viewer, R.id.textView1));

        // A built-in font for the text.
        viewer.findViewById(R.id.ivMenu).performClick();
        DictionaryPagesTest.clickInPopup(app.getString(R.string.defaultfont));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertEquals(3, app.getSharedPreferences("root_memo", 0).getInt("m_deffontType", -1));

        // A phonetic font file: the file picker, then the path kept for this book.
        viewer.findViewById(R.id.ivMenu).performClick();
        DictionaryPagesTest.clickInPopup(app.getString(R.string.selpfont));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(90, pick.requestCode);
        assertEquals("ttf", pick.intent.getStringArrayExtra("FORMAT_FILTER")[0]);
        shadowOf(viewer).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("RESULT_PATH", "/fonts/ipa.ttf"));
        assertEquals("/fonts/ipa.ttf", app.getSharedPreferences("root_memo", 0).getString("PhoneticFontType_Mini Dict", null));

        // Two dictionaries: the spinner switches to the other one.
        Spinner spinner = viewer.findViewById(R.id.star_dict_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        int other = ((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition("otherstar");
        spinner.setSelection(other);
        idle();
        waitFor(() -> viewer.findViewById(R.id.marker_progress).getVisibility() == View.GONE
                && text(viewer, R.id.ItemTitle).equals("Other Dict"));
        assertEquals("n. 蘋果樹的果實", text(viewer, R.id.textView1));
        assertEquals(new File(dictDir, "otherstar").getAbsolutePath(),
                app.getSharedPreferences("root_memo", 0).getString("m_dictName", null));
    }

    @Test
    public void viewer_showsAnEntryThatIsOnlyItsPhonetic() throws Exception {
        writeDictionary("ministar", "Mini Dict",
                "apple", "[ˈæpl] n. 苹果；a round fruit",
                "cat", "[kæt]",
                "dog", "[dɔg] n. 狗");
        app.getSharedPreferences("root_memo", 0).edit()
                .putString("m_dictName", new File(dictDir, "ministar").getAbsolutePath()).commit();
        star_dictionary viewer = open(new Intent(app, star_dictionary.class).putExtra("searchkey", "cat"));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ThreeFrame).getVisibility());
        assertEquals("[kæt]", text(viewer, R.id.ItemWord2));
        assertEquals("", text(viewer, R.id.textView1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void viewer_spinnerSwitchesToADictionaryWhoseNameEndsTheCurrentOne() throws Exception {
        writeDictionary("otherstar", "Other Dict", "apple", "[ˈæpəl] n. 蘋果樹的果實");
        writeDictionary("star", "Star Dict", "apple", "[ˈap(ə)l] n. fruit of the apple tree");
        app.getSharedPreferences("root_memo", 0).edit()
                .putString("m_dictName", new File(dictDir, "otherstar").getAbsolutePath()).commit();
        star_dictionary viewer = open(new Intent(app, star_dictionary.class).putExtra("searchkey", "apple"));
        assertEquals("Other Dict", text(viewer, R.id.ItemTitle));

        Spinner spinner = viewer.findViewById(R.id.star_dict_spinner);
        spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition("star"));
        idle();
        waitFor(() -> viewer.findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        assertEquals(new File(dictDir, "star").getAbsolutePath(),
                app.getSharedPreferences("root_memo", 0).getString("m_dictName", null));
        assertEquals("Star Dict", text(viewer, R.id.ItemTitle));
        assertEquals("n. fruit of the apple tree", text(viewer, R.id.textView1));
    }

    @Test
    public void dictionarySearch_addsTheStarDictEntryOfAnUnknownWord_andOpensTheViewerOnSubmit() throws Exception {
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("m_bWebDict", false)
                .putString("m_dictName", new File(dictDir, "ministar").getAbsolutePath()).commit();
        // The search screen prepares the dictionary's table when it starts.
        dict_list_activity dict = build(new Intent(app, dict_list_activity.class));
        DictionaryPagesTest.awaitHistoryLoad();
        waitFor(() -> AppUtils.getCachedTimestamps(new File(dictDir, "ministar").getAbsolutePath()) != null);

        findByClass(dict.getWindow().getDecorView(), SearchView.class).setQuery("zebra", false);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        TextView content = dict.findViewById(R.id.show_content);
        // (its book name is known once the viewer has opened it; until then it is "StarDict")
        waitFor(() -> content.getText().toString().contains("[StarDict]"));
        assertTrue(content.getText().toString().contains("[ˈziːbrə] n. 斑馬"));

        // Submitted, the word opens in the offline viewer, which finds the table ready and reads the book's
        // name and entry type from its .ifo.
        findByClass(dict.getWindow().getDecorView(), SearchView.class).setQuery("zebra", true);
        Intent intent = shadowOf(dict).getNextStartedActivity();
        assertEquals(star_dictionary.class.getName(), intent.getComponent().getClassName());
        star_dictionary viewer = open(intent);
        assertEquals("Mini Dict", text(viewer, R.id.ItemTitle));
        assertEquals("[ˈziːbrə]", text(viewer, R.id.ItemWord2));
        assertEquals("n. 斑馬", text(viewer, R.id.textView1));
    }

    @Test
    public void viewer_withoutADictionary_saysSoAndCloses() throws Exception {
        star_dictionary viewer = Robolectric.buildActivity(star_dictionary.class,
                new Intent(app, star_dictionary.class).putExtra("searchkey", "apple")).create().get();
        assertTrue(viewer.isFinishing());
        assertEquals(app.getString(R.string.unfound_dictfile), ShadowToast.getTextOfLatestToast());
    }
}
