package com.valrivel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import network.NetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private Application app;
    private ShadowTextToSpeech tts;
    private File speaker;
    private final List<DataSource> sources = new ArrayList<>();
    private final List<byte[]> snapshots = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device has English voices and a player for every file.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        speaker = app.getFileStreamPath("speaker.mp3");
        // Each file handed to the player is noted: its source, and what speaker.mp3 held then.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            try {
                snapshots.add(speaker.exists() ? Files.readAllBytes(speaker.toPath()) : new byte[0]);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        SpeechHelper.resetWebService();
        AppUtils.setBaseDir(app, true);
    }

    /** Starts the engine the way the screens do, with these saved settings, and lets TTS come up. */
    private void startEngine(Object... prefs) {
        android.content.SharedPreferences.Editor editor = AppUtils.getPrefsEditor(app).clear();
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean) editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else if (prefs[i + 1] instanceof Integer) editor.putInt((String) prefs[i], (Integer) prefs[i + 1]);
            else editor.putString((String) prefs[i], (String) prefs[i + 1]);
        }
        editor.commit();
        SpeechHelper.setEngine(SpeechHelper.initEngine(app));
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Lets downloads finish and playback run to its end. */
    private static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static byte[] voice(String accent, String word) throws Exception {
        return Files.readAllBytes(new File("stubs/network/data/voice/" + accent + "/" + word + ".mp3").toPath());
    }

    /** What the player got last from speaker.mp3. */
    private byte[] played() {
        return snapshots.get(snapshots.size() - 1);
    }

    private boolean playedFile(File file) {
        return sources.get(sources.size() - 1).equals(DataSource.toDataSource(file.getPath()));
    }

    @Test
    public void deviceVoiceSpeaksInTheChosenAccents() {
        // TTS only, US then UK; the Chinese meaning follows in Chinese when the device has it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        startEngine("UseWebSpeak", false, "UseTTSSpeak", true, "TTSLanguage", SpeechHelper.SpeakLanguage.eUSnUK.ordinal());
        SpeechHelper.speakText("don't-stop", true);
        assertEquals(Arrays.asList("don't stop", "don't stop"), tts.getSpokenTextList());
        assertEquals(Locale.UK, tts.getCurrentLanguage());

        tts.clearLastSpokenText();
        Map<String, String> item = new HashMap<>();
        item.put("ItemName", "<b>book</b>");
        item.put("ItemInfo", "n.書,書本");
        SpeechHelper.speakItem(item);
        List<String> spoken = tts.getSpokenTextList();
        assertEquals("書書本", spoken.get(spoken.size() - 1));
        assertEquals("book", spoken.get(spoken.size() - 2));
        assertTrue(SpeechHelper.canSpeak());
    }

    @Test
    public void fallbackOrderSdCacheZipPackWebThenDevice() throws Exception {
        File voiceDir = new File(AppUtils.getVoiceDir(app, true));
        File zip = new File(voiceDir, "words.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : new String[]{"A/", "A/apple.mp3", "B/", "B/bird.mp3"}) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/"))
                    out.write(("pack " + entry).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        File cached = new File(voiceDir, "h/hello.mp3");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached hello".getBytes("UTF-8"));
        startEngine("UseZipFileSpeak", true, "strZipFileName", zip.getPath(), "UseWebSpeak", true, "UseTTSSpeak", true);

        // The zip pack has apple.
        SpeechHelper.speakText("apple", true);
        settle();
        assertEquals("pack A/apple.mp3", new String(played(), "UTF-8"));
        // A voice kept on the SD card comes before the pack.
        SpeechHelper.speakText("hello", true);
        settle();
        assertTrue(playedFile(cached));
        // Neither has water: the web voice.
        SpeechHelper.speakText("water", true);
        settle();
        assertArrayEquals(voice("us", "water"), played());
        assertTrue(tts.getSpokenTextList().isEmpty());
        // Nobody has zyzzyva: Google fails (the next try goes to Baidu) and the device speaks it.
        SpeechHelper.speakText("zyzzyva", true);
        settle();
        assertEquals(Arrays.asList("zyzzyva"), tts.getSpokenTextList());
        assertEquals(0, SpeechHelper.getWebServiceIndex());
        // Baidu answers the next word.
        SpeechHelper.speakText("music", true);
        settle();
        assertArrayEquals(voice("us", "music"), played());
    }

    @Test
    public void webVoicesKeptOnSdAndOtherSources() throws Exception {
        startEngine("UseWebSpeak", true, "UseTTSSpeak", true, "m_bKeepInternetVoice2SD", true);
        SpeechHelper.speakText("book", true);
        settle();
        File kept = new File(AppUtils.getVoiceDir(app, false), "b/book.mp3");
        assertArrayEquals(voice("us", "book"), Files.readAllBytes(kept.toPath()));

        // Offline, the kept voice still plays and a word without one goes to the device voice.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        startEngine("UseWebSpeak", true, "UseTTSSpeak", true, "m_bKeepInternetVoice2SD", true);
        sources.clear();
        SpeechHelper.speakText("book", true);
        settle();
        assertTrue(playedFile(kept));
        SpeechHelper.speakText("water", true);
        settle();
        assertEquals(Arrays.asList("water"), tts.getSpokenTextList());
        shadowOf(cm).setActiveNetworkInfo(online);

        // US and UK in turn from the web; Dr.eye and Yahoo voices.
        startEngine("UseWebSpeak", true, "UseTTSSpeak", false, "WebLanguage", SpeechHelper.SpeakLanguage.eUSnUK.ordinal());
        SpeechHelper.speakTextNoWeb("apple", true);
        settle();
        assertArrayEquals(voice("us", "apple"), snapshots.get(snapshots.size() - 2));
        assertArrayEquals(voice("uk", "apple"), played());
        startEngine("UseWebSpeak", true, "UseTTSSpeak", false, "WebLanguage", SpeechHelper.SpeakLanguage.eDrEye.ordinal());
        SpeechHelper.speakTextNoWeb("teacher", true);
        settle();
        assertArrayEquals(voice("us", "teacher"), played());
        startEngine("UseWebSpeak", true, "UseTTSSpeak", false, "WebLanguage", SpeechHelper.SpeakLanguage.eYahoo.ordinal());
        SpeechHelper.speakTextNoWeb("friend", true);
        settle();
        assertArrayEquals(voice("us", "friend"), played());
    }
}
