package com.dorratia;

import static com.dorratia.DictionaryPagesTest.build;
import static com.dorratia.DictionaryPagesTest.clickPage;
import static com.dorratia.DictionaryPagesTest.idle;
import static com.dorratia.DictionaryPagesTest.rows;
import static com.dorratia.DictionaryPagesTest.set;
import static com.dorratia.DictionaryPagesTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/**
 * The word-list page (explain_activity) for each kind of list a caller sends, its actions, and the actions of its
 * rows (WordListAdapter).
 */
@RunWith(RobolectricTestRunner.class)
public class WordListPageTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = DictionaryPagesTest.prepareApp();
    }

    static Intent page(String itemName, String... extras) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ItemName", itemName);
        for (int i = 0; i + 1 < extras.length; i += 2)
            map.put(extras[i], extras[i + 1]);
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), explain_activity.class)
                .putExtra("HashObject", map);
    }

    static List<String> words(explain_activity page) {
        return rows(page.findViewById(R.id.list));
    }

    static String title(explain_activity page) {
        return page.getActionBar().getTitle().toString();
    }

    /** Picks item i of the home screen's list dialog and returns the page it opens. */
    static explain_activity pickFromDialog(MainActivity main, int titleRes, int i) throws Exception {
        assertNull(clickPage(main, titleRes));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
        idle();
        return build(shadowOf(main).getNextStartedActivity());
    }

    /** Row i of a word list, laid out as the list would show it. */
    static View row(ListView list, String key) {
        int i = rows(list).indexOf(key);
        assertTrue(key, i >= 0);
        View row = list.getAdapter().getView(i, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth() > 0 ? list.getWidth() : 720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return row;
    }

    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String mark(String key) {
        return DictionaryManager.getInstance().getEntry(key).get("Mk");
    }

    // ----------------------------------------------------------------------------------------------------------
    // 5. the lists

    @Test
    public void levelAndLengthPages_fromTheHomeDialogs_showTheirWords() throws Exception {
        MainActivity main = startMain();
        explain_activity page = pickFromDialog(main, R.string.threefivechar_page, 1);
        assertEquals(set("book", "fair", "fare", "rent", "menu"), set(words(page)));
        assertEquals(app.getResources().getStringArray(R.array.numchar_array)[1], title(page));

        page = pickFromDialog(main, R.string.prihigh_page, 2);                 // '*'
        assertEquals(set("respect", "export", "manager"), set(words(page)));
        assertEquals(app.getResources().getStringArray(R.array.primhigh_array)[2], title(page));

        page = pickFromDialog(main, R.string.high_school_cat_page, 5);         // level 6
        assertEquals(set("invisible", "transport"), set(words(page)));

        page = pickFromDialog(main, R.string.gept_page, 2);                    // GEPT 9 takes levels 9, 5 and 6
        assertEquals(set("inspection", "visible", "abnormal", "contract", "invisible", "transport"), set(words(page)));
        assertEquals(app.getResources().getStringArray(R.array.gept_array)[2], title(page));

        // IELTS is not on the default home screen; its button sends this.
        page = build(page("ieltsChar"));
        assertEquals(set("sustainable", "analyse", "environment"), set(words(page)));
    }

    @Test
    public void gatedPages_homophonesHardWordsAndWrongWords() throws Exception {
        MainActivity main = startMain();
        assertNull(clickPage(main, R.string.homophonic_page));
        assertEquals(app.getString(R.string.app_license_hint), ShadowToast.getTextOfLatestToast());
        assertNull(clickPage(main, R.string.lose_word));

        assertEquals(set("fair", "fare", "right", "write", "sea", "see"), set(words(build(page("Homophonic")))));
        assertEquals(set("spectator", "ambiguous"), set(words(build(page("hardChar")))));

        // No wrong answers yet: the page says so and closes (Android then runs only onDestroy).
        explain_activity wrong = Robolectric.buildActivity(explain_activity.class, page("WrongRec")).create().get();
        assertTrue(wrong.isFinishing());
        assertEquals(app.getString(R.string.unfound_incorrect_data), ShadowToast.getTextOfLatestToast());

        // Two words answered wrong in a test.
        DictionaryManager.getInstance().updateWordScore("apple", -1, true);
        DictionaryManager.getInstance().updateWordScore("cat", -2, true);
        wrong = build(page("WrongRec"));
        assertEquals(set("apple", "cat"), set(words(wrong)));
        assertEquals(app.getString(R.string.lose_word), title(wrong));

        // Edit records opens the history editor; clear removes every wrong record and closes the page.
        shadowOf(wrong).clickMenuItem(4);
        Intent edit = shadowOf(wrong).getNextStartedActivity();
        assertEquals(edit_history_activity.class.getName(), edit.getComponent().getClassName());
        assertEquals("EditWrongRec", edit.getStringExtra("mode"));
        shadowOf(wrong).clickMenuItem(5);
        confirm();
        assertTrue(wrong.isFinishing());
        assertFalse(DictionaryManager.getInstance().getEntry("apple").containsKey("Ne"));
    }

    @Test
    public void markedAndUnfamiliarPages_followTheStarsAndScores() throws Exception {
        MainActivity main = startMain();
        // No stars yet: the page stays, with a hint.
        explain_activity marked = build(clickPage(main, R.string.collection_page));
        assertFalse(marked.isFinishing());
        assertTrue(words(marked).isEmpty());
        assertEquals(app.getString(R.string.pre_select_mark), ShadowToast.getTextOfLatestToast());

        // A long press on a row's star marks the word.
        explain_activity school = build(page("priLevelChar", "ItemInfo", "$"));
        ListView list = school.findViewById(R.id.list);
        row(list, "apple").findViewById(R.id.ItemStar).performLongClick();
        row(list, "book").findViewById(R.id.ItemStar).performLongClick();
        assertEquals("3", mark("apple"));
        marked = build(clickPage(main, R.string.collection_page));
        assertEquals(set("apple", "book"), set(words(marked)));

        // Unfamiliar words among the starred ones: 0 = never tested, 2 = scored 1..5.
        DictionaryManager.getInstance().updateWordScore("book", 3, false);
        assertEquals(set("apple"), set(words(build(page("Unfamiliar", "show_which", "0", "show_group", "T")))));
        explain_activity unfamiliar = build(page("Unfamiliar", "show_which", "2", "show_group", "T"));
        assertEquals(set("book"), set(words(unfamiliar)));
        assertEquals(app.getResources().getStringArray(R.array.unfamiliar_array)[2], title(unfamiliar));

        // Clear marks on the starred page removes every star and closes the page.
        shadowOf(marked).clickMenuItem(1);
        confirm();
        assertTrue(marked.isFinishing());
        assertNull(mark("apple"));
        assertNull(mark("book"));
    }

    @Test
    public void reviewAndPlanPages_pickByTestDateScoreAndPlanDay() throws Exception {
        // Two words tested today.
        DictionaryManager.getInstance().updateWordScore("apple", -1, true);
        DictionaryManager.getInstance().updateWordScore("book", 3, false);
        String today = DictionaryManager.getInstance().formatToday();
        // ItemInfo packs (min + 50) << 16 | (max + 50) << 8 | days, as the review dialog does; -50..202 = any score.
        int anyScore = (0 << 16) + (252 << 8);
        explain_activity review = build(page("reviewWord", "ItemInfo", String.valueOf(anyScore), "ShowTitle", "due"));
        assertEquals(set("apple", "book"), set(words(review)));
        assertEquals("due", title(review));
        // Scores 0..5 only.
        review = build(page("reviewWord", "ItemInfo", String.valueOf((50 << 16) + (55 << 8)), "ShowTitle", "0..5"));
        assertEquals(set("book"), set(words(review)));
        // Tested 3 or more days ago: none; within the last 3 days: both.
        assertTrue(words(build(page("reviewWord", "ItemInfo", String.valueOf(anyScore + 3), "ShowTitle", "3"))).isEmpty());
        assertEquals(set("apple", "book"), set(words(build(page("reviewWord", "ItemInfo", String.valueOf(anyScore + 3),
                "ItemDateBy", "Within", "ShowTitle", "3")))));
        // A date range gives its own title.
        review = build(page("reviewWord", "ItemInfo", String.valueOf(anyScore), "ItemDate1", today, "ItemDate2", today));
        assertEquals(set("apple", "book"), set(words(review)));
        assertEquals(today + "~" + today, title(review));

        // Today's words of a study plan started today: 5 a day from the '$' words.
        app.getSharedPreferences("root_memo", 0).edit().putInt("m_nLearningObjectSelect", 4)
                .putLong("m_beginningDate", System.currentTimeMillis()).putInt("m_nLearningQuality", 5).commit();
        explain_activity plan = build(page("userdefined", "ItemInfo", "0", "ShowTitle", "plan"));
        List<String> day1 = words(plan);
        assertEquals(5, day1.size());
        assertTrue(set("apple", "book", "cat", "dog", "egg", "because", "right", "write", "sea", "see", "computer",
                "menu", "doctor").containsAll(day1));
        assertTrue(title(plan).endsWith(",plan"));
        List<String> day2 = words(build(page("userdefined", "ItemInfo", "2", "ShowTitle", "plan")));
        assertEquals(5, day2.size());
        assertTrue(java.util.Collections.disjoint(day1, day2));
    }

    @Test
    public void userWordBook_showsItsWords_translatesTheUnknownOnes_andReloadsAfterEditing() throws Exception {
        java.io.File dir = new java.io.File(com.valrivel.AppUtils.getUserClassifyDir(app, true));
        java.io.File book = new java.io.File(dir, "trip");
        java.nio.file.Files.write(book.toPath(), "apple\npassport\nbanana\n".getBytes("UTF-8"));
        // As the word-book folder opens a book.
        DictionaryManager.getInstance().loadFileByName(book);
        StudySession.getInstance().setScoreRangeIndex(0);
        StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
        Intent intent = page("user_classify", "ItemInfo", "trip", "filepath", book.getAbsolutePath(), "editable", "1",
                "NoJumpPage", "1");
        explain_activity trip = build(intent);
        assertEquals(set("apple", "passport"), set(words(trip)));
        assertEquals("trip", title(trip));

        // The line that is not in the dictionary goes to the online translation and becomes a user word.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        DictionaryPagesTest.waitFor(() -> words(trip).contains("banana"));
        assertEquals("香蕉", DictionaryManager.getInstance().getEntry("banana").get("ItemInfo"));
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("banana=香蕉"));

        // Edit word book: the book editor, and on return the book is read again from its file.
        shadowOf(trip).clickMenuItem(22);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(trip).getNextStartedActivityForResult();
        assertEquals(editUserGroup_activity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(6614, edit.requestCode);
        assertEquals("trip", edit.intent.getStringExtra("title"));
        assertTrue(edit.intent.getBooleanExtra("inActiveList", false));
        // In the editor a word is taken out, then the changes are abandoned: the editor lets go of the book.
        DictionaryManager.getInstance().getEntry("passport").put("Pk", "0");
        DictionaryManager.getInstance().clearCurrentFile();
        shadowOf(trip).receiveResult(edit.intent, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(set("apple", "passport", "banana"), set(words(trip)));
    }

    // ----------------------------------------------------------------------------------------------------------
    // 6. the page's actions

    /** Clicks the star of this index in a star palette (stars 1.. come first, star 0 last). */
    static void clickStar(View palette, int star) {
        List<View> swatches = new java.util.ArrayList<>();
        collect(palette, com.belrevel.BelreVelSwatch.class, swatches);
        swatches.get(star == 0 ? swatches.size() - 1 : star - 1).performClick();
        idle();
    }

    static void collect(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view))
            out.add(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), type, out);
    }

    static final java.util.Set<String> SCHOOL = set("apple", "book", "cat", "dog", "egg", "because", "right", "write",
            "sea", "see", "computer", "menu", "doctor");

    @Test
    public void pageActions_searchStarFilterDisplayAndBatchChanges() throws Exception {
        explain_activity school = build(page("priLevelChar", "ItemInfo", "$"));
        ListView list = school.findViewById(R.id.list);
        android.content.SharedPreferences pagePrefs = app.getSharedPreferences("priLevelChar$", 0);
        assertEquals(SCHOOL, set(words(school)));

        // Search toolbar: on, a wildcard search, then off again.
        shadowOf(school).clickMenuItem(3);
        assertEquals(View.VISIBLE, school.findViewById(R.id.SearchFrame).getVisibility());
        assertTrue(app.getSharedPreferences("root_memo", 0).getBoolean("searchtoolbar", false));
        ((android.widget.EditText) school.findViewById(R.id.search_keyword5)).setText("?oo*");
        assertEquals(set("book"), set(words(school)));
        assertEquals(app.getString(R.string.match_head) + 1 + app.getString(R.string.match_tail),
                ShadowToast.getTextOfLatestToast());
        school.findViewById(R.id.toolbar_hide).performClick();
        assertEquals(View.GONE, school.findViewById(R.id.SearchFrame).getVisibility());
        assertEquals(SCHOOL, set(words(school)));

        // Star filter: with apple starred, hiding the unstarred words leaves apple.
        row(list, "apple").findViewById(R.id.ItemStar).performLongClick();
        school.findViewById(18).performClick();
        clickStar(DictionaryPagesTest.latestPopup().getContentView(), 0);
        assertEquals(set("apple"), set(words(school)));
        assertFalse(pagePrefs.getBoolean("btnStar0", true));
        clickStar(DictionaryPagesTest.latestPopup().getContentView(), 0);
        assertEquals(SCHOOL, set(words(school)));

        // Display mode: words only; a row's switch shows its meaning, and "clear covers" hides it again.
        school.findViewById(17).performClick();
        DictionaryPagesTest.clickInPopup(app.getString(R.string.dispShowDict));
        assertEquals(0, app.getSharedPreferences("root_memo", 0).getInt("disp_method", -1));
        View cat = row(list, "cat");
        assertEquals(View.GONE, cat.findViewById(R.id.ItemInfo).getVisibility());
        cat.findViewById(R.id.ItemSwitchTag).performClick();
        assertEquals(View.VISIBLE, row(list, "cat").findViewById(R.id.ItemInfo).getVisibility());
        shadowOf(school).clickMenuItem(9);
        confirm();
        assertEquals(View.GONE, row(list, "cat").findViewById(R.id.ItemInfo).getVisibility());

        // Batch star: every listed word gets star 2.
        shadowOf(school).clickMenuItem(0);
        AlertDialog starDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        clickStar(starDialog.getWindow().getDecorView(), 2);
        confirm();
        for (String word : SCHOOL)
            assertEquals(word, "2", mark(word));

        // Batch score and date: score 7 for every listed word, date cleared.
        shadowOf(school).clickMenuItem(6);
        AlertDialog scoreDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DictionaryPagesTest.findText(scoreDialog.getWindow().getDecorView(), "0").performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DictionaryPagesTest.findByClass(picker.getWindow().getDecorView(), android.widget.EditText.class).setText("7");
        confirm();
        scoreDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (String word : SCHOOL)
            assertEquals(word, "7", DictionaryManager.getInstance().getEntry(word).get("So"));
        assertTrue(app.getSharedPreferences("root_memo", 0).getBoolean(title(school) + "lotto", false));

        // Sort by word, descending; kept for this page.
        shadowOf(school).clickMenuItem(8);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sort.getListView()).performItemClick(1);
        DictionaryPagesTest.findText(sort.getWindow().getDecorView(), app.getString(R.string.descending_order)).performClick();
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<String> sorted = new java.util.ArrayList<>(SCHOOL);
        sorted.sort(java.util.Collections.reverseOrder());
        assertEquals(sorted, words(school));
        assertEquals(1, pagePrefs.getInt("sort_by_Id", -1));
        assertFalse(pagePrefs.getBoolean("sort_ascending_order", true));
    }

    @Test
    public void sortByLastTestDate_descending_putsUndatedWordsLast_andKeepsEqualWordsInOrder() throws Exception {
        explain_activity school = build(page("priLevelChar", "ItemInfo", "$"));
        List<String> before = words(school);
        // One word tested today, two marked "\u221E" (long ago), the rest never tested.
        DictionaryManager.getInstance().getEntry("cat").put("Da", DictionaryManager.getInstance().formatToday());
        DictionaryManager.getInstance().getEntry("book").put("Da", "\u221E");
        DictionaryManager.getInstance().getEntry("sea").put("Da", "\u221E");

        shadowOf(school).clickMenuItem(8);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sort.getListView()).performItemClick(6);                      // last test date
        DictionaryPagesTest.findText(sort.getWindow().getDecorView(), app.getString(R.string.descending_order)).performClick();
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Newest first, then the "\u221E" words, then the undated ones; equal words keep the page's order.
        List<String> expected = new java.util.ArrayList<>(List.of("cat"));
        for (String word : before)
            if ("\u221E".equals(DictionaryManager.getInstance().getEntry(word).get("Da")))
                expected.add(word);
        for (String word : before)
            if (!expected.contains(word))
                expected.add(word);
        assertEquals(expected, words(school));
    }

    @Test
    public void pageActions_speakAndTestTheList() throws Exception {
        explain_activity page = build(page("ieltsChar"));
        // Speak list: the web voice is there (network), so the speech page opens on this book.
        page.findViewById(15).performClick();
        Intent speech = shadowOf(page).getNextStartedActivity();
        assertEquals(speech_dictionary.class.getName(), speech.getComponent().getClassName());
        assertEquals(app.getString(R.string.ielts_page), speech.getStringExtra("Book"));

        // Test: the picker offers the tests; the first one starts on this list.
        page.findViewById(16).performClick();
        android.widget.GridView grid = DictionaryPagesTest.findByClass(
                DictionaryPagesTest.latestPopup().getContentView(), android.widget.GridView.class);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        Intent test = shadowOf(page).getNextStartedActivity();
        assertTrue(test.hasExtra("TestMethod"));
        assertTrue(test.hasExtra("TestKind"));
        assertEquals(app.getString(R.string.ielts_page), test.getStringExtra("Book"));
        assertEquals(set("sustainable", "analyse", "environment"), set(StudySession.getInstance().getCandidates()));
    }

    // ----------------------------------------------------------------------------------------------------------
    // 7. a row's actions

    /** A tap (held for holdMs) on the character at offset of a laid-out text. */
    static void tap(android.widget.TextView text, int offset, long holdMs) {
        android.text.Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // The point of the line that the layout maps back to this character.
        float x = -1, after = -1;
        for (float at = 0; at <= text.getWidth() && x < 0; at += 1) {   // the rows read (int) getX()
            int back = layout.getOffsetForHorizontal(line, at);
            if (back == offset)
                x = at;
            else if (back > offset && after < 0)
                after = at;
        }
        // (the end of a line maps to the offset after its last character)
        if (x < 0 && offset == text.getText().length() - 1)
            x = after;
        assertTrue("no point for offset " + offset, x >= 0);
        long down = android.os.SystemClock.uptimeMillis();
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) {
            // The row times the hold with the wall clock (System.currentTimeMillis), which the looper does not move.
            try {
                Thread.sleep(holdMs);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void rowActions_openTheWord_itsMenus_itsStar_andItsScore() throws Exception {
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("m_bModifyNumber", true).commit();
        // The root page of "port" (as the root browser opens it).
        explain_activity port = build(page("port", "ItemInfo", "攜帶,運 (carry)"));
        ListView list = port.findViewById(R.id.list);
        assertEquals(set("portable", "transport", "export", "import"), set(words(port)));

        // A tap on the word opens the web dictionary for it.
        android.widget.TextView name = row(list, "portable").findViewById(R.id.ItemName);
        tap(name, 0, 0);
        Intent web = shadowOf(port).getNextStartedActivity();
        assertEquals(com.dorrorio.to_web_activity.class.getName(), web.getComponent().getClassName());
        assertEquals("portable", web.getStringExtra("searchkey"));

        // A tap on its icon opens the entry menu; a long hold, the note choices.
        tap(name, name.getText().length() - 1, 0);
        assertTrue(DictionaryPagesTest.latestPopup().isShowing());
        assertTrue(DictionaryPagesTest.findText(DictionaryPagesTest.latestPopup().getContentView(),
                app.getString(R.string.notebook)) != null);
        DictionaryPagesTest.latestPopup().dismiss();
        tap(name, 0, 1100);
        assertNull(shadowOf(port).getNextStartedActivity());
        assertEquals(app.getString(R.string.select_editor_notes),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The star: its menu sets a star, a long press toggles star 3 and none.
        row(list, "export").findViewById(R.id.ItemStar).performClick();
        clickStar(DictionaryPagesTest.latestPopup().getContentView(), 5);
        assertEquals("5", mark("export"));
        row(list, "export").findViewById(R.id.ItemStar).performLongClick();
        assertEquals("0", mark("export"));
        row(list, "export").findViewById(R.id.ItemStar).performLongClick();
        assertEquals("3", mark("export"));

        // The score and date: a new score, the date left as it is.
        DictionaryManager.getInstance().updateWordScore("import", 2, false);
        row(list, "import").findViewById(R.id.ItemNumber).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        DictionaryPagesTest.findText(edit.getWindow().getDecorView(), "2").performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DictionaryPagesTest.findByClass(picker.getWindow().getDecorView(), android.widget.EditText.class).setText("-6");
        confirm();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("-6", DictionaryManager.getInstance().getEntry("import").get("So"));
        assertEquals(DictionaryManager.getInstance().formatToday(), DictionaryManager.getInstance().getEntry("import").get("Da"));
        assertEquals("-6\n" + DictionaryManager.getInstance().formatToday(),
                ((android.widget.TextView) row(list, "import").findViewById(R.id.ItemNumber)).getText().toString());
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, String> pageMap(Intent intent) {
        return (HashMap<String, String>) intent.getSerializableExtra("HashObject");
    }
}
