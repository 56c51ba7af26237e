package com.dorratia;

import static com.ralrodor.FoldersKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.valrivel.AppUtils;
import com.valrivel.SpeechHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The file picker (FileDialog) as its callers use it: settings (dictionary, font, voice) and the speech page. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = device();
    }

    private static File touch(File f) throws Exception {
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        return f;
    }

    /** Opens the FileDialog that caller started and checks its filter and start folder. */
    private static FileDialog answer(Activity caller, String filter, File start) {
        FileDialog fd = fileDialog(caller);
        assertEquals(Arrays.asList(filter), Arrays.asList(fd.getIntent().getStringArrayExtra("FORMAT_FILTER")));
        assertEquals(start.getAbsolutePath(), new File(fd.getIntent().getStringExtra("START_PATH")).getAbsolutePath());
        return fd;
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
        AppUtils.getPrefsEditor(app).putBoolean("UseZipFileSpeak", true).commit();
        // The page reads the words the word page had chosen.
        StudySession.getInstance().collectAllWords();
        speech_dictionary speech = Robolectric.buildActivity(speech_dictionary.class,
                new Intent(app, speech_dictionary.class).putExtra("Book", "fruit")).setup().get();
        idle();
        speech.findViewById(R.id.btnRealVoiceFileInSD).performClick();
        FileDialog fd = answer(speech, "zip", voices);
        tap(fd, "other.zip");
        reply(speech, fd);
        assertEquals(new File(voices, "other.zip").getAbsolutePath(), SpeechHelper.zipFileName);
    }

    /** J22: the StarDict page picks its phonetic font (.ttf). */
    @Test
    public void starDictionaryPicksFont() throws Exception {
        File dict = new File(AppUtils.getDictDir(app, true));
        try (FileOutputStream out = new FileOutputStream(new File(dict, "tiny.ifo"))) {
            out.write("StarDict's dict ifo file\nbookname=Tiny\nwordcount=1\n".getBytes("UTF-8"));
        }
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new FileOutputStream(new File(dict, "tiny.idx")))) {
            out.write("apple".getBytes("UTF-8"));
            out.write(0);
            out.writeInt(0);
            out.writeInt(6);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dict, "tiny.dict"))) {
            out.write("n. 蘋果".getBytes("UTF-8"), 0, 6);
        }
        File fonts = new File(AppUtils.getFontDir(app, true));
        touch(new File(fonts, "ipa.ttf"));
        AppUtils.getPrefsEditor(app).putString("m_dictName", new File(dict, "tiny").getAbsolutePath()).commit();
        star_dictionary page = Robolectric.buildActivity(star_dictionary.class,
                new Intent(app, star_dictionary.class).putExtra("searchkey", "apple")).setup().get();
        idle();
        menu(page, R.string.selpfont);
        FileDialog fd = answer(page, "ttf", fonts);
        tap(fd, "ipa.ttf");
        reply(page, fd);
        assertEquals(new File(fonts, "ipa.ttf").getAbsolutePath(),
                AppUtils.getAppPrefs(app).getString("PhoneticFontType_Tiny", null));
    }

}
