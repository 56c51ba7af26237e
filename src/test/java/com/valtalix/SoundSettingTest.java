package com.valtalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.dorratia.DictionaryManager;
import com.dorratia.FileDialog;
import com.dorratia.MainActivity;
import com.dorratia.R;
import com.dorratia.SettingActivity;
import com.dorratia.explain_activity;
import com.dorratia.speech_dictionary;
import com.valrivel.AppUtils;
import com.valrivel.SpeechHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SoundSettingTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        AppUtils.setBaseDir(app, true);
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void settingsPanelWritesTheSpeechSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(3);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        View panel = settings.findViewById(R.id.vSoundSettingView);

        // Web voice off hides its group; Yahoo clears the first language group.
        ((RadioButton) panel.findViewById(R.id.radioMen2)).performClick();
        assertEquals(SpeechHelper.SpeakLanguage.eYahoo, SpeechHelper.webLanguage);
        assertEquals(-1, ((RadioGroup) panel.findViewById(R.id.radioLanguageGrp1)).getCheckedRadioButtonId());
        ((RadioButton) panel.findViewById(R.id.radioWebUK)).performClick();
        assertEquals(SpeechHelper.SpeakLanguage.eUK, SpeechHelper.webLanguage);
        assertEquals(-1, ((RadioGroup) panel.findViewById(R.id.radioLanguageGrp2)).getCheckedRadioButtonId());
        ((CheckBox) panel.findViewById(R.id.cbByWeb)).performClick();
        assertFalse(SpeechHelper.useWeb);
        assertEquals(View.GONE, panel.findViewById(R.id.web_group).getVisibility());

        // TTS: UK accent, speed, the test button speaks "test".
        ((RadioButton) panel.findViewById(R.id.radioTTSUK)).performClick();
        assertEquals(SpeechHelper.SpeakLanguage.eUK, SpeechHelper.getTtsLanguage());
        ((SeekBar) panel.findViewById(R.id.seekBarVoiceSpeed)).setProgress(80);
        assertEquals(80, SpeechHelper.ttsSpeed);
        panel.findViewById(R.id.tvVoicePitchDefault).performClick();
        assertEquals(50, SpeechHelper.ttsPitch);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tvTestByTTS).getVisibility());
        panel.findViewById(R.id.tvTestByTTS).performClick();
        assertEquals("test", tts.getLastSpokenText());
        assertEquals(Locale.UK, tts.getCurrentLanguage());

        // Ringer mode.
        ((RadioButton) panel.findViewById(R.id.radioVibrate)).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ((AudioManager) app.getSystemService(AUDIO)).getRingerMode());

        // Zip voice pack: none found yet, "custom" opens the file picker for zips.
        ((CheckBox) panel.findViewById(R.id.cbRealVoiceInSD)).performClick();
        Button zip = panel.findViewById(R.id.btnRealVoiceFileInSD);
        assertEquals(View.VISIBLE, zip.getVisibility());
        zip.performClick();
        AlertDialog none = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unfound_zip_file), shadowOf(none).getMessage().toString());
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(FileDialog.class.getName(), pick.getComponent().getClassName());
        assertArrayEquals(new String[]{"zip"}, pick.getStringArrayExtra("FORMAT_FILTER"));
        String path = new File(AppUtils.getVoiceDir(app, true), "voices.zip").getPath();
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", path));
        assertEquals("voices.zip", zip.getText().toString());

        // OK saves them all.
        shadowOf(settings).getOptionsMenu().findItem(1).getActionView().performClick();
        assertTrue(settings.isFinishing());
        assertFalse(AppUtils.getAppPrefs(app).getBoolean("UseWebSpeak", true));
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("UseZipFileSpeak", false));
        assertEquals(path, AppUtils.getAppPrefs(app).getString("strZipFileName", null));
        assertEquals(SpeechHelper.SpeakLanguage.eUK.ordinal(), AppUtils.getAppPrefs(app).getInt("TTSLanguage", 0));
        assertEquals(80, AppUtils.getAppPrefs(app).getInt("tts_nSpeed", 0));
    }

    private static final String AUDIO = android.content.Context.AUDIO_SERVICE;

    @Test
    public void wordListSpeakerHasThePanelToo() throws Exception {
        DictionaryManager.getInstance().initialize(app);
        HashMap<String, String> map = new HashMap<>();
        map.put("ItemName", "priLevelChar");
        map.put("ItemInfo", "$");
        explain_activity list = Robolectric.buildActivity(explain_activity.class,
                new Intent(app, explain_activity.class).putExtra("HashObject", map)).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(list).clickMenuItem(15);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(speech_dictionary.class.getName(), open.getComponent().getClassName());
        speech_dictionary speaker = Robolectric.buildActivity(speech_dictionary.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        View panel = speaker.findViewById(R.id.vSoundSettingView);
        ((CheckBox) panel.findViewById(R.id.cbByTTS)).setChecked(false);
        assertFalse(SpeechHelper.useTts);
        assertEquals(View.GONE, panel.findViewById(R.id.tts_group).getVisibility());
        // A zip already in the voice folder goes straight to the picker.
        assertTrue(new File(AppUtils.getVoiceDir(app, true), "pack.zip").createNewFile());
        ((CheckBox) panel.findViewById(R.id.cbRealVoiceInSD)).setChecked(true);
        panel.findViewById(R.id.btnRealVoiceFileInSD).performClick();
        Intent pick = shadowOf(speaker).getNextStartedActivity();
        assertEquals(FileDialog.class.getName(), pick.getComponent().getClassName());
        assertEquals(AppUtils.getVoiceDir(app, false), pick.getStringExtra("START_PATH"));
    }
}
