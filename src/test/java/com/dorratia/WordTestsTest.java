package com.dorratia;

import static com.dorratia.WordTestsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valrivel.AppUtils;
import com.valrivel.WordEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The test picker and the mixed word quiz (test_activity), reached from the home screen's testing page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WordTestsSupport.UncreatedSurfaceView.class)
public class WordTestsTest {
    private static final String[] KINDS = {"CSE", "ESC", "Mix", "Similar", "Meaning", "Char", "Lisen", "Spell"};
    private static final int[] ROWS = {R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3, R.id.llSelBtnLine4, R.id.llSelBtnLine5};
    private static final int[] OPTIONS = {R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3, R.id.tvSelButton4, R.id.tvSelButton5};

    private ActivityController<MainActivity> home;
    private MainActivity main;

    @Before
    public void openHomeScreen() {
        home = openHomeController();
        main = home.get();
    }

    @Test
    public void pickerStartsThePickedTestWithItsExtrasAndPutsItFirst() {
        chooseWordSet(main, ALL);
        GridView grid = pickerGrid();
        assertNotNull(grid);
        assertEquals(17, grid.getAdapter().getCount());
        TextView title = grid.getRootView().findViewById(R.id.test_title);
        assertEquals(main.getString(R.string.test_method_title), title.getText().toString());

        // A locked game asks how many of the words (65 in the sample data) to test: 10, 20 … 70.
        int words = StudySession.getInstance().getCandidates().size();
        clickGame(grid, R.string.test_method_1);
        AlertDialog count = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Math.min(9, (words - 1) / 10 + 1), count.getListView().getAdapter().getCount());
        shadowOf(count.getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals(20, AppUtils.testCount);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(test_activity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("TestMethod", -1));
        assertEquals(main.getString(R.string.test_method_1), started.getStringExtra("TestKind"));
        assertEquals(main.getResources().getStringArray(R.array.testing_array)[ALL], started.getStringExtra("Book"));

        // A free game uses every word without asking, and a dispatcher finds its session pending.
        chooseWordSet(main, ALL);
        clickGame(pickerGrid(), R.string.test_method_16);
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(memory_test_activity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("TestMethod", -1));
        assertEquals(words, AppUtils.testCount);
        assertTrue(StudySession.getInstance().isPendingLoad());

        // The most recent pick comes first, then the one before it.
        chooseWordSet(main, ALL);
        GridView again = pickerGrid();
        assertEquals(main.getString(R.string.test_method_16), cellTitle(again, 0));
        assertEquals(main.getString(R.string.test_method_1), cellTitle(again, 1));
        assertEquals("15,0,", AppUtils.getAppPrefs(main).getString("TestPickerList", "").substring(0, 5));
    }

    @Test
    public void wordListPagesTestButtonTestsThatPagesWords() {
        // Home → "3-, 4-, 5-letter words" → 3 letters: a word-list page; its action bar's test button.
        pageButton(main, R.string.threefivechar_page).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent pageIntent = shadowOf(main).getNextStartedActivity();
        explain_activity page = start(explain_activity.class, pageIntent).get();
        shadowOf(page).clickMenuItem(16);
        GridView grid = pickerGrid();
        assertNotNull("test picker shown", grid);
        clickGame(grid, R.string.test_method_8);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(run_word_hdltest_activity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("TestMethod", 0));
        assertEquals(main.getResources().getStringArray(R.array.numchar_array)[0], started.getStringExtra("Book"));
        shadowOf(page).getNextStartedActivityForResult();

        // The page prepared the session: the series starts with the first of its five words.
        run_word_hdltest_activity series = start(run_word_hdltest_activity.class, started).get();
        ActivityController<snake_word_test_activity> first = startChild(series, snake_word_test_activity.class);
        assertTrue(StudySession.getInstance().getCandidates().contains(first.getIntent().getStringExtra("ItemName")));
        assertEquals(testTotal(), first.getIntent().getIntExtra("ItemTotalCount", 0));
        first.pause().stop().destroy();
    }

