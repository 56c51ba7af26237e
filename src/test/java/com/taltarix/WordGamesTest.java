package com.taltarix;

import static com.taltarix.GamesTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorratia.DictionaryManager;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.valrivel.AppUtils;
import com.valrivel.WordEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import network.NetworkStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WordGamesTest {
    private ActivityController<?> game;

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
    }

    @After
    public void tearDown() {
        if (game != null) game.pause().stop().destroy();
    }

    // ---- Little Word ----

    /** Taps the pieces of word k in the order that spells it; returns false if they cannot. */
    private static boolean spellLittleWord(little_word_draw_word board, int k) {
        String word = AppUtils.stripHtmlTags(board.getWordList().get(k).get("ItemName"));
        List<LabelSprite> pieces = new ArrayList<>();
        for (LabelSprite s : GamesTestKit.<List<LabelSprite>>field(board, "tiles"))
            if (s.isAlive() && s.getLevel() == k) pieces.add(s);
        List<LabelSprite> order = new ArrayList<>();
        if (!arrange(word.toLowerCase(), pieces, order)) return false;
        for (LabelSprite s : order) tap(board, s.getX() + s.getWidth() / 2, s.getY() + 4);
        return true;
    }

    private static boolean arrange(String rest, List<LabelSprite> left, List<LabelSprite> out) {
        if (rest.isEmpty()) return left.isEmpty();
        for (LabelSprite s : new ArrayList<>(left)) {
            if (!rest.startsWith(s.getText())) continue;
            left.remove(s);
            out.add(s);
            if (arrange(rest.substring(s.getText().length()), left, out)) return true;
            out.remove(out.size() - 1);
            left.add(s);
        }
        return false;
    }

    @Test
    public void littleWord_piecesMakeEveryWordAndTheRoundIsRecorded() {
        Intent intent = pickGame(R.string.test_method_2);
        assertEquals(little_word_activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("All words", intent.getStringExtra("Book"));
        ActivityController<little_word_activity> c =
                org.robolectric.Robolectric.buildActivity(little_word_activity.class, intent).setup();
        game = c;
        little_word_activity a = c.get();
        little_word_draw_word board = a.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        int words = board.getWords();
        assertTrue(words > 1);
        ListView list = a.findViewById(R.id.lv_mystic_word);
        assertEquals(words, list.getAdapter().getCount());

        // the hint names the first word still to find
        a.findViewById(R.id.ivHint).performClick();
        assertEquals(AppUtils.stripHtmlTags(board.getWordList().get(0).get("ItemName")), text(a, R.id.tvQuizCount));

        int before = DictionaryManager.getInstance().getHistory().size();
        for (int k = 0; k < words; k++) {
            assertTrue("pieces of word " + k, spellLittleWord(board, k));
            a.findViewById(R.id.btnNextQuiz).performClick();
            idle();
        }
        assertEquals(String.valueOf(words), text(a, R.id.tvCorrect));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        assertEquals(before + 1, DictionaryManager.getInstance().getHistory().size());
        WordEntry record = DictionaryManager.getInstance().getHistory().get(before);
        assertEquals(a.getString(R.string.test_method_2), record.getPhonetic());
        assertEquals(words, record.getLeftCount());
        assertEquals(2 * words, record.getLimit());
    }

    // ---- Bubble Pop ----

    /** A dictionary word (3+ letters) that the live bubbles, without the wildcard, can spell. */
    private static String spellableBubbleWord(bubble_pop_draw_word board, java.util.Set<String> skip) {
        for (boolean wild : new boolean[] {false, true})
            for (String key : DictionaryManager.getInstance().getKeys()) {
                String w = key.toLowerCase();
                if (w.length() < 3 || !w.matches("[a-z]+") || skip.contains(w)) continue;
                if (pickBubbles(board, w, wild) != null) return w;
            }
        return null;
    }

    private static List<BubbleSprite> pickBubbles(bubble_pop_draw_word board, String w) {
        List<BubbleSprite> exact = pickBubbles(board, w, false);
        return exact != null ? exact : pickBubbles(board, w, true);
    }

    /** The free bubbles that spell w, the '=' bubble standing in for one missing letter if wild. */
    private static List<BubbleSprite> pickBubbles(bubble_pop_draw_word board, String w, boolean wild) {
        List<BubbleSprite> free = new ArrayList<>();
        for (BubbleSprite b : GamesTestKit.<List<BubbleSprite>>field(board, "bubbles"))
            if (b.isAlive() && !b.isMoving()) free.add(b);
        List<BubbleSprite> out = new ArrayList<>();
        for (char ch : w.toCharArray()) {
            BubbleSprite hit = null;
            for (BubbleSprite b : free) if (b.getLetter() == ch) { hit = b; break; }
            if (hit == null && wild) {
                for (BubbleSprite b : free) if (b.getLetter() == '=') { hit = b; break; }
                wild = false;
            }
            if (hit == null) return null;
            free.remove(hit);
            out.add(hit);
        }
        return out;
    }

    private static boolean settled(bubble_pop_draw_word board) {
        for (BubbleSprite b : GamesTestKit.<List<BubbleSprite>>field(board, "bubbles"))
            if (b.isAlive() && b.isMoving()) return false;
        return true;
    }

    private static void tapBubbles(bubble_pop_draw_word board, List<BubbleSprite> bubbles) {
        for (BubbleSprite b : bubbles) tap(board, b.getX() + b.getWidth() / 2, b.getY() + b.getWidth() / 2);
    }

    private static void submit(android.app.Activity a) {
        a.findViewById(R.id.btnNextQuiz).performClick();
        assertTrue(waitFor(() -> a.findViewById(R.id.marker_progress).getVisibility() == View.GONE));
    }

    @Test
    public void bubblePop_spelledWordsPopUntilTheFinishNumber() {
        // the stored finish number (the menu offers 20..1000; two words keep the round short)
        AppUtils.getPrefsEditor(org.robolectric.RuntimeEnvironment.getApplication())
                .putInt("bubble_pop_finish_num", 2).apply();
        ActivityController<bubble_pop_activity> c = start(bubble_pop_activity.class, R.string.test_method_9);
        game = c;
        bubble_pop_activity a = c.get();
        bubble_pop_draw_word board = a.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        assertEquals("0/2", text(a, R.id.tvQuizCount));

        int before = DictionaryManager.getInstance().getHistory().size();
        int score = DictionaryManager.getInstance().getScoreValue();
        String first = spellableBubbleWord(board, java.util.Collections.emptySet());
        List<BubbleSprite> tapped = pickBubbles(board, first);
        tapBubbles(board, tapped);
        assertEquals(first, board.getText());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnNextQuiz).getVisibility());
        submit(a);
        assertEquals("1/2", text(a, R.id.tvQuizCount));
        assertEquals("", board.getText());
        for (BubbleSprite b : tapped) assertFalse(b.isAlive());
        assertEquals("1", DictionaryManager.getInstance().getDictionary().get(first).get("So"));
        int live = liveBubbles(board);
        runDelayed(2100);
        assertTrue("the drop adds bubbles", liveBubbles(board) > live);

        waitFor(() -> settled(board));
        String second = spellableBubbleWord(board, java.util.Collections.singleton(first));
        tapBubbles(board, pickBubbles(board, second));
        submit(a);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        assertTrue(shadowOf(result).getMessage().toString().startsWith(a.getString(R.string.test_finish)));
        WordEntry record = DictionaryManager.getInstance().getHistory().get(before);
        assertEquals(2, record.getLeftCount());
        assertEquals(2 + 2, record.getLimit());
        // one point per word and the bonus of the finish number
        assertEquals(score + 2 + 2, DictionaryManager.getInstance().getScoreValue());
    }

    private static int liveBubbles(bubble_pop_draw_word board) {
        int n = 0;
        for (BubbleSprite b : GamesTestKit.<List<BubbleSprite>>field(board, "bubbles")) if (b.isAlive()) n++;
        return n;
    }

    /** Three free letter bubbles that spell no dictionary word (nor an inflected one). */
    private static List<BubbleSprite> nonWordBubbles(bubble_pop_draw_word board) {
        List<BubbleSprite> free = new ArrayList<>();
        for (BubbleSprite b : GamesTestKit.<List<BubbleSprite>>field(board, "bubbles"))
            if (b.isAlive() && !b.isMoving() && b.getLetter() != '=') free.add(b);
        for (int i = 0; i < free.size(); i++)
            for (int j = 0; j < free.size(); j++)
                for (int k = 0; k < free.size(); k++) {
                    if (i == j || j == k || i == k) continue;
                    String w = "" + free.get(i).getLetter() + free.get(j).getLetter() + free.get(k).getLetter();
                    if (DictionaryManager.getInstance().getDictionary().containsKey(w) || w.endsWith("s")) continue;
                    return java.util.Arrays.asList(free.get(i), free.get(j), free.get(k));
                }
        return null;
    }

    @Test
    public void bubblePop_wildcardCountsAWrongWordCostsAPointAndAFullColumnEndsTheGame() {
        ActivityController<bubble_pop_activity> c = start(bubble_pop_activity.class, R.string.test_method_9);
        game = c;
        bubble_pop_activity a = c.get();
        bubble_pop_draw_word board = a.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        // the menu's board size, 5 columns: the round starts again with 5 * 2 bubbles, the wildcard one of them
        a.findViewById(R.id.ivMenu).performClick();
        click(findShown(a.getString(R.string.testingTurnUser)));
        pickNumber(5);
        assertEquals(5, AppUtils.getAppPrefs(a).getInt("game_word_bubble_pop_size", 0));
        assertEquals(10, liveBubbles(board));

        // two letters do not offer OK
        List<BubbleSprite> two = nonWordBubbles(board).subList(0, 2);
        tapBubbles(board, two);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnNextQuiz).getVisibility());
        // a tap on a letter in the tray sends it back
        for (BubbleSprite b : two) {
            waitFor(() -> settled(board));
            tapBubbles(board, java.util.Collections.singletonList(b));
        }
        assertEquals("", board.getText());

        // the '=' bubble stands for any one letter
        String word = spellableBubbleWord(board, java.util.Collections.emptySet());
        List<BubbleSprite> wild = pickBubbles(board, word.substring(1), false);
        BubbleSprite joker = null;
        for (BubbleSprite b : GamesTestKit.<List<BubbleSprite>>field(board, "bubbles")) if (b.getLetter() == '=') joker = b;
        wild.add(0, joker);
        tapBubbles(board, wild);
        assertEquals("=" + word.substring(1), board.getText());
        submit(a);
        assertEquals("1", text(a, R.id.tvCorrect));
        assertFalse(joker.isAlive());

        // a word not in the dictionary: the letters go back and a point is lost
        runDelayed(2100);
        waitFor(() -> settled(board));
        int score = DictionaryManager.getInstance().getScoreValue();
        List<BubbleSprite> wrong = nonWordBubbles(board);
        tapBubbles(board, wrong);
        submit(a);
        assertEquals(a.getString(R.string.dictionary_unfound_word), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(a, R.id.tvAcross));
        assertEquals(score - 1, DictionaryManager.getInstance().getScoreValue());
        assertEquals("", board.getText());
        for (BubbleSprite b : wrong) assertTrue(b.isAlive());

        // each answer drops more bubbles until a column reaches the line
        for (int i = 0; i < 40 && !a.isFinishing(); i++) {
            runDelayed(2100);
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing()) break;
            List<BubbleSprite> next = nonWordBubbles(board);
            tapBubbles(board, next);
            submit(a);
        }
        AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(over.isShowing());
        assertTrue(shadowOf(over).getMessage().toString().startsWith(a.getString(R.string.bubble_over_line)));
        over.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(a.isFinishing());
    }

    /** Sets the value in the shown AppUtils.showRangePicker dialog and presses OK. */
    static void pickNumber(int value) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        findNumberPicker(picker.getWindow().getDecorView()).setValue(value);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static android.widget.NumberPicker findNumberPicker(View v) {
        if (v instanceof android.widget.NumberPicker) return (android.widget.NumberPicker) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.NumberPicker p = findNumberPicker(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}
