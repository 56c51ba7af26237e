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
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.DictionaryManager;
import com.dorratia.R;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Word books: imports into the word folder, the online catalogue, StarDict conversion and the book registry. */
@RunWith(RobolectricTestRunner.class)
public class WordBookImportTest {
    private Application app;
    private File base, uc;

    @Before
    public void setUp() throws Exception {
        app = device();
        network.NetworkStandIn.start();
        base = new File(AppUtils.setBaseDir(app, true));
        uc = new File(AppUtils.getUserClassifyDir(app, true));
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
        Collections.sort(lines);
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
        List<android.widget.ImageView> icons = all(p.getWindow().getDecorView(), android.widget.ImageView.class);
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
        Collections.sort(lines);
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

    /** J11: a picked book whose file is missing on the server is reported and not listed; with none left the screen cancels. */
    @Test
    public void catalogueSkipsBookMissingOnServer() throws Exception {
        File served = new File("stubs/network/data/memo/fruit_tw.txt"), away = new File(served.getPath() + ".away");
        assertTrue(served.renameTo(away));                         // 水果 stays listed, its file answers 404
        try {
            myfolder_activity a = openClassify();
            ClassifyManager.records = null;
            ClassifyManager.folderNames = new ArrayList<String>();
            ClassifyManager.pendingNames = new ArrayList<String>();
            Intent toCatalogue = new Intent(a, drive_main_list.class);
            a.startActivityForResult(toCatalogue, 891);
            drive_main_list catalogue = Robolectric.buildActivity(drive_main_list.class, toCatalogue).setup().get();
            ListView groups = catalogue.findViewById(R.id.tools_list);
            waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
            for (int picked = 1; picked <= 2; picked++) {         // 水果 alone, then 水果 and 動物
                groups.performItemClick(null, 0, 0);
                org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(catalogue).getNextStartedActivityForResult();
                com.dorratia.drive_storage_activity storage =
                        Robolectric.buildActivity(com.dorratia.drive_storage_activity.class, req.intent).setup().get();
                ListView rows = storage.findViewById(R.id.list6);
                for (int i = 0; i < picked; i++)
                    rows.getAdapter().getView(i, null, rows).findViewById(R.id.ItemTexts).performClick();
                shadowOf(storage).getOptionsMenu().findItem(5).getActionView().performClick();
                waitFor(storage::isFinishing);
                assertEquals(picked == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(storage).getResultCode());
                assertEquals(picked == 1 ? Arrays.asList() : Arrays.asList("動物"), ClassifyManager.folderNames);
                assertEquals(app.getString(R.string.download_failure, "水果"), toast());
                shadowOf(catalogue).receiveResult(req.intent, shadowOf(storage).getResultCode(), null);
                assertEquals(picked == 2, catalogue.isFinishing());
            }
            shadowOf(a).receiveResult(toCatalogue, shadowOf(catalogue).getResultCode(), null);
            idle();
            assertEquals(Arrays.asList("動物"), shown(a));
            assertFalse(new File(uc, "水果").exists());
        } finally {
            away.renameTo(served);
        }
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
