package com.dorratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.NetworkStandIn;

/**
 * The dictionary screens started from the home screen: the word-root browser, the helper dictionary search, the
 * word-notes list, the TOEIC categories and the translation screen, each down to the word page it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryPagesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = prepareApp();
    }

    /** The app as a user has it after the first run, with the sample data as shipped: no marks, no scores. */
    static Application prepareApp() throws Exception {
        NetworkStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first-run readme dialog has been seen.
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("firsttime07", false).commit();
        DictionaryManager.getInstance().initialize(app);
        DictionaryManager.getInstance().reload();
        StudySession.getInstance().resetFilters();
        StudySession.getInstance().resetMask();
        return app;
    }

    // ----------------------------------------------------------------------------------------------------------
    // helpers

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 5 s) for background work that ends by posting to the main thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor(() -> main.findViewById(R.id.progressBarFrame).getVisibility() == View.GONE);
        return main;
    }

    /** Clicks the home screen's page button with this title and returns the activity it started (or null). */
    static Intent clickPage(Activity main, int titleRes) {
        View label = findText(main.getWindow().getDecorView(), main.getString(titleRes));
        assertNotNull(main.getString(titleRes), label);
        ((View) label.getParent()).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T build(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    static java.util.Set<String> set(String... items) {
        return new java.util.HashSet<>(Arrays.asList(items));
    }

    static java.util.Set<String> set(List<String> items) {
        return new java.util.HashSet<>(items);
    }

    /** The keys or names of a list's rows. */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add(item instanceof Map ? (String) ((Map<?, ?>) item).get("ItemName") : String.valueOf(item));
        }
        return names;
    }

    /** Clicks the text part of row i of a row.xml list (root, notes and TOEIC lists). */
    static void clickRow(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        row.findViewById(R.id.ItemTexts).performClick();
        idle();
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void clickInPopup(String text) {
        PopupWindow popup = latestPopup();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        View item = findText(popup.getContentView(), text);
        assertNotNull(text, item);
        item.performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V findByClass(View view, Class<V> type) {
        if (type.isInstance(view))
            return (V) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = findByClass(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, String> pageOf(Intent intent) {
        return (HashMap<String, String>) intent.getSerializableExtra("HashObject");
    }

    // ----------------------------------------------------------------------------------------------------------
    // 1. word-root browser

    @Test
    public void rootBrowser_typeMenuFiltersRoots_andRootOpensItsWords() throws Exception {
        MainActivity main = startMain();
        // The home button is behind the licence check: it only tells so.
        assertNull(clickPage(main, R.string.root_page));
        assertEquals(app.getString(R.string.app_license_hint), ShadowToast.getTextOfLatestToast());

        // Started the way the button would start it.
        ActivityController<root_list_activity> controller =
                Robolectric.buildActivity(root_list_activity.class, new Intent(main, root_list_activity.class)).setup().visible();
        root_list_activity roots = controller.get();
        ListView list = roots.findViewById(R.id.list);
        assertEquals(DictionaryManager.getInstance().getMainEntries().size(), list.getAdapter().getCount());
        assertTrue(rows(list).contains("spect/spic"));

        // The type button in the action bar opens the 13 types; "Number" keeps bi- and tri-.
        View typeButton = findText(roots.getWindow().getDecorView(), app.getString(R.string.allItem));
        ((View) typeButton.getParent()).performClick();
        clickInPopup(app.getString(R.string.numberItem));
        assertEquals(Arrays.asList("bi-", "tri-"), rows(list));
        assertEquals(app.getString(R.string.total_head) + 2 + app.getString(R.string.total_tail),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(findText(roots.getWindow().getDecorView(), app.getString(R.string.numberItem)));

        // A root opens the page of its words, the root highlighted.
        clickRow(list, 0);
        Intent next = shadowOf(roots).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), next.getComponent().getClassName());
        assertEquals("bi-", pageOf(next).get("ItemName"));
        explain_activity page = build(next);
        assertEquals(Arrays.asList("bicycle"), rows(page.findViewById(R.id.list)));
        assertEquals("bi-", page.getActionBar().getTitle().toString());

        // The chosen type is kept for the next visit.
        controller.pause();
        assertEquals(11, app.getSharedPreferences("root_memo", 0).getInt("m_nTypePos", -1));
    }

    @Test
    public void rootWords_patternStartingWithASlash_stillListsTheWords() throws Exception {
        // The word page of a root, opened as the root list opens it, for a root written "/spect".
        HashMap<String, String> root = new HashMap<>();
        root.put("ItemName", "/spect");
        root.put("ItemInfo", "看 (look)");
        explain_activity page = build(new Intent(app, explain_activity.class).putExtra("HashObject", root));
        assertEquals(set("respect", "inspect", "inspection", "spectator"), set(rows(page.findViewById(R.id.list))));
        assertEquals("/spect", page.getActionBar().getTitle().toString());
    }

    // ----------------------------------------------------------------------------------------------------------
    // 2. helper dictionary search

    @Test
    public void dictionarySearch_listsAllWords_andFiltersLiveWithWildcards() throws Exception {
        MainActivity main = startMain();
        Intent intent = clickPage(main, R.string.dictionary_page);
        assertEquals(dict_list_activity.class.getName(), intent.getComponent().getClassName());
        dict_list_activity dict = build(intent);
        ListView list = dict.findViewById(R.id.list5);
        assertEquals(DictionaryManager.getInstance().getKeys(), rows(list));

        SearchView search = findByClass(dict.getWindow().getDecorView(), SearchView.class);
        search.setQuery("b?ok", false);          // one letter
        assertEquals(Arrays.asList("book"), rows(list));
        search.setQuery("in*ion", false);        // any run
        assertEquals(Arrays.asList("inspection"), rows(list));
        search.setQuery("[sz]ee", false);        // a class
        assertEquals(Arrays.asList("see"), rows(list));
        search.setQuery("port", false);          // plain text: keys that hold it
        assertEquals(set("portable", "transport", "export", "import", "passport"), set(rows(list)));
        search.setQuery("蘋果", false);           // not ASCII: the meanings
        assertEquals(Arrays.asList("apple"), rows(list));

        // No word matches: the entry of the base form is shown instead of the list, and after 1.5 s the online
        // translation is added below it.
        TextView content = dict.findViewById(R.id.show_content);
        search.setQuery("books", false);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(content.getText().toString().contains("n.書,書本"));
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> content.getText().toString().contains(app.getString(R.string.translate_google)));
        assertTrue(content.getText().toString().endsWith("書"));

        // A word typed again restores the list.
        search.setQuery("book", false);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void dictionarySearch_startedByShareOrSearchKey_showsTheMatches() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, dict_list_activity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "apple");
        assertEquals(dict_list_activity.class.getName(),
                app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .setPackage(app.getPackageName()), 0).activityInfo.name);
        dict_list_activity dict = build(share);
        assertEquals(Arrays.asList("apple"), rows(dict.findViewById(R.id.list5)));
        assertEquals(app.getString(R.string.match_head) + 1 + app.getString(R.string.match_tail),
                ShadowToast.getTextOfLatestToast());
        assertEquals("apple", findByClass(dict.getWindow().getDecorView(), SearchView.class).getQuery().toString());

        // The clipboard dictionary sends its word as "search_key".
        dict = build(new Intent(app, dict_list_activity.class).putExtra("search_key", "view"));
        assertEquals(set("preview", "review"), set(rows(dict.findViewById(R.id.list5))));

        // A share of anything but plain text closes the screen.
        // (Android goes on to onDestroy only, so only onCreate is run.)
        dict = Robolectric.buildActivity(dict_list_activity.class, new Intent(Intent.ACTION_SEND)
                .setClass(app, dict_list_activity.class).setType("image/png").putExtra(Intent.EXTRA_TEXT, "apple"))
                .create().get();
        assertTrue(dict.isFinishing());
    }

    /** Waits until the query history that dict_list_activity loads in the background has been read. */
    static void awaitHistoryLoad() throws InterruptedException {
        waitFor(() -> "query_history".equals(DictionaryManager.getInstance().getCurrentFile())
                && Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().equals("loadQueryHistory"))));
    }

    static Intent homeIntent(android.content.Context from) {
        HashMap<String, String> map = new HashMap<>();
        map.put("key", "ListAll");
        return new Intent(from, dict_list_activity.class).putExtra("HashObject", map);
    }

    @Test
    public void dictionarySearch_submitKeepsHistory_andReviewHistoryShowsIt() throws Exception {
        ActivityController<dict_list_activity> first =
                Robolectric.buildActivity(dict_list_activity.class, homeIntent(app)).setup().visible();
        dict_list_activity dict = first.get();
        awaitHistoryLoad();
        // Nothing looked up yet.
        shadowOf(dict).clickMenuItem(2);
        assertNull(shadowOf(dict).getNextStartedActivity());
        assertEquals(app.getString(R.string.unfound_data), ShadowToast.getTextOfLatestToast());

        // A submitted word opens the web dictionary (the default) and is kept in the history file on leaving.
        findByClass(dict.getWindow().getDecorView(), SearchView.class).setQuery("apple", true);
        Intent web = shadowOf(dict).getNextStartedActivity();
        assertEquals(com.dorrorio.to_web_activity.class.getName(), web.getComponent().getClassName());
        assertEquals("apple", web.getStringExtra("searchkey"));
        first.pause().stop().destroy();
        java.io.File history = new java.io.File(com.valrivel.AppUtils.setBaseDir(app, true), "query_history");
        waitFor(history::exists);

        // Next time, the history menu lists it.
        DictionaryManager.getInstance().reload();
        dict = build(homeIntent(app));
        awaitHistoryLoad();
        shadowOf(dict).clickMenuItem(2);
        Intent review = shadowOf(dict).getNextStartedActivity();
        assertEquals(review_history.class.getName(), review.getComponent().getClassName());
        assertEquals(Arrays.asList("apple"), StudySession.getInstance().getCandidates());
    }

    @Test
    public void dictionarySearch_menus() throws Exception {
        dict_list_activity dict = build(homeIntent(app));
        awaitHistoryLoad();
        SearchView search = findByClass(dict.getWindow().getDecorView(), SearchView.class);
        ListView list = dict.findViewById(R.id.list5);

        // Edit dictionary: on return the list is filtered again by the query still in the search box.
        search.setQuery("port", false);
        shadowOf(dict).clickMenuItem(6);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(dict).getNextStartedActivityForResult();
        assertEquals(editDictionary.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(9288, edit.requestCode);
        shadowOf(dict).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        assertEquals(set("portable", "transport", "export", "import", "passport"), set(rows(list)));

        // Source of meanings: user data first.
        shadowOf(dict).clickMenuItem(8);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(1);
        idle();
        assertTrue(StudySession.getInstance().useUserInfo);
        assertTrue(app.getSharedPreferences("root_memo", 0).getBoolean("user_priority", false));
        assertFalse(choice.isShowing());

        // Fast scroll is switched and kept.
        shadowOf(dict).clickMenuItem(3);
        assertTrue(app.getSharedPreferences("root_memo", 0).getBoolean("fastscrolld", false));
        assertEquals(app.getString(R.string.on), ShadowToast.getTextOfLatestToast());

        // Translate and settings open their screens.
        shadowOf(dict).clickMenuItem(4);
        assertEquals(translate_activity.class.getName(), shadowOf(dict).getNextStartedActivity().getComponent().getClassName());
        shadowOf(dict).clickMenuItem(0);
        assertEquals(SettingActivity.class.getName(), shadowOf(dict).getNextStartedActivity().getComponent().getClassName());
    }

    // ----------------------------------------------------------------------------------------------------------
    // 3. word notes, 4. TOEIC

    @Test
    public void wordNotes_listTheNoteWords_andOpenTheWordPage() throws Exception {
        MainActivity main = startMain();
        Intent intent = clickPage(main, R.string.logicchar_page);
        logical_list_activity notes = build(intent);
        ListView list = notes.findViewById(R.id.list);
        // The sample words written with '@' after their level mark carry a note.
        assertEquals(set("however", "therefore", "although", "because"), set(rows(list)));

        int row = rows(list).indexOf("therefore");
        clickRow(list, row);
        Intent next = shadowOf(notes).getNextStartedActivity();
        assertEquals("LogicWord", pageOf(next).get("ItemName"));
        assertEquals("therefore", pageOf(next).get("ItemInfo"));
        explain_activity page = build(next);
        assertEquals(Arrays.asList("therefore"), rows(page.findViewById(R.id.list)));
        assertEquals(app.getString(R.string.logicchar_page), page.getActionBar().getTitle().toString());
    }

    @Test
    public void toeic_categoriesOpenTheirWords() throws Exception {
        MainActivity main = startMain();
        toeic_activity toeic = build(clickPage(main, R.string.toeic_page));
        ListView list = toeic.findViewById(R.id.list);
        assertEquals(14, list.getAdapter().getCount());

        int travel = rows(list).indexOf(app.getString(R.string.toeic_Travel_disp));
        clickRow(list, travel);
        Intent next = shadowOf(toeic).getNextStartedActivity();
        assertEquals("toeic_explain", pageOf(next).get("ItemName"));
        assertEquals("Travel", pageOf(next).get("ItemInfo"));
        explain_activity page = build(next);
        assertEquals(set("passport", "transport", "fare", "subway"), set(rows(page.findViewById(R.id.list))));
        assertEquals(app.getString(R.string.toeic_Travel_disp), page.getActionBar().getTitle().toString());

        // The readme menu tells what the page is.
        shadowOf(toeic).clickMenuItem(20);
        assertEquals(app.getString(R.string.toeic_info),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    // ----------------------------------------------------------------------------------------------------------
    // 10. translation

    @Test
    public void translate_gatedButton_thenTranslatesBothWays() throws Exception {
        MainActivity main = startMain();
        assertNull(clickPage(main, R.string.translateEC));
        assertEquals(app.getString(R.string.app_license_hint), ShadowToast.getTextOfLatestToast());

        translate_activity translate = build(new Intent(main, translate_activity.class));
        android.widget.EditText input = findByClass(translate.getWindow().getDecorView(), android.widget.EditText.class);
        View button = findText(translate.getWindow().getDecorView(), app.getString(R.string.translate_google));
        TextView result = (TextView) ((ViewGroup) findByClass(translate.getWindow().getDecorView(),
                android.widget.ScrollView.class)).getChildAt(0);

        input.setText("good morning, teacher");
        button.performClick();
        waitFor(() -> !result.getText().toString().equals(app.getString(R.string.load_data)));
        assertEquals("早安，老師", result.getText().toString());

        input.setText("蘋果");
        button.performClick();
        waitFor(() -> !result.getText().toString().equals(app.getString(R.string.load_data)));
        assertEquals("apple", result.getText().toString().toLowerCase());

        // Nothing the service can translate.
        input.setText("qwxz");
        button.performClick();
        waitFor(() -> !result.getText().toString().equals(app.getString(R.string.load_data)));
        assertEquals(app.getString(R.string.no_data), result.getText().toString());
    }
}
