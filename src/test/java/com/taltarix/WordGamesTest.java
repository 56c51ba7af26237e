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

    /** The game from the picker, its board laid out on a 720 x 1000 surface. */
    private <T extends android.app.Activity> T startGame(Class<T> cls, int titleRes) {
        ActivityController<T> c = start(cls, titleRes);
        game = c;
        android.view.SurfaceView board = c.get().findViewById(R.id.surfaceView1);
        ((android.view.SurfaceHolder.Callback) board).surfaceChanged(board.getHolder(), 0, 720, 1000);
        return c.get();
    }

    // ---- Little Word ----

    /** Taps the pieces of word k in the order that spells it; returns false if they cannot. */
    private static boolean spellLittleWord(little_word_draw_word board, int k) {
        String word = AppUtils.stripHtmlTags(board.getWordList().get(k).get("ItemName"));
        List<LabelSprite> pieces = new ArrayList<>();
        // Taps wait until the pieces of the last word have slid off, as a tap lands on a sliding piece.
        GamesTestKit.waitFor(() -> GamesTestKit.<List<LabelSprite>>field(board, "tiles").stream().noneMatch(LabelSprite::isMoving));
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

    private static String rightText(ListView list, int row) {
        View v = list.getAdapter().getView(row, null, list);
        return ((android.widget.TextView) v.findViewById(R.id.tv_right_text_view)).getText().toString();
    }

    @Test
    public void littleWord_piecesMakeEveryWordAndTheRoundIsRecorded() {
        Intent intent = pickGame(R.string.test_method_2);
        assertEquals(little_word_activity.class.getName(), intent.getComponent().getClassName());
        android.content.res.Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        assertEquals(res.getStringArray(R.array.testing_array)[ALL_WORDS], intent.getStringExtra("Book"));
        assertEquals(res.getString(R.string.test_method_2), intent.getStringExtra("TestKind"));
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

        // the list shows each word's meaning and its length until it is found
        String first = AppUtils.stripHtmlTags(board.getWordList().get(0).get("ItemName"));
        assertEquals(String.valueOf(first.length()), rightText(list, 0));

        int before = DictionaryManager.getInstance().getHistory().size();
        for (int k = 0; k < words; k++) {
            assertTrue("pieces of word " + k, spellLittleWord(board, k));
            a.findViewById(R.id.btnNextQuiz).performClick();
            idle();
            if (k == 0) assertEquals(first, rightText(list, 0));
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

    @Test
    public void littleWord_aWrongJoinCostsAPointAndTheSizeMenuDealsMorePieces() {
        little_word_activity a = startGame(little_word_activity.class, R.string.test_method_2);
        little_word_draw_word board = a.findViewById(R.id.surfaceView1);
        assertEquals(20, board.getLittleCount());

        // one piece of the first word and one of the second make no listed word
        List<LabelSprite> tiles = field(board, "tiles");
        LabelSprite p0 = null, p1 = null;
        for (LabelSprite s : tiles) {
            if (s.getLevel() == 0 && p0 == null) p0 = s;
            if (s.getLevel() == 1 && p1 == null) p1 = s;
        }
        int score = DictionaryManager.getInstance().getScoreValue();
        for (LabelSprite s : new LabelSprite[] {p0, p1}) tap(board, s.getX() + s.getWidth() / 2, s.getY() + 4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnNextQuiz).getVisibility());
        a.findViewById(R.id.btnNextQuiz).performClick();
        assertEquals(a.getString(R.string.dictionary_unfound_word), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(a, R.id.tvAcross));
        assertEquals(score - 1, DictionaryManager.getInstance().getScoreValue());
        assertNull(board.getText());
        assertEquals(20, board.getLittleCount());

        // the 4*6 board deals 24 pieces and is kept for the next game
        a.findViewById(R.id.ivMenu).performClick();
        click(findShown("4*6"));
        assertEquals(24, board.getLittleCount());
        assertEquals("0", text(a, R.id.tvAcross));
        assertEquals(24, AppUtils.getAppPrefs(a).getInt("game_little_word_colrow_size", 0));
        ListView list = a.findViewById(R.id.lv_mystic_word);
        assertEquals(board.getWords(), list.getAdapter().getCount());
    }

    // ---- Bubble Pop ----

    /** A dictionary word (3+ letters) that the live bubbles, without the wildcard, can spell. */
    private static String spellableBubbleWord(bubble_pop_draw_word board, java.util.Set<String> skip) {
        return spellableBubbleWord(board, skip, new boolean[] {false, true});
    }

    private static String spellableBubbleWord(bubble_pop_draw_word board, java.util.Set<String> skip, boolean[] modes) {
        for (boolean wild : modes)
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
        AppUtils.getPrefsEditor(org.robolectric.RuntimeEnvironment.getApplication()).putInt("bubble_pop_finish_num", 2).apply();
        bubble_pop_activity a = startGame(bubble_pop_activity.class, R.string.test_method_9);
        bubble_pop_draw_word board = a.findViewById(R.id.surfaceView1);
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
    public void bubblePop_wildcardCountsAndAWrongWordCostsAPoint() {
        bubble_pop_activity a = startGame(bubble_pop_activity.class, R.string.test_method_9);
        bubble_pop_draw_word board = a.findViewById(R.id.surfaceView1);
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
        List<BubbleSprite> wild = null;
        String word = null;
        int at = 0;
        search:
        for (String key : DictionaryManager.getInstance().getKeys())
            if (key.length() >= 3 && key.matches("[a-z]+"))
                for (at = 0; at < key.length(); at++)
                    if ((wild = pickBubbles(board, key.substring(0, at) + key.substring(at + 1), false)) != null) {
                        word = key;
                        break search;
                    }
        assertNotNull(word);
        BubbleSprite joker = null;
        for (BubbleSprite b : GamesTestKit.<List<BubbleSprite>>field(board, "bubbles")) if (b.getLetter() == '=') joker = b;
        wild.add(at, joker);
        tapBubbles(board, wild);
        assertEquals(word.substring(0, at) + "=" + word.substring(at + 1), board.getText());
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
    }

    @Test
    public void bubblePop_aBoardThatFillsEndsTheGameAndIsRecorded() {
        AppUtils.getPrefsEditor(org.robolectric.RuntimeEnvironment.getApplication()).putInt("bubble_pop_finish_num", 20).apply();
        bubble_pop_activity a = startGame(bubble_pop_activity.class, R.string.test_method_9);
        bubble_pop_draw_word board = a.findViewById(R.id.surfaceView1);
        int before = DictionaryManager.getInstance().getHistory().size();

        // real words while the bubbles spell one, up to 17 (from there on each drop adds one bubble
        // more), then non-words; each answer's drop refills the board until it is full
        int words = 0;
        AlertDialog over = null;
        for (int i = 0; i < 80 && over == null; i++) {
            waitFor(() -> settled(board));
            String w = words < 17 ? spellableBubbleWord(board, java.util.Collections.emptySet()) : null;
            if (w != null) words++;
            tapBubbles(board, w != null ? pickBubbles(board, w) : nonWordBubbles(board));
            submit(a);
            runDelayed(2100);
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing()) over = shown;
        }
        assertNotNull("the board never filled", over);
        assertTrue(shadowOf(over).getMessage().toString(), shadowOf(over).getMessage().toString().startsWith(a.getString(R.string.bubble_over_line)));
        assertEquals(before + 1, DictionaryManager.getInstance().getHistory().size());
        assertEquals(words, DictionaryManager.getInstance().getHistory().get(before).getLeftCount());
        over.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    // ---- Spell Seven ----

    static void tapCell(View board, CompeteCell cell) {
        android.graphics.Rect r = field(cell, "bounds");
        tap(board, r.centerX(), r.centerY());
    }

    /** The cells of the current row, then the pool, that spell w in letter order, or null. */
    private static List<CompeteCell> spellSevenCells(spell_seven_draw_word board, String w) {
        List<CompeteCell> free = new ArrayList<>();
        List<List<CompeteCell>> rows = field(board, "spellRows");
        int row = field(board, "currentRow");
        free.addAll(rows.get(row));
        free.addAll(GamesTestKit.<List<CompeteCell>>field(board, "poolTiles"));
        List<CompeteCell> out = new ArrayList<>();
        for (char ch : w.toCharArray()) {
            CompeteCell hit = null;
            for (CompeteCell cell : free) if (cell.getLetter() == ch) { hit = cell; break; }
            if (hit == null) return null;
            free.remove(hit);
            out.add(hit);
        }
        return out;
    }

    @Test
    public void spellSeven_eachAcceptedWordLocksARowUntilTheRoundEnds() {
        spell_seven_activity a = startGame(spell_seven_activity.class, R.string.test_method_11);
        spell_seven_draw_word board = a.findViewById(R.id.surfaceView1);
        assertEquals(7, GamesTestKit.<List<?>>field(board, "spellRows").size());

        // the hint offers a word of the current row and the pool (its random search may miss one: ask again)
        String hint = "";
        for (int i = 0; i < 5 && hint.isEmpty(); i++) {
            a.findViewById(R.id.ivHint).performClick();
            click(findShown(a.getString(R.string.testingHintText2)));
            hint = text(a, R.id.tvQuizCount);
        }
        assertNotEquals(-1, board.matchWord(hint));

        int before = DictionaryManager.getInstance().getHistory().size();
        int found = 0;
        while (!a.isFinishing() && found < 7) {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing()) break;
            String w = null;
            List<CompeteCell> cells = null;
            for (String key : DictionaryManager.getInstance().getKeys())
                if (key.length() >= 3 && (cells = spellSevenCells(board, key)) != null) { w = key; break; }
            assertNotNull("a word for row " + found, w);
            waitFor(() -> { for (CompeteCell cell : GamesTestKit.<List<CompeteCell>>field(board, "poolTiles")) if (cell.isMoving()) return false; return true; });
            for (CompeteCell cell : cells) tapCell(board, cell);
            assertEquals(w, board.getText());
            submit(a);
            found++;
            assertEquals(String.valueOf(found), text(a, R.id.tvCorrect));
            assertEquals(found, (int) GamesTestKit.<Integer>field(board, "currentRow"));
            assertEquals(CompeteCell.Owner.eComputer, cells.get(0).getOwner());
        }
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        WordEntry record = DictionaryManager.getInstance().getHistory().get(before);
        assertEquals(found, record.getLeftCount());
        if (found == 7) {
            // seven words: the bonus is a third of the letters spelled
            assertTrue(shadowOf(result).getMessage().toString().startsWith(a.getString(R.string.test_finish)));
            assertEquals(7 + board.getSpellLetters() / 3, record.getLimit());
        } else {
            assertEquals(a.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void spellSeven_aWrongWordGivesTheLettersBackAndCostsAPoint() {
        spell_seven_activity a = startGame(spell_seven_activity.class, R.string.test_method_11);
        spell_seven_draw_word board = a.findViewById(R.id.surfaceView1);

        List<CompeteCell> pool = new ArrayList<>(GamesTestKit.<List<List<CompeteCell>>>field(board, "spellRows").get(0));
        pool.addAll(GamesTestKit.<List<CompeteCell>>field(board, "poolTiles"));
        List<CompeteCell> three = null;
        for (int i = 0; i + 2 < pool.size() && three == null; i++) {
            String w = "" + pool.get(i).getLetter() + pool.get(i + 1).getLetter() + pool.get(i + 2).getLetter();
            if (!DictionaryManager.getInstance().getDictionary().containsKey(w) && !w.endsWith("s"))
                three = pool.subList(i, i + 3);
        }
        assertNotNull(three);
        WordGamesTest.tapCell(board, three.get(0));
        WordGamesTest.tapCell(board, three.get(1));
        assertEquals("two letters offer no OK", View.INVISIBLE, a.findViewById(R.id.btnNextQuiz).getVisibility());
        WordGamesTest.tapCell(board, three.get(2));
        int score = DictionaryManager.getInstance().getScoreValue();
        submit(a);
        assertEquals(a.getString(R.string.dictionary_unfound_word), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(a, R.id.tvAcross));
        assertEquals("0", text(a, R.id.tvCorrect));
        assertEquals(score - 1, DictionaryManager.getInstance().getScoreValue());
        assertEquals("", board.getText());
        assertEquals(0, (int) GamesTestKit.<Integer>field(board, "currentRow"));
    }

    // ---- Type Shift ----

    private static boolean columnsSettled(type_shift_draw_word board) {
        for (List<LabelSprite> col : GamesTestKit.<List<List<LabelSprite>>>field(board, "columns"))
            for (LabelSprite cell : col) if (cell.isMoving()) return false;
        return true;
    }

    /** Taps, column by column, the cell that word k has there, bringing it to the middle row. */
    private static void alignTypeShiftWord(type_shift_draw_word board, String word) {
        int taps = 0;
        List<List<LabelSprite>> columns = field(board, "columns");
        int len = field(board, "wordLength");
        int cellHeight = field(board, "cellHeight");
        android.graphics.Rect active = field(board, "activeRect");
        for (int i = 0; i < columns.size(); i++) {
            String piece = i < len - 1 ? word.substring(i, i + 1) : word.substring(i);
            for (LabelSprite cell : columns.get(i)) {
                if (!cell.getText().equals(piece) || cell.getHomeY() == active.top) continue;
                waitFor(() -> columnsSettled(board));
                tap(board, cell.getX() + cell.getWidth() / 2, cell.getY() + cellHeight / 2);
                taps++;
            }
        }
        if (taps == 0) {
            // already in the middle row: a press held past the tap time reports the row again
            LabelSprite cell = columns.get(0).get(0);
            long t = android.os.SystemClock.uptimeMillis();
            int x = cell.getX() + cell.getWidth() / 2, y = active.top + cellHeight / 2;
            board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            try { Thread.sleep(250); } catch (InterruptedException ignored) { }
            board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 250, android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void typeShift_slidingColumnsSpellsEveryListedWord() {
        type_shift_activity a = startGame(type_shift_activity.class, R.string.test_method_17);
        type_shift_draw_word board = a.findViewById(R.id.surfaceView1);
        int words = board.getWords();
        assertEquals(4, words);
        ListView list = a.findViewById(R.id.lv_mystic_word);
        assertEquals(words, list.getAdapter().getCount());

        a.findViewById(R.id.ivHint).performClick();
        String hint = text(a, R.id.tvQuizCount);
        assertEquals(AppUtils.stripHtmlTags(board.getWordList().get(0).get("ItemName")), hint);

        int before = DictionaryManager.getInstance().getHistory().size();
        List<Boolean> used = field(board, "usedFlags");
        for (int k = 0; k < words && !a.isFinishing(); k++) {
            if (used.get(k)) continue;
            String word = AppUtils.stripHtmlTags(board.getWordList().get(k).get("ItemName")).toLowerCase();
            alignTypeShiftWord(board, word);
            assertEquals(word, board.getText());
            assertTrue("word " + word + " taken", used.get(k));
        }
        assertEquals(words + "/" + words, text(a, R.id.tvCorrect));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        WordEntry record = DictionaryManager.getInstance().getHistory().get(before);
        assertEquals(words, record.getLeftCount());
        assertEquals(2 * words, record.getLimit());
    }

    @Test
    public void typeShift_theWordCountMenuDealsANewPuzzle() {
        type_shift_activity a = startGame(type_shift_activity.class, R.string.test_method_17);
        type_shift_draw_word board = a.findViewById(R.id.surfaceView1);
        a.findViewById(R.id.ivMenu).performClick();
        click(findShown(a.getString(R.string.test_items)));
        pickNumber(2);
        assertEquals(2, board.getWords());
        assertEquals(2, AppUtils.getAppPrefs(a).getInt("game_type_shift_number_quiz", 0));
        assertEquals(2, ((ListView) a.findViewById(R.id.lv_mystic_word)).getAdapter().getCount());
        assertEquals("0/2", text(a, R.id.tvCorrect));
        // every column holds at most one cell per word, one per letter it shows
        for (List<LabelSprite> col : GamesTestKit.<List<List<LabelSprite>>>field(board, "columns"))
            assertTrue(col.size() >= 1 && col.size() <= 2);
    }

    // ---- Puzzle Word ----

    private static boolean special(LetterTile t) {
        return t.getLetterChar() >= '\u2654';
    }

    private static boolean tilesSettled(puzzle_word_draw_word board) {
        android.util.SparseArray<LetterTile> cells = field(board, "gridCells");
        for (int i = 0; i < cells.size(); i++) if (cells.valueAt(i).isAnimating()) return false;
        return true;
    }

    private static void tapTile(puzzle_word_draw_word board, LetterTile t) {
        tap(board, t.getX() + t.getWidth() / 2, t.getY() + t.getWidth() / 2);
    }

    /** The covered tiles joined to key through side neighbours showing the same glyph. */
    private static java.util.Set<Integer> glyphGroup(android.util.SparseArray<LetterTile> cells, int key) {
        java.util.Set<Integer> group = new java.util.HashSet<>();
        java.util.ArrayDeque<Integer> todo = new java.util.ArrayDeque<>();
        char glyph = cells.get(key).getLetterChar();
        todo.add(key);
        while (!todo.isEmpty()) {
            int k = todo.poll();
            LetterTile t = cells.get(k);
            if (k < 0 || k >= 1024 || t == null || !t.isFilledStyle() || t.getLetterChar() != glyph || !group.add(k)) continue;
            if ((k & 31) > 0) todo.add(k - 1);
            todo.add(k + 1);
            todo.add(k - 32);
            todo.add(k + 32);
        }
        return group;
    }

    /**
     * One player's move: spell a word from open letters, else open a group of 3+, else swap two
     * glyphs, else play a chess card.
     */
    private static String puzzleMove(puzzle_word_activity a, puzzle_word_draw_word board, List<String> played) {
        waitFor(() -> tilesSettled(board));
        android.util.SparseArray<LetterTile> cells = field(board, "gridCells");
        for (String key : DictionaryManager.getInstance().getKeys()) {
            if (key.length() < 3 || played.contains(key) || board.matchWord(key) == -1) continue;
            List<LetterTile> free = new ArrayList<>();
            for (int i = 0; i < cells.size(); i++)
                if (cells.keyAt(i) < 1024 && !cells.valueAt(i).isFilledStyle() && cells.valueAt(i).isActive()) free.add(cells.valueAt(i));
            for (char ch : key.toCharArray())
                for (LetterTile t : free) if (t.getLetter() == ch) { tapTile(board, t); free.remove(t); break; }
            assertEquals(key, board.getText());
            submit(a);
            return key;
        }
        for (int i = 0; i < cells.size(); i++) {
            int key = cells.keyAt(i);
            LetterTile t = cells.valueAt(i);
            if (key >= 1024 || !t.isFilledStyle() || special(t) || glyphGroup(cells, key).size() < 3) continue;
            java.util.Set<Integer> group = glyphGroup(cells, key);
            int hints = StudySession.getInstance().hintCount;
            tapTile(board, t);
            for (int k : group) assertFalse(cells.get(k).isFilledStyle());
            assertEquals(hints + Math.max(0, group.size() - 3), StudySession.getInstance().hintCount);
            return null;
        }
        int cell = field(board, "cellPx");
        for (int i = 0; i < cells.size(); i++) {
            LetterTile t = cells.valueAt(i);
            if (cells.keyAt(i) >= 1024 || !t.isFilledStyle() || special(t)) continue;
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = t.getX() + cell / 2, y = t.getY() + cell / 2;
                drag(board, x, y, x + d[0] * cell, y + d[1] * cell);
                if (t.getHomeX() != x - cell / 2 || t.getHomeY() != y - cell / 2) return null;
            }
        }
        // no swap lines up three glyphs: play the chess card
        for (int i = 0; i < cells.size(); i++) {
            LetterTile t = cells.valueAt(i);
            if (cells.keyAt(i) >= 1024 || !t.isActive() || !t.isFilledStyle() || !special(t)) continue;
            tapTile(board, t);
            runDelayed(2100);
            return null;
        }
        StringBuilder dump = new StringBuilder();
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) { LetterTile t = cells.get((x << 5) + y); dump.append(t == null ? " ." : " " + t.getLetter() + (t.isFilledStyle() ? (char)('A' + (t.getLetterChar() - 0x2648)) : '_')); }
            dump.append("\n");
        }
        fail("no move left\n" + dump);
        return null;
    }

    @Test
    public void puzzleWord_openedLettersMakeWordsThatLeaveTheBoard() {
        // the default 7x7 board and two words to finish
        android.content.SharedPreferences.Editor prefs = AppUtils.getPrefsEditor(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.putInt("puzzle_word_finish_num", 2).apply();
        puzzle_word_activity a = startGame(puzzle_word_activity.class, R.string.test_method_10);
        puzzle_word_draw_word board = a.findViewById(R.id.surfaceView1);
        android.util.SparseArray<LetterTile> cells = field(board, "gridCells");
        assertEquals(49, cells.size());
        // every tile starts covered by a glyph; every 21st tile made is a chess card
        int cards = 0;
        for (int i = 0; i < cells.size(); i++) {
            assertTrue(cells.valueAt(i).isFilledStyle());
            if (special(cells.valueAt(i))) cards++;
        }
        assertEquals(cells.size() / 21, cards);

        int before = DictionaryManager.getInstance().getHistory().size();
        List<String> words = new ArrayList<>();
        for (int step = 0; step < 60 && words.size() < 2; step++) {
            String w = puzzleMove(a, board, words);
            if (w == null) continue;
            words.add(w);
            if (words.size() == 1) {
                assertEquals("1/2", text(a, R.id.tvQuizCount));
                assertEquals("", board.getText());
                runDelayed(2100);
                assertEquals("the board refills", 49, liveTiles(board));
            }
        }
        assertEquals(2, words.size());
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        WordEntry record = DictionaryManager.getInstance().getHistory().get(before);
        assertEquals(2, record.getLeftCount());
        assertEquals(2 + StudySession.getInstance().hintCount, record.getLimit());
    }

    private static int liveTiles(puzzle_word_draw_word board) {
        android.util.SparseArray<LetterTile> cells = field(board, "gridCells");
        int n = 0;
        for (int i = 0; i < cells.size(); i++) if (cells.keyAt(i) < 1024 && cells.valueAt(i).isActive()) n++;
        return n;
    }

    @Test
    public void puzzleWord_theChessCardActsOnItsAreaAndTheHintNamesAWord() {
        AppUtils.getPrefsEditor(org.robolectric.RuntimeEnvironment.getApplication())
                .putInt("game_word_puzzle_word_size", 6).apply();
        puzzle_word_activity a = startGame(puzzle_word_activity.class, R.string.test_method_10);
        puzzle_word_draw_word board = a.findViewById(R.id.surfaceView1);

        // the hint names a word sharing letters with the board
        a.findViewById(R.id.ivHint).performClick();
        click(findShown(a.getString(R.string.testingHintText2)));
        String hint = text(a, R.id.tvQuizCount);
        assertTrue(hint, DictionaryManager.getInstance().getDictionary().containsKey(hint));
        assertTrue(board.countMatches(hint) > 0);

        // the chess card is used up: removed, rewritten as a glyph or opened with its area
        android.util.SparseArray<LetterTile> cells = field(board, "gridCells");
        LetterTile card = null;
        for (int i = 0; i < cells.size(); i++) if (special(cells.valueAt(i))) card = cells.valueAt(i);
        char glyph = card.getLetterChar();
        waitFor(() -> tilesSettled(board));
        tapTile(board, card);
        runDelayed(2100);
        assertFalse("card " + Integer.toHexString(glyph), card.isActive() && card.isFilledStyle() && special(card));
        assertEquals("the board is full again", 36, liveTiles(board));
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
