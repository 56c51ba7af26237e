package com.ralrodor;

import static com.ralrodor.FoldersKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorratia.DictionaryManager;
import com.dorratia.MainActivity;
import com.dorratia.R;
import com.dorratia.explain_activity;
import com.dorratia.word_notebook;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The folder screen (myfolder_activity): browsing, opening, new and added items, row menu, search, sort, clipboard. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    private Application app;
    private File base, uc;

    @Before
    public void setUp() throws Exception {
        app = device();
        base = new File(AppUtils.setBaseDir(app, true));
        uc = new File(AppUtils.getUserClassifyDir(app, true));
        com.dorratia.DictionaryManager.getInstance().clearCurrentFile();   // a book loaded by an earlier test
    }

    // ---- 1. folder tree --------------------------------------------------------------------------

    /** J1: the home button "my classify" opens the word folder; a folder row goes down, ivBack2Prev up. */
    @Test
    public void myClassifyButtonBrowsesWordFolderTree() throws Exception {
        File verbs = new File(uc, "verbs.xml");
        writeList(verbs, entry("run", write(new File(uc, "run"), "run=跑\n"), FileType.eWordBook));
        writeList(new File(base, "user_classify_list.xml"),
                entry("fruit", write(new File(uc, "fruit"), "apple=蘋果\n"), FileType.eWordBook),
                entry("verbs", verbs, FileType.eWordFolder));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickText(app.getString(R.string.myclassify));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(myfolder_activity.class.getName(), started.getComponent().getClassName());
        assertEquals("user_classify_list", started.getStringExtra("folder"));
        assertTrue(started.getBooleanExtra("wordfolder", false));

        myfolder_activity a = open(started);
        assertEquals(Arrays.asList("fruit", "verbs"), shown(a));
        assertEquals(View.GONE, a.findViewById(R.id.ivBack2Prev).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivDownloadItem).getVisibility());

        tapRow(a, "verbs");
        assertEquals(Arrays.asList("run"), shown(a));
        assertEquals(2, ((Spinner) a.findViewById(R.id.spItemTitle)).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivBack2Prev).getVisibility());

        a.findViewById(R.id.ivBack2Prev).performClick();
        idle();
        assertEquals(Arrays.asList("fruit", "verbs"), shown(a));
        assertEquals(1, ((Spinner) a.findViewById(R.id.spItemTitle)).getCount());
    }

    /** J1: the path stays in prefs when the screen stops and the next start opens the same level. */
    @Test
    public void folderPathIsRestoredOnNextStart() throws Exception {
        File verbs = new File(uc, "verbs.xml");
        writeList(verbs, entry("run", write(new File(uc, "run"), "run=跑\n"), FileType.eWordBook));
        writeList(new File(base, "user_classify_list.xml"), entry("verbs", verbs, FileType.eWordFolder));
        Intent intent = folderIntent("user_classify_list", true, R.string.myclassify);

        tapRow(open(intent), "verbs");
        leave().destroy();
        assertEquals("verbs','" + verbs.getAbsolutePath() + "','T",
                AppUtils.getAppPrefs(app).getString("user_classify_list", null));

        myfolder_activity again = open(intent);
        assertEquals(Arrays.asList("run"), shown(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.ivBack2Prev).getVisibility());
    }

    /** J1/J13: the "my folder" home button (added through the button table) creates myfolder.xml and shows the readme once. */
    @Test
    public void myFolderButtonCreatesFolderFileAndShowsReadmeOnce() {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 80; i++) all.append(i).append(',');
        AppUtils.getPrefsEditor(app).putString("show_list_index", all.toString()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickText(app.getString(R.string.my_folder));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("myfolder", started.getStringExtra("folder"));
        assertFalse(started.getBooleanExtra("wordfolder", true));
        assertTrue(new File(base, "myfolder.xml").exists());

        myfolder_activity a = open(started);
        AlertDialog readme = lastDialog();
        assertTrue(readme.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivAddItem).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ivDownloadItem).getVisibility());
        readme.dismiss();

        open(started);
        assertSame(readme, lastDialog());
    }

    /** J2: a word book opens its word page, text and HTML open the note editor, other files a viewer. */
    @Test
    public void openingEachItemType() throws Exception {
        File pdf = write(new File(base, "grammar/notes.pdf"), "%PDF-1.4");
        File html = new File(base, "grammar/page.html");
        writeList(new File(base, "myfolder.xml"),
                entry("fruit", write(new File(uc, "fruit"), "apple=蘋果\nbanana=香蕉\n"), FileType.eWordBook),
                entry("memo", new File(base, "grammar/memo.txt"), FileType.eText),
                entry("page", html, FileType.eHtml),
                entry("notes", pdf, FileType.ePDF));
        AppUtils.getPrefsEditor(app).putBoolean("firsttime33", false).commit();
        myfolder_activity a = open(folderIntent("myfolder", false, R.string.my_folder));

        tapRow(a, "fruit");
        Intent word = shadowOf(a).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), word.getComponent().getClassName());
        HashMap<?, ?> data = (HashMap<?, ?>) word.getSerializableExtra("HashObject");
        assertEquals("user_classify", data.get("ItemName"));
        assertEquals("fruit", data.get("ItemInfo"));
        assertEquals("1", data.get("NoJumpPage"));
        assertEquals(2, DictionaryManager.getInstance().getIdCounter());

        tapRow(a, "memo");
        Intent note = shadowOf(a).getNextStartedActivity();
        assertEquals(word_notebook.class.getName(), note.getComponent().getClassName());
        assertEquals("plain", note.getStringExtra("mimeType"));
        assertTrue(new File(base, "grammar/memo.txt").exists());
        word_notebook editor = Robolectric.buildActivity(word_notebook.class, note).setup().get();
        List<android.widget.EditText> text = all(editor.getWindow().getDecorView(), android.widget.EditText.class);
        text.get(0).setText("irregular verbs");
        shadowOf(editor).clickMenuItem(1);                  // save
        assertEquals("irregular verbs", read(new File(base, "grammar/memo.txt")));

        tapRow(a, "page");
        note = shadowOf(a).getNextStartedActivity();
        assertEquals(html.getAbsolutePath(), note.getStringExtra("a_file"));
        assertNull(note.getStringExtra("mimeType"));

        tapRow(a, "notes");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    /** J3: New makes the file of each type (docx from the template, folders as .xml) and lists it; a bad name keeps the dialog. */
    @Test
    public void newItemCreatesFileOfChosenType() throws Exception {
        myfolder_activity a = openMyFolder();
        a.findViewById(R.id.ivNewItem).performClick();
        AlertDialog d = lastDialog();
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.empty_file_or_that_is_directory), toast());
        assertTrue(d.isShowing());

        edits(d).get(0).setText("report");
        clickText(app.getString(R.string.myfolder_type_html));
        shadowOf(lastDialog()).clickOnItem(2);          // docx
        idle();
        edits(d).get(2).setText("Report");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        File docx = new File(AppUtils.getGrammarDir(app, false), "report.docx");
        assertTrue(docx.length() > 0);
        assertEquals(Arrays.asList("Report"), shown(a));

        a.findViewById(R.id.ivNewItem).performClick();
        d = lastDialog();
        edits(d).get(0).setText("topics");
        clickText(app.getString(R.string.myfolder_type_html));
        shadowOf(lastDialog()).clickOnItem(5);          // directory
        idle();
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(AppUtils.getGrammarDir(app, false), "topics.xml").exists());

        a.findViewById(R.id.ivNewItem).performClick();
        d = lastDialog();
        edits(d).get(0).setText("report.docx");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.file_existed), toast());

        leave();
        assertEquals(Arrays.asList("Report", "topics"), titlesIn(new File(base, "myfolder.xml")));
    }

    /** J3: in a word folder New makes an empty word book named after the file. */
    @Test
    public void newWordBookInWordFolder() {
        myfolder_activity a = openClassify();
        a.findViewById(R.id.ivNewItem).performClick();
        AlertDialog d = lastDialog();
        edits(d).get(0).setText("animals");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(uc, "animals").exists());
        leave();
        List<ClassifyEntry> saved = new ClassifyXmlStore().read(new File(base, "user_classify_list.xml"));
        assertEquals("animals", saved.get(0).title);
        assertEquals(FileType.eWordBook, saved.get(0).type);
    }

    /** J4: Add: the folder icon asks a file manager for a file, its path fills the dialog, OK lists it. */
    @Test
    public void addExistingFileThroughPicker() throws Exception {
        File pdf = write(new File(base, "docs/guide.pdf"), "%PDF-1.4");
        myfolder_activity a = openMyFolder();
        a.findViewById(R.id.ivAddItem).performClick();
        AlertDialog d = lastDialog();
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.empty_major_name), toast());

        View folderIcon = null;
        List<android.widget.ImageView> icons = all(d.getWindow().getDecorView(), android.widget.ImageView.class);
        for (android.widget.ImageView iv : icons) if (iv.hasOnClickListeners()) folderIcon = iv;
        folderIcon.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.sec.android.app.myfiles.PICK_DATA", pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pdf)));
        idle();
        List<android.widget.EditText> fields = edits(d);
        assertEquals(pdf.getAbsolutePath(), fields.get(0).getText().toString());
        fields.get(1).setText("Guide");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Guide"), shown(a));
        leave();
        assertEquals(pdf.getAbsolutePath(), new ClassifyXmlStore().read(new File(base, "myfolder.xml")).get(0).path);
    }

    /** J4: a Google Drive link is added through sign-in and the Drive picker. */
    @Test
    public void addDriveLinkThroughSignInAndPicker() throws Exception {
        File doc = write(new File(Environment.getExternalStorageDirectory(), "Documents/plan.docx"), "x");
        myfolder_activity a = openMyFolder();
        a.findViewById(R.id.ivAddItem).performClick();
        AlertDialog d = lastDialog();
        clickText(app.getString(R.string.myfolder_type_detect));
        shadowOf(lastDialog()).clickOnItem(FileType.eGoogleDrive.ordinal());
        idle();
        List<android.widget.ImageView> icons = all(d.getWindow().getDecorView(), android.widget.ImageView.class);
        icons.get(icons.size() - 1).performClick();

        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(890, signIn.requestCode);
        Activity account = Robolectric.buildActivity(
                com.google.android.gms.auth.api.signin.SignInActivity.class, signIn.intent).setup().get();
        shadowOf(a).receiveResult(signIn.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult drive = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(889, drive.requestCode);
        Activity picker = Robolectric.buildActivity(com.google.android.gms.drive.OpenFileActivity.class, drive.intent).setup().get();
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(doc)));
        shadowOf(a).receiveResult(drive.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        List<android.widget.EditText> fields = edits(d);
        assertEquals("https://drive.google.com/file/d/plan.docx/edit", fields.get(0).getText().toString());
        fields.get(1).setText("Plan");
        press(d, DialogInterface.BUTTON_POSITIVE);
        tapRow(a, "Plan");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://drive.google.com/file/d/plan.docx/edit", view.getDataString());
    }

    private static void rowMenu(myfolder_activity a, String title, int choice) {
        row(a, title).getChildAt(3).performClick();
        clickText(a.getString(choice));
    }

    /** J5: the row menu edits properties, deletes an entry alone or with its file, and trashes a book's file. */
    @Test
    public void rowMenuPropertiesDeleteAndTrash() throws Exception {
        File apple = write(new File(uc, "apple"), "apple=蘋果\n");
        File pear = write(new File(uc, "pear"), "pear=梨\n");
        File plum = write(new File(uc, "plum"), "plum=李\n");
        ClassifyEntry trashed = entry("plum", plum, FileType.eWordBook);
        trashed.setWordCount(1);
        myfolder_activity a = openClassify(entry("apple", apple, FileType.eWordBook),
                entry("pear", pear, FileType.eWordBook), trashed);

        rowMenu(a, "apple", R.string.properties_name);
        AlertDialog d = lastDialog();
        edits(d).get(0).setText("red apple");
        edits(d).get(1).setText("fruit");
        press(d, DialogInterface.BUTTON_POSITIVE);

        rowMenu(a, "pear", R.string.delete_name);
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);       // entry and file
        assertFalse(pear.exists());

        rowMenu(a, "plum", R.string.trash_name);
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(plum.exists());
        assertEquals(Arrays.asList("red apple", "plum"), shown(a));

        rowMenu(a, "red apple", R.string.delete_name);
        press(lastDialog(), DialogInterface.BUTTON_NEUTRAL);        // entry only
        assertTrue(apple.exists());

        leave();
        List<ClassifyEntry> saved = new ClassifyXmlStore().read(new File(base, "user_classify_list.xml"));
        assertEquals(1, saved.size());
        assertEquals(0, saved.get(0).getWordCount());
    }

    /** J5: edit word book opens its editor; share mails the book's words. */
    @Test
    public void rowMenuEditsAndSharesBook() throws Exception {
        File fruit = write(new File(uc, "fruit"), "apple=蘋果\nbanana=香蕉\n");
        ClassifyEntry e = entry("fruit", fruit, FileType.eWordBook);
        e.explain = "two fruits";
        myfolder_activity a = openClassify(e);

        rowMenu(a, "fruit", R.string.edit_user_classify);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(com.dorratia.editUserGroup_activity.class.getName(), edit.getComponent().getClassName());
        assertEquals(fruit.getAbsolutePath(), edit.getStringExtra("a_file"));

        rowMenu(a, "fruit", R.string.share_user_book);
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(a).getNextStartedActivity();
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(String.format(app.getString(R.string.share_book_mail), "fruit", "two fruits")));
        assertTrue(body, body.contains("apple=蘋果\n") && body.contains("banana=香蕉\n"));
    }

    /** J6: the search bar filters by title or explanation, with ? and * wildcards. */
    @Test
    public void searchFiltersRows() {
        ClassifyEntry verbs = entry("verbs", new File(uc, "verbs"), FileType.eWordBook);
        verbs.explain = "action words";
        myfolder_activity a = openClassify(entry("fruit", new File(uc, "fruit"), FileType.eWordBook), verbs,
                entry("fish", new File(uc, "fish"), FileType.eWordBook));
        menu(a, R.string.searchState);
        assertEquals(View.VISIBLE, a.findViewById(R.id.SearchFrame).getVisibility());
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("search_folder_toolbar", false));

        android.widget.EditText search = a.findViewById(R.id.search_keyword5);
        search.setText("ACTION");
        assertEquals(Arrays.asList("verbs"), shown(a));
        assertEquals(app.getString(R.string.match_head) + "1" + app.getString(R.string.match_tail), toast());
        search.setText("f?sh");
        assertEquals(Arrays.asList("fish"), shown(a));
        search.setText("f*t");
        assertEquals(Arrays.asList("fruit"), shown(a));

        a.findViewById(R.id.toolbar_hide).performClick();
        assertEquals(3, shown(a).size());
        assertFalse(AppUtils.getAppPrefs(app).contains("search_folder_toolbar"));
    }

    /** J7: sorting by name reorders the saved folder; manual order is dragged by the handle and kept with OK. */
    @Test
    public void sortByNameAndByDrag() {
        myfolder_activity a = openClassify(entry("beta", new File(uc, "beta"), FileType.eWordBook),
                entry("Alpha", new File(uc, "Alpha"), FileType.eWordBook),
                entry("gamma", new File(uc, "gamma"), FileType.eWordBook));
        menu(a, R.string.ugp_sort);
        shadowOf(lastDialog()).clickOnItem(1);
        assertEquals(Arrays.asList("gamma", "beta", "Alpha"), shown(a));

        menu(a, R.string.ugp_sort);
        shadowOf(lastDialog()).clickOnItem(2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llManSort).getVisibility());
        drag(a.getListView(), 0, 2);
        assertEquals(Arrays.asList("beta", "Alpha", "gamma"), shown(a));
        a.findViewById(R.id.btnOK).performClick();
        leave();
        assertEquals(Arrays.asList("beta", "Alpha", "gamma"), titlesIn(new File(base, "user_classify_list.xml")));
    }
    /** J8: copy puts checked entries into another folder, cut moves them there. */
    @Test
    public void clipboardCopyAndCutBetweenFolders() {
        File sub = new File(uc, "sub.xml");
        writeList(sub);
        myfolder_activity a = openClassify(entry("apple", new File(uc, "apple"), FileType.eWordBook),
                entry("pear", new File(uc, "pear"), FileType.eWordBook), entry("sub", sub, FileType.eWordFolder));
        menu(a, R.string.mynote_clipboard);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ClipboardTools).getVisibility());
        tapRow(a, "apple");
        a.findViewById(R.id.ivCopy).performClick();
        tapRow(a, "sub");
        a.findViewById(R.id.ivPaste).performClick();
        assertEquals(Arrays.asList("apple"), shown(a));

        a.findViewById(R.id.ivBack2Prev).performClick();
        idle();
        tapRow(a, "pear");
        a.findViewById(R.id.ivCut).performClick();
        assertEquals(Arrays.asList("apple", "sub"), shown(a));
        tapRow(a, "sub");
        a.findViewById(R.id.ivPaste).performClick();
        a.findViewById(R.id.ivClose).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ClipboardTools).getVisibility());
        leave();
        assertEquals(Arrays.asList("apple", "pear"), titlesIn(sub));
        assertEquals(Arrays.asList("apple", "sub"), titlesIn(new File(base, "user_classify_list.xml")));
    }

    /** J8: entries cut before the user switches apps are still pasted when the user comes back. */
    @Test
    public void cutEntriesSurviveSwitchingAppsBeforePaste() {
        File sub = new File(uc, "sub.xml");
        writeList(sub);
        myfolder_activity a = openClassify(entry("apple", new File(uc, "apple"), FileType.eWordBook),
                entry("pear", new File(uc, "pear"), FileType.eWordBook), entry("sub", sub, FileType.eWordFolder));
        menu(a, R.string.mynote_clipboard);
        tapRow(a, "pear");
        a.findViewById(R.id.ivCut).performClick();
        leave().restart().start().resume();
        idle();
        tapRow(a, "sub");
        a.findViewById(R.id.ivPaste).performClick();
        a.findViewById(R.id.ivClose).performClick();
        leave();
        assertEquals(Arrays.asList("pear"), titlesIn(sub));
        assertEquals(Arrays.asList("apple", "sub"), titlesIn(new File(base, "user_classify_list.xml")));
    }

    /** J9: refresh rebuilds the word folder from the book files (a book it adds shares without "null"); a "debug_mode" file lets New set the score. */
    @Test
    public void refreshRebuildsWordFolderFromFiles() throws Exception {
        write(new File(uc, "fruit"), "apple=蘋果\n");
        write(new File(uc, "fruit.rc"), "");
        write(new File(uc, "old.bak"), "");
        writeList(new File(uc, "verbs.xml"));
        write(new File(uc, "debug_mode"), "");
        myfolder_activity a = openClassify(entry("gone", new File(uc, "gone"), FileType.eWordBook));

        menu(a, R.string.ugp_refresh);
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        List<String> titles = titlesIn(new File(base, "user_classify_list.xml"));
        java.util.Collections.sort(titles);
        assertEquals(Arrays.asList("debug_mode", "fruit", "verbs"), titles);
        assertEquals(3, shown(a).size());
        rowMenu(a, "fruit", R.string.share_user_book);
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        String body = ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Word book: fruit\n") && body.contains("\napple=蘋果\n") && !body.contains("null"));
        tapRow(a, "verbs");
        assertEquals(2, ((Spinner) a.findViewById(R.id.spItemTitle)).getCount());

        a.findViewById(R.id.ivNewItem).performClick();
        AlertDialog d = lastDialog();
        press(d, DialogInterface.BUTTON_NEUTRAL);
        edits(d).get(0).setText("x");
        edits(d).get(2).setText("777");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Set Score to 777", toast());
        assertFalse(new File(uc, "x").exists());
    }

    /** J12: a plain folder offers "add my classify", which turns the legacy .dat list into the word folder. */
    @Test
    public void addClassifyFolderFromLegacyList() throws Exception {
        java.lang.reflect.Field checked = ClassifyManager.class.getDeclaredField("classifyChecked");
        checked.setAccessible(true);
        checked.set(null, false);
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(
                new FileOutputStream(new File(base, "user_classify_list.dat")))) {
            out.writeObject(new ArrayList<>(Arrays.asList("fruit", "verbs")));
        }
        myfolder_activity a = openMyFolder();
        menu(a, R.string.myfolder_add_classify);
        assertEquals(Arrays.asList(app.getString(R.string.myclassify)), shown(a));
        assertEquals(Arrays.asList("fruit", "verbs"), titlesIn(new File(base, "user_classify_list.xml")));
        tapRow(a, app.getString(R.string.myclassify));
        assertEquals(Arrays.asList("fruit", "verbs"), shown(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivDownloadItem).getVisibility());
    }

    /** J13: the view toggles hide the date and the explanation and are kept in prefs; settings opens. */
    @Test
    public void viewTogglesAndSettings() throws Exception {
        ClassifyEntry fruit = entry("fruit", write(new File(uc, "fruit"), "apple=蘋果\n"), FileType.eWordBook);
        fruit.explain = "sweet";
        myfolder_activity a = openClassify(fruit);
        ViewGroup texts = (ViewGroup) row(a, "fruit").getChildAt(2);
        String testDate = app.getString(R.string.test_date);
        assertEquals(View.VISIBLE, texts.getChildAt(1).getVisibility());
        assertTrue(((TextView) texts.getChildAt(2)).getText().toString().startsWith(testDate));

        a.findViewById(R.id.ivMenu).performClick();
        clickText(app.getString(R.string.test_date) + ":" + app.getString(R.string.on));
        a.findViewById(R.id.ivMenu).performClick();
        clickText(app.getString(R.string.explain_name) + ":" + app.getString(R.string.on));
        texts = (ViewGroup) row(a, "fruit").getChildAt(2);
        assertEquals(View.GONE, texts.getChildAt(1).getVisibility());
        assertFalse(((TextView) texts.getChildAt(2)).getText().toString().contains(testDate));
        assertFalse(AppUtils.getAppPrefs(app).getBoolean("myfolder_show_lastday", true));
        assertFalse(AppUtils.getAppPrefs(app).getBoolean("myfolder_show_explain", true));

        menu(a, R.string.setting);
        assertEquals(com.dorratia.SettingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** J2/J13: with back-to-next on, the word page is started for a result that opens the next book. */
    @Test
    public void backToNextOpensFollowingBook() throws Exception {
        myfolder_activity a = openClassify(
                entry("one", write(new File(uc, "one"), "one=一\n"), FileType.eWordBook),
                entry("sub", new File(uc, "sub.xml"), FileType.eWordFolder),
                entry("two", write(new File(uc, "two"), "two=二\nthree=三\n"), FileType.eWordBook));
        a.findViewById(R.id.ivMenu).performClick();
        clickText(app.getString(R.string.myfolder_back_jump) + ":" + app.getString(R.string.off));
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("myfolder_back_to_next", false));

        tapRow(a, "one");
        org.robolectric.shadows.ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(895, page.requestCode);
        assertNull(((HashMap<?, ?>) page.intent.getSerializableExtra("HashObject")).get("NoJumpPage"));

        shadowOf(a).receiveResult(page.intent, Activity.RESULT_OK, new Intent().putExtra("command_pos", 2));
        idle();
        HashMap<?, ?> next = (HashMap<?, ?>) shadowOf(a).getNextStartedActivityForResult().intent.getSerializableExtra("HashObject");
        assertEquals("two", next.get("ItemInfo"));
        assertEquals(2, DictionaryManager.getInstance().getIdCounter());
    }
}
