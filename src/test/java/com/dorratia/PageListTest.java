package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The page-list editor (edit_table_list) and the home grid rebuilt from its result. */
@RunWith(RobolectricTestRunner.class)
public class PageListTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        network.NetworkStandIn.start(); // the home screen fetches its level icon
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.getPrefsEditor(app).putBoolean("firsttime07", false).commit();
    }

    /** The editor as the home screen's menu entry opens it. */
    private static edit_table_list openEditor(MainActivity home) {
        shadowOf(home).clickMenuItem(2);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(edit_table_list.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(edit_table_list.class, intent).setup().get();
    }

    /** The row view showing the page of the given string id, scrolled into view. */
    private static View row(edit_table_list editor, int key) {
        ListView list = editor.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((Integer) list.getAdapter().getItem(i)) == key) {
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + editor.getString(key));
    }

    /** Drags a row by its handle to the top of the list. */
    private static void dragToTop(edit_table_list editor, int key) {
        ListView list = editor.getListView();
        View row = row(editor, key);
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void check(edit_table_list editor, int key) {
        row(editor, key).findViewById(R.id.ItemCheckBox).performClick();
    }

    /** Picks a value in the range picker that the button opens. */
    private static void pickValue(edit_table_list editor, int buttonId, int value) {
        editor.findViewById(buttonId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        picker.setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void slideFont(edit_table_list editor, int progress) {
        SeekBar bar = editor.findViewById(R.id.seekBarFont);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static List<String> pageTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.MyTableLayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                texts.add(((TextView) ((ViewGroup) row.getChildAt(c)).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    @Test
    public void editedListRebuildsTheHomeGrid() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity home = controller.get();
        edit_table_list editor = openEditor(home);
        controller.pause().stop();

        dragToTop(editor, R.string.dictionary_page);
        check(editor, R.string.root_page);   // hidden
        check(editor, R.string.setting);     // shown
        pickValue(editor, R.id.btnVerticalValue, 3);
        assertEquals(3, AppUtils.getAppPrefs(app).getInt("vertical_channel_cnt", 0)); // saved at once
        assertEquals("3", ((TextView) editor.findViewById(R.id.btnVerticalValue)).getText().toString());
        slideFont(editor, 27);
        assertEquals(editor.getString(R.string.fontsize) + " (30dp)",
                ((TextView) editor.findViewById(R.id.textFontSize)).getText().toString());
        assertEquals(30, AppUtils.getAppPrefs(app).getInt("table_font_size", 0));

        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // indices into the editor's key list, in the shown order
        assertEquals("1,2,3,4,5,6,7,8,9,10,11,12,13,16,17,20,29,18",
                AppUtils.getAppPrefs(app).getString("show_list_index", null));

        shadowOf(home).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        List<String> texts = pageTexts(home);
        assertEquals(18, texts.size());
        assertEquals(home.getString(R.string.dictionary_page), texts.get(0));
        assertEquals(home.getString(R.string.setting), texts.get(17));
        assertFalse(texts.contains(home.getString(R.string.root_page)));
        TableLayout table = home.findViewById(R.id.MyTableLayout);
        assertEquals(6, table.getChildCount());
        TextView label = (TextView) ((ViewGroup) ((TableRow) table.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(30 * home.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.01f);
    }

    @Test
    public void editorKeepsOrClearsTheSavedList() {
        AppUtils.getPrefsEditor(app).putString("show_list_index", "5,2").putInt("table_font_size", 30).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // leaving without a change returns CANCELED
        edit_table_list editor = openEditor(home);
        ListView list = editor.getListView();
        assertEquals(33, list.getCount());
        assertEquals(R.string.threefivechar_page, (int) (Integer) list.getAdapter().getItem(0));
        assertEquals(R.string.logicchar_page, (int) (Integer) list.getAdapter().getItem(1));
        assertTrue(((CheckBox) row(editor, R.string.logicchar_page).findViewById(R.id.ItemCheckBox)).isChecked());
        assertFalse(((CheckBox) row(editor, R.string.root_page).findViewById(R.id.ItemCheckBox)).isChecked());
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        // nothing shown and the automatic font: both saved values are removed
        editor = openEditor(home);
        check(editor, R.string.threefivechar_page);
        check(editor, R.string.logicchar_page);
        pickValue(editor, R.id.btnHorizonValue, 6);
        slideFont(editor, 0);
        assertEquals(editor.getString(R.string.fontsize) + " (auto dp)",
                ((TextView) editor.findViewById(R.id.textFontSize)).getText().toString());
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertNull(AppUtils.getAppPrefs(app).getString("show_list_index", null));
        assertFalse(AppUtils.getAppPrefs(app).contains("table_font_size"));
        assertEquals(6, AppUtils.getAppPrefs(app).getInt("horizon_channel_cnt", 0));
    }
}
