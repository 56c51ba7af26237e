package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valrivel.AppUtils;
import com.valrivel.SpeechHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file picker (FileDialog) as its callers use it: settings (dictionary, font, voice) and the speech page. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        AppUtils.setBaseDir(app, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File touch(File f) throws Exception {
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        return f;
    }

    private static List<String> entries(FileDialog fd) {
        ListView list = fd.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    private static void tap(FileDialog fd, String name) {
        ListView list = fd.getListView();
        int pos = entries(fd).indexOf(name);
        assertTrue(name + " not in " + entries(fd), pos >= 0);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    /** Opens the FileDialog that caller started, checks its filter and start folder, and hands back its answer. */
    private static FileDialog answer(Activity caller, String filter, File start) {
        ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(Arrays.asList(filter), Arrays.asList(req.intent.getStringArrayExtra("FORMAT_FILTER")));
        assertEquals(start.getAbsolutePath(), new File(req.intent.getStringExtra("START_PATH")).getAbsolutePath());
        FileDialog fd = Robolectric.buildActivity(FileDialog.class, req.intent).setup().get();
        return fd;
    }

    private static void reply(Activity caller, FileDialog fd) {
        ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        assertNull(req);
        shadowOf(caller).receiveResult(fd.getIntent(), shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
        idle();
    }

    /** J22: settings pick a StarDict .ifo: the picker lists folders and .ifo files only, goes down and up, returns the path. */
    @Test
    public void settingsPickStarDictDictionary() throws Exception {
        File dict = new File(AppUtils.getDictDir(app, true));
        touch(new File(dict, "tiny.ifo"));
        touch(new File(dict, "tiny.idx"));
        touch(new File(dict, "more/deep.IFO"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnStarDictSel).performClick();

        FileDialog fd = answer(settings, "ifo", dict);
        assertEquals(Arrays.asList("../", "more/", "tiny.ifo"), entries(fd));
        tap(fd, "more/");
        assertEquals(Arrays.asList("../", "deep.IFO"), entries(fd));
        tap(fd, "../");
        tap(fd, "tiny.ifo");
        assertTrue(fd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
        reply(settings, fd);
        assertEquals(new File(dict, "tiny").getAbsolutePath(), AppUtils.getAppPrefs(app).getString("m_dictName", null));
        assertEquals("tiny", ((Button) settings.findViewById(R.id.btnStarDictSel)).getText().toString());

        settings.findViewById(R.id.btnStarDictSel).performClick();
        fd = answer(settings, "ifo", dict);
        fd.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fd).getResultCode());
    }

    /** J22: settings pick a typeface (.ttf) and a voice archive (.zip). */
    @Test
    public void settingsPickFontAndVoice() throws Exception {
        File fonts = new File(AppUtils.getFontDir(app, true));
        File font = new File(fonts, "round.ttf");
        try (java.io.InputStream in = app.getAssets().open("digital7.ttf"); FileOutputStream out = new FileOutputStream(font)) {
            in.transferTo(out);
        }
        File voices = new File(AppUtils.getVoiceDir(app, true));
        touch(new File(voices, "voice.zip"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        settings.findViewById(R.id.btnFontTypeface).performClick();
        FileDialog fd = answer(settings, "ttf", fonts);
        tap(fd, "round.ttf");
        reply(settings, fd);
        assertEquals(font.getAbsolutePath(), AppUtils.getAppPrefs(app).getString("m_fontTypeFace", null));
        assertTrue(((CheckBox) settings.findViewById(R.id.cbFontTypeface)).isChecked());

        ((CheckBox) settings.findViewById(R.id.cbRealVoiceInSD)).setChecked(true);
        settings.findViewById(R.id.btnRealVoiceFileInSD).performClick();
        fd = answer(settings, "zip", voices);
        tap(fd, "voice.zip");
        reply(settings, fd);
        assertEquals(new File(voices, "voice.zip").getAbsolutePath(), SpeechHelper.zipFileName);
    }

    /** J22: the speech page picks its voice archive the same way. */
    @Test
    public void speechPagePicksVoice() throws Exception {
        File voices = new File(AppUtils.getVoiceDir(app, true));
        touch(new File(voices, "other.zip"));
        SpeechHelper.useZipFile = true;
        speech_dictionary speech = Robolectric.buildActivity(speech_dictionary.class,
                new Intent(app, speech_dictionary.class).putExtra("Book", "fruit")).setup().get();
        idle();
        speech.findViewById(R.id.btnRealVoiceFileInSD).performClick();
        FileDialog fd = answer(speech, "zip", voices);
        tap(fd, "other.zip");
        reply(speech, fd);
        assertEquals(new File(voices, "other.zip").getAbsolutePath(), SpeechHelper.zipFileName);
    }
}
