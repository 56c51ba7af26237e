package com.ralrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.DictionaryManager;
import com.dorratia.FileDialog;
import com.dorratia.R;
import com.valrivel.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the folder, word-book, web-dictionary, cloud-import and file-picker tests: a user's device
 * (storage mounted, the manifest's permissions granted), taps on what a screen or popup shows, dialogs, background
 * waits, and the folder screen (myfolder_activity) as its home buttons open it.
 */
public final class FoldersKit {
    private FoldersKit() {
    }

    /**
     * Mounted storage and the manifest's permissions, as a user who answered the prompts has them; the app's
     * process-wide state (base folder, cached book names, dictionary) starts afresh on this test's storage.
     */
    public static Application device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        AppUtils.setBaseDir(app, true);
        ClassifyManager.clearCache();
        DictionaryManager.getInstance().setContext(app);
        DictionaryManager.getInstance().clearDictionary(false);
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for background work, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    public static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the shown view with this text in the topmost window that has one (popups, choosers, home buttons). */
    public static void clickText(String text) {
        idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        for (int i = roots.length - 1; i >= 0; i--) {
            View root = windows.getRootView(roots[i]);
            View v = root == null ? null : findText(root, text);
            if (v != null) {
                // Home buttons and the picker's charset button hold their text in a child TextView.
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Opens the screen's menu (R.id.ivMenu) and picks the item. */
    public static void menu(Activity a, int item) {
        a.findViewById(R.id.ivMenu).performClick();
        clickText(a.getString(item));
    }

    public static AlertDialog lastDialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    public static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    public static <T> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(v, type, out);
        return out;
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    public static List<EditText> edits(Dialog d) {
        return all(d.getWindow().getDecorView(), EditText.class);
    }

    /** Drags row from by its handle (R.id.icon) onto row to of a TouchListView. */
    public static void drag(ListView list, int from, int to) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        View row = list.getChildAt(from), target = list.getChildAt(to);
        View handle = row.findViewById(R.id.icon);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float ty = target.getTop() + target.getHeight() / 2f + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, ty, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ty, 0));
        idle();
    }

    /** The names a FileDialog lists, in order. */
    public static List<String> entries(FileDialog fd) {
        ListView list = fd.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    public static void tap(FileDialog fd, String name) {
        ListView list = fd.getListView();
        int pos = entries(fd).indexOf(name);
        assertTrue(name + " not in " + entries(fd), pos >= 0);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    /** Opens the FileDialog that caller started, with the same intent. */
    public static FileDialog fileDialog(Activity caller) {
        ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), req.intent.getComponent().getClassName());
        return Robolectric.buildActivity(FileDialog.class, req.intent).setup().get();
    }

    /** Hands the FileDialog's answer back to caller. */
    public static void reply(Activity caller, FileDialog fd) {
        shadowOf(caller).receiveResult(fd.getIntent(), shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
        idle();
    }

    /** Answers the FileDialog that caller started by tapping name. */
    public static void pickInFileDialog(Activity caller, String name) {
        FileDialog fd = fileDialog(caller);
        tap(fd, name);
        assertTrue(fd.isFinishing());
        reply(caller, fd);
    }

    // ---- the folder screen -------------------------------------------------------------------------

    private static ActivityController<myfolder_activity> opened;

    static ClassifyEntry entry(String title, File path, FileType type) {
        ClassifyEntry e = new ClassifyEntry(title);
        e.path = path.getAbsolutePath();
        e.type = type;
        return e;
    }

    static void writeList(File f, ClassifyEntry... entries) {
        new ClassifyXmlStore().write(f, new ArrayList<>(Arrays.asList(entries)));
    }

    static List<String> titlesIn(File f) {
        List<String> titles = new ArrayList<>();
        for (ClassifyEntry e : new ClassifyXmlStore().read(f)) titles.add(e.title);
        return titles;
    }

    /** The intent of the home buttons "my classify" (word folder) and "my folder". */
    static Intent folderIntent(String folder, boolean wordFolder, int title) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(app, myfolder_activity.class).putExtra("folder", folder)
                .putExtra("wordfolder", wordFolder).putExtra("title", app.getString(title));
    }

    static myfolder_activity open(Intent intent) {
        opened = Robolectric.buildActivity(myfolder_activity.class, intent).setup();
        idle();
        return opened.get();
    }

    /** Leaves the folder screen opened last the way Android does; onStop saves a changed folder. */
    static ActivityController<myfolder_activity> leave() {
        opened.pause().stop();
        idle();
        return opened;
    }

    static File baseFile(String name) {
        return new File(AppUtils.setBaseDir(RuntimeEnvironment.getApplication(), true), name);
    }

    static myfolder_activity openMyFolder(ClassifyEntry... entries) {
        writeList(baseFile("myfolder.xml"), entries);
        AppUtils.getPrefsEditor(RuntimeEnvironment.getApplication()).putBoolean("firsttime33", false).commit();
        return open(folderIntent("myfolder", false, R.string.my_folder));
    }

    static myfolder_activity openClassify(ClassifyEntry... entries) {
        writeList(baseFile("user_classify_list.xml"), entries);
        return open(folderIntent("user_classify_list", true, R.string.myclassify));
    }

    static List<String> shown(myfolder_activity a) {
        List<String> titles = new ArrayList<>();
        FolderListAdapter adapter = (FolderListAdapter) a.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    /** The row of title as the adapter draws it; child 2 is the clickable text part, 3 the menu button. */
    static ViewGroup row(myfolder_activity a, String title) {
        FolderListAdapter adapter = (FolderListAdapter) a.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (title.equals(adapter.getItem(i).title))
                return (ViewGroup) adapter.getView(i, null, a.getListView());
        throw new AssertionError("no row " + title + " in " + shown(a));
    }

    static void tapRow(myfolder_activity a, String title) {
        row(a, title).getChildAt(2).performClick();
        idle();
    }
}
