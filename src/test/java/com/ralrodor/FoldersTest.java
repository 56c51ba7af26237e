package com.ralrodor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    private Application app;
    private File base, uc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        network.NetworkStandIn.start();
        base = new File(AppUtils.setBaseDir(app, true));
        uc = new File(AppUtils.getUserClassifyDir(app, true));
        ClassifyManager.clearCache();
        DictionaryManager.getInstance().setContext(app);
        DictionaryManager.getInstance().clearDictionary(false);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static ClassifyEntry entry(String title, File path, FileType type) {
        ClassifyEntry e = new ClassifyEntry(title);
        e.path = path.getAbsolutePath();
        e.type = type;
        return e;
    }

    private static void writeList(File f, ClassifyEntry... entries) {
        new ClassifyXmlStore().write(f, new ArrayList<>(Arrays.asList(entries)));
    }

    private static List<String> titlesIn(File f) {
        List<String> titles = new ArrayList<>();
        for (ClassifyEntry e : new ClassifyXmlStore().read(f)) titles.add(e.title);
        return titles;
    }

    private Intent folderIntent(String folder, boolean wordFolder, int title) {
        return new Intent(app, myfolder_activity.class).putExtra("folder", folder)
                .putExtra("wordfolder", wordFolder).putExtra("title", app.getString(title));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private org.robolectric.android.controller.ActivityController<myfolder_activity> controller;

    private myfolder_activity open(Intent intent) {
        controller = Robolectric.buildActivity(myfolder_activity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Leaves the screen the way Android does; onStop saves a changed folder. */
    private void leave() {
        controller.pause().stop();
        idle();
    }

    private static List<String> shown(myfolder_activity a) {
        List<String> titles = new ArrayList<>();
        FolderListAdapter adapter = (FolderListAdapter) a.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    /** The row of title as the adapter draws it; child 2 is the clickable text part, 3 the menu button. */
    private static ViewGroup row(myfolder_activity a, String title) {
        FolderListAdapter adapter = (FolderListAdapter) a.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (title.equals(adapter.getItem(i).title))
                return (ViewGroup) adapter.getView(i, null, a.getListView());
        throw new AssertionError("no row " + title + " in " + shown(a));
    }

    private static void tapRow(myfolder_activity a, String title) {
        row(a, title).getChildAt(2).performClick();
        idle();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the shown view with this text in any window (popup menus, choosers, the home table). */
    private static void clickText(String text) {
        idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        for (int i = roots.length - 1; i >= 0; i--) {
            View root = windows.getRootView(roots[i]);
            View v = root == null ? null : findText(root, text);
            if (v != null) {
                // Home buttons hold their text in a child TextView.
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    private static void menu(myfolder_activity a, int text) {
        a.findViewById(R.id.ivMenu).performClick();
        clickText(a.getString(text));
    }

    private static AlertDialog lastDialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static List<android.widget.EditText> edits(android.app.Dialog d) {
        List<android.widget.EditText> list = new ArrayList<>();
        collect(d.getWindow().getDecorView(), android.widget.EditText.class, list);
        return list;
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    private static String toast() {
        idle();
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    private myfolder_activity openMyFolder(ClassifyEntry... entries) {
        writeList(new File(base, "myfolder.xml"), entries);
        AppUtils.getPrefsEditor(app).putBoolean("firsttime33", false).commit();
        return open(folderIntent("myfolder", false, R.string.my_folder));
    }

    private myfolder_activity openClassify(ClassifyEntry... entries) {
        writeList(new File(base, "user_classify_list.xml"), entries);
        return open(folderIntent("user_classify_list", true, R.string.myclassify));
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
        leave();
        controller.destroy();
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
        List<android.widget.ImageView> icons = new ArrayList<>();
        collect(d.getWindow().getDecorView(), android.widget.ImageView.class, icons);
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

    /** Drags row from by its handle (R.id.icon) onto row to. */
    private static void drag(ListView list, int from, int to) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        View row = list.getChildAt(from), target = list.getChildAt(to);
        View handle = row.findViewById(R.id.icon);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float ty = target.getTop() + target.getHeight() / 2f + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, ty, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, ty, 0));
        idle();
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

    /** J9: refresh rebuilds the word folder from the book files; a "debug_mode" file lets New set the score. */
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

    // ---- 2. import into word books -----------------------------------------------------------------

    /** Waits up to 5 s for background work, running the main looper meanwhile. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Answers the FileDialog that caller started: opens it with the same intent and taps name. */
    private static void pickInFileDialog(Activity caller, String name) {
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(com.dorratia.FileDialog.class.getName(), req.intent.getComponent().getClassName());
        com.dorratia.FileDialog fd = Robolectric.buildActivity(com.dorratia.FileDialog.class, req.intent).setup().get();
        ListView list = fd.getListView();
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i))) pos = i;
        assertTrue(name + " not listed", pos >= 0);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        assertTrue(fd.isFinishing());
        shadowOf(caller).receiveResult(req.intent, shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
        idle();
    }

    private void importMenu(myfolder_activity a, int choice) {
        menu(a, R.string.ugp_imports);
        shadowOf(lastDialog()).clickOnItem(choice);
        idle();
    }

    /** J10/J22: a text file picked in FileDialog becomes a word book named after it. */
    @Test
    public void importTextFileAsNewBook() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        write(new File(sd, "animals.txt"), "cat=貓\nlion=獅子\n");
        write(new File(sd, "photo.jpg"), "x");
        myfolder_activity a = openClassify();
        importMenu(a, 0);
        press(lastDialog(), DialogInterface.BUTTON_NEUTRAL);
        pickInFileDialog(a, "animals.txt");
        assertEquals("cat=貓\nlion=獅子\n", read(new File(uc, "animals")));
        assertEquals(Arrays.asList("animals"), shown(a));
        leave();
        assertEquals(Arrays.asList("animals"), titlesIn(new File(base, "user_classify_list.xml")));
    }

    /** J10: importing over an existing book asks: replace copies the file, merge adds its words; binary files are refused. */
    @Test
    public void importTextFileReplaceOrMerge() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File book = write(new File(uc, "animals"), "cat=貓\n");
        write(new File(sd, "animals.txt"), "lion=獅子\n");
        write(new File(sd, "blob.txt"), "a\u0001b");
        myfolder_activity a = openClassify(entry("animals", book, FileType.eWordBook));

        importMenu(a, 0);
        press(lastDialog(), DialogInterface.BUTTON_NEUTRAL);
        pickInFileDialog(a, "blob.txt");
        assertEquals(app.getString(R.string.not_text_data), toast());

        importMenu(a, 0);
        press(lastDialog(), DialogInterface.BUTTON_NEUTRAL);
        pickInFileDialog(a, "animals.txt");
        press(lastDialog(), DialogInterface.BUTTON_NEUTRAL);      // merge
        waitFor(() -> a.findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        String merged = read(book);
        assertTrue(merged, merged.contains("cat=貓") && merged.contains("lion=獅子"));

        importMenu(a, 0);
        press(lastDialog(), DialogInterface.BUTTON_NEUTRAL);
        pickInFileDialog(a, "animals.txt");
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE);     // replace
        assertEquals("lion=獅子\n", read(book));
        assertEquals(Arrays.asList("animals"), shown(a));
    }

    /** J10: marked and wrong-answer words are exported as new books named by the user. */
    @Test
    public void exportMarkedAndWrongWordsAsBooks() throws Exception {
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new FileOutputStream(new File(base, "marks_recordv1.dat")))) {
            out.writeInt(1);
            out.writeInt(1);
            out.writeUTF("cat");
        }
        DictionaryManager dm = DictionaryManager.getInstance();
        myfolder_activity a = openClassify();
        dm.updateWordScore("dog", -1, true);

        importMenu(a, 2);
        AlertDialog d = lastDialog();
        edits(d).get(0).setText("starred");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(a).contains("starred"));
        assertEquals("cat\n", read(new File(uc, "starred")));

        importMenu(a, 3);
        d = lastDialog();
        edits(d).get(0).setText("wrong");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(a).contains("wrong"));
        assertEquals("dog\n", read(new File(uc, "wrong")));
    }

    /** J10: "word books" gathers the picked words of every listed book into a new one; nothing picked gives a hint. */
    @Test
    public void exportSelectedWordsOfAllBooks() throws Exception {
        myfolder_activity a = openClassify(
                entry("one", write(new File(uc, "one"), "cat\nzebra=斑馬\n"), FileType.eWordBook),
                entry("two", write(new File(uc, "two"), "dog\n"), FileType.eWordBook));
        importMenu(a, 4);
        AlertDialog d = lastDialog();
        edits(d).get(0).setText("all");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(a).contains("all"));
        List<String> lines = new ArrayList<>(Arrays.asList(read(new File(uc, "all")).split("\n")));
        java.util.Collections.sort(lines);
        assertEquals(Arrays.asList("cat", "dog", "zebra=斑馬"), lines);

        importMenu(a, 3);
        assertEquals(app.getString(R.string.unfound_data), toast());
    }

    private static void writeStarDict(File dir, String name, boolean withDict) throws Exception {
        write(new File(dir, name + ".ifo"), "StarDict's dict ifo file\nversion=2.4.2\nbookname=Tiny EC\nwordcount=3\n");
        String[][] words = {{"apple", "n. 蘋果, 果實"}, {"3d", "三維"}, {"bird", "<b>n.</b> 鳥"}};
        java.io.ByteArrayOutputStream idx = new java.io.ByteArrayOutputStream(), dict = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream ix = new java.io.DataOutputStream(idx);
        for (String[] w : words) {
            byte[] text = w[1].getBytes(StandardCharsets.UTF_8);
            ix.write(w[0].getBytes(StandardCharsets.UTF_8));
            ix.write(0);
            ix.writeInt(dict.size());
            ix.writeInt(text.length);
            dict.write(text);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".idx"))) { out.write(idx.toByteArray()); }
        if (withDict)
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".dict"))) { out.write(dict.toByteArray()); }
    }

    /** J10/J16: a StarDict .idx picked in FileDialog is converted into a word book named by its .ifo. */
    @Test
    public void importStarDictAsBook() throws Exception {
        writeStarDict(new File(AppUtils.getDictDir(app, true)), "tiny", true);
        myfolder_activity a = openClassify();
        importMenu(a, 5);
        pickInFileDialog(a, "tiny.idx");
        AlertDialog d = lastDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("bookname=Tiny EC"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(a).contains("Tiny EC"));
        assertEquals("apple=蘋果\nbird=鳥\n", read(new File(uc, "Tiny EC")));
    }

    /** J16: without a .dict file every word of the index is still written, one per line. */
    @Test
    public void starDictWithoutDefinitionsKeepsAllWords() throws Exception {
        File dir = new File(AppUtils.getDictDir(app, true));
        writeStarDict(dir, "bare", false);
        boolean[] done = {false};
        new StarDictConverter(() -> done[0] = true).execute(new File(dir, "bare").getAbsolutePath(), "bare");
        waitFor(() -> done[0]);
        assertEquals("apple\nbird\n", read(new File(uc, "bare")));
    }

    /** J10: "cloud file" runs the picker; the words it loaded are saved as a new book named by the user. */
    @Test
    public void importCloudFileAsNewBook() throws Exception {
        File doc = write(new File(Environment.getExternalStorageDirectory(), "Download/zoo.txt"), "zebra=斑馬\nlion=獅子\n");
        myfolder_activity a = openClassify();
        importMenu(a, 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(com.dorratia.pickerDriveFile.class.getName(), req.intent.getComponent().getClassName());

        com.dorratia.pickerDriveFile p = Robolectric.buildActivity(com.dorratia.pickerDriveFile.class, req.intent).setup().get();
        List<android.widget.ImageView> icons = new ArrayList<>();
        collect(p.getWindow().getDecorView(), android.widget.ImageView.class, icons);
        icons.get(0).performClick();
        Intent open = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(open, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(doc)));
        idle();
        shadowOf(a).receiveResult(req.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();

        AlertDialog d = lastDialog();
        edits(d).get(0).setText("zoo");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(a).contains("zoo"));
        List<String> lines = new ArrayList<>(Arrays.asList(read(new File(uc, "zoo")).split("\n")));
        java.util.Collections.sort(lines);
        assertEquals(Arrays.asList("lion=獅子", "zebra=斑馬"), lines);
    }

    // ---- 3. online word-book catalogue ---------------------------------------------------------------

    /** J11: the download button is licence-gated: it shows the hint and opens nothing. */
    @Test
    public void downloadButtonIsLicenceGated() {
        myfolder_activity a = openClassify();
        a.findViewById(R.id.ivDownloadItem).performClick();
        assertEquals(app.getString(R.string.app_license_hint), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** J11 behind the gate: the catalogue is browsed, the picked books are downloaded and listed; owned books are locked. */
    @Test
    public void catalogueDownloadsPickedBooks() throws Exception {
        myfolder_activity a = openClassify(entry("動物", write(new File(uc, "動物"), "cat=貓\n"), FileType.eWordBook));
        // What the download button does once the licence check passes.
        ClassifyManager.records = null;
        ClassifyManager.folderNames = new ArrayList<String>();
        ClassifyManager.pendingNames = new ArrayList<String>();
        Intent toCatalogue = new Intent(a, drive_main_list.class);
        a.startActivityForResult(toCatalogue, 891);

        drive_main_list catalogue = Robolectric.buildActivity(drive_main_list.class, toCatalogue).setup().get();
        ListView groups = catalogue.findViewById(R.id.tools_list);
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
        assertEquals("學校", groups.getAdapter().getItem(1));
        groups.performItemClick(null, 1, 1);                       // no books here: goes down a level
        assertEquals("校園", groups.getAdapter().getItem(0));
        assertEquals("學校", ((TextView) catalogue.findViewById(R.id.ItemTitle)).getText().toString());
        catalogue.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        groups.performItemClick(null, 0, 0);                       // 生活單字 holds books
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(catalogue).getNextStartedActivityForResult();
        assertEquals(4334, req.requestCode);

        com.dorratia.drive_storage_activity storage =
                Robolectric.buildActivity(com.dorratia.drive_storage_activity.class, req.intent).setup().get();
        ListView rows = storage.findViewById(R.id.list6);
        assertEquals(2, rows.getAdapter().getCount());
        View owned = rows.getAdapter().getView(1, null, rows);
        assertEquals("動物", ((TextView) owned.findViewById(R.id.ItemName)).getText().toString());
        assertEquals(View.INVISIBLE, owned.findViewById(R.id.ItemCheckBox).getVisibility());
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ItemTexts).performClick();
        View ok = shadowOf(storage).getOptionsMenu().findItem(5).getActionView();
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitFor(storage::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(storage).getResultCode());
        assertTrue(read(new File(uc, "水果")).startsWith("apple=蘋果\nbanana=香蕉\n"));

        shadowOf(catalogue).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertTrue(catalogue.isFinishing());
        shadowOf(a).receiveResult(toCatalogue, shadowOf(catalogue).getResultCode(), null);
        idle();
        assertEquals(Arrays.asList("動物", "水果"), shown(a));
        List<ClassifyEntry> saved = new ClassifyXmlStore().read(new File(base, "user_classify_list.xml"));
        assertEquals("常見水果 5 字", saved.get(1).explain);
        assertNull(ClassifyManager.folderNames);
    }

    // ---- 5. word-book registry -----------------------------------------------------------------------

    /** J15: the enabled books of the root list and its word folders are listed with their files. */
    @Test
    public void registryListsEnabledBooksOfAllFolders() {
        File sub = new File(uc, "sub.xml");
        writeList(sub, entry("inner", new File(uc, "inner"), FileType.eWordBook),
                entry("note", new File(base, "note.txt"), FileType.eText));
        ClassifyEntry off = entry("hidden", new File(uc, "hidden"), FileType.eWordBook);
        off.enabled = false;
        writeList(new File(base, "user_classify_list.xml"), entry("outer", new File(uc, "outer"), FileType.eWordBook),
                entry("sub", sub, FileType.eWordFolder), off);
        ClassifyManager books = new ClassifyManager();
        assertEquals(Arrays.asList("outer", "inner"), books.getBookNames());
        assertEquals(new File(uc, "inner"), books.getFile("inner"));
        assertEquals(new File(uc, "outer"), books.getFile(0));
        assertNull(books.getFile("hidden"));
        assertNull(books.getFile(5));
    }

    /** J15: a book added from another screen joins the root list, the registry and the folder shown below. */
    @Test
    public void addedBookJoinsListShownAndRegistry() throws Exception {
        myfolder_activity a = openClassify(entry("old", write(new File(uc, "old"), "cat\n"), FileType.eWordBook));
        ClassifyManager books = new ClassifyManager();
        assertEquals(Arrays.asList("old"), books.getBookNames());
        books.addBook("saved", write(new File(uc, "saved"), "dog\n"));
        assertEquals(Arrays.asList("old", "saved"), new ClassifyManager().getBookNames());

        tapRow(a, "old");                                   // marks the folder changed (word count)
        leave();
        assertEquals(Arrays.asList("old", "saved"), titlesIn(new File(base, "user_classify_list.xml")));
    }

    /** J15: at start the checked books are loaded into the dictionary, the others are not. */
    @Test
    public void checkedBooksAreLoadedAtStart() throws Exception {
        ClassifyEntry zoo = entry("zoo", write(new File(uc, "zoo"), "zebra=斑馬\n"), FileType.eWordBook);
        zoo.checked = true;
        File sub = new File(uc, "sub.xml");
        ClassifyEntry farm = entry("farm", write(new File(uc, "farm"), "cow=牛\n"), FileType.eWordBook);
        ClassifyEntry pond = entry("pond", write(new File(uc, "pond"), "frog=青蛙\n"), FileType.eWordBook);
        pond.checked = true;
        writeList(sub, farm, pond);
        ClassifyEntry subEntry = entry("sub", sub, FileType.eWordFolder);
        subEntry.checked = true;
        writeList(new File(base, "user_classify_list.xml"), zoo, subEntry);

        DictionaryManager dm = DictionaryManager.getInstance();
        new ClassifyManager().removeAllBooks();
        waitFor(() -> dm.getEntry("zebra") != null && dm.getEntry("frog") != null);
        assertNull(dm.getEntry("cow"));
    }
}
