package com.taltarix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.TextView;

import com.dorratia.MainActivity;
import com.dorratia.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the word-game tests: the picker path from the home screen, touches, waits. */
final class GamesTestKit {
    private GamesTestKit() {
    }

    /** The scope picked in the testing dialog: the last item of testing_array, all words. */
    static final int ALL_WORDS = 20;

    /**
     * Opens MainActivity, taps its "testing" page button, picks the all-words scope and then the
     * game tile titled titleRes in the TestPickerPopup; returns the intent the picker's listener
     * started (with the session prepared by markPending, as in the app).
     */
    static Intent pickGame(int titleRes) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = main.get();
        idle();
        click(findText(home.getWindow().getDecorView(), home.getString(R.string.testing)));
        AlertDialog scope = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(scope).clickOnItem(ALL_WORDS);
        idle();
        View tile = findShown(home.getString(titleRes));
        if (tile != null) {
            click(tile);
        } else {
            // a tile scrolled out of the popup's grid: the grid's own item click
            GridView grid = (GridView) findShownById(R.id.gv_test_picker);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (findText(cell, home.getString(titleRes)) != null || home.getString(titleRes)
                        .contentEquals(((TextView) cell.findViewById(R.id.tv_title)).getText())) {
                    grid.performItemClick(cell, i, i);
                    break;
                }
            }
            idle();
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("the picker started no game", intent);
        main.pause().stop().destroy();
        return intent;
    }

    static <T extends Activity> ActivityController<T> start(Class<T> cls, int titleRes) {
        ActivityController<T> c = Robolectric.buildActivity(cls, pickGame(titleRes)).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds, for at most 20 s (a lookup reads the phonetic asset). */
    static boolean waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return cond.getAsBoolean();
    }

    /** Runs the tasks posted for later (the games' 2 s drops and 3 s settles). */
    static void runDelayed(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    static View findText(View v, CharSequence text) {
        if (v instanceof TextView && v.isShown() && text.toString().contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A shown view with this text in any window (activity, dialog or popup), or null. */
    static View findShown(CharSequence text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String root : windows.getViewRootNames()) {
            View view = windows.getRootView(root);
            if (view == null) continue;
            View f = findText(view, text);
            if (f != null) return f;
        }
        return null;
    }

    static View findShownById(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String root : windows.getViewRootNames()) {
            View view = windows.getRootView(root);
            View f = view == null ? null : view.findViewById(id);
            if (f != null && f.isShown()) return f;
        }
        return null;
    }

    /** Clicks the view or its nearest clickable ancestor. */
    static void click(View v) {
        assertNotNull("view to click", v);
        View c = v;
        while (!c.hasOnClickListeners() && c.getParent() instanceof View) c = (View) c.getParent();
        c.performClick();
        idle();
    }

    /** A tap: down and up at one point, well inside the boards' 200 ms tap time. */
    static void tap(View board, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        board.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0);
        board.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** A drag from (x0,y0) to (x1,y1) through one move. */
    static void drag(View board, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0);
        MotionEvent move = MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x1, y1, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0);
        board.dispatchTouchEvent(down);
        board.dispatchTouchEvent(move);
        board.dispatchTouchEvent(up);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new IllegalArgumentException(name);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
