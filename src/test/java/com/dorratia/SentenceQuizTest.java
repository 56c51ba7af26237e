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
import android.view.View;

import com.valrivel.ChineseConverter;
import com.valrivel.WordEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The sentence quizzes: quiz_hdlsentence_activity looks up example sentences of each word on the web
 * dictionaries (answered by the network stand-in, whose sentences cover apple, book and teacher) and opens
 * a fill-in, listening or letter-guessing screen per word.
 */
@RunWith(RobolectricTestRunner.class)
public class SentenceQuizTest {
    private static final List<String> WORDS = Arrays.asList("apple", "book", "teacher");
    private static final int[] ROWS = {R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3, R.id.llSelBtnLine4, R.id.llSelBtnLine5};
    private static final int[] OPTIONS = {R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3, R.id.tvSelButton4, R.id.tvSelButton5};

    private MainActivity main;

    @Before
    public void threeWrongAnswers() {
        main = openHome(); // also starts the network stand-in
        // The word set "wrong answers": earlier wrong answers are cleared, then these three were missed.
        DictionaryManager.getInstance().clearNewFlags();
        for (String word : WORDS) DictionaryManager.getInstance().updateWordScore(word, -1, true);
    }

    @Test
    public void fillInTheSentenceAsksEachWordInOneOfItsSentencesAndRecordsTheRun() {
        Intent intent = pickTest(main, WRONG, R.string.test_method_12, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        Activity series = start(quiz_hdlsentence_activity.class, intent).get();
        for (int n = 1; n <= 3; n++) {
            ActivityController<quiz_sentence_activity> quiz = startChild(series, quiz_sentence_activity.class);
            Intent extras = quiz.getIntent();
            String word = extras.getStringExtra("ItemWord");
            String sentence = extras.getStringExtra("ItemEnSentence");
            assertTrue(word, WORDS.contains(word));
            assertEquals(n + "/3", text(quiz.get(), R.id.tvQuizCount));
            // The sentence with the word blanked out; the hint is its translation in the reader's script.
            assertTrue(sentence, sentence.contains("_____") && !sentence.contains(word));
            assertEquals(sentence, text(quiz.get(), R.id.tvQuiz));
            quiz.get().findViewById(R.id.ivHint).performClick();
            assertEquals(View.VISIBLE, quiz.get().findViewById(R.id.ThreeFrame).getVisibility());
            assertEquals(ChineseConverter.convert(main, extras.getStringExtra("ItemChSentence")), text(quiz.get(), R.id.tvExplain));
            quiz.get().findViewById(R.id.ivHint).performClick();
            // Five words to choose from, the word among them once.
            int right = -1, times = 0;
            for (int i = 0; i < 5; i++) {
                if (text(quiz.get(), OPTIONS[i]).equalsIgnoreCase(word)) {
                    right = i;
                    times++;
                }
            }
            assertEquals(1, times);
            quiz.get().findViewById(ROWS[n == 2 ? (right + 1) % 5 : right]).performClick();
            if (n == 1) assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.test_correct)));
            if (n == 2) assertEquals(main.getString(R.string.test_incorrect), ShadowToast.getTextOfLatestToast());
            advance(5000);
            if (n == 3) assertEquals("Finish", pressNeutral().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            returnToParent(series, quiz);
        }
        assertTrue(waitFor(series::isFinishing, 5000));
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(main.getString(R.string.test_method_12), record.getPhonetic());
        assertEquals(3, record.getEndIndex());
        assertEquals(2, record.getLeftCount());
        assertEquals(1, record.getRightCount());
    }

    @Test
    public void aWordWhoseMeaningStartsWithACommaStillGetsFourOtherChoices() {
        // Meanings such as ",n. apple" (nothing before the first comma), as a word book can hold.
        for (String word : WORDS) DictionaryManager.getInstance().getEntry(word).put("ItemInfo", "," + meaningOf(word));
        Intent intent = pickTest(main, WRONG, R.string.test_method_12, 0);
        Activity series = start(quiz_hdlsentence_activity.class, intent).get();
        // A frozen quiz spins on this (the main) thread: @Test(timeout) only interrupts it, which the loop
        // never sees, so a watchdog stops the thread instead and the test fails rather than hangs.
        Thread ui = Thread.currentThread();
        java.util.Timer watchdog = new java.util.Timer(true);
        watchdog.schedule(new java.util.TimerTask() {
            @Override
            @SuppressWarnings({"deprecation", "removal"})
            public void run() {
                ui.stop();
            }
        }, 30000);
        ActivityController<quiz_sentence_activity> quiz;
        try {
            quiz = startChild(series, quiz_sentence_activity.class);
        } catch (ThreadDeath frozen) {
            throw new AssertionError("the quiz froze choosing the other words", frozen);
        } finally {
            watchdog.cancel();
        }
        String word = quiz.getIntent().getStringExtra("ItemWord");
        assertTrue(quiz.getIntent().getStringExtra("ItemInfo"), quiz.getIntent().getStringExtra("ItemInfo").startsWith(","));
        int times = 0;
        for (int option : OPTIONS) {
            assertFalse(text(quiz.get(), option).isEmpty());
            if (text(quiz.get(), option).equalsIgnoreCase(word)) times++;
        }
        assertEquals(1, times);
    }

    @Test
    public void listeningSpeaksTheSentenceAndSavesTheRecordWhenLeftEarly() {
        Intent intent = pickTest(main, WRONG, R.string.test_method_13, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        Activity series = start(quiz_hdlsentence_activity.class, intent).get();

        // 1: the sentence is not shown but spoken (the web voice), and the speaker icon comes back after.
        ActivityController<quiz_sentence_activity> quiz = startChild(series, quiz_sentence_activity.class);
        assertEquals(2, quiz.getIntent().getIntExtra("TestMethod", 0));
        assertEquals(View.GONE, quiz.get().findViewById(R.id.tvQuiz).getVisibility());
        assertEquals(View.INVISIBLE, quiz.get().findViewById(R.id.ivSpeech).getVisibility());
        advance(700);
        assertTrue(waitFor(() -> quiz.get().findViewById(R.id.ivSpeech).getVisibility() == View.VISIBLE, 5000));
        // The hint is the English sentence.
        quiz.get().findViewById(R.id.ivHint).performClick();
        assertEquals(quiz.getIntent().getStringExtra("ItemEnSentence"), text(quiz.get(), R.id.tvExplain));
        quiz.get().findViewById(R.id.ivHint).performClick();
        String missed = quiz.getIntent().getStringExtra("ItemWord");
        quiz.get().findViewById(R.id.ivCrow).performClick(); // no answer: wrong
        advance(5000);
        returnToParent(series, quiz);

        // 2: back, then "save record".
        ActivityController<quiz_sentence_activity> second = startChild(series, quiz_sentence_activity.class);
        second.get().findViewById(R.id.ivBack2Main).performClick();
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage(back), dialogMessage(back).contains(missed));
        back.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        returnToParent(series, second);
        assertTrue(waitFor(series::isFinishing, 5000));
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(0, record.getLeftCount());
        assertEquals(1, record.getRightCount());
    }

    @Test
    public void letterGuessingRevealsTheSentenceLetterByLetterAndEndsAfterThreeMisses() {
        Intent intent = pickTest(main, WRONG, R.string.test_method_14, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        Activity series = start(quiz_hdlsentence_activity.class, intent).get();

        // 1: every letter of the sentence pressed: solved.
        ActivityController<char_to_sentence_activity> quiz = startChild(series, char_to_sentence_activity.class);
        String sentence = quiz.getIntent().getStringExtra("ItemEnSentence").replace("_____", quiz.getIntent().getStringExtra("ItemWord"));
        assertEquals(ChineseConverter.convert(main, quiz.getIntent().getStringExtra("ItemChSentence")), text(quiz.get(), R.id.tvQuiz));
        assertFalse(text(quiz.get(), R.id.tvAnswer).matches(".*[a-zA-Z].*")); // all letters hidden
        char first = Character.toLowerCase(firstLetter(sentence));
        press(quiz.get(), first);
        assertTrue(text(quiz.get(), R.id.tvAnswer).indexOf(firstLetter(sentence)) >= 0);
        for (char c : sentence.toLowerCase().toCharArray()) if (c >= 'a' && c <= 'z') press(quiz.get(), c);
        assertEquals(sentence, text(quiz.get(), R.id.tvAnswer));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.test_correct)));
        advance(1600);
        returnToParent(series, quiz);

        // 2: three letters that the sentence lacks lose it.
        quiz = startChild(series, char_to_sentence_activity.class);
        String lost = quiz.getIntent().getStringExtra("ItemWord");
        String other = quiz.getIntent().getStringExtra("ItemEnSentence").replace("_____", lost).toLowerCase();
        int misses = 0;
        for (char c = 'z'; misses < 3; c--) {
            if (other.indexOf(c) < 0) {
                press(quiz.get(), c);
                misses++;
            }
        }
        assertEquals("00:00", text(quiz.get(), R.id.tvwow));
        assertEquals(main.getString(R.string.test_lot_wrong2), ShadowToast.getTextOfLatestToast());
        advance(4100);
        returnToParent(series, quiz);

        // 3 (the last): given up; the summary follows.
        quiz = startChild(series, char_to_sentence_activity.class);
        quiz.get().findViewById(R.id.ivCrow).performClick();
        advance(3600);
        AlertDialog summary = pressNeutral();
        assertTrue(dialogMessage(summary), dialogMessage(summary).contains(lost));
        returnToParent(series, quiz);
        assertTrue(waitFor(series::isFinishing, 5000));
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(3, record.getEndIndex());
        assertEquals(1, record.getLeftCount());
        assertEquals(2, record.getRightCount());
    }

    @Test
    public void letterGuessingWithEveryWordGivenUpEndsWithTheSaddestFace() {
        Intent intent = pickTest(main, WRONG, R.string.test_method_14, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        Activity series = start(quiz_hdlsentence_activity.class, intent).get();
        for (int n = 1; n <= 3; n++) {
            ActivityController<char_to_sentence_activity> quiz = startChild(series, char_to_sentence_activity.class);
            quiz.get().findViewById(R.id.ivCrow).performClick();
            // The sentence is shown, then the next one follows (the summary after the last).
            assertEquals(quiz.getIntent().getStringExtra("ItemEnSentence").replace("_____", quiz.getIntent().getStringExtra("ItemWord")),
                    text(quiz.get(), R.id.tvAnswer));
            advance(4100);
            if (n == 3) assertEquals(R.drawable.sm3, shadowOf(pressNeutral()).getIconId());
            returnToParent(series, quiz);
        }
        WordEntry record = DictionaryManager.getInstance().getHistory().get(historyBefore);
        assertEquals(0, record.getLeftCount());
        assertEquals(3, record.getRightCount());
    }

    @Test
    public void sentenceQuizWithoutNetworkSaysSoAndOpensNothing() {
        Intent intent = pickTest(main, WRONG, R.string.test_method_12, 0);
        int historyBefore = DictionaryManager.getInstance().getHistory().size();
        android.net.ConnectivityManager connectivity = main.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity series = start(quiz_hdlsentence_activity.class, intent).get();
        assertEquals(main.getString(R.string.NetUnconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(series.isFinishing());
        waitFor(() -> false, 1500); // the lookups, had any started, would have opened a quiz by now
        assertEquals(null, shadowOf(series).peekNextStartedActivityForResult());
        assertEquals(historyBefore, DictionaryManager.getInstance().getHistory().size());
    }

    private static char firstLetter(String s) {
        for (char c : s.toCharArray()) if (Character.isLetter(c)) return c;
        throw new AssertionError(s);
    }

    /** Taps the on-screen keyboard's key for this letter. */
    private static void press(char_to_sentence_activity quiz, char letter) {
        android.inputmethodservice.KeyboardView keyboard = quiz.findViewById(R.id.keyboardview);
        for (android.inputmethodservice.Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] == letter) {
                tap(keyboard, key.x + key.width / 2f + keyboard.getPaddingLeft(), key.y + key.height / 2f + keyboard.getPaddingTop());
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no key " + letter);
    }
}
