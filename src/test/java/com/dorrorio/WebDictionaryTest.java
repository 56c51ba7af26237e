package com.dorrorio;

import static com.ralrodor.FoldersKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorratia.MainActivity;
import com.dorratia.R;
import com.dorratia.dict_list_activity;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The web dictionary (to_web_activity) and its list editor (editWebDict_activity). */
@RunWith(RobolectricTestRunner.class)
public class WebDictionaryTest {
    private static final String ICIBA = "http://wap.iciba.com/cword/";
    private Application app;
    private File webdict;

    @Before
    public void setUp() throws Exception {
        app = device();
        network.NetworkStandIn.start();
        webdict = new File(AppUtils.getWebDictDir(app, true));
        WebDictConfig.clearCache();
    }

    // ---- helpers -------------------------------------------------------------------------------

    private Intent lookup(String word) {
        return new Intent(app, to_web_activity.class).putExtra("searchkey", word);
    }

    private static to_web_activity web(Intent intent) {
        to_web_activity a = Robolectric.buildActivity(to_web_activity.class, intent).setup().get();
        idle();
        return a;
    }

    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    private static List<String> spinnerNames(to_web_activity a) {
        Spinner s = a.findViewById(R.id.webdict_spinner);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) names.add((String) s.getItemAtPosition(i));
        return names;
    }

    // ---- 6. web dictionary -----------------------------------------------------------------------

    /** J17: a word searched in the dictionary list opens the web page of the chosen dictionary; the chooser switches it. */
    @Test
    public void lookupFromDictionaryListAndChooser() {
        AppUtils.getPrefsEditor(app).putBoolean("m_bWebDict", true).commit();
        HashMap<String, String> map = new HashMap<>();
        map.put("key", "ListAll");
        dict_list_activity list = Robolectric.buildActivity(dict_list_activity.class,
                new Intent(app, dict_list_activity.class).putExtra("HashObject", map)).setup().get();
        idle();
        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(7).getActionView();
        search.setQuery("apple", true);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), started.getComponent().getClassName());

        to_web_activity a = web(started);
        assertEquals(ICIBA + "apple", url(a));
        assertEquals("apple", ((TextView) a.findViewById(R.id.ItemName)).getText().toString());
        assertEquals(Arrays.asList("iCIBA", "Dr.eye", "ichacha", "websaru", "Word pattern"), spinnerNames(a));
        assertEquals(app.getString(R.string.load_data), toast());

        ((Spinner) a.findViewById(R.id.webdict_spinner)).setSelection(2);
        idle();
        assertEquals("http://tw.ichacha.net/m/apple.html", url(a));
        assertEquals(2, AppUtils.getAppPrefs(app).getInt("m_nWebDictSelect", 0));
        assertEquals(2, ((Spinner) web(lookup("book")).findViewById(R.id.webdict_spinner)).getSelectedItemPosition());
    }

    /** J17: text shared by another app is looked up; other shared types close the screen. */
    @Test
    public void sharedTextIsLookedUp() {
        to_web_activity a = web(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "egg")
                .setClass(app, to_web_activity.class));
        assertEquals(ICIBA + "egg", url(a));
        a = web(new Intent(Intent.ACTION_SEND).setType("image/png").setClass(app, to_web_activity.class));
        assertTrue(a.isFinishing());
    }

    /** J17: the readme button and the other help keys open their fixed pages without the chooser. */
    @Test
    public void readmeAndHelpPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(4);
        to_web_activity a = web(shadowOf(main).getNextStartedActivity());
        assertEquals("file:///android_asset/readme.htm", url(a));
        assertEquals(View.GONE, a.findViewById(R.id.webdict_spinner).getVisibility());
        assertEquals(app.getString(R.string.readme), ((TextView) a.findViewById(R.id.ItemName)).getText().toString());

        assertEquals("file:///android_asset/greenrule.htm", url(web(lookup("read_root_book"))));
        assertEquals("http://app-help.example/2014/09/app-star-dict.html", url(web(lookup("read_stardict"))));
        assertEquals("http://app-help.example/2014/09/rmimportvoice.html#JUMP", url(web(lookup("read_voice_install"))));
    }

    /** J17: saved pages are used first when preferred; when the network drops, a switch of dictionary falls back to a saved page, then the bundled one; offline the screen closes. */
    @Test
    public void localAndBundledFallbacksAndOffline() throws Exception {
        File saved = write(new File(webdict, "i/apple.htm"), "<html>apple</html>");
        AppUtils.getPrefsEditor(app).putBoolean("m_bPreferDictInSD", true).commit();
        assertEquals("file://" + saved.getAbsolutePath(), url(web(lookup("apple"))));
        assertEquals(ICIBA + "egg", url(web(lookup("egg"))));
        AppUtils.getPrefsEditor(app).putBoolean("m_bPreferDictInSD", false).commit();

        File drEye = write(new File(webdict, "d/apple.htm"), "<html>apple</html>");
        to_web_activity apple = web(lookup("apple"));
        to_web_activity book = web(lookup("book"));
        to_web_activity zzz = web(lookup("zzz"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((Spinner) apple.findViewById(R.id.webdict_spinner)).setSelection(1);
        idle();
        assertEquals("file://" + drEye.getAbsolutePath(), url(apple));
        ((Spinner) book.findViewById(R.id.webdict_spinner)).setSelection(1);
        idle();
        assertEquals("file:///android_asset/dictdat/book.htm", url(book));
        ((Spinner) zzz.findViewById(R.id.webdict_spinner)).setSelection(1);
        idle();
        assertEquals(app.getString(R.string.NetUnconnect), toast());

        to_web_activity a = web(lookup("apple"));
        assertTrue(a.isFinishing());
    }

    /** J18: "copy the page" turns on saving; the bundled images are unpacked once and each page looked up is saved. */
    @Test
    public void savePagesOffline() throws Exception {
        to_web_activity.dictChecked = false;
        to_web_activity a = web(lookup("apple"));
        menu(a, R.string.copy_page);
        AlertDialog d = lastDialog();
        List<CheckBox> boxes = all(d.getWindow().getDecorView(), CheckBox.class);
        boxes.get(0).setChecked(true);
        boxes.get(1).setChecked(true);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("m_bKeepInternetDict2SD", false));
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("m_bPreferDictInSD", false));
        File unpacked = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorratia/files/webdict/d/dict.php");
        waitFor(unpacked::exists);

        File page = new File(webdict, "i/book.htm");
        assertEquals(ICIBA + "book", url(web(lookup("book"))));
        waitFor(() -> page.length() > 0);
        assertEquals("file://" + page.getAbsolutePath(), url(web(lookup("book"))));
    }

    /** J19: clipboard text is put into a word book as the word's explanation. */
    @Test
    public void clipboardTextIntoWordBook() throws Exception {
        File book = write(new File(AppUtils.getUserClassifyDir(app, true), "mine"), "cat=貓\n");
        write(new File(AppUtils.setBaseDir(app, true), "user_classify_list.xml"),
                "<classify><item title=\"mine\" path=\"" + book.getAbsolutePath() + "\" type=\"word book\"/></classify>");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "一種水果"));

        to_web_activity a = web(lookup("durian"));
        menu(a, R.string.put_on_classify);
        AlertDialog d = lastDialog();
        List<EditText> fields = all(d.getWindow().getDecorView(), EditText.class);
        assertEquals("durian", fields.get(0).getText().toString());
        assertEquals("一種水果", fields.get(1).getText().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        String text = new String(java.nio.file.Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("durian=一種水果"));
    }

    /** J20: the text zoom steps by 3% and is kept for the next page. */
    @Test
    public void textZoomIsKept() {
        to_web_activity a = web(lookup("apple"));
        WebView view = a.findViewById(R.id.webView1);
        int zoom = view.getSettings().getTextZoom();
        menu(a, R.string.word_plus);
        clickText(app.getString(R.string.word_plus));
        assertEquals(zoom + 6, view.getSettings().getTextZoom());
        clickText(app.getString(R.string.word_minus));
        assertEquals(zoom + 3, AppUtils.getAppPrefs(app).getInt("webView_font_size", 0));
        assertEquals(zoom + 3, ((WebView) web(lookup("egg")).findViewById(R.id.webView1)).getSettings().getTextZoom());
    }

    // ---- 7. web-dictionary list editor -----------------------------------------------------------

    private ActivityController<editWebDict_activity> editor;

    private editWebDict_activity openEditor(Intent intent) {
        editor = Robolectric.buildActivity(editWebDict_activity.class, intent).setup();
        idle();
        return editor.get();
    }

    private static List<String> rows(editWebDict_activity e) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < e.getListAdapter().getCount(); i++) names.add(((WebDictEntry) e.getListAdapter().getItem(i)).name);
        return names;
    }

    private static View row(editWebDict_activity e, String name) {
        for (int i = 0; i < e.getListAdapter().getCount(); i++)
            if (name.equals(((WebDictEntry) e.getListAdapter().getItem(i)).name))
                return e.getListAdapter().getView(i, null, e.getListView());
        throw new AssertionError("no row " + name);
    }

    /** J21: from the web page the list is edited (add, test, edit, disable, delete), saved on exit and the chooser refilled. */
    @Test
    public void editListFromWebPage() {
        to_web_activity page = web(lookup("apple"));
        menu(page, R.string.edit_website_list);
        ShadowActivity.IntentForResult req = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(4888, req.requestCode);
        editWebDict_activity e = openEditor(req.intent);
        assertEquals(5, rows(e).size());

        e.findViewById(R.id.ivNewItem).performClick();
        AlertDialog d = lastDialog();
        List<EditText> fields = all(d.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Tiny");
        fields.get(2).setText("http://tiny.example/q=%s");
        press(d, DialogInterface.BUTTON_NEUTRAL);                   // test the URL in a browser
        Intent browse = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://tiny.example/q=test", browse.getDataString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tiny", rows(e).get(5));

        row(e, "Dr.eye").performClick();
        clickText(app.getString(R.string.properties_name));
        d = lastDialog();
        all(d.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(false);
        press(d, DialogInterface.BUTTON_POSITIVE);

        row(e, "websaru").performClick();
        clickText(app.getString(R.string.delete_name));
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(rows(e).contains("websaru"));

        e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);        // save
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertTrue(new File(webdict, "web_dictionary.xml").exists());

        shadowOf(page).receiveResult(req.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("iCIBA", "ichacha", "Word pattern", "Tiny"), spinnerNames(page));
        ((Spinner) page.findViewById(R.id.webdict_spinner)).setSelection(3);
        idle();
        assertEquals("http://tiny.example/q=apple", url(page));
    }

    /** J21: a URL without %s or an empty name is refused; the shift set in the editor scrolls the loaded page. */
    @Test
    public void editRulesAndScrollShift() {
        editWebDict_activity e = openEditor(new Intent(app, editWebDict_activity.class));
        e.findViewById(R.id.ivNewItem).performClick();
        AlertDialog d = lastDialog();
        List<EditText> fields = all(d.getWindow().getDecorView(), EditText.class);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.empty_major_name), toast());
        fields.get(0).setText("Bad");
        fields.get(2).setText("http://bad.example/");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.edit_web_dict_spot_info), toast());
        assertTrue(d.isShowing());
        d.dismiss();

        row(e, "iCIBA").performClick();
        clickText(app.getString(R.string.properties_name));
        d = lastDialog();
        clickText("0");                                            // the shift button opens the range picker
        AlertDialog picker = lastDialog();
        all(picker.getWindow().getDecorView(), android.widget.NumberPicker.class).get(0).setValue(300);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        press(d, DialogInterface.BUTTON_POSITIVE);
        e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);

        to_web_activity page = web(lookup("apple"));
        WebView view = page.findViewById(R.id.webView1);
        shadowOf(view).getWebViewClient().onPageFinished(view, url(page));
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(300, view.getScrollY());
    }

    /** J21: sorting by name and by dragging, reset to the built-in list, and the explanation toggle kept at start. */
    @Test
    public void sortResetAndExplainToggle() throws Exception {
        write(new File(webdict, "web_dictionary.xml"), "<webdict>"
                + "<site name=\"beta\" explain=\"b\" url=\"http://b.example/%s\"/>"
                + "<site name=\"Alpha\" explain=\"a\" url=\"http://a.example/%s\"/>"
                + "<site name=\"gamma\" explain=\"g\" url=\"http://g.example/%s\"/></webdict>");
        AppUtils.getPrefsEditor(app).putBoolean("web_dict_show_explain", false).commit();
        editWebDict_activity e = openEditor(new Intent(app, editWebDict_activity.class));
        ViewGroup texts = (ViewGroup) ((ViewGroup) row(e, "beta")).getChildAt(1);
        assertEquals(View.GONE, texts.getChildAt(1).getVisibility());

        menu(e, R.string.ugp_sort);
        shadowOf(lastDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), rows(e));
        menu(e, R.string.ugp_sort);
        shadowOf(lastDialog()).clickOnItem(2);
        assertEquals(View.VISIBLE, e.findViewById(R.id.llManSort).getVisibility());
        drag(e.getListView(), 0, 2);
        e.findViewById(R.id.btnOK).performClick();
        assertEquals(Arrays.asList("beta", "gamma", "Alpha"), rows(e));

        menu(e, R.string.reset_default);
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(webdict, "web_dictionary.xml").exists());
        assertEquals(5, rows(e).size());
        e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
    }

}
