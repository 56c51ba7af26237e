package com.dorratia;

import static com.dorratia.WordTestsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceView;

import com.valrivel.AppUtils;
import com.valrivel.WordEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The letter-board games that run_word_hdltest_activity runs one word at a time: running letters, falling
 * diamonds, letter swap and the word snake. Their boards are SurfaceViews whose sprites move on their own
 * threads; the tests give each board its surface size (as the layout does) and play it with touch events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WordTestsSupport.UncreatedSurfaceView.class)
public class WordGameBoardsTest {
    private MainActivity main;

    @Before
    public void openHomeScreen() {
        main = openHome();
    }

    @Test
    public void runningLettersSeriesScoresEachWordAndRecordsTheRun() {
        // Tiles that keep still once placed make taps land where they were aimed.
        AppUtils.getPrefsEditor(main).putBoolean("game_sticky_mode", true).commit();
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_3, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        Activity series = start(run_word_hdltest_activity.class, intent).get();

        // 1: a monster tile is knocked out by five taps, then the letters are tapped in order.
        ActivityController<run_word_test_activity> word = startChild(series, run_word_test_activity.class);
        int total = testTotal();
        assertEquals("1/" + total, text(word.get(), R.id.tvQuizCount));
        run_draw_word board = board(word.get());
        TargetSprite monster = null;
        for (TargetSprite tile : tiles(board)) if (tile.getSymbol() == '=') monster = tile;
        for (int i = 0; i < 5; i++) tapClear(board, monster);
        assertFalse("monster knocked out", monster.isRunning());
        String name = AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName"));
        spell(board, name);
        assertEquals(name, text(word.get(), R.id.tvAnswer));
        assertEquals(String.valueOf(name.length()), text(word.get(), R.id.tvCorrect));
        advance(1100);
        assertEquals(1, shadowOf(word.get()).getResultIntent().getIntExtra("itemscore", 0));
        returnToParent(series, word);

        // 2: five wrong tiles lose the word.
        word = startChild(series, run_word_test_activity.class);
        board = board(word.get());
        String lost = AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName"));
        for (int i = 0; i < 5; i++) tapCenter(board, wrongTile(board, lost.charAt(0)));
        assertEquals("5", text(word.get(), R.id.tvAcross));
        AlertDialog dialog = pressNeutral();
        assertEquals(main.getString(R.string.test_lot_wrong2), shadowOf(dialog).getTitle().toString());
        advance(10);
        assertEquals(-1, shadowOf(word.get()).getResultIntent().getIntExtra("itemscore", 0));
        assertTrue(DictionaryManager.getInstance().getEntry(lost).containsKey("Ne"));
        returnToParent(series, word);

        // 3: given up (the crow shows the answer).
        word = startChild(series, run_word_test_activity.class);
        word.get().findViewById(R.id.ivCrow).performClick();
        assertEquals(AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName")), text(word.get(), R.id.tvAnswer));
        advance(1100);
        assertEquals(-1, shadowOf(word.get()).getResultIntent().getIntExtra("itemscore", 0));
        returnToParent(series, word);

        // The rest spelt; the last word shows the summary.
        for (int n = 4; n <= total; n++) {
            word = startChild(series, run_word_test_activity.class);
            spell(board(word.get()), AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName")));
            advance(1100);
            if (n == total) {
                dialog = pressNeutral();
                assertEquals(main.getString(R.string.test_finish), shadowOf(dialog).getTitle().toString());
                String message = dialogMessage(dialog);
                assertTrue(message, message.contains(main.getString(R.string.test_title3) + (total - 2) + main.getString(R.string.test_title4) + "2"));
                assertTrue(message, message.contains(lost));
            }
            returnToParent(series, word);
        }
        assertTrue(series.isFinishing());
        List<WordEntry> history = DictionaryManager.getInstance().getHistory();
        assertEquals(historyBefore + 1, history.size());
        WordEntry record = history.get(historyBefore);
        assertEquals(main.getString(R.string.test_method_3), record.getPhonetic());
        assertEquals(intent.getStringExtra("Book"), record.getText());
        assertEquals(total, record.getEndIndex());
        assertEquals(total - 2, record.getLeftCount());
        assertEquals(2, record.getRightCount());
    }

    @Test
    public void fallingDiamondsSpellTheWordTakeBonusTilesAndEndOnTooManyWrongTaps() {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_6, 0);
        assertEquals(2, intent.getIntExtra("TestMethod", 0));
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        Activity series = start(run_word_hdltest_activity.class, intent).get();

        // 1: letters are tapped in order, chunk by chunk; the first chunk's leftovers turn to glass,
        // and a tap on a glass tile earns a hint point.
        ActivityController<diamond_word_test_activity> word = startChild(series, diamond_word_test_activity.class);
        diamond_draw_word board = word.get().findViewById(R.id.surfaceView1);
        sizeSurface(board);
        String name = AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName"));
        int hints = StudySession.getInstance().hintCount;
        tapCenter(board, fallingLetter(board, name.charAt(0)));
        FallingLetter glass = null;
        for (FallingLetter tile : letters(board)) if (tile.isRunning() && tile.getLetter() == '=') glass = tile;
        assertNotNull("leftover tiles turn to glass", glass);
        FallingLetter falling = glass;
        diamond_draw_word shown = board;
        assertTrue("glass tile clear of letters", waitFor(() -> clearOfLetters(shown, falling.bounds), 2000));
        tapCenter(board, glass);
        assertEquals(hints + 1, StudySession.getInstance().hintCount);
        for (char c : name.substring(1).toCharArray()) tapCenter(board, fallingLetter(board, c));
        assertEquals(name, text(word.get(), R.id.tvAnswer));
        advance(1600);
        assertEquals(1, shadowOf(word.get()).getResultIntent().getIntExtra("itemscore", 0));
        returnToParent(series, word);

        // 2: the fifth wrong tap ends the word.
        word = startChild(series, diamond_word_test_activity.class);
        board = word.get().findViewById(R.id.surfaceView1);
        String lost = AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName"));
        for (int i = 0; i < 5; i++) tapCenter(board, wrongLetter(board, lost.charAt(0)));
        assertEquals("5", text(word.get(), R.id.tvAcross));
        AlertDialog dialog = pressNeutral();
        assertEquals(main.getString(R.string.test_lot_wrong), shadowOf(dialog).getTitle().toString());
        advance(10);
        assertEquals(-1, shadowOf(word.get()).getResultIntent().getIntExtra("itemscore", 0));
        returnToParent(series, word);

        // 3: back, then "save record": the series ends with what was played.
        word = startChild(series, diamond_word_test_activity.class);
        word.get().findViewById(R.id.ivBack2Main).performClick();
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage(back), dialogMessage(back).contains(lost));
        back.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        returnToParent(series, word);
        assertTrue(series.isFinishing());
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(main.getString(R.string.test_method_6), record.getPhonetic());
        assertEquals(1, record.getLeftCount());
        assertEquals(1, record.getRightCount());
    }

