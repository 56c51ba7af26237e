package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Backup and restore of the app's data through the document picker (BackupHelper). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private Application app;
    private File base;

    /** The system's document storage: each document is a file of that name in the cache dir. */
    public static class Documents extends ContentProvider {
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return "application/zip"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        network.NetworkStandIn.start(); // the home screen fetches its level icon
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.getPrefsEditor(app).putBoolean("firsttime07", false).commit();
        Robolectric.setupContentProvider(Documents.class, "docs");
        base = new File(AppUtils.setBaseDir(app, true));
    }

    private MainActivity startHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset(); // the licence dialog of the start
        return home;
    }

    /** Menu "backup and restore", then one of its buttons; returns the document picker request. */
    private static Intent chooseInMenu(MainActivity home, int button) {
        shadowOf(home).clickMenuItem(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.backup_restore_info), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Waits (up to 5 s) for the background copy and zip work to end and close the progress dialog. */
    private static void waitForProgress(Dialog progress) throws InterruptedException {
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse("still working", progress.isShowing());
    }

    private void writeScores() throws Exception {
        HashMap<String, Integer> scores = new HashMap<>();
        scores.put("book", 4);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(base, "test_dict_cnt.dat")))) {
            out.writeInt(3);
            out.writeInt(500);
            out.writeObject(scores);
            out.writeObject(new ArrayList<String>());
        }
        new File(base, "user_classify").mkdirs();
        try (FileWriter writer = new FileWriter(new File(base, "user_classify/Travel"))) {
            writer.write("apple\nbook\n");
        }
    }

    @Test
    public void backupThenRestoreThroughTheDocumentPicker() throws Exception {
        writeScores();
        MainActivity home = startHome();

        Intent create = chooseInMenu(home, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        String name = home.getString(R.string.app_name) + "-backup-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + ".zip";
        assertEquals(name, create.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://docs/" + name);
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        waitForProgress(ShadowDialog.getLatestDialog());
        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(Documents.file(document))) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) entries.add(entry.getName());
        }
        assertTrue(entries.toString(), entries.contains("test_dict_cnt.dat"));
        assertTrue(entries.toString(), entries.contains("user_classify/Travel"));

        // the data is lost, then restored from the backup
        assertTrue(new File(base, "test_dict_cnt.dat").delete());
        assertTrue(new File(base, "user_classify/Travel").delete());
        Intent open = chooseInMenu(home, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(home.getString(R.string.restore_info), name), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitForProgress(ShadowDialog.getLatestDialog());
        assertTrue(new File(base, "test_dict_cnt.dat").exists());
        assertTrue(new File(base, "user_classify/Travel").exists());
        // the dictionary was reloaded with the restored scores
        assertEquals("4", DictionaryManager.getInstance().getEntry("book").get("So"));
    }

    @Test
    public void aCutOffBackupIsReportedAsFailed() throws Exception {
        writeScores();
        MainActivity home = startHome();
        Intent create = chooseInMenu(home, AlertDialog.BUTTON_POSITIVE);
        Uri document = Uri.parse("content://docs/" + create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        waitForProgress(ShadowDialog.getLatestDialog());

        // the download of the backup was cut off: the scores and the word list are whole, an icon is cut
        try (RandomAccessFile file = new RandomAccessFile(Documents.file(document), "rw")) {
            file.setLength(file.length() / 3);
        }
        Intent open = chooseInMenu(home, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitForProgress(ShadowDialog.getLatestDialog());
        assertEquals(home.getString(R.string.err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordingInANestedFolderIsRestored() throws Exception {
        File voice = new File(base, "voice");
        File recording = new File(voice, "b/book.mp3");
        recording.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(recording)) {
            writer.write("book");
        }
        MainActivity home = startHome();
        Intent create = chooseInMenu(home, AlertDialog.BUTTON_POSITIVE);
        Uri document = Uri.parse("content://docs/" + create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        waitForProgress(ShadowDialog.getLatestDialog());

        // the voice folder is lost, then restored from the backup
        assertTrue(recording.delete() && recording.getParentFile().delete() && voice.delete());
        Intent open = chooseInMenu(home, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitForProgress(ShadowDialog.getLatestDialog());
        assertTrue("not restored: voice/b/book.mp3", recording.exists());
        assertEquals(4, recording.length());
    }

    @Test
    public void aFileThatIsNoBackupIsNotRestored() throws Exception {
        MainActivity home = startHome();
        Uri other = Uri.parse("content://docs/notes.zip");
        assertTrue(Documents.file(other).createNewFile());
        Intent open = chooseInMenu(home, AlertDialog.BUTTON_NEGATIVE);
        ShadowDialog.reset();
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent().setData(other));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
