package com.taltarix;

import static com.taltarix.GamesTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.dorratia.DictionaryManager;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.valrivel.AppUtils;
import com.valrivel.WordEntry;

import network.NetworkStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Word Compete against the computer: compete_activity as the test picker starts it. */
@RunWith(RobolectricTestRunner.class)
public class CompeteTest {
    private ActivityController<compete_activity> game;
    private compete_activity a;
    private compete_draw_word board;

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
        game = start(compete_activity.class, R.string.test_method_5);
        a = game.get();
        board = a.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    private List<CompeteCell> tiles() {
        return field(board, "tiles");
    }

    private List<String> usedWords() {
        return field(a, "usedWords");
    }

    /** Tiles that spell w in order, neutral ones first, or null. */
    private List<CompeteCell> cellsFor(String w) {
        List<CompeteCell> free = new ArrayList<>(tiles());
        free.sort((x, y) -> Boolean.compare(x.getOwner() != CompeteCell.Owner.eNone, y.getOwner() != CompeteCell.Owner.eNone));
        List<CompeteCell> out = new ArrayList<>();
        for (char ch : w.toCharArray()) {
            CompeteCell hit = null;
            for (CompeteCell c : free) if (c.getLetter() == ch) { hit = c; break; }
            if (hit == null) return null;
            free.remove(hit);
            out.add(hit);
        }
        return out;
    }

    /** A dictionary word not yet played (nor a prefix of one) that the board can spell. */
    private String playableWord() {
        for (String key : DictionaryManager.getInstance().getKeys()) {
            if (key.length() < 3 || !key.matches("[a-z]+") || cellsFor(key) == null) continue;
            boolean used = false;
            for (String u : usedWords()) used |= u.startsWith(key);
            if (!used) return key;
        }
        return null;
    }

    private boolean settled() {
        for (CompeteCell c : tiles()) if (c.isMoving()) return false;
        return true;
    }

