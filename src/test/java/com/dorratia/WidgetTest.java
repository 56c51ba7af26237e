package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrodor.ClassifyManager;
import com.service.OverlayWindow;
import com.service.VoiceService;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

/** The home-screen widget (widget_Provider) and its settings screen (widget_configure). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** A process started for the widget alone: no screen of the app has set up the dictionary. */
    private static void freshProcess() throws Exception {
        java.lang.reflect.Field instance = DictionaryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private SharedPreferences widgetPrefs(int id) {
        return app.getSharedPreferences("rm_prefer" + id, Activity.MODE_PRIVATE);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private View click(int id, int viewId) {
        widgets.getViewFor(id).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return widgets.getViewFor(id);
    }

    @Test
    public void widgetShowsNextPairAndActsOnClicks() throws Exception {
        freshProcess();
        int id = widgets.createWidget(widget_Provider.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(id);
        // the pairs of the default book ("0": all words) are kept for the next updates
        String[] pairs = widgetPrefs(id).getString("getDictData0", "").split("=");
        assertTrue(pairs.length >= 6);
        assertNotNull(DictionaryManager.getInstance().getEntry(pairs[0]));
        assertEquals(pairs[0], text(widget, R.id.tv_name));
        assertEquals(pairs[1], text(widget, R.id.tv_info));
        assertEquals(1, widgetPrefs(id).getInt("widget_dsp_cnt", 0));

        // the meaning (action "3") brings the next pair
        widget = click(id, R.id.tv_info);
        assertEquals(pairs[2], text(widget, R.id.tv_name));
        assertEquals(pairs[3], text(widget, R.id.tv_info));
        // the word (action "2") looks it up in the floating window
        click(id, R.id.tv_name);
        Intent lookup = shadowOf(app).getNextStartedService();
        assertEquals(OverlayWindow.class.getName(), lookup.getComponent().getClassName());
        assertEquals(pairs[2], lookup.getStringExtra("search_key"));
        // the icon (action "1") opens the app; the gear opens this widget's settings
        click(id, R.id.main_icon);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(id, R.id.option_icon);
        Intent configure = shadowOf(app).getNextStartedActivity();
        assertEquals(widget_configure.class.getName(), configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // other actions and colour, as the settings screen stores them, from the next update on
        widgetPrefs(id).edit().putString("prefIconInvoke", "4").putString("prefTextColor", "2").commit();
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        widget = widgets.getViewFor(id);
        assertEquals(pairs[4], text(widget, R.id.tv_name));
        assertEquals(Color.RED, ((TextView) widget.findViewById(R.id.tv_name)).getCurrentTextColor());
        click(id, R.id.main_icon);
        Intent speak = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.class.getName(), speak.getComponent().getClassName());
        assertEquals(pairs[4], speak.getStringExtra("word"));
    }

    /** The OK button below the widget settings' list. */
    private static View okButton(widget_configure configure) {
        ListView list = configure.getListView();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        ViewGroup footer = (ViewGroup) adapter.getView(adapter.getCount() - 1, null, list);
        return footer.getChildAt(0);
    }

    /** Picks an entry of a list preference through its dialog. */
    private static void choose(widget_configure configure, String key, int entry) {
        ListView list = configure.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey()))
                shadowOf(list).performItemClick(i);
        }
        AlertDialog entries = ShadowAlertDialog.getLatestAlertDialog();
        entries.getListView().performItemClick(null, entry, entry);
        // the preference closes its dialog through a post to the dialog's window, which the host
        // never attaches; the dismiss is done here
        entries.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsScreenChoosesAWordBook() throws Exception {
        DictionaryManager.getInstance().initialize(app);
        File book = new File(AppUtils.getUserClassifyDir(app, true), "Travel");
        try (FileWriter writer = new FileWriter(book)) {
            writer.write("apple\nbook\n");
        }
        new ClassifyManager().addBook("Travel", book);
        int id = widgets.createWidget(widget_Provider.class, R.layout.widget_layout);

        widget_configure configure = Robolectric.buildActivity(widget_configure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        choose(configure, "prefDispBook", 20); // a word book: its name is asked for
        AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Travel", names.getListView().getAdapter().getItem(0).toString());
        shadowOf(names).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("20", widgetPrefs(id).getString("prefDispBook", null));
        assertEquals("Travel", widgetPrefs(id).getString("widget_classify" + id, null));

        okButton(configure).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // the widget was redrawn with a word of the book
        String word = text(widgets.getViewFor(id), R.id.tv_name);
        assertTrue(word, word.equals("apple") || word.equals("book"));
        assertEquals("Travel", DictionaryManager.getInstance().getCurrentFile());
    }
}
