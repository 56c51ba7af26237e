package com.valtalix;

import static com.ralrodor.FoldersKit.all;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrevel.BelreVelPalette;
import com.belrevel.BelreVelSwatch;
import com.dorratia.DictionaryManager;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.dorratia.explain_activity;
import com.dorratia.speech_dictionary;
import com.dorratia.word_notebook;
import com.dorrorio.to_web_activity;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUtils.setBaseDir(app, true);
        // FileProvider keeps its roots from the first use in the process; each test has new folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        DictionaryManager.getInstance().initialize(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The view under root whose text is text, shown or not (FoldersKit.findText wants it shown). */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** The swatch of star number star in an open star popup. */
    private static BelreVelSwatch swatch(int star) {
        View content = popup().getContentView();
        BelreVelPalette palette = content.findViewById(R.id.star_picker);
        List<BelreVelSwatch> swatches = all(palette, BelreVelSwatch.class);
        for (BelreVelSwatch s : swatches) {
            try {
                Method m = BelreVelSwatch.class.getDeclaredMethod("getIndex");
                m.setAccessible(true);
                if ((Integer) m.invoke(s) == star) return s;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no star " + star);
    }

    private File makeBook(String name) throws Exception {
        File book = new File(AppUtils.getUserClassifyDir(app, true), name);
        book.createNewFile();
        new ClassifyManager().addBook(name, book);
        Method clear = ClassifyManager.class.getDeclaredMethod("clearCache");
        clear.setAccessible(true);
        clear.invoke(null);
        return book;
    }

    @Test
    public void entryMenuOfTheSpeakerOpensTheWordElsewhere() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("ItemName", "priLevelChar");
        map.put("ItemInfo", "$");
        explain_activity list = Robolectric.buildActivity(explain_activity.class,
                new Intent(app, explain_activity.class).putExtra("HashObject", map)).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(list).clickMenuItem(15);
        speech_dictionary speaker = Robolectric.buildActivity(speech_dictionary.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        String word = AppUtils.stripHtmlTags(((TextView) speaker.findViewById(R.id.ItemName)).getText().toString()).trim();

        speaker.findViewById(R.id.ivContentBtn).performClick();
        withText(popup().getContentView(), app.getString(R.string.dictionary)).performClick();
        assertFalse(popup().isShowing());
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
        assertEquals(word, web.getStringExtra("searchkey"));

        speaker.findViewById(R.id.ivContentBtn).performClick();
        withText(popup().getContentView(), app.getString(R.string.root_relative)).performClick();
        Intent root = shadowOf(app).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), root.getComponent().getClassName());
        assertEquals(word, ((Map<?, ?>) root.getSerializableExtra("HashObject")).get("ItemInfo"));

        // Notes: WORD makes a blank .docx in the notes folder and opens it in a viewer.
        speaker.findViewById(R.id.ivContentBtn).performClick();
        withText(popup().getContentView(), app.getString(R.string.notebook)).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File doc = new File(AppUtils.getNotesDir(app, false), word + ".docx");
        assertTrue(doc.length() > 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.getType());

        // "Put on classify" adds the word to the picked word book.
        File book = makeBook("spoken");
        speaker.findViewById(R.id.ivContentBtn).performClick();
        withText(popup().getContentView(), app.getString(R.string.put_on_classify)).performClick();
        AlertDialog books = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(books).clickOnItem(new ClassifyManager().getBookNames().indexOf("spoken"));
        ShadowLooper.idleMainLooper();
        assertTrue(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8).contains(word));
    }

    @Test
    public void editAndDeleteFromTheEntryMenu() {
        HashMap<String, String> item = new HashMap<>(DictionaryManager.getInstance().getDictionary().get("apple"));
        int[] dirty = {0};
        Map<?, ?>[] edited = new Map<?, ?>[2];
        List<Map<String, String>> deleted = new ArrayList<>();
        EntryActionMenu menu = new EntryActionMenu(activity)
                .setEditOptions(true, true, (d, oldItem, newItem) -> {
                    dirty[0] = d;
                    edited[0] = oldItem;
                    edited[1] = newItem;
                })
                .setDeleteListener(true, deleted::add);
        View anchor = activity.findViewById(android.R.id.content);
        menu.showMenu(anchor, item, true);
        withText(popup().getContentView(), app.getString(R.string.edit_name)).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = all(edit.getWindow().getDecorView(), EditText.class);
        fields.get(fields.size() - 1).setText("my own apple");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, dirty[0]);
        assertSame(item, edited[0]);
        assertNull(edited[1]);
        assertEquals("my own apple", item.get("UsI"));

        menu.showMenu(anchor, item, true);
        withText(popup().getContentView(), app.getString(R.string.delete_name)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, deleted.size());
        assertSame(item, deleted.get(0));
    }

    @Test
    public void newWordWithAStarGoesIntoAWordBook() throws Exception {
        File book = makeBook("mine");
        HashMap<String, String> found = new HashMap<>();
        found.put("ItemName", "zyzzyva");
        found.put("ItemInfo", "a weevil");
        new EntryActionMenu(activity).showClassifyEditor(found);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The star opens the star picker; star 4 is taken and the picker closes.
        List<android.widget.ImageView> images = all(editor.getWindow().getDecorView(), android.widget.ImageView.class);
        android.widget.ImageView star = null;
        for (android.widget.ImageView iv : images)
            if (iv.hasOnClickListeners()) star = iv;
        star.performClick();
        assertTrue(popup().isShowing());
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.llFilter).getVisibility());
        swatch(4).performClick();
        assertFalse(popup().isShowing());
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Map<String, String> added = DictionaryManager.getInstance().getDictionary().get("zyzzyva");
        assertEquals("4", added.get("Mk"));
        assertEquals("1", added.get("USER"));
        assertTrue(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8).contains("zyzzyva"));
    }

    @Test
    public void starFilterPopupSetsTheFilters() {
        SharedPreferences prefs = app.getSharedPreferences("filter_test", 0);
        List<Integer> picks = new ArrayList<>();
        View anchor = activity.findViewById(android.R.id.content);
        StudySession.getInstance().wildOn = false;
        StudySession.getInstance().rangeOperator = 0;
        AppUtils.showStarMenu(activity, prefs, anchor, false, -1, true, picks::add);
        View content = popup().getContentView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.llFilter).getVisibility());
        // Stars toggle and are kept in the page's preferences.
        swatch(3).performClick();
        assertFalse(prefs.getBoolean("btnStar3", true));
        assertTrue(popup().isShowing());
        // The text filter.
        content.findViewById(R.id.cbTextFilter).performClick();
        ((EditText) content.findViewById(R.id.edtTextFilter)).setText("ap*");
        assertTrue(StudySession.getInstance().wildOn);
        assertEquals("ap*", StudySession.getInstance().wildText);
        // The score operator: "between" shows the lower bound.
        content.findViewById(R.id.tvOperate).performClick();
        AlertDialog ops = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, ops.getListView().getAdapter().getCount());
        shadowOf(ops).clickOnItem(5);
        assertEquals(5, StudySession.getInstance().rangeOperator);
        assertEquals(View.VISIBLE, content.findViewById(R.id.btnScore1Filter).getVisibility());
        assertEquals(String.valueOf(app.getString(R.string.compare_operations).charAt(5)),
                ((TextView) content.findViewById(R.id.tvOperate)).getText().toString());
        assertEquals(java.util.Arrays.asList(3, -1, -1), picks);
        StudySession.getInstance().wildOn = false;
        StudySession.getInstance().wildText = null;
        StudySession.getInstance().rangeOperator = 0;
    }

    @Test
    public void colourAndRangePickers() {
        int[] picked = {0};
        AppUtils.showColorPicker(activity, 0xFF00FF00, color -> picked[0] = color);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPicker picker = dialog.findViewById(R.id.picker);
        picker.setColor(0xFF3366CC);
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(picker.getColor(), picked[0]);
        // OK with the wheel untouched keeps the colour the picker was opened with.
        AppUtils.showColorPicker(activity, 0xFF00FF00, color -> picked[0] = color);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertEquals(0xFF00FF00, picked[0]);

        // A range from 0 up uses the platform picker, one below 0 the app's own.
        AppUtils.showRangePicker(activity, 5, 100, 20, "sec", value -> picked[0] = value);
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(range).getTitle().toString().startsWith("Range: 5 ~ 100"));
        NumberPicker number = all(range.getWindow().getDecorView(), NumberPicker.class).get(0);
        assertEquals(20, number.getValue());
        number.setValue(42);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(42, picked[0]);

        AppUtils.showRangePicker(activity, -20, 200, -5, null, value -> picked[0] = value);
        range = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPickerView own = all(range.getWindow().getDecorView(), NumberPickerView.class).get(0);
        assertEquals(-5, own.getValue());
        range.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(42, picked[0]);
    }
}
