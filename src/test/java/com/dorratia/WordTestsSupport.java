package com.dorratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrivel.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the word-test tests: the home screen's testing page, the test picker, bounded waits. */
final class WordTestsSupport {
    /** testing_array indexes used by the tests. */
    static final int STARRED = 1, WRONG = 2, THREE_LETTERS = 16, ALL = 20;

    private WordTestsSupport() {
    }

    /** Idles the main looper until the condition holds, for at most ms of wall time. */
    static boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Opens the home screen (network stand-in up, permissions granted) and waits for the dictionary it loads. */
    static MainActivity openHome() {
        return openHomeController().get();
    }

    static ActivityController<MainActivity> openHomeController() {
        // The tests speak words, and speech fetches web voices: the stand-in answers them.
        try {
            network.NetworkStandIn.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        grantPermissions();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        assertTrue("dictionary loaded", waitFor(() -> main.findViewById(R.id.progressBarFrame).getVisibility() == View.GONE, 10000));
        return home;
    }

    /** Grants what the manifest asks, as a user answering the prompts would. */
    static void grantPermissions() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        try {
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The home screen's page button with this title (a FancyButton holding the title's TextView). */
    static View pageButton(Activity main, int titleRes) {
        View label = findText(main.getWindow().getDecorView(), main.getString(titleRes));
        assertNotNull(main.getString(titleRes), label);
        return (View) label.getParent();
    }

    /** Clicks "testing" and picks a word set of testing_array. */
    static void chooseWordSet(MainActivity main, int which) {
        pageButton(main, R.string.testing).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog sets = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sets.getListView()).performItemClick(which);
        ShadowLooper.idleMainLooper();
    }

    /** The test picker's grid, if it is the latest popup and showing. */
    static GridView pickerGrid() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) return null;
        return (GridView) popup.getContentView().findViewById(R.id.gv_test_picker);
    }

    /** Clicks the picker entry titled titleRes, as a tap on its grid cell does. */
    static void clickGame(GridView grid, int titleRes) {
        String title = grid.getContext().getString(titleRes);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) cell.findViewById(R.id.tv_title)).getText().toString())) {
                cell.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no picker entry " + title);
    }

    /** Word set → test method → (count question: countIndex) → the intent of the screen started. */
    static Intent pickTest(MainActivity main, int wordSet, int titleRes, int countIndex) {
        chooseWordSet(main, wordSet);
        GridView grid = pickerGrid();
        assertNotNull("test picker shown", grid);
        Dialog before = ShadowDialog.getLatestDialog();
        clickGame(grid, titleRes);
        Dialog count = ShadowDialog.getLatestDialog();
        if (count != before && count.isShowing()) {
            shadowOf(((AlertDialog) count).getListView()).performItemClick(countIndex);
            ShadowLooper.idleMainLooper();
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("test screen started", started);
        shadowOf(main).getNextStartedActivityForResult(); // the same start, in Robolectric's other list
        return started;
    }

    /**
     * How many words the picked test asks: the word set's size (5 three-letter words in the sample data),
     * at most the count chosen.
     */
    static int testTotal() {
        return Math.min(com.valrivel.AppUtils.testCount, StudySession.getInstance().getCandidates().size());
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The screen that a dispatcher started for its result, built from that intent. A dispatcher that looks
     * its words up in the background starts it later, so this waits for it (10 s at most).
     */
    static <T extends Activity> ActivityController<T> startChild(Activity parent, Class<T> type) {
        assertTrue(type.getSimpleName() + " started by " + parent.getLocalClassName(), waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(parent).peekNextStartedActivityForResult();
            return next != null && type.getName().equals(next.intent.getComponent().getClassName());
        }, 10000));
        return Robolectric.buildActivity(type, shadowOf(parent).getNextStartedActivityForResult().intent).setup();
    }

    /** Hands a finished child's result back to the dispatcher that started it, then closes the child. */
    static void returnToParent(Activity parent, ActivityController<? extends Activity> child) {
        Activity done = child.get();
        assertTrue(done.getLocalClassName() + " finished", waitFor(done::isFinishing, 3000));
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        child.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the neutral button of the latest dialog. */
    static AlertDialog pressNeutral() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("dialog shown", dialog != null && dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** A tap (down and up) on a view at x, y. */
    static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks the row titled title in the latest popup (menus, hint choosers). */
    static void clickPopupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("popup shown", popup != null && popup.isShowing());
        View row = findText(popup.getContentView(), title);
        assertNotNull(title, row);
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types text into an input and presses Enter. */
    static void typeAndEnter(android.widget.EditText input, String text) {
        input.setText(text);
        input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the latest dialog's message view. */
    static String dialogMessage(AlertDialog d) {
        TextView msg = d.findViewById(android.R.id.message);
        return msg == null ? "" : msg.getText().toString();
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A word's meaning as the tests show it (html removed, footer tag cut). */
    static String meaningOf(String word) {
        Map<String, String> entry = DictionaryManager.getInstance().getEntry(word);
        return Html.fromHtml(AppUtils.stripFooterTag(StudySession.getInstance().getItemInfo(entry)), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** The dictionary word whose shown meaning is this text, or null. */
    static String wordOf(String meaning) {
        for (String key : DictionaryManager.getInstance().getKeys()) {
            if (meaningOf(key).equals(meaning)) return key;
        }
        return null;
    }

    static int score(String word) {
        Map<String, String> entry = DictionaryManager.getInstance().getEntry(word);
        return entry.containsKey("So") ? Integer.parseInt(entry.get("So")) : 0;
    }

    /** Reads a field of a game board (its sprites and state are not reachable otherwise). */
    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * A SurfaceView whose surface is never created, as before its window first shows it. Robolectric's own
     * holder has no surface at all (null), so the boards' frame threads would fail on every turn; here they
     * find it not yet valid, at most every 20 ms, and draw nothing. The tests play the boards through their
     * touch handlers and methods instead.
     */
    @org.robolectric.annotation.Implements(android.view.SurfaceView.class)
    public static class UncreatedSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
        private final android.view.SurfaceHolder holder = new FakeSurfaceHolder() {
            private final android.view.Surface notCreated = released(new android.view.Surface());

            @Override
            public android.view.Surface getSurface() {
                if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return notCreated;
            }
        };

        private static android.view.Surface released(android.view.Surface surface) {
            surface.release();
            return surface;
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected android.view.SurfaceHolder getHolder() {
            return holder;
        }
    }
}