    private void playUserWord(String w) {
        waitFor(this::settled);
        for (CompeteCell c : cellsFor(w)) WordGamesTest.tapCell(board, c);
        assertEquals(w, board.getText());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnNextQuiz).getVisibility());
        a.findViewById(R.id.btnNextQuiz).performClick();
        assertTrue(waitFor(() -> a.findViewById(R.id.marker_progress).getVisibility() == View.GONE));
    }

    /** A tile is lit exactly when it has an owner and every side neighbour has the same one. */
    private void assertLitRule() {
        List<CompeteCell> t = tiles();
        int n = (int) Math.round(Math.sqrt(t.size()));
        for (int i = 0; i < t.size(); i++) {
            CompeteCell.Owner o = t.get(i).getOwner();
            boolean lit = o != CompeteCell.Owner.eNone
                    && (i < n || t.get(i - n).getOwner() == o)
                    && (i + n >= t.size() || t.get(i + n).getOwner() == o)
                    && (i % n == 0 || t.get(i - 1).getOwner() == o)
                    && ((i + 1) % n == 0 || t.get(i + 1).getOwner() == o);
            assertEquals("tile " + i, lit, t.get(i).isLit());
        }
    }

    private int owned(CompeteCell.Owner o) {
        int n = 0;
        for (CompeteCell c : tiles()) if (c.getOwner() == o) n++;
        return n;
    }

    @Test
    public void playerAndComputerTakeTurnsUntilTheBoardIsOwned() {
        assertEquals(25, tiles().size());
        int before = DictionaryManager.getInstance().getHistory().size();

        String first = playableWord();
        List<CompeteCell> mine = cellsFor(first);
        playUserWord(first);
        for (CompeteCell c : mine) assertEquals(CompeteCell.Owner.eUser, c.getOwner());
        assertEquals(String.valueOf(owned(CompeteCell.Owner.eUser)), text(a, R.id.tvCorrect));
        assertFalse("the computer's turn", board.isInputEnabled());
        assertEquals("1", text(a, R.id.tvQuizCount));
        // 2 s later the computer shows its word, 3 s after that its tiles change owner
        runDelayed(2000);
        String computer = board.getText();
        assertTrue(computer.length() >= 3);
        assertEquals("2", text(a, R.id.tvQuizCount));
        runDelayed(3000);
        assertTrue(board.isInputEnabled());
        assertTrue(owned(CompeteCell.Owner.eComputer) > 0);
        assertEquals(String.valueOf(owned(CompeteCell.Owner.eComputer)), text(a, R.id.tvAcross));
        assertLitRule();

        // a word already played is refused before any lookup
        waitFor(this::settled);
        for (CompeteCell c : cellsFor(first)) WordGamesTest.tapCell(board, c);
        a.findViewById(R.id.btnNextQuiz).performClick();
        assertEquals(String.format(a.getString(R.string.already_used_word), first),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (CompeteCell c : new ArrayList<>(GamesTestKit.<List<CompeteCell>>field(board, "selectedTiles"))) {
            waitFor(this::settled);
            WordGamesTest.tapCell(board, c);
        }

        for (int turn = 0; turn < 30; turn++) {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing()) break;
            String w = playableWord();
            assertNotNull("a word for turn " + turn, w);
            playUserWord(w);
            assertLitRule();
            runDelayed(2000);
            runDelayed(3000);
        }
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        assertEquals(0, owned(CompeteCell.Owner.eNone));
        int me = owned(CompeteCell.Owner.eUser), it = owned(CompeteCell.Owner.eComputer);
        String msg = shadowOf(result).getMessage().toString();
        assertTrue(msg.startsWith("yourself: " + me + "\nopponent: " + it));
        WordEntry record = DictionaryManager.getInstance().getHistory().get(before);
        if (me > it) {
            assertEquals("YOU WIN!", shadowOf(result).getTitle().toString());
            assertEquals(3 * (me - it), StudySession.getInstance().hintCount);
        } else {
            assertEquals(me == it ? "EVEN!" : "YOU LOST!", shadowOf(result).getTitle().toString());
        }
        assertEquals(StudySession.getInstance().wrongCount, record.getLeftCount());
    }

    @Test
    public void computerWithNoWordToPlayPassesTheTurnBack() {
        // Once the player has taken "apple", only q tiles are free: no word the computer knows
        // takes one, so it has nothing to play.
        waitFor(this::settled);
        board.setAnswer("apple" + "qqqqqqqqqqqqqqqqqqqq");
        board.setInputEnabled(true);
        playUserWord("apple");
        assertFalse("the computer's turn", board.isInputEnabled());
        runDelayed(2000);
        assertEquals("", board.getText());
        assertTrue("the player's turn again", board.isInputEnabled());
        assertEquals("PASS! your turn", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        waitFor(this::settled);
        WordGamesTest.tapCell(board, cellsFor("q").get(0));
        assertEquals("q", board.getText());
    }

    private void chooseLevel(int item) {
        a.findViewById(R.id.ivMenu).performClick();
        String[] levels = a.getResources().getStringArray(R.array.game_time_level);
        int current = AppUtils.getAppPrefs(a).getInt("game_computer_degree", 1);
        click(findShown(a.getString(R.string.computer_degree) + ":" + levels[current]));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        assertEquals(item, AppUtils.getAppPrefs(a).getInt("game_computer_degree", -1));
    }

    /** The player's word, then the computer's answer; returns the computer's word. */
    private String oneRound() {
        playUserWord(playableWord());
        runDelayed(2000);
        String computer = board.getText();
        runDelayed(3000);
        return computer;
    }

    @Test
    public void hintLevelsBoardSizeAndAWrongWord() {
        // the hint names a word the board can spell and changes nothing
        a.findViewById(R.id.ivHint).performClick();
        click(findShown(a.getString(R.string.testingHintText2)));
        String hint = text(a, R.id.tvQuizCount);
        assertNotNull(cellsFor(hint));
        assertEquals(String.format(a.getString(R.string.hint_word_message), hint),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(25, owned(CompeteCell.Owner.eNone));

        // a word not in the dictionary costs a point and the turn stays
        int score = DictionaryManager.getInstance().getScoreValue();
        List<CompeteCell> three = tiles().subList(0, 3);
        String junk = "" + three.get(0).getLetter() + three.get(1).getLetter() + three.get(2).getLetter();
        if (!DictionaryManager.getInstance().getDictionary().containsKey(junk) && !junk.endsWith("s")) {
            for (CompeteCell c : three) WordGamesTest.tapCell(board, c);
            a.findViewById(R.id.btnNextQuiz).performClick();
            assertTrue(waitFor(() -> a.findViewById(R.id.marker_progress).getVisibility() == View.GONE));
            assertEquals(a.getString(R.string.dictionary_unfound_word), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(score - 1, DictionaryManager.getInstance().getScoreValue());
            assertTrue(board.isInputEnabled());
            assertEquals(25, owned(CompeteCell.Owner.eNone));
            for (CompeteCell c : three) {
                waitFor(this::settled);
                WordGamesTest.tapCell(board, c);
            }
            assertEquals("", board.getText());
        }

        // each computer level answers with a dictionary word it has not played
        for (int level : new int[] {0, 2}) {
            chooseLevel(level);
            int taken = owned(CompeteCell.Owner.eComputer);
            String answer = oneRound();
            assertTrue(level + ": " + answer, DictionaryManager.getInstance().getDictionary().containsKey(answer));
            assertTrue(usedWords().contains(answer));
            assertTrue(owned(CompeteCell.Owner.eComputer) > taken || owned(CompeteCell.Owner.eNone) == 0);
        }

        // a board size from the menu starts a new round on that grid and is kept
        a.findViewById(R.id.ivMenu).performClick();
        click(findShown("6*6"));
        assertEquals(36, tiles().size());
        assertEquals(36, owned(CompeteCell.Owner.eNone));
        assertEquals("0", text(a, R.id.tvQuizCount));
        assertEquals(6, AppUtils.getAppPrefs(a).getInt("game_word_compete_size", 0));
    }
}
