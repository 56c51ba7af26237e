package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.io.InputStream;
import java.nio.file.Files;

/** The settings screen (SettingActivity) and the pickers it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        network.NetworkStandIn.start(); // the home screen fetches its level icon
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.getPrefsEditor(app).putBoolean("firsttime07", false).commit();
    }

    /** Settings as the home screen's menu opens them. */
    private SettingActivity openSettings() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(home).clickMenuItem(3);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** OK (item 1) or Cancel (item 2) in the action bar. */
    private static void actionButton(SettingActivity settings, int item) {
        Menu menu = shadowOf(settings).getOptionsMenu();
        menu.findItem(item).getActionView().performClick();
    }

    private static void pickValue(Activity activity, int buttonId, int value) {
        activity.findViewById(buttonId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        picker.setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsSavedOnOkAndReadBack() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.cbStarDictDefault).performClick();
        settings.findViewById(R.id.chkWordWithRootColor).performClick();
        settings.findViewById(R.id.chkDisplayStar).performClick();
        settings.findViewById(R.id.RBShowDJ).performClick();
        settings.findViewById(R.id.chkShowPhonetic).performClick();
        settings.findViewById(R.id.chkBtnTestCount).performClick();
        pickValue(settings, R.id.btnTestCount, 25);
        assertEquals(settings.getString(R.string.testingCount) + 25 + settings.getString(R.string.testingCountUni),
                text(settings, R.id.chkBtnTestCount));
        settings.findViewById(R.id.RBByTotal).performClick();
        pickValue(settings, R.id.btnTimeLimit, 120);
        assertEquals(settings.getString(R.string.testingByTotal) + 120 + settings.getString(R.string.testingTimeLimitUnit),
                text(settings, R.id.RBByTotal));
        SeekBar font = settings.findViewById(R.id.seekBarFont);
        font.setProgress(27);
        assertEquals(settings.getString(R.string.fontsizeSetting) + " (30dp)", text(settings, R.id.textFontSize));
        settings.findViewById(R.id.RBgradienBGPic).performClick();
        settings.findViewById(R.id.chkBtnShowOption).performClick();

        actionButton(settings, 1); // OK
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = AppUtils.getAppPrefs(app);
        assertFalse(prefs.getBoolean("m_bWebDict", true));
        assertFalse(prefs.getBoolean("m_bWordRootColor", true));
        assertFalse(prefs.getBoolean("m_bDispStar", true));
        assertEquals(21, prefs.getInt("show_phonetic", 0));
        assertTrue(prefs.getBoolean("m_bBtnTestCount", false));
        assertEquals(25, prefs.getInt("test_count", 0));
        assertEquals(0, prefs.getInt("timelimit_style", -1));
        assertEquals(120, prefs.getInt("test_timelimit", 0));
        assertEquals(30, prefs.getInt("font_size", 0));
        assertEquals(1, prefs.getInt("background_style", -1));
        assertTrue(prefs.getBoolean("m_bShowExtraOption", false));

        // opened again, the screen shows what was saved; the home screen shows its menu shortcut
        settings = openSettings();
        assertTrue(checked(settings, R.id.cbStarDictDefault));
        assertFalse(checked(settings, R.id.chkWordWithRootColor));
        assertTrue(checked(settings, R.id.chkShowPhonetic));
        assertEquals(R.id.RBShowDJ, ((android.widget.RadioGroup) settings.findViewById(R.id.radioShowPhonetic)).getCheckedRadioButtonId());
        assertEquals(R.id.RBByTotal, ((android.widget.RadioGroup) settings.findViewById(R.id.radioTimeLimit)).getCheckedRadioButtonId());
        assertEquals(R.id.RBgradienBGPic, ((android.widget.RadioGroup) settings.findViewById(R.id.radioBackgroudGroup)).getCheckedRadioButtonId());
        assertEquals(27, ((SeekBar) settings.findViewById(R.id.seekBarFont)).getProgress());
        assertTrue(checked(settings, R.id.chkBtnShowOption));
    }

    @Test
    public void cancelDiscardsAndBackAsksOnlyAfterAChange() {
        SettingActivity settings = openSettings();
        // nothing changed: Back just closes
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || shadowOf(shown).getMessage() == null
                || !settings.getString(R.string.settingDataChanged).equals(shadowOf(shown).getMessage().toString()));

        settings = openSettings();
        settings.findViewById(R.id.chkDisplayStar).performClick();
        actionButton(settings, 2); // Cancel
        assertTrue(settings.isFinishing());
        assertFalse(AppUtils.getAppPrefs(app).contains("m_bDispStar"));

        settings = openSettings();
        settings.findViewById(R.id.chkDisplayStar).performClick();
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.settingDataChanged), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
        assertFalse(AppUtils.getAppPrefs(app).getBoolean("m_bDispStar", true));
    }

    /** Opens the file picker a settings button starts, picks the named file and hands its result back. */
    private static void pickFile(SettingActivity settings, Runnable opener, String name, int requestCode) {
        opener.run();
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(FileDialog.class.getName(), request.getComponent().getClassName());
        assertEquals(requestCode, shadowOf(settings).getNextStartedActivityForResult().requestCode);
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request).setup().get();
        ListView list = dialog.getListView();
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) if (name.equals(list.getAdapter().getItem(i))) position = i;
        assertTrue(name + " not listed", position >= 0);
        shadowOf(list).performItemClick(position);
        assertTrue(dialog.isFinishing());
        shadowOf(settings).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void dictionaryTypefaceAndVoicePickedFromFiles() throws Exception {
        File dict = new File(AppUtils.getDictDir(app, true), "oxford.ifo");
        assertTrue(dict.createNewFile());
        assertTrue(new File(dict.getParent(), "oxford.idx").createNewFile()); // not offered
        File font = new File(AppUtils.getFontDir(app, true), "digital7.ttf");
        try (InputStream in = app.getAssets().open("digital7.ttf")) {
            Files.copy(in, font.toPath());
        }
        File voice = new File(AppUtils.getVoiceDir(app, true), "voices.zip");
        assertTrue(voice.createNewFile());
        SettingActivity settings = openSettings();

        pickFile(settings, () -> settings.findViewById(R.id.btnStarDictSel).performClick(), "oxford.ifo", 789);
        assertEquals("oxford", text(settings, R.id.btnStarDictSel));
        assertEquals(dict.getPath().replace(".ifo", ""), AppUtils.getAppPrefs(app).getString("m_dictName", null));

        pickFile(settings, () -> settings.findViewById(R.id.btnFontTypeface).performClick(), "digital7.ttf", 790);
        assertEquals("digital7.ttf", text(settings, R.id.btnFontTypeface));
        assertTrue(checked(settings, R.id.cbFontTypeface));
        assertEquals(font.getPath(), AppUtils.getAppPrefs(app).getString("m_fontTypeFace", null));

        pickFile(settings, () -> settings.findViewById(R.id.vSoundSettingView).findViewById(R.id.btnRealVoiceFileInSD).performClick(),
                "voices.zip", 791);
        assertEquals("voices.zip", text(settings, R.id.btnRealVoiceFileInSD));
        actionButton(settings, 1);
        assertEquals(voice.getPath(), AppUtils.getAppPrefs(app).getString("strZipFileName", null));

        // unticking the typeface drops it at once
        SettingActivity again = openSettings();
        again.findViewById(R.id.cbFontTypeface).performClick();
        assertFalse(AppUtils.getAppPrefs(app).contains("m_fontTypeFace"));
        assertEquals(again.getString(R.string.edit_name), text(again, R.id.btnFontTypeface));
    }

    /** The gallery: it serves one picture, with its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        static File picture;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void backgroundPictureIsPickedAndCropped() throws Exception {
        Gallery.picture = new File(app.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        SettingActivity settings = openSettings();

        settings.findViewById(R.id.RBselectBGPic).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Gallery.picture.getPath(), AppUtils.getAppPrefs(app).getString("m_sBackground", null));
        assertEquals(2, AppUtils.getAppPrefs(app).getInt("background_style", 0));

        Intent crop = shadowOf(settings).getNextStartedActivity();
        assertEquals(com.cropview.CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());
        Activity cropper = Robolectric.buildActivity(com.cropview.CropImageActivity.class, crop).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick(); // OK
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        File cropped = new File(AppUtils.getAppPrefs(app).getString("m_sBackground", null));
        assertTrue(cropped.exists());

        // the home screen now shows the picture as its background
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.findViewById(R.id.maincontainer).getBackground() instanceof BitmapDrawable);
    }
}