    @Test
    public void emptyWordSetOpensNoPicker() {
        // Nothing is starred yet: the set is empty, a hint shows and no picker opens.
        DictionaryManager.getInstance().setMarkForMask(0xff, 0);
        chooseWordSet(main, STARRED);
        assertEquals(main.getString(R.string.pre_select_mark), ShadowToast.getTextOfLatestToast());
        assertNull(pickerGrid());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mixedQuizScoresRightWrongSkippedAndTimedOutAnswersAndSavesTheRecord() {
        onlyKinds("CSE");
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_1, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        ActivityController<test_activity> c = start(test_activity.class, intent);
        test_activity quiz = c.get();
        int total = testTotal();
        assertEquals("1/" + total, text(quiz, R.id.tvQuizCount));
        assertEquals(main.getString(R.string.test_method_1), text(quiz, R.id.tvTestTitle));

        // 1: right. The word's score rises by one and the next question follows.
        String word1 = wordOf(text(quiz, R.id.tvQuiz));
        int score1 = score(word1);
        clickRow(quiz, rightOption(quiz));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.test_correct)));
        assertEquals(score1 + 1, score(word1));
        advance(1300);
        assertEquals("2/" + total, text(quiz, R.id.tvQuizCount));
        assertEquals("1", text(quiz, R.id.tvCorrect));

        // 2: wrong. The word becomes a wrong record.
        String word2 = wordOf(text(quiz, R.id.tvQuiz));
        clickRow(quiz, (rightOption(quiz) + 1) % 5);
        assertEquals("1", text(quiz, R.id.tvAcross));
        assertEquals(main.getString(R.string.test_incorrect), ShadowToast.getTextOfLatestToast());
        assertTrue(DictionaryManager.getInstance().getEntry(word2).containsKey("Ne"));
        advance(3700);

        // 3: given up (the crow), 4: the 9 s of the question run out.
        assertEquals("3/" + total, text(quiz, R.id.tvQuizCount));
        quiz.findViewById(R.id.ivCrow).performClick();
        assertEquals("2", text(quiz, R.id.tvAcross));
        advance(3700);
        assertEquals("4/" + total, text(quiz, R.id.tvQuizCount));
        advance(9500);
        assertEquals("3", text(quiz, R.id.tvAcross));
        assertEquals(main.getString(R.string.test_answer_time_up), ShadowToast.getTextOfLatestToast());
        advance(3700);

        // The rest right; after the last one the summary follows and Finish closes the quiz.
        for (int n = 5; n <= total; n++) {
            assertEquals(n + "/" + total, text(quiz, R.id.tvQuizCount));
            clickRow(quiz, rightOption(quiz));
            advance(n < total ? 1300 : 1100);
        }
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = dialogMessage(summary);
        assertTrue(message, message.contains(main.getString(R.string.match_head) + total + main.getString(R.string.test_title3) + (total - 3)
                + main.getString(R.string.test_title4) + "3"));
        assertTrue(message, message.contains(main.getString(R.string.incorrect_sum)));
        summary.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(quiz.isFinishing());

        List<WordEntry> history = DictionaryManager.getInstance().getHistory();
        assertEquals(historyBefore + 1, history.size());
        WordEntry record = history.get(history.size() - 1);
        assertEquals(total, record.getEndIndex());
        assertEquals(total - 3, record.getLeftCount());
        assertEquals(3, record.getRightCount());
        File saved = new File(AppUtils.getHistoryDir(main, true), String.valueOf(record.getPosition()));
        assertTrue("wrong items saved", saved.exists());
        c.pause().stop().destroy();
    }

    @Test
    public void eachQuestionKindAsksItsOwnWayAndTakesItsRightAnswer() throws Exception {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_1, 0);
        List<String> words = new ArrayList<>(StudySession.getInstance().getCandidates());
        int total = testTotal();
        for (String kind : KINDS) {
            onlyKinds(kind);
            ActivityController<test_activity> c = start(test_activity.class, intent);
            test_activity quiz = c.get();
            String question = text(quiz, R.id.tvQuiz);
            List<String> options = options(quiz);
            int scoreBefore = DictionaryManager.getInstance().getScoreValue();
            switch (kind) {
                case "CSE": // meaning → word
                case "Similar": // meaning → a word among words that begin alike (or CSE when too few do)
                    assertTrue(question, words.contains(wordOf(question)));
                    assertTrue(options.toString(), options.contains(wordOf(question)));
                    break;
                case "ESC": // word → meaning
                case "Meaning": // word → a meaning among look-alike meanings (or ESC)
                    assertTrue(question, words.contains(question));
                    assertTrue(options.toString(), options.contains(meaningOf(question)));
                    break;
                case "Mix": // meaning → the right spelling among misspellings of it
                    assertTrue(options.toString(), options.contains(wordOf(question)));
                    int fakes = 0;
                    for (String option : options) if (DictionaryManager.getInstance().getEntry(option) == null) fakes++;
                    assertTrue(options.toString(), fakes >= 2);
                    break;
                case "Char": // word with a blanked letter group → the group
                    assertTrue(question, question.startsWith("\"") && question.contains("__"));
                    break;
                case "Lisen": // spoken word → meaning; the word itself is not shown
                    assertEquals(View.GONE, quiz.findViewById(R.id.tvQuiz).getVisibility());
                    assertEquals(View.VISIBLE, quiz.findViewById(R.id.ivSpeech).getVisibility());
                    assertTrue(options.toString(), options.contains(meaningOf(question)));
                    break;
                case "Spell": // meaning → the typed word
                    assertEquals(View.VISIBLE, quiz.findViewById(R.id.tqab_input_frame).getVisibility());
                    assertEquals(String.valueOf(wordOf(question).length()), text(quiz, R.id.tvWordLength));
                    break;
            }
            if (kind.equals("Spell")) {
                typeAndEnter(quiz.findViewById(R.id.etSpellWord), wordOf(question).toUpperCase() + " ");
            } else {
                clickRow(quiz, rightOption(quiz));
            }
            // Spelling earns 3 extra points and listening 1, besides any speed bonus.
            int gained = DictionaryManager.getInstance().getScoreValue() - scoreBefore;
            int least = kind.equals("Spell") ? 4 : kind.equals("Lisen") ? 2 : 1;
            assertTrue(kind + " gained " + gained, gained >= least);
            advance(1300);
            assertEquals(kind, "2/" + total, text(quiz, R.id.tvQuizCount));
            assertEquals(kind, "1", text(quiz, R.id.tvCorrect));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void practiceModeWaitsForNextOrASwipeAndAWholeTestLimitEndsTheQuiz() {
        onlyKinds("ESC");
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_1, 0);
        ActivityController<test_activity> c = start(test_activity.class, intent);
        test_activity quiz = c.get();
        int total = testTotal();

        // Practice mode, from the menu: a wrong answer shows every option's word and meaning and waits.
        quiz.findViewById(R.id.ivMenu).performClick();
        clickPopupItem(main.getString(R.string.testingManualMode));
        assertTrue(AppUtils.getAppPrefs(main).getBoolean("m_bHandcraftMode", false));
        clickRow(quiz, (rightOption(quiz) + 1) % 5);
        advance(20000);
        assertEquals("1/" + total, text(quiz, R.id.tvQuizCount));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.btnNextQuiz).getVisibility());
        for (int id : OPTIONS) {
            String option = text(quiz, id);
            String word = option.substring(0, option.indexOf(' '));
            assertEquals(option, word + " " + meaningOf(word));
        }
        // A swipe to the right, on the frame below the options, moves on.
        android.view.ViewGroup frame = quiz.findViewById(R.id.ScrollFrame);
        int below = frame.getChildAt(0).getHeight();
        assertTrue("room below the options", below + 4 < frame.getHeight());
        float y = (below + frame.getHeight()) / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 10 + AppUtils.maxImageWidth / 2f, y, 0));
        assertEquals("2/" + total, text(quiz, R.id.tvQuizCount));
        c.pause().stop().destroy();

        // Exam mode with one limit for the whole test (5 s): when it runs out the quiz ends and is recorded.
        AppUtils.getPrefsEditor(main).putBoolean("m_bHandcraftMode", false).putInt("timelimit_style", 0)
                .putInt("test_timelimit", 5).commit();
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        c = start(test_activity.class, intent);
        quiz = c.get();
        clickRow(quiz, rightOption(quiz));
        advance(1300);
        assertEquals("2/" + total, text(quiz, R.id.tvQuizCount));
        advance(6000 + 3100); // the rest of the 6 s, then the summary after the wrong-answer delay
        AlertDialog summary = pressNeutral();
        assertEquals(main.getString(R.string.test_time_up), shadowOf(summary).getTitle().toString());
        assertTrue(quiz.isFinishing());
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(1, record.getLeftCount());
        assertEquals(0, record.getRightCount());
        c.pause().stop().destroy();
    }

    @Test
    public void uncheckingEveryQuestionKindFallsBackToTheFirstKind() {
        onlyKinds("ESC");
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_1, 0);
        ActivityController<test_activity> c = start(test_activity.class, intent);
        test_activity quiz = c.get();
        int total = testTotal();

        // The menu's kind dialog: every kind unchecked, then OK.
        quiz.findViewById(R.id.ivMenu).performClick();
        clickPopupItem(main.getString(R.string.testingKind));
        AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int label : new int[] {R.string.testingCSE, R.string.testingESC, R.string.testingChar, R.string.testingMix,
                R.string.testingSimilar, R.string.testingMeaning, R.string.testingLisen, R.string.testingSpell}) {
            android.widget.CheckBox box = (android.widget.CheckBox) findText(kinds.getWindow().getDecorView(), main.getString(label));
            if (box.isChecked()) box.performClick();
        }
        kinds.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Opened again, the dialog shows the first kind checked. (Checked first: with no kind at all the next
        // question never came, the UI thread spinning, which a timeout cannot stop under Robolectric.)
        quiz.findViewById(R.id.ivMenu).performClick();
        clickPopupItem(main.getString(R.string.testingKind));
        kinds = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("a kind left to ask", ((android.widget.CheckBox) findText(kinds.getWindow().getDecorView(),
                main.getString(R.string.testingCSE))).isChecked());
        kinds.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The next question comes, asked the first way: meaning → word.
        clickRow(quiz, rightOption(quiz));
        advance(1300);
        assertEquals("2/" + total, text(quiz, R.id.tvQuizCount));
        String question = text(quiz, R.id.tvQuiz);
        assertNotNull(question, wordOf(question));
        assertTrue(options(quiz).toString(), options(quiz).contains(wordOf(question)));
        c.pause().stop().destroy();
    }

    @Test
    public void spellingTestGivesHintsTimesEachWordAddsItsBonusAndSavesTheRecord() {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_4, 0);
        assertEquals(spell_activity.class.getName(), intent.getComponent().getClassName());
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        ActivityController<spell_activity> c = start(spell_activity.class, intent);
        spell_activity spell = c.get();
        int total = testTotal();
        assertEquals("1/" + total, text(spell, R.id.tvQuizCount));
        String word = wordOf(text(spell, R.id.tvQuiz));
        assertEquals("3", text(spell, R.id.tvWordLength));

        // Hints: the answer itself, then its first letter, then none.
        spell.findViewById(R.id.ivHint).performClick();
        clickPopupItem(spell.getString(R.string.testingHintAnswer));
        assertEquals(View.VISIBLE, spell.findViewById(R.id.ThreeFrame).getVisibility());
        assertEquals(word, text(spell, R.id.tvExplain));
        spell.findViewById(R.id.ivHint).performClick();
        clickPopupItem(spell.getString(R.string.testingHintText2));
        assertEquals(word.charAt(0) + "__", text(spell, R.id.tvExplain));
        spell.findViewById(R.id.ivHint).performClick();
        clickPopupItem(spell.getString(R.string.testingHintOff));
        assertEquals(View.GONE, spell.findViewById(R.id.ThreeFrame).getVisibility());

        // 1: right, with the length bonus (one point per three letters).
        typeAndEnter(spell.findViewById(R.id.etSpellWord), word);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(spell.getString(R.string.spellExtra) + "1"));
        advance(1300);
        assertEquals("2/" + total, text(spell, R.id.tvQuizCount));

        // 2: misspelt; the dialog shows what was typed and the answer.
        String word2 = wordOf(text(spell, R.id.tvQuiz));
        typeAndEnter(spell.findViewById(R.id.etSpellWord), "xyz");
        advance(2100);
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage(next), dialogMessage(next).contains("xyz") && dialogMessage(next).contains(word2));
        next.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        // 3: the word's 25 s run out; 4: given up.
        assertEquals("3/" + total, text(spell, R.id.tvQuizCount));
        advance(25500);
        next = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(spell.getString(R.string.test_time_up), shadowOf(next).getTitle().toString());
        next.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        spell.findViewById(R.id.ivCrow).performClick();
        next = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(spell.getString(R.string.test_unanswer), shadowOf(next).getTitle().toString());
        next.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        // The rest right; the summary ends the test and the record is kept.
        for (int n = 5; n <= total; n++) {
            assertEquals(n + "/" + total, text(spell, R.id.tvQuizCount));
            typeAndEnter(spell.findViewById(R.id.etSpellWord), wordOf(text(spell, R.id.tvQuiz)));
            advance(n < total ? 1300 : 1100);
        }
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage(summary), dialogMessage(summary).contains(spell.getString(R.string.test_title3) + (total - 3)
                + spell.getString(R.string.test_title4) + "3"));
        summary.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(spell.isFinishing());
        List<WordEntry> history = DictionaryManager.getInstance().getHistory();
        assertEquals(historyBefore + 1, history.size());
        WordEntry record = history.get(history.size() - 1);
        assertEquals(total, record.getEndIndex());
        assertEquals(total - 3, record.getLeftCount());
        assertEquals(3, record.getRightCount());
        assertTrue("bonus counted in the score", record.getLimit() > 2);
        c.pause().stop().destroy();
    }

    @Test
    public void spellingTestQuitDuringTheDelayAfterARightAnswerLoadsNoFurtherWord() {
        ActivityController<spell_activity> c = start(spell_activity.class, pickTest(main, THREE_LETTERS, R.string.test_method_4, 0));
        spell_activity spell = c.get();
        String total = "/" + testTotal();
        typeAndEnter(spell.findViewById(R.id.etSpellWord), wordOf(text(spell, R.id.tvQuiz)));
        spell.findViewById(R.id.ivBack2Main).performClick(); // no wrong words: the test closes at once
        assertTrue(spell.isFinishing());
        c.pause().stop().destroy();
        advance(1300);
        assertEquals("1" + total, text(spell, R.id.tvQuizCount));
    }

    @Test
    public void spellingQuitDialogDismissedRestartsTheClockAndOnlyEmptyWordsLeftEndTheTest() {
        ActivityController<spell_activity> c = start(spell_activity.class, pickTest(main, THREE_LETTERS, R.string.test_method_4, 0));
        spell_activity spell = c.get();
        String first = wordOf(text(spell, R.id.tvQuiz));
        typeAndEnter(spell.findViewById(R.id.etSpellWord), "xyz");
        advance(2100);
        pressNeutral();

        // Back with a wrong word collected asks first and stops the clock; dismissing the question starts it again.
        spell.findViewById(R.id.ivBack2Main).performClick();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("quit dialog shown", quit.isShowing());
        String stopped = text(spell, R.id.crChronometer);
        advance(3000);
        assertEquals(stopped, text(spell, R.id.crChronometer));
        quit.cancel();
        advance(3000);
        assertTrue(stopped + " then " + text(spell, R.id.crChronometer),
                Integer.parseInt(text(spell, R.id.crChronometer)) < Integer.parseInt(stopped));

        // The words still to come have no meaning: after a right answer the test ends.
        String second = wordOf(text(spell, R.id.tvQuiz));
        Map<String, String> meanings = new HashMap<>();
        for (String w : StudySession.getInstance().getCandidates()) {
            if (!w.equals(first) && !w.equals(second))
                meanings.put(w, DictionaryManager.getInstance().getEntry(w).put("ItemInfo", ""));
        }
        typeAndEnter(spell.findViewById(R.id.etSpellWord), second);
        advance(1300);
        meanings.forEach((w, m) -> DictionaryManager.getInstance().getEntry(w).put("ItemInfo", m));
        assertTrue("the test ended", spell.isFinishing());
        assertTrue(StudySession.getInstance().isItemsEmpty());
        c.pause().stop().destroy();
    }

    @Test
    public void aFinishedTestShowsInTheHomeScoreTheWordsScoresAndTheLearningRecordPage() {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_4, 0);
        home.pause().stop();
        int scoreBefore = DictionaryManager.getInstance().getScoreValue();
        List<String> words = new ArrayList<>(StudySession.getInstance().getCandidates());
        int total = testTotal();
        ActivityController<spell_activity> c = start(spell_activity.class, intent);
        // Every word given up.
        for (int n = 1; n <= total; n++) {
            c.get().findViewById(R.id.ivCrow).performClick();
            pressNeutral();
        }
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        home.restart().start().resume();

        // Each word lost a point, and so did the total shown on the home screen.
        for (String word : words) {
            assertTrue(word, score(word) <= 0);
            assertTrue(word, DictionaryManager.getInstance().getEntry(word).containsKey("Ne"));
        }
        assertEquals(scoreBefore - total, DictionaryManager.getInstance().getScoreValue());
        ShadowLooper.idleMainLooper();
        TextView badge = (TextView) shadowOf(main).getOptionsMenu().findItem(1).getActionView(); // the score badge
        assertEquals(String.valueOf(scoreBefore - total), badge.getText().toString());

        // The badge's list leads to the learning record page. It lists the test first: its kind and book,
        // all of its items wrong, score 0; the wrong count is marked because the wrong words were saved with it.
        badge.performClick();
        AlertDialog missions = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(missions).clickOnItem(Arrays.asList(shadowOf(missions).getItems()).indexOf(main.getString(R.string.learningRecord)));
        Intent records = shadowOf(main).getNextStartedActivity();
        assertEquals(learningRecord.class.getName(), records.getComponent().getClassName());
        learningRecord page = start(learningRecord.class, records).get();
        GridView grid = page.findViewById(R.id.gridView);
        String kind = main.getString(R.string.test_method_4);
        String book = main.getResources().getStringArray(R.array.testing_array)[THREE_LETTERS];
        assertEquals(kind.charAt(0) + "/" + book.charAt(0), grid.getAdapter().getItem(8));
        assertEquals(String.valueOf(total), grid.getAdapter().getItem(9));
        assertEquals(String.valueOf(total), grid.getAdapter().getItem(10));
        assertEquals("0", grid.getAdapter().getItem(11));
        TextView wrongCell = (TextView) grid.getAdapter().getView(10, null, grid);
        assertEquals(android.graphics.Color.MAGENTA, wrongCell.getCurrentTextColor());
    }

    @Test
    public void wordPairsMatchEveryWordWithItsMeaningAndRecordTheSpeedBonus() {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_15, 0);
        assertEquals(1, intent.getIntExtra("TestMethod", 0));
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        int scoreBefore = DictionaryManager.getInstance().getScoreValue();
        ActivityController<memory_test_activity> c = start(memory_test_activity.class, intent);
        memory_test_activity memory = c.get();
        assertEquals("5", text(memory, R.id.tvQuizCount)); // 2*5 cards by default
        List<List<android.widget.Button>> pairs = pairs(memory);
        assertEquals(5, pairs.size());

        // Two cards of different pairs are shown, then turned face down again.
        flip(pairs.get(0).get(0));
        flip(pairs.get(1).get(0));
        assertTrue(waitFor(() -> "1".equals(text(memory, R.id.tvAcross)), 3000));
        assertEquals("", pairs.get(0).get(0).getText().toString());

        // A word card and its meaning card stay open; the last pair ends the game.
        for (List<android.widget.Button> pair : pairs) {
            flip(pair.get(0));
            flip(pair.get(1));
            String word = pair.get(0).getText().toString();
            String other = pair.get(1).getText().toString();
            String theWord = DictionaryManager.getInstance().getEntry(word) != null ? word : other;
            String theMeaning = theWord.equals(word) ? other : word;
            assertEquals(AppUtils.truncateText(StudySession.getInstance().getItemInfo(DictionaryManager.getInstance().getEntry(theWord)), 8), theMeaning);
            assertTrue(waitFor(() -> !pair.get(1).isEnabled(), 3000));
        }
        assertEquals("5", text(memory, R.id.tvCorrect));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(memory.getString(R.string.finishMatch), shadowOf(done).getTitle().toString());
        assertTrue(dialogMessage(done), dialogMessage(done).startsWith(memory.getString(R.string.speedMatch)));
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(5, record.getEndIndex());
        assertEquals(5, record.getLeftCount());
        assertTrue("speed bonus", record.getLimit() > 5);
        // One point per pair found plus the bonus.
        assertEquals(scoreBefore + record.getLimit(), DictionaryManager.getInstance().getScoreValue());
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(memory.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void meaningPairsShowTheSameCardTwiceOnTheChosenBoardSize() {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_16, 0);
        ActivityController<memory_test_activity> c = start(memory_test_activity.class, intent);
        memory_test_activity memory = c.get();
        // 3*4 from the menu: 6 pairs, more than the 5 words of the set, so one comes from the dictionary.
        memory.findViewById(R.id.ivMenu).performClick();
        clickPopupItem("3*4");
        assertEquals("6", text(memory, R.id.tvQuizCount));
        assertEquals(3, AppUtils.getAppPrefs(memory).getInt("test_turn_col", 0));
        assertEquals(4, AppUtils.getAppPrefs(memory).getInt("test_turn_row", 0));
        List<List<android.widget.Button>> pairs = pairs(memory);
        assertEquals(6, pairs.size());
        for (List<android.widget.Button> pair : pairs) {
            flip(pair.get(0));
            flip(pair.get(1));
            assertEquals(pair.get(0).getText().toString(), pair.get(1).getText().toString());
            String word = pair.get(0).getText().toString().split(" ")[0];
            assertNotNull(word, DictionaryManager.getInstance().getEntry(word));
            assertTrue(waitFor(() -> !pair.get(1).isEnabled(), 3000));
        }
        assertEquals("6", text(memory, R.id.tvCorrect));
        c.pause().stop().destroy();

        // An odd board (3*5, kept from the custom size) leaves its last cell empty: 7 pairs, 14 cards.
        AppUtils.getPrefsEditor(memory).putInt("test_turn_col", 3).putInt("test_turn_row", 5).commit();
        memory = start(memory_test_activity.class, intent).get();
        assertEquals("7", text(memory, R.id.tvQuizCount));
        assertEquals(7, pairs(memory).size());
    }

    @Test
    public void aBoardSizePickedWhileTwoCardsAreOpenGivesAPlayableBoard() {
        Intent intent = pickTest(main, THREE_LETTERS, R.string.test_method_15, 0);
        ActivityController<memory_test_activity> c = start(memory_test_activity.class, intent);
        memory_test_activity memory = c.get();
        List<List<android.widget.Button>> pairs = pairs(memory);

        // Two cards of different pairs are open, and at once 3*4 is picked from the menu.
        flip(pairs.get(0).get(0));
        flip(pairs.get(1).get(0));
        memory.findViewById(R.id.ivMenu).performClick();
        clickPopupItem("3*4");
        assertEquals("6", text(memory, R.id.tvQuizCount));

        // The half second of the two open cards runs out on the new board.
        android.os.Handler pending = (android.os.Handler) field(memory, "matchHandler");
        long end = System.currentTimeMillis() + 3000;
        while (!pending.hasMessages(0) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();

        // The new board plays: a pair found counts, nothing counted wrong.
        List<android.widget.Button> pair = pairs(memory).get(0);
        flip(pair.get(0));
        flip(pair.get(1));
        assertTrue("the pair found", waitFor(() -> !pair.get(1).isEnabled(), 3000));
        assertEquals("1", text(memory, R.id.tvCorrect));
        assertEquals("0", text(memory, R.id.tvAcross));
        c.pause().stop().destroy();
    }

    /** The memory board's buttons grouped by pair (cardGrid[col][row] / 100; a button's id is col*100+row). */
    private static List<List<android.widget.Button>> pairs(memory_test_activity memory) {
        int[][] grid = (int[][]) field(memory, "cardGrid");
        java.util.Map<Integer, List<android.widget.Button>> byPair = new java.util.TreeMap<>();
        android.widget.TableLayout table = memory.findViewById(R.id.MyTableLayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            android.widget.TableRow row = (android.widget.TableRow) table.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                android.widget.Button card = (android.widget.Button) row.getChildAt(i);
                int pair = grid[card.getId() / 100][card.getId() % 100] / 100;
                byPair.computeIfAbsent(pair, k -> new ArrayList<>()).add(card);
            }
        }
        return new ArrayList<>(byPair.values());
    }

    private static void flip(android.widget.Button card) {
        card.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void onlyKinds(String kind) {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(RuntimeEnvironment.getApplication());
        for (String k : KINDS) editor.putBoolean("m_bTestKind" + k, k.equals(kind));
        editor.commit();
    }

    private static String cellTitle(GridView grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_title)).getText().toString();
    }

    private static List<String> options(test_activity quiz) {
        List<String> list = new ArrayList<>();
        for (int id : OPTIONS) list.add(text(quiz, id));
        return list;
    }

    private static void clickRow(test_activity quiz, int i) {
        quiz.findViewById(ROWS[i]).performClick();
    }

    /** The right option, worked out from what the question shows and the dictionary. */
    private static int rightOption(test_activity quiz) {
        String question = text(quiz, R.id.tvQuiz);
        List<String> options = options(quiz);
        if (question.startsWith("\"")) { // "s__", meaning
            String blanked = question.substring(1, question.indexOf('"', 1));
            String word = wordOf(question.substring(question.indexOf("\", ") + 3));
            for (int i = 0; i < 5; i++) if (blanked.replace("__", options.get(i)).equals(word)) return i;
        } else if (wordOf(question) != null) {
            return options.indexOf(wordOf(question));
        } else {
            return options.indexOf(meaningOf(question));
        }
        throw new AssertionError("no right option for " + question + " in " + options);
    }
}
