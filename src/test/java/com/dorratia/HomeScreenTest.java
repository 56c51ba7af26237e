package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        network.NetworkStandIn.start(); // the home screen fetches its level icon
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The launcher intent, as Android starts the app from its icon. */
    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private MainActivity startHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Texts of the page buttons in the home table, row by row. */
    private static List<String> pageTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.MyTableLayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup button = (ViewGroup) row.getChildAt(c);
                texts.add(((TextView) button.getChildAt(0)).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void startsFromLauncherWithItsPageButtons() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(MainActivity.class.getName(), launchIntent().getComponent().getClassName());
        MainActivity activity = startHome();
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle().toString());

        List<String> texts = pageTexts(activity);
        assertEquals(18, texts.size());
        assertEquals(activity.getString(R.string.root_page), texts.get(0));
        assertEquals(activity.getString(R.string.table_list), texts.get(17));
        TableLayout table = activity.findViewById(R.id.MyTableLayout);
        assertEquals(9, table.getChildCount()); // two per row in portrait
        // the dictionary loads in the background; then the progress frame goes and the score shows
        waitFor(() -> activity.findViewById(R.id.progressBarFrame).getVisibility() == View.GONE);
        assertEquals(String.valueOf(DictionaryManager.getInstance().getScoreValue()),
                ((TextView) shadowOf(activity).getOptionsMenu().findItem(1).getActionView()).getText().toString());
    }

    @Test
    public void secondStartIsRefusedByTheLicenceCheck() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.getPrefsEditor(app).putBoolean("firsttime07", false).commit();
        MainActivity activity = startHome();

        assertEquals(activity.getString(R.string.app_not_allow_license), activity.getActionBar().getTitle());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_not_allow_license), shadowOf(dialog).getTitle().toString());
        assertTrue(AppUtils.checkLicense(activity, false));
        assertEquals(2, AppUtils.getAppPrefs(app).getInt("dilavesnecil", 0));
        // "buy" opens the store page; "quit" closes the app
        assertEquals(activity.getString(R.string.app_buy), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=com.dorratia", store.getDataString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** The page button showing the text of the given string id. */
    private static View pageButton(MainActivity activity, int key) {
        String text = activity.getString(key);
        TableLayout table = activity.findViewById(R.id.MyTableLayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup button = (ViewGroup) row.getChildAt(c);
                if (text.equals(((TextView) button.getChildAt(0)).getText().toString())) return button;
            }
        }
        throw new AssertionError("no page button " + text);
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** Clicks a page button and returns the activity it started, or null. */
    private Intent click(MainActivity activity, int key) {
        ShadowToast.reset();
        ShadowDialog.reset();
        pageButton(activity, key).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a page button that opens a list dialog, picks an item and returns the started intent. */
    private Intent clickItem(MainActivity activity, int key, int item, int itemCount) {
        assertNull(click(activity, key));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(itemCount, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStarted(Intent intent, Class<?> target, Map<String, String> hashObject) {
        assertNotNull(target.getName(), intent);
        assertEquals(target.getName(), intent.getComponent().getClassName());
        assertEquals(hashObject, intent.getSerializableExtra("HashObject"));
    }

    @Test
    public void everyPageButtonReachesItsTarget() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StringBuilder all = new StringBuilder("0");
        for (int i = 1; i < 33; i++) all.append(',').append(i);
        AppUtils.getPrefsEditor(app).putBoolean("firsttime07", false)
                .putString("show_list_index", all.toString()).commit();
        // a stroke set already downloaded, and a query history with a known word
        File svg = new File(AppUtils.getSvgDir(app, true), "svg.zip");
        assertTrue(svg.createNewFile());
        try (FileWriter writer = new FileWriter(new File(AppUtils.setBaseDir(app, true), "query_history"))) {
            writer.write("apple\nbook\n");
        }
        MainActivity a = startHome();
        ShadowDialog.reset(); // the licence dialog of the start

        assertEquals(33, pageTexts(a).size());
        int[] gated = {R.string.root_page, R.string.homophonic_page, R.string.bookplan_page, R.string.lose_word,
                R.string.translateEC, R.string.hard_page, R.string.learningPlan_m, R.string.learningProgress_m,
                R.string.familiar_degree_m, R.string.rank_str, R.string.review_word, R.string.copy_dict_service};
        for (int key : gated) {
            assertNull(a.getString(key), click(a, key));
            assertEquals(a.getString(R.string.app_license_hint), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(app).getNextStartedService());
        }

        assertStarted(click(a, R.string.dictionary_page), dict_list_activity.class, map("key", "ListAll"));
        assertStarted(click(a, R.string.logicchar_page), logical_list_activity.class, null);
        Intent intent = click(a, R.string.myclassify);
        assertStarted(intent, com.ralrodor.myfolder_activity.class, null);
        assertEquals("user_classify_list", intent.getStringExtra("folder"));
        assertTrue(intent.getBooleanExtra("wordfolder", false));
        assertEquals(a.getString(R.string.myclassify), intent.getStringExtra("title"));
        assertStarted(clickItem(a, R.string.threefivechar_page, 1, 3), explain_activity.class, map("ItemName", "fourChar"));
        assertStarted(click(a, R.string.collection_page), explain_activity.class, map("ItemName", "Mark_Only"));
        assertStarted(click(a, R.string.toeic_page), toeic_activity.class, null);
        assertStarted(clickItem(a, R.string.prihigh_page, 2, 3), explain_activity.class,
                map("ItemName", "priLevelChar", "ItemInfo", "*"));
        // tests: all words, then a game of the test picker
        assertNull(clickItem(a, R.string.testing, 20, 21));
        android.widget.PopupWindow picker = shadowOf(app).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        android.widget.GridView games = picker.getContentView().findViewById(R.id.gv_test_picker);
        shadowOf(games).performItemClick(1);
        ShadowLooper.idleMainLooper();
        intent = shadowOf(a).getNextStartedActivity();
        assertStarted(intent, com.taltarix.little_word_activity.class, null);
        assertEquals(0, intent.getIntExtra("TestMethod", -1));
        assertEquals(a.getString(R.string.test_method_2), intent.getStringExtra("TestKind"));
        assertEquals(a.getResources().getStringArray(R.array.testing_array)[20], intent.getStringExtra("Book"));
        assertStarted(clickItem(a, R.string.high_school_cat_page, 5, 6), explain_activity.class,
                map("ItemName", "levelChar", "ItemInfo", "6"));
        assertStarted(clickItem(a, R.string.gept_page, 0, 3), explain_activity.class,
                map("ItemName", "geptChar", "ItemInfo", "7"));
        assertStarted(click(a, R.string.reviewHistory), review_history.class, null);
        assertStarted(click(a, R.string.ielts_page), explain_activity.class, map("ItemName", "ieltsChar"));
        assertStarted(click(a, R.string.my_drive), pickerDriveFile.class, null);
        assertEquals(4333, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertStarted(click(a, R.string.setting), SettingActivity.class, null);
        intent = click(a, R.string.table_list);
        assertStarted(intent, edit_table_list.class, null);
        assertEquals(961, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertEquals(33, intent.getIntegerArrayListExtra("buttonKey").size());
        assertEquals(Integer.valueOf(R.string.my_folder), intent.getIntegerArrayListExtra("buttonKey").get(32));
        intent = click(a, R.string.readme);
        assertStarted(intent, com.dorrorio.to_web_activity.class, null);
        assertEquals("read_me", intent.getStringExtra("searchkey"));
        assertStarted(click(a, R.string.today_learning_word), explain_activity.class, map("ItemName", "userdefined",
                "ItemInfo", "0", "ShowTitle", a.getString(R.string.learningword_head)
                        + a.getString(R.string.learnunit_byday) + a.getString(R.string.learningword_tail)));
        assertStarted(click(a, R.string.learningRecord_m), learningRecord.class, null);
        assertStarted(click(a, R.string.alphabet_stroke), com.welraNix.DrawSvgMainActivity.class, null);
        assertNull(click(a, R.string.vocation_high_page));
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        intent = click(a, R.string.my_folder);
        assertStarted(intent, com.ralrodor.myfolder_activity.class, null);
        assertEquals("myfolder", intent.getStringExtra("folder"));
        assertFalse(intent.getBooleanExtra("wordfolder", true));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void storagePromptThenFirstRunReadme() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        // no storage permission yet: it is asked for, and nothing else is shown
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4334, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // the user grants it: the screen is made again and shows the first-run readme
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(4334, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        AlertDialog readme = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(readme.isShowing());
        assertEquals(activity.getString(R.string.readme), shadowOf(readme).getTitle().toString());
        assertEquals(activity.getString(R.string.firsttime12), shadowOf(readme).getMessage().toString());
        assertFalse(AppUtils.getAppPrefs(app).getBoolean("firsttime07", true));

        // its button opens the page-list editor; the licence is checked when the editor returns
        readme.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(edit_table_list.class.getName(), editor.getComponent().getClassName());
        assertNotEquals(activity.getString(R.string.app_not_allow_license), String.valueOf(activity.getActionBar().getTitle()));
        shadowOf(activity).receiveResult(editor, android.app.Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.app_not_allow_license), activity.getActionBar().getTitle().toString());
    }

    @Test
    public void storageRefusedTwiceCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {android.content.pm.PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(4334, perms, denied);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request2_write_permission), shadowOf(again).getMessage().toString());
        // OK asks once more
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4334, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(4334, perms, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gridFollowsSavedListRowCountsAndFont() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.getPrefsEditor(app).putBoolean("firsttime07", false).putString("show_list_index", "2,0,x,5,99,18")
                .putInt("vertical_channel_cnt", 3).putInt("horizon_channel_cnt", 4).putInt("table_font_size", 30).commit();
        MainActivity activity = startHome();
        // saved indices in their order; entries that name no page are skipped
        assertEquals(Arrays.asList(activity.getString(R.string.logicchar_page), activity.getString(R.string.root_page),
                activity.getString(R.string.threefivechar_page), activity.getString(R.string.setting)), pageTexts(activity));
        TableLayout table = activity.findViewById(R.id.MyTableLayout);
        assertEquals(2, table.getChildCount());
        assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
        TextView label = (TextView) ((ViewGroup) ((TableRow) table.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(30 * activity.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.01f);
        assertEquals(20, AppUtils.fontSize); // other screens read 68 % of the table font

        // turned sideways, a row holds the landscape count
        RuntimeEnvironment.setQualifiers("+land");
        activity = startHome();
        table = activity.findViewById(R.id.MyTableLayout);
        assertEquals(1, table.getChildCount());
        assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());
    }

    @Test
    public void levelTableListsEveryLevel() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startHome();
        TextView levelView = (TextView) shadowOf(activity).getOptionsMenu().findItem(0).getActionView();
        assertEquals(AppUtils.getLevelName(activity, DictionaryManager.getInstance().getScoreValue()), levelView.getText().toString());
        levelView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.level_name_title), shadowOf(dialog).getTitle().toString());
        String[] names = activity.getResources().getStringArray(R.array.level_name_array);
        String[] lines = shadowOf(dialog).getMessage().toString().split("\n");
        assertEquals(names.length, lines.length);
        assertEquals(names[0] + activity.getString(R.string.score_beyond) + "0", lines[0]);
        assertEquals(names[3] + activity.getString(R.string.score_beyond) + "500", lines[3]);
        // a second click while it shows opens no second dialog
        levelView.performClick();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutShowsVersionLicenceAndStorage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startHome();
        String base = AppUtils.setBaseDir(app, true);
        assertTrue(new File(base, "test_dict_cnt.bak").createNewFile());
        shadowOf(activity).clickMenuItem(5);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.about_content) + "version:1.0\nlicense:"
                + activity.getString(R.string.app_not_allow_license), shadowOf(about).getMessage().toString());

        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String storage = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(storage, storage.startsWith("\nStorage info:\n*.external storage writable\n*.save path:" + base + "\n"));
        assertTrue(storage, storage.contains("*.backup score file:test_dict_cnt.bak, size:0"));
        assertTrue(storage, storage.contains("*.web voice id:"));
    }

    /** Idles the main looper while background work runs, for up to 5 s, until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void vocationalListIsLoadedFromItsAsset() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = startHome();
        assertNull(click(a, R.string.vocation_high_page));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(View.GONE, a.findViewById(R.id.progressBarFrame).getVisibility());
        assertStarted(shadowOf(a).getNextStartedActivity(), explain_activity.class, map("ItemName", "user_classify",
                "ItemInfo", a.getResources().getStringArray(R.array.vocation_high_array)[1], "LoadWord", "1", "NoJumpPage", "1"));
        // the list's words are the picked ones of the dictionary
        DictionaryManager words = DictionaryManager.getInstance();
        assertEquals("vocation_high2.dat", words.getCurrentFile());
        assertEquals(6, words.countPicked());
        for (String word : new String[]{"teacher", "useful", "printer", "budget", "rent", "discount"})
            assertEquals(word, "1", words.getEntry(word).get("Pk"));
    }

    @Test
    public void readmePageShowsTheReadmeAsset() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = startHome();
        shadowOf(a).clickMenuItem(4);
        Intent intent = shadowOf(a).getNextStartedActivity();
        android.app.Activity page = Robolectric.buildActivity(com.dorrorio.to_web_activity.class, intent).setup().get();
        assertEquals(a.getString(R.string.readme), ((TextView) page.findViewById(R.id.ItemName)).getText().toString());
        android.webkit.WebView web = page.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/readme.htm", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void letterStrokesAreDownloadedOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.getPrefsEditor(app).putString("show_list_index", "28").commit();
        MainActivity a = startHome();
        File svg = new File(AppUtils.getSvgDir(app, true), "svg.zip");
        assertFalse(svg.exists());

        View strokes = pageButton(a, R.string.alphabet_stroke);
        assertNull(click(a, R.string.alphabet_stroke));
        assertEquals(a.getString(R.string.download_data), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBarFrame).getVisibility());
        assertFalse(strokes.isEnabled());
        waitFor(() -> a.findViewById(R.id.progressBarFrame).getVisibility() == View.GONE);
        assertTrue(strokes.isEnabled());
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(svg)) {
            assertTrue(zip.size() > 0);
        }
        // the next tap opens the stroke screen at once
        assertStarted(click(a, R.string.alphabet_stroke), com.welraNix.DrawSvgMainActivity.class, null);
    }
}
