package com.dorratia;

import static com.dorratia.DictionaryPagesTest.build;
import static com.dorratia.DictionaryPagesTest.idle;
import static com.dorratia.DictionaryPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valrivel.SpeechHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

/**
 * Speaking a word list (speech_dictionary) with Robolectric's text-to-speech engine and the web voices of the network
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechPageTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = DictionaryPagesTest.prepareApp();
        // The device's engine speaks English and Chinese.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        StudySession.getInstance().clearItems();
    }

    /** The speech page opened from the word page of the GEPT level 9 words, as its speak button does. */
    private speech_dictionary openFromWordPage() throws Exception {
        explain_activity page = build(WordListPageTest.page("geptChar", "ItemInfo", "9"));
        page.findViewById(15).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(speech_dictionary.class.getName(), intent.getComponent().getClassName());
        return build(intent);
    }

    private static ShadowTextToSpeech engine(speech_dictionary speech) {
        return shadowOf(speech.tts.tts);
    }

    private static String text(speech_dictionary speech, int id) {
        return ((TextView) speech.findViewById(id)).getText().toString();
    }

    @Test
    public void engineOnly_speaksEachWordInTurn_andRecordsTheForgottenOnes() throws Exception {
        // Voices: the device engine only.
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("UseWebSpeak", false).putBoolean("UseTTSSpeak", true)
                .putInt("tts_nRepeat", 2).commit();
        speech_dictionary speech = openFromWordPage();
        List<String> words = StudySession.getInstance().getCandidates();
        assertEquals(6, words.size());
        assertEquals("1/6", text(speech, R.id.tvNumWords));
        assertEquals(words.get(0), text(speech, R.id.ItemName));

        // Play: the word twice, spelled slowly, and its Chinese meaning.
        speech.findViewById(R.id.ivPlay).performClick();
        idle();
        String first = words.get(0);
        List<String> spoken = engine(speech).getSpokenTextList();
        assertEquals(first, spoken.get(0));
        assertEquals(first, spoken.get(1));
        assertEquals(first.toUpperCase(Locale.US).replaceAll("(.)", "$1,"), spoken.get(2));
        // (the meaning in Chinese, then the engine back in English)
        String meaning = SpeechHelper.lookupPrimary(DictionaryManager.getInstance().getEntry(first));
        assertEquals(meaning, spoken.get(3));
        assertEquals(Locale.US, engine(speech).getCurrentLanguage());

        // When the engine has said the item's last part, the next word follows.
        engine(speech).getUtteranceProgressListener().onDone("@0");
        idle();
        assertEquals("2/6", text(speech, R.id.tvNumWords));
        assertEquals(words.get(1), text(speech, R.id.ItemName));
        assertTrue(engine(speech).getSpokenTextList().contains(words.get(1)));

        // "To learn": the word's score drops and it is kept as forgotten.
        speech.findViewById(R.id.tvForget).performClick();
        assertEquals("-1", DictionaryManager.getInstance().getEntry(words.get(1)).get("So"));
        assertTrue(speech.getActionBar().getSubtitle().toString().contains(app.getString(R.string.name_forget) + ":1"));

        // Leaving: the forgotten words are listed and the session can be recorded.
        int records = DictionaryManager.getInstance().getHistory().size();
        speech.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.test_unanswer), shadowOf(exit).getTitle().toString());
        assertTrue(shadowOf(exit).getMessage().toString().startsWith(words.get(1) + "="));
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(speech.isFinishing());
        assertEquals(records + 1, DictionaryManager.getInstance().getHistory().size());
        com.valrivel.WordEntry record = DictionaryManager.getInstance().getHistory().get(records);
        assertEquals(app.getString(R.string.speech_words), record.getPhonetic());
        assertEquals(app.getResources().getStringArray(R.array.gept_array)[2], record.getText());
    }

    @Test
    public void stylesAndOptions_singleWordStops_andSettingsAreKept() throws Exception {
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("UseWebSpeak", false).putBoolean("UseTTSSpeak", true)
                .commit();
        org.robolectric.android.controller.ActivityController<speech_dictionary> controller;
        explain_activity page = build(WordListPageTest.page("geptChar", "ItemInfo", "9"));
        page.findViewById(15).performClick();
        controller = org.robolectric.Robolectric.buildActivity(speech_dictionary.class,
                shadowOf(page).getNextStartedActivity()).setup().visible();
        speech_dictionary speech = controller.get();

        // The settings panel replaces the player while shown.
        speech.findViewById(R.id.btnHideSetting).performClick();
        assertEquals(View.VISIBLE, speech.findViewById(R.id.ScrollFrame).getVisibility());
        assertEquals(View.GONE, speech.findViewById(R.id.PlayerFrame).getVisibility());
        // One word at a time, said three times, no spelling.
        speech.findViewById(R.id.radioButton1).performClick();
        speech.findViewById(R.id.btnForeachPlus).performClick();
        assertEquals("3", text(speech, R.id.btnForeachValue));
        ((android.widget.CheckBox) speech.findViewById(R.id.chkSpellSound)).setChecked(false);
        speech.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, speech.findViewById(R.id.PlayerFrame).getVisibility());
        assertFalse(speech.isFinishing());

        speech.findViewById(R.id.ivPlay).performClick();
        idle();
        String first = StudySession.getInstance().getCandidates().get(0);
        List<String> spoken = engine(speech).getSpokenTextList();
        assertEquals(3, spoken.stream().filter(first::equals).count());
        assertFalse(spoken.contains(first.toUpperCase(Locale.US).replaceAll("(.)", "$1,")));
        // Single style: the end of the item ends the playing.
        engine(speech).getUtteranceProgressListener().onDone("@0");
        idle();
        assertEquals("1/6", text(speech, R.id.tvNumWords));

        controller.pause().stop();
        android.content.SharedPreferences prefs = app.getSharedPreferences("root_memo", 0);
        assertEquals(0, prefs.getInt("tts_nStyle", -1));
        assertEquals(3, prefs.getInt("tts_nRepeat", -1));
        assertEquals(0, prefs.getInt("web_spell_snd", 1) % 2);
    }

    @Test
    public void webVoice_fallsBackToTheEngine_forAWordWithoutRecording() throws Exception {
        // Web voices first (the default), the engine as fallback.
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("UseWebSpeak", true).putBoolean("UseTTSSpeak", true)
                .commit();
        speech_dictionary speech = openFromWordPage();
        assertTrue(SpeechHelper.hasInternet);
        String first = StudySession.getInstance().getCandidates().get(0);
        speech.findViewById(R.id.ivPlay).performClick();
        // The stand-in has no recording of it, so the engine says it.
        waitFor(() -> engine(speech).getSpokenTextList().contains(first));
        assertEquals(TextToSpeech.QUEUE_ADD, engine(speech).getQueueMode());
    }

    /** Waits (at most 10 s) while the main looper's clock moves on, for players and delays between words. */
    private static void playUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void webVoice_playsTheRecording_thenGoesOnToTheNextWord() throws Exception {
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("UseWebSpeak", true).putBoolean("UseTTSSpeak", true)
                .commit();
        // The media player plays any recording in a tenth of a second.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        explain_activity page = build(WordListPageTest.page("priLevelChar", "ItemInfo", "$"));
        page.findViewById(15).performClick();
        speech_dictionary speech = build(shadowOf(page).getNextStartedActivity());
        List<String> words = StudySession.getInstance().getCandidates();
        assertEquals("apple", words.get(0));

        speech.findViewById(R.id.ivPlay).performClick();
        // The stand-in's recording of the word is fetched and played.
        java.io.File voice = app.getFileStreamPath("speaker.mp3");
        byte[] recording = java.nio.file.Files.readAllBytes(new java.io.File("stubs/network/data/voice/us/apple.mp3").toPath());
        playUntil(() -> voice.exists() && voice.length() == recording.length);
        assertTrue(java.util.Arrays.equals(recording, java.nio.file.Files.readAllBytes(voice.toPath())));
        // Said (twice), spelled and explained, then the next word.
        playUntil(() -> "2/13".equals(text(speech, R.id.tvNumWords)));
        assertEquals(words.get(1), text(speech, R.id.ItemName));
        assertFalse(engine(speech).getSpokenTextList().contains("apple"));
    }

    @Test
    public void skipFamiliar_passesOverTheWordsMarkedFamiliar() throws Exception {
        app.getSharedPreferences("root_memo", 0).edit().putBoolean("UseWebSpeak", false).putBoolean("UseTTSSpeak", true)
                .putBoolean("speak_skip_knows", true).commit();
        speech_dictionary speech = openFromWordPage();
        List<String> words = StudySession.getInstance().getCandidates();
        // The second word is marked familiar.
        speech.findViewById(R.id.ivNext).performClick();
        speech.findViewById(R.id.tvFamiliar).performClick();
        assertEquals("20", DictionaryManager.getInstance().getEntry(words.get(1)).get("So"));
        assertEquals("\u221e", DictionaryManager.getInstance().getEntry(words.get(1)).get("Da"));
        speech.findViewById(R.id.ivBackward2start).performClick();
        assertEquals("1/6", text(speech, R.id.tvNumWords));

        speech.findViewById(R.id.ivPlay).performClick();
        idle();
        engine(speech).getUtteranceProgressListener().onDone("@0");
        idle();
        assertEquals("3/6", text(speech, R.id.tvNumWords));
        assertFalse(engine(speech).getSpokenTextList().contains(words.get(1)));
        assertTrue(engine(speech).getSpokenTextList().contains(words.get(2)));
    }
}