    @Test
    public void fallingDiamondsPhraseWithASpaceAfterItsGivenLetterGoesOnToTheNextLetters() {
        // "a lot of" is longer than 7, so its "a" is given and the board is left " lot of", whose
        // first chunk is the space alone.
        Intent intent = new Intent(main, diamond_word_test_activity.class)
                .putExtra("TestKind", main.getString(R.string.test_method_6))
                .putExtra("ItemName", "a lot of")
                .putExtra("ItemInfo", "many")
                .putExtra("ItemTotalCount", 1);
        ActivityController<diamond_word_test_activity> word = start(diamond_word_test_activity.class, intent);
        diamond_draw_word board = word.get().findViewById(R.id.surfaceView1);
        sizeSurface(board);
        assertEquals("a ___ __", text(word.get(), R.id.tvAnswer));
        // A miss is counted, and the l is taken.
        tapCenter(board, wrongLetter(board, 'l'));
        assertEquals("1", text(word.get(), R.id.tvAcross));
        tapCenter(board, fallingLetter(board, 'l'));
        assertEquals("a l__ __", text(word.get(), R.id.tvAnswer));
        assertEquals("1", text(word.get(), R.id.tvCorrect));
        word.pause().stop().destroy();
    }

    @Test
    public void snakeEatsTheLettersInOrderAndLosesTheWordOnTheWall() {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_8, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        Activity series = start(run_word_hdltest_activity.class, intent).get();

        // 1: a letter out of turn is a miss and jumps elsewhere; the letters in turn make the word.
        ActivityController<snake_word_test_activity> word = startChild(series, snake_word_test_activity.class);
        snake_draw_word board = word.get().findViewById(R.id.surfaceView1);
        sizeSurface(board);
        String name = AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName"));
        BoardCell second = letterCell(board, name.charAt(1));
        int[] was = position(second);
        crawlTo(board, second);
        assertEquals("1", text(word.get(), R.id.tvAcross));
        assertFalse("the missed letter moved", java.util.Arrays.equals(was, position(second)));
        for (char c : name.toCharArray()) crawlTo(board, letterCell(board, c));
        assertEquals(String.valueOf(name.length()), text(word.get(), R.id.tvCorrect));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.test_right)));
        assertEquals(3 + name.length(), snake(board).size()); // the eaten letters became its body
        advance(1600);
        assertEquals(Activity.RESULT_OK, shadowOf(word.get()).getResultCode());
        returnToParent(series, word);

        // 2: with walls switched on from the menu, running into one loses the word.
        word = startChild(series, snake_word_test_activity.class);
        board = word.get().findViewById(R.id.surfaceView1);
        String lost = AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName"));
        word.get().findViewById(R.id.ivMenu).performClick();
        clickPopupItem(main.getString(R.string.game_boundary_switch));
        assertTrue(AppUtils.getAppPrefs(main).getBoolean("game_snake_boundary", false));
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        steer(board, 3); // up, to the top wall
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) board.advance();
        AlertDialog dialog = pressNeutral();
        assertTrue(dialogMessage(dialog), dialogMessage(dialog).endsWith(lost));
        assertTrue(DictionaryManager.getInstance().getEntry(lost).containsKey("Ne"));
        returnToParent(series, word);

        // 3: back, then "save record".
        word = startChild(series, snake_word_test_activity.class);
        word.get().findViewById(R.id.ivBack2Main).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        returnToParent(series, word);
        assertTrue(series.isFinishing());
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(main.getString(R.string.test_method_8), record.getPhonetic());
        assertEquals(1, record.getLeftCount());
        assertEquals(1, record.getRightCount());
    }

    @Test
    public void letterSwapIsWonByLettingEveryBallThroughTheGateAndLostWhenTimeRunsOut() {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_7, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        Activity series = start(run_word_hdltest_activity.class, intent).get();

        // 1: the gate is moved under each ball on its way to the middle until all have changed sides.
        ActivityController<exchange_word_test_activity> word = startChild(series, exchange_word_test_activity.class);
        exchange_draw_word board = word.get().findViewById(R.id.surfaceView1);
        // A small surface: the balls reach the middle sooner.
        ((android.view.SurfaceHolder.Callback) board).surfaceChanged(board.getHolder(), PixelFormat.RGBA_8888, 320, 480);
        String name = AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName"));
        assertEquals(name.length() + 3, balls(board).size()); // its letters and three others
        word.get().findViewById(R.id.ivMenu).performClick();
        clickPopupItem(main.getString(R.string.computer_degree));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // fast
        assertEquals(4, AppUtils.getAppPrefs(main).getInt("game_time_level", 0));
        assertTrue("all balls swapped sides", playGate(board, word.get(), 60000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.test_right)));
        // Giving up on the won word before it closes does not skip it or take its point back.
        int skips = StudySession.getInstance().skipCount;
        String score = DictionaryManager.getInstance().getEntry(name).get("So");
        word.get().findViewById(R.id.ivCrow).performClick();
        assertEquals("skips", skips, StudySession.getInstance().skipCount);
        assertEquals("score", score, DictionaryManager.getInstance().getEntry(name).get("So"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.test_right)));
        advance(1600);
        returnToParent(series, word);

        // 2: time runs out (2 * 5 s per letter and a bit, at the middle level).
        word = startChild(series, exchange_word_test_activity.class);
        String lost = AppUtils.stripHtmlTags(word.getIntent().getStringExtra("ItemName"));
        advance(1000L * (2 * word.get().timeLimit + 1));
        tick(word.get());
        AlertDialog dialog = pressNeutral();
        assertEquals(main.getString(R.string.test_answer_time_up), shadowOf(dialog).getTitle().toString());
        advance(10);
        returnToParent(series, word);

        // 3: back, then "save record".
        word = startChild(series, exchange_word_test_activity.class);
        word.get().findViewById(R.id.ivBack2Main).performClick();
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage(back), dialogMessage(back).contains(lost));
        back.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        returnToParent(series, word);
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(main.getString(R.string.test_method_7), record.getPhonetic());
        assertEquals(1, record.getLeftCount());
        assertEquals(1, record.getRightCount());
    }

    // ---- running letters ----

    private static run_draw_word board(run_word_test_activity word) {
        run_draw_word board = word.findViewById(R.id.surfaceView1);
        sizeSurface(board);
        return board;
    }

    @SuppressWarnings("unchecked")
    private static List<TargetSprite> tiles(run_draw_word board) {
        return (List<TargetSprite>) field(board, "tiles");
    }

    private static void spell(run_draw_word board, String word) {
        for (char c : word.replace(" ", "").toCharArray()) {
            TargetSprite tile = null;
            for (TargetSprite t : tiles(board)) if (t.getSymbol() == c && t.isRunning()) tile = t;
            assertNotNull("tile " + c, tile);
            tapCenter(board, tile);
        }
    }

    /** Taps a (moving) monster tile where no letter tile lies under it, so the tap only hits the monster. */
    private static void tapClear(run_draw_word board, TargetSprite monster) {
        assertTrue("monster clear of letters", waitFor(() -> {
            Rect r = (Rect) field(monster, "bounds");
            for (TargetSprite t : tiles(board)) {
                if (t.getSymbol() != '=' && t.isRunning() && ((Rect) field(t, "bounds")).contains(r.centerX(), r.centerY())) return false;
            }
            return true;
        }, 3000));
        tapCenter(board, monster);
    }

    /** A letter tile other than expected whose centre lies on no tile carrying the expected letter. */
    private static TargetSprite wrongTile(run_draw_word board, char expected) {
        for (TargetSprite t : tiles(board)) {
            if (t.getSymbol() == '=' || t.getSymbol() == expected || !t.isRunning()) continue;
            Rect r = (Rect) field(t, "bounds");
            boolean clear = true;
            for (TargetSprite other : tiles(board)) {
                if (other.getSymbol() == expected && ((Rect) field(other, "bounds")).contains(r.centerX(), r.centerY())) clear = false;
            }
            if (clear) return t;
        }
        throw new AssertionError("no wrong tile clear of " + expected);
    }

    // ---- falling diamonds ----

    @SuppressWarnings("unchecked")
    private static List<FallingLetter> letters(diamond_draw_word board) {
        return (List<FallingLetter>) field(board, "childs");
    }

    /** A running tile with this letter, once it has started to fall (its bounds are set on its first step). */
    private static FallingLetter fallingLetter(diamond_draw_word board, char c) {
        FallingLetter found = null;
        for (FallingLetter tile : letters(board)) if (tile.isRunning() && tile.getLetter() == c) found = tile;
        assertNotNull("tile " + c, found);
        FallingLetter tile = found;
        assertTrue(waitFor(() -> !tile.bounds.isEmpty(), 2000));
        return tile;
    }

    private static boolean clearOfLetters(diamond_draw_word board, Rect r) {
        for (FallingLetter other : letters(board)) {
            if (other.isRunning() && other.getLetter() != '=' && other.bounds.contains(r.centerX(), r.centerY())) return false;
        }
        return true;
    }

    private static FallingLetter wrongLetter(diamond_draw_word board, char expected) {
        for (FallingLetter tile : letters(board)) {
            if (!tile.isRunning() || tile.getLetter() == '=' || tile.getLetter() == expected) continue;
            assertTrue(waitFor(() -> !tile.bounds.isEmpty(), 2000));
            boolean clear = true;
            for (FallingLetter other : letters(board)) {
                if (other.getLetter() == expected && other.bounds.contains(tile.bounds.centerX(), tile.bounds.centerY())) clear = false;
            }
            if (clear) return tile;
        }
        throw new AssertionError("no wrong tile clear of " + expected);
    }

    // ---- letter swap ----

    @SuppressWarnings("unchecked")
    private static List<WordSprite> balls(exchange_draw_word board) {
        return (List<WordSprite>) field(board, "balls");
    }

    /**
     * Drags the gate as a player would: under the wrong-side ball that will reach the middle first, where
     * it will be on its next step (balls step every 250 ms). When a ball has passed, the board checks the
     * sides as its frame loop does.
     */
    private static boolean playGate(exchange_draw_word board, exchange_word_test_activity word, long ms) {
        long end = System.currentTimeMillis() + ms;
        int middle = exchange_draw_word.screenHeight / 2;
        java.util.Map<WordSprite, int[]> seen = new java.util.HashMap<>(); // centre x, y and step dx, dy
        long now = android.os.SystemClock.uptimeMillis();
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 0, middle, 0));
        while (System.currentTimeMillis() < end) {
            WordSprite next = null;
            double soonest = Double.MAX_VALUE;
            for (WordSprite ball : balls(board)) {
                int x = ball.bounds.centerX(), y = ball.bounds.centerY();
                int[] last = seen.get(ball);
                if (last == null) {
                    seen.put(ball, last = new int[] {x, y, 0, 0});
                } else if (last[0] != x || last[1] != y) {
                    last[2] = x - last[0];
                    last[3] = y - last[1];
                    last[0] = x;
                    last[1] = y;
                }
                if (ball.isOnLeftSide() || last[3] == 0 || Integer.signum(middle - y) != Integer.signum(last[3])) continue;
                double steps = (double) Math.abs(middle - y) / Math.abs(last[3]);
                if (steps < soonest) {
                    soonest = steps;
                    next = ball;
                }
            }
            if (next != null) {
                int[] last = seen.get(next);
                board.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE,
                        last[0] + last[2], middle, 0));
            }
            if (exchange_draw_word.needsRefresh) {
                exchange_draw_word.needsRefresh = false;
                board.checkFinished();
            }
            ShadowLooper.idleMainLooper();
            if (field(word, "chronometer") == null) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * One tick of the screen's chronometer. Robolectric never shows the activity's window (its view root
     * keeps it GONE), so chronometers do not tick by themselves; the tick listener reads the clock that
     * the test moved on.
     */
    private static void tick(Activity screen) {
        android.widget.Chronometer clock = screen.findViewById(R.id.crChronometer);
        clock.getOnChronometerTickListener().onChronometerTick(clock);
        ShadowLooper.idleMainLooper();
    }

    // ---- snake ----

    @SuppressWarnings("unchecked")
    private static List<BoardCell> snake(snake_draw_word board) {
        return (List<BoardCell>) field(board, "snake");
    }

    @SuppressWarnings("unchecked")
    private static List<BoardCell> letterCells(snake_draw_word board) {
        return (List<BoardCell>) field(board, "letters");
    }

    private static BoardCell letterCell(snake_draw_word board, char c) {
        for (BoardCell cell : letterCells(board)) if (cell.getSymbol() == c) return cell;
        throw new AssertionError("no letter " + c + " on the board");
    }

    private static int[] position(BoardCell cell) {
        int[] p = new int[2];
        cell.getPosition(p);
        return p;
    }

    /** A swipe: right 0, down 1, left 2, up 3. */
    private static void steer(snake_draw_word board, int direction) {
        int[][] d = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        long now = android.os.SystemClock.uptimeMillis();
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 200, 200, 0));
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE,
                200 + 40 * d[direction][0], 200 + 40 * d[direction][1], 0));
    }

    /**
     * Steers the snake's head onto the cell, one step at a time (the board's frame ticks are run by hand):
     * each step takes a turn that gets closer and stays off the walls, the snake's body and other letters.
     */
    private static void crawlTo(snake_draw_word board, BoardCell target) {
        int[][] d = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        int[] goal = position(target);
        for (int step = 0; step < 200; step++) {
            int[] head = position(snake(board).get(0));
            int[] neck = position(snake(board).get(1));
            int best = -1, bestDistance = Integer.MAX_VALUE;
            for (int dir = 0; dir < 4; dir++) {
                int x = head[0] + d[dir][0], y = head[1] + d[dir][1];
                if (x == neck[0] && y == neck[1]) continue; // no turning back
                if (x < 0 || y < 0 || x >= snake_draw_word.columns || y >= snake_draw_word.rows) continue;
                boolean free = true;
                for (BoardCell part : snake(board)) if (part.isAt(x, y)) free = false;
                for (BoardCell cell : letterCells(board)) if (cell.isAt(x, y) && cell != target) free = false;
                int distance = Math.abs(goal[0] - x) + Math.abs(goal[1] - y);
                if (free && distance < bestDistance) {
                    best = dir;
                    bestDistance = distance;
                }
            }
            assertTrue("a way on", best >= 0);
            steer(board, best);
            for (int tick = 0; tick < 10 && java.util.Arrays.equals(head, position(snake(board).get(0))); tick++) board.advance();
            if (bestDistance == 0) return;
        }
        throw new AssertionError("snake did not reach the letter");
    }

    private static void tapCenter(SurfaceView board, Object sprite) {
        Rect r = new Rect((Rect) field(sprite, "bounds"));
        tap(board, r.centerX(), r.centerY());
    }

    /** The surface size that the layout would report to the board's surface callback. */
    private static void sizeSurface(SurfaceView board) {
        ((android.view.SurfaceHolder.Callback) board).surfaceChanged(board.getHolder(), PixelFormat.RGBA_8888, 480, 640);
    }
}
