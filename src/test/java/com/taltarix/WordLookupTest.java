package com.taltarix;

import static com.taltarix.GamesTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.dorratia.DictionaryManager;
import com.dorratia.R;
import com.dorratia.star_dictionary;
import com.dorrorio.WebDictConfig;
import com.dorrorio.to_web_activity;
import com.valrivel.AppUtils;

import network.NetworkStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The games' own word check (dictionary map, base form, '=' wildcard, StarDict), the hint's
 * dictionary lookups (web page, StarDict) and the speaking of found words.
 */
@RunWith(RobolectricTestRunner.class)
public class WordLookupTest {
    private ActivityController<?> game;

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
    }

    @After
    public void tearDown() {
        if (game != null) game.pause().stop().destroy();
    }

    /**
     * A StarDict dictionary on storage holding words the sample dictionary lacks, chosen as the
     * user's StarDict (pref m_dictName, the base path without extension).
     */
    private static String installStarDict(String... words) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "stardict");
        dir.mkdirs();
        String base = new File(dir, "gamejobs_words").getPath();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(idx);
        for (String w : words) {
            byte[] text = ("meaning of " + w).getBytes(StandardCharsets.UTF_8);
            out.write(w.getBytes(StandardCharsets.UTF_8));
            out.write(0);
            out.writeInt(dict.size());
            out.writeInt(text.length);
            dict.write(text);
        }
        try (FileOutputStream f = new FileOutputStream(base + ".idx")) { f.write(idx.toByteArray()); }
        try (FileOutputStream f = new FileOutputStream(base + ".dict")) { f.write(dict.toByteArray()); }
        String ifo = "StarDict's dict ifo file\nversion=2.4.2\nwordcount=" + words.length + "\nidxfilesize="
                + idx.size() + "\nbookname=gamejobs\n";
        try (FileOutputStream f = new FileOutputStream(base + ".ifo")) { f.write(ifo.getBytes(StandardCharsets.UTF_8)); }
        AppUtils.getPrefsEditor(app).putString("m_dictName", base).apply();
        return base;
    }

    private static Map<String, String> bubbleCheck(bubble_pop_activity a, String word) {
        Object[] result = {null, false};
        a.new LookupTask(word, r -> { result[0] = r; result[1] = true; }).execute();
        assertTrue(waitFor(() -> (Boolean) result[1]));
        @SuppressWarnings("unchecked") Map<String, String> r = (Map<String, String>) result[0];
        return r;
    }

    @Test
    public void bubbleWordCheckAndHintLookups() throws Exception {
        String base = installStarDict("act", "zebra");
        ActivityController<bubble_pop_activity> c = start(bubble_pop_activity.class, R.string.test_method_9);
        game = c;
        bubble_pop_activity a = c.get();
        bubble_pop_draw_word board = a.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        // the game built the StarDict search table on start
        assertTrue(waitFor(() -> AppUtils.getCachedTimestamps(base) != null));

        Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
        assertSame(dict.get("cat"), bubbleCheck(a, "cat"));
        assertSame("base form", dict.get("cat"), bubbleCheck(a, "cats"));
        assertSame("base form", dict.get("book"), bubbleCheck(a, "booked"));
        assertSame("wildcard", dict.get("dog"), bubbleCheck(a, "=og"));
        assertEquals("StarDict", "zebra", bubbleCheck(a, "zebra").get("ItemName"));
        assertNull(bubbleCheck(a, "zzq"));
        assertNull("no wildcard match", bubbleCheck(a, "q=q"));

        // with the tense rule off (menu) a base form no longer counts
        a.findViewById(R.id.ivMenu).performClick();
        click(findShown(a.getString(R.string.compete_tense) + ":" + a.getString(R.string.on)));
        assertFalse(AppUtils.getAppPrefs(a).getBoolean("game_support_tense", true));
        assertNull(bubbleCheck(a, "cats"));

        // the hint's dictionaries look up the tray's letters; '=' is sent as '?'
        a.findViewById(R.id.ivHint).performClick();
        click(findShown(a.getString(R.string.dictionary)));
        assertEquals(a.getString(R.string.search_hint3), ShadowToast.getTextOfLatestToast());
        BubbleSprite joker = null, other = null;
        for (BubbleSprite b : GamesTestKit.<List<BubbleSprite>>field(board, "bubbles"))
            if (b.getLetter() == '=') joker = b; else other = b;
        for (BubbleSprite b : new BubbleSprite[] {other, joker}) tap(board, b.getX() + b.getWidth() / 2, b.getY() + b.getWidth() / 2);
        String key = other.getLetter() + "?";

        AppUtils.getPrefsEditor(a).putInt("m_nWebDictSelect", 1).apply();
        a.findViewById(R.id.ivHint).performClick();
        click(findShown(a.getString(R.string.dictionary)));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
        assertEquals(key, web.getStringExtra("searchkey"));
        // the first web lookup from the game switches to the game's web dictionary, once
        assertEquals(WebDictConfig.GAME_DICT_INDEX, AppUtils.getAppPrefs(a).getInt("m_nWebDictSelect", -1));
        AppUtils.getPrefsEditor(a).putInt("m_nWebDictSelect", 1).apply();
        a.findViewById(R.id.ivHint).performClick();
        click(findShown(a.getString(R.string.dictionary)));
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, AppUtils.getAppPrefs(a).getInt("m_nWebDictSelect", -1));

        a.findViewById(R.id.ivHint).performClick();
        click(findShown(a.getString(R.string.star_dict)));
        Intent star = shadowOf(a).getNextStartedActivity();
        assertEquals(star_dictionary.class.getName(), star.getComponent().getClassName());
        assertEquals(key, star.getStringExtra("searchkey"));
    }

    @Test
    public void competeWordCheckAndSpokenWords() throws Exception {
        installStarDict("act", "zebra");
        // speech by the device's text-to-speech engine, not the web voices
        AppUtils.getPrefsEditor(RuntimeEnvironment.getApplication()).putBoolean("UseWebSpeak", false).apply();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ActivityController<compete_activity> c = start(compete_activity.class, R.string.test_method_5);
        game = c;
        compete_activity a = c.get();
        compete_draw_word board = a.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        String base = AppUtils.getAppPrefs(a).getString("m_dictName", null);
        assertTrue(waitFor(() -> AppUtils.getCachedTimestamps(base) != null));

        Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
        assertSame(dict.get("egg"), competeCheck(a, "egg", true, true));
        assertSame("base form", dict.get("book"), competeCheck(a, "books", true, true));
        assertNull("base forms off", competeCheck(a, "books", false, true));
        assertEquals("StarDict", "act", competeCheck(a, "act", true, true).get("ItemName"));
        assertNull("StarDict off", competeCheck(a, "act", true, false));
        assertNull(competeCheck(a, "zzq", true, true));

        // a found word is spoken by the text-to-speech engine
        List<CompeteCell> tiles = field(board, "tiles");
        String word = null;
        List<CompeteCell> cells = null;
        for (String k : DictionaryManager.getInstance().getKeys()) {
            if (k.length() < 3 || !k.matches("[a-z]+")) continue;
            List<CompeteCell> free = new java.util.ArrayList<>(tiles), out = new java.util.ArrayList<>();
            for (char ch : k.toCharArray())
                for (CompeteCell t : free) if (t.getLetter() == ch) { out.add(t); free.remove(t); break; }
            if (out.size() == k.length()) { word = k; cells = out; break; }
        }
        waitFor(() -> { for (CompeteCell t : tiles) if (t.isMoving()) return false; return true; });
        for (CompeteCell t : cells) WordGamesTest.tapCell(board, t);
        a.findViewById(R.id.btnNextQuiz).performClick();
        assertTrue(waitFor(() -> a.findViewById(R.id.marker_progress).getVisibility() == android.view.View.GONE));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(word, shadowOf(tts).getLastSpokenText());
    }

    private static Map<String, String> competeCheck(compete_activity a, String word, boolean baseForms, boolean starDict) {
        Object[] result = {null, false};
        new DictionaryLookupTask(a, word, (w, r) -> { result[0] = r; result[1] = true; })
                .setCorrectSpelling(baseForms).setSearchStarred(starDict).execute();
        assertTrue(waitFor(() -> (Boolean) result[1]));
        @SuppressWarnings("unchecked") Map<String, String> r = (Map<String, String>) result[0];
        return r;
    }
}
