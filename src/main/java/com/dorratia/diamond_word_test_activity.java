/*
 * Runs one spelling question: the player picks letters from a diamond_draw_word view running on
 * its own thread, while this activity keeps a partly masked copy of the word, letter and error
 * counters, the score display and a chronometer. The view reports back through GameListener.
 * onCharMatched moves letters out of the mask, onWrongTap counts mistakes and builds a one-time
 * dialog on the fifth, and onDelay settles the word, updates StudySession and DictionaryManager,
 * and sets the result before finishing. onCreate must run first because it derives the masked text
 * and starts the view and timer; onStart then fills the widgets from those fields and lays them
 * out for the current orientation. Sound effects and reading aloud are toggled from a popup menu
 * and saved in SharedPreferences.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;

/**
 * Word test screen – the player taps letter diamonds to spell the answer.
 */
public class diamond_word_test_activity extends Activity {

    /** Timer */
    private Chronometer timer = null;

    /**
     * Raw answer word from the ItemName extra; it may hold HTML tags. Display and speech uses pass
     * it through AppUtils.stripHtmlTags, while updateWordScore and addUserItem receive it
     * unstripped.
     */
    private String itemName = null;

    /** Word explanation */
    private String itemInfo = "n.Explain";

    /** Display */
    private String answeredText = "";
    /**
     * Not-yet-spelled part of the word: one underscore per letter with spaces kept. onCharMatched
     * drops its first character on each match, so answeredText + maskedText is what tvAnswer
     * shows.
     */
    private String maskedText = "";
    /**
     * Count of non-space letters left to spell after any first letter shown up front; "ice cream"
     * gives 7, shown in tvWordLength.
     */
    private int wordLength = 0;
    /**
     * Letters matched so far; onDelay also uses it to set the speed-bonus limits at 500 and 1000
     * ms per letter.
     */
    private int correctCount = 0;
    /**
     * Wrong taps on this word. Above 2, onDelay counts the word as failed; above 4, the
     * too-many-wrong dialog is built.
     */
    private int wrongCount = 0;

    /** Review */
    private boolean answerRevealed = false;

    // Draw view
    private diamond_draw_word drawView = null;

    // Display the dialog box when the wrong number of times is exceeded
    private AlertDialog.Builder lotWrongDialog = null;

    // Did the dialog box have been displayed?
    private boolean lotWrongShown = false;

    /** Read vocabulary */
    private boolean readVocab = true;

    /** Play sound effects */
    private boolean soundEffect = true;

    // Audio playback class
    private SoundPool soundPool = null;

    // Sound effect resource id
    private int okSoundId = 0;
    /**
     * Ids returned by SoundPool.load in onCreate; played on a match and on a wrong tap, only while
     * soundEffect is on.
     */
    private int explodeSoundId = 0;

    // Volume
    private float volume = 1.0f;

    /** The last question */
    private boolean isLastQuestion = false;

    /** Total */
    private int totalCount = 0;

    /** Wrong reset */
    private boolean wrongReset = true;

    /*------------------------------------------------------
	var:Speech
	------------------------------------------------------*/
    private TtsSpeaker ttsSpeaker = null;

    /*------------------------------------------------------
	var:Dialog
	------------------------------------------------------*/
    private AlertDialog quitDialog = null;

    /*------------------------------------------------------
	var:Menu
	------------------------------------------------------*/
    private MenuPopup popupMenu = null;

    /**
     * Flips one setting chosen by menu item id: 0 is sound effects and 1 is reading the word
     * aloud, the same ids showMenu adds. It writes the new value under the key onCreate reads
     * back. Any other id changes nothing and returns false.
     */
    private boolean toggleSetting(int actionId) {
        SharedPreferences.Editor editor;
        boolean value;
        String key;
        switch (actionId) {
            case 0:
                soundEffect = !soundEffect;
                editor = AppUtils.getPrefsEditor(this);
                value = soundEffect;
                key = "game_sound_effect";
                break;
            case 1:
                readVocab = !readVocab;
                // Display status switch
                Toast toast = Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT);
                toast.show();

                editor = AppUtils.getPrefsEditor(this);
                value = readVocab;
                key = "game_read_vocab";
                break;
            default:
                return false;
        }
        // apply() writes in the background, so the field just flipped is what the rest of this
        // screen reads.
        editor.putBoolean(key, value);
        editor.apply();
        return true;
    }

    /**
     * Lays out the bars for landscape or for portrait. Any other value leaves the layout
     * unchanged.
     */
    private void applyOrientation(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            ((LinearLayout) this.findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
            this.findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
            ((LinearLayout) this.findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout quizFrame = (LinearLayout) this.findViewById(R.id.tqab_top_frame);
            final View view = this.findViewById(R.id.tqab_answer_frame);
            view.setVisibility(View.VISIBLE);
            // In landscape the quiz frame takes half the screen width, e.g. 540 px on a display
            // 1080 px wide.
            int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
            quizFrame.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2, LinearLayout.LayoutParams.MATCH_PARENT));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                TextView tvQuiz = (TextView) this.findViewById(R.id.tvQuiz);
                // The quiz text is capped at two lines; the listener below checks after layout
                // whether it actually wrapped.
                tvQuiz.setMaxLines(2);
                // Stack the bars vertically if the quiz text wraps in landscape mode
                tvQuiz.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View v,
                                               int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                               int oldRight, int oldBottom) {

                        try {
                            TextView objTV = (TextView) v;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                // The listener removes itself on its first call, so the check runs
                                // once per applyOrientation call rather than on every later layout
                                // pass.
                                objTV.removeOnLayoutChangeListener(this);
                            }
                            // If the quiz text wrapped, the answer bar switches to vertical
                            // stacking with a full-size quiz frame, as in portrait. Any exception
                            // here is caught and leaves the landscape layout as it was.
                            if (objTV.getLineCount() > 1) {
                                ((LinearLayout) diamond_word_test_activity.this.findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
                                ((LinearLayout) diamond_word_test_activity.this.findViewById(R.id.tqab_top_frame)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            ((LinearLayout) this.findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
            // Portrait restores each setting the landscape branch changed: vertical bars,
            // horizontal_hide visible and the quiz frame back to match-parent.
            this.findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
            ((LinearLayout) this.findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) this.findViewById(R.id.tqab_top_frame)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            this.findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fresh MenuPopup on each open and anchors it to the tapped view. While one is still
     * showing, further taps return true without creating another. Item clicks go straight to
     * toggleSetting, and the listener returns its result.
     */
    private boolean showMenu(final View anchor) {
        // If it is already displayed, ignore this event
        if (null != popupMenu && popupMenu.isShowing()) {
            return true;
        }
        popupMenu = new MenuPopup(this, 1);
        // Handle menu item clicks
        popupMenu.setOnItemClickListener((popup, itemId) -> toggleSetting(itemId));
        // Create a menu item
        popupMenu.addItem(0, 0, 0, R.string.game_sound_switch);
        popupMenu.addItem(0, 1, 0, R.string.game_engvoice_switch);
        popupMenu.show(anchor);
        popupMenu.setPosition(4);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        /*
         * 1:Vertical 2:Horizontal
         */
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait are passed on. onStart applies whatever orientation is
        // current at start-up.
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation || Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
            applyOrientation(newConfig.orientation);
        }

    }

    /**
     * Activity create
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView; a window feature cannot be
        // requested after content is added.
        setContentView(R.layout.diamond_word_test);

        // DictionaryManager is initialized before any score call; the listener methods below read
        // and change its score.
        DictionaryManager.getInstance().initialize(this);
        itemInfo = this.getIntent().getStringExtra("ItemInfo");
        itemName = this.getIntent().getStringExtra("ItemName");
        // stripped is the plain-text answer. From here on it loses any first letter shown up
        // front, and it is what the drawing view is asked to spell.
        String stripped = AppUtils.stripHtmlTags(itemName);
        // Long words show their first letter
        int length = 7;
        // Words longer than 7 characters, spaces counted, start with their first letter filled in
        // and removed from what must be spelled. For example, "ice cream" (9) gives answeredText
        // "i" and stripped "ce cream".
        if (length < stripped.length()) {
            answeredText = stripped.substring(0, 1);
            stripped = stripped.substring(1);
        }
        // Builds the mask: each non-space character becomes "_" and counts toward wordLength,
        // while spaces stay in place, so "ce cream" gives "__ _____" and 7. A space at index 0
        // goes into answeredText instead, so it is shown as already answered.
        for (int i = 0; i < stripped.length(); i++) {
            if (' ' != stripped.charAt(i)) {
                maskedText += "_";
                wordLength++;
            } else {
                if (0 == i) {
                    answeredText += ' ';
                } else {
                    maskedText += ' ';
                }
            }
        }
        // ------ Display info

        SharedPreferences prefs = AppUtils.getAppPrefs(this);
        // Without preferences the field defaults stay in place: reading aloud, sound effects and
        // wrongReset all on.
        if (prefs != null) {
            readVocab = prefs.getBoolean("game_read_vocab", true);
            soundEffect = prefs.getBoolean("game_sound_effect", true);
            wrongReset = prefs.getBoolean("m_bWrongReset", true);
        }

        // The engine is handed to SpeechHelper in onResume and shut down in onDestroy.
        ttsSpeaker = SpeechHelper.initEngine(this);

        // ----------------------------------------------------------------------

        final ImageView ivBack2Main = (ImageView) this.findViewById(R.id.ivBack2Main);
        // The result defaults to RESULT_CANCELED. With no recorded wrong words the screen closes
        // at once. Otherwise a dialog lists them, and the isShowing check keeps a second tap from
        // stacking another dialog.
        ivBack2Main.setOnClickListener(view -> {
            setResult(RESULT_CANCELED, null);
            if (StudySession.getInstance().isItemsEmpty()) {
                finish();
            } else {
                if (null == quitDialog || !quitDialog.isShowing()) {
                    // Show the wrong words
                    String msg = this.getString(R.string.incorrect_sum) + ":\n" + StudySession.getInstance().exportItems(true);
                    quitDialog = new AlertDialog.Builder(this).setMessage(msg).setNeutralButton(R.string.quit, (dlg, w) -> {
                        // Quit discards the recorded words and leaves with RESULT_CANCELED.
                        dlg.cancel();
                        StudySession.getInstance().clearItems();
                        finish();
                    }).setNegativeButton(R.string.record_the_page, (dlg, w) -> {
                        dlg.dismiss();
                        // Keeping the words moves the session cursor to its end and replaces the
                        // earlier RESULT_CANCELED with RESULT_OK.
                        StudySession.getInstance().skipCursorToEnd();
                        setResult(RESULT_OK, null);
                        finish();
                    }).create();
                    quitDialog.show();
                }
            }
        });

        // Title
        String testType = this.getIntent().getStringExtra("TestKind");
        ((TextView) this.findViewById(R.id.tvTestTitle)).setText(testType);

        // Menu
        final ImageView menu = (ImageView) this.findViewById(R.id.ivMenu);
        if (null != menu) {
            menu.setVisibility(View.VISIBLE);
            menu.setOnClickListener(view -> showMenu(view));
        }

        // Set the topic index
        TextView tvQuizCount = (TextView) this.findViewById(R.id.tvQuizCount);
        if (null != tvQuizCount) {
            // Display the quiz numbers only if a valid value is passed
            totalCount = this.getIntent().getIntExtra("ItemTotalCount", 1);
            if (0 != totalCount) {
                String indexString = StudySession.getInstance().getCursor() + "/" + totalCount;

                tvQuizCount.setVisibility(View.VISIBLE);
                tvQuizCount.setText(indexString);
                // A cursor equal to the total marks the last question, e.g. 10/10. This makes
                // onDelay show the summary dialog instead of finishing after a delay.
                isLastQuestion = StudySession.getInstance().getCursor() == totalCount;
            } else {
                tvQuizCount.setVisibility(View.GONE);
            }
        }

        // Load the sound effects
        if (null == soundPool) {
            // The pool allows up to 10 simultaneous streams on the music stream, whose volume
            // onStart reads to set the playback level.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            okSoundId = soundPool.load(this.getApplicationContext(), R.raw.wee_ok, 1);
            explodeSoundId = soundPool.load(this.getApplicationContext(), R.raw.explode, 1);
        }
        // Hide the hint button
        this.findViewById(R.id.ivHint).setVisibility(View.GONE);

        // For exam
        this.findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
        // In exam mode the typing frame is hidden and the answer frame shown, so letters come only
        // from the drawing view.
        this.findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);

        // Reveal the word
        this.findViewById(R.id.ivCrow).setOnClickListener(view -> {
            // Revealing shows the whole word and sets answerRevealed. onDelay then counts the word
            // as failed (nSign -1) and names the answer instead of paying a speed bonus.
            TextView tv = (TextView) this.findViewById(R.id.tvAnswer);
            if (null != tv) {
                tv.setText(AppUtils.stripHtmlTags(itemName));
            }
            answerRevealed = true;
            if (null != drawView) {
                drawView.showHints(true);
            }
        });

        // Speech
        this.findViewById(R.id.ivSpeech).setOnClickListener(view -> SpeechHelper.speakText(AppUtils.stripHtmlTags(itemName), true));

        // Word learning bar

        drawView = (diamond_draw_word) this.findViewById(R.id.surfaceView1);
        drawView.setBackgroundColor(Color.TRANSPARENT);
        // The view gets stripped, so a first letter already in answeredText is not asked for
        // again.
        drawView.setText(stripped);
        // Set the game listener
        drawView.setBroadcaseListener(new diamond_draw_word.GameListener() {

            // A hint adds 1 to the session's hintCount and 1 to the dictionary score, then
            // refreshes tvScore.
            @Override
            public void onHintRequested() {
                StudySession.getInstance().hintCount++;
                DictionaryManager.getInstance().addScore(1);
                TextView sc = (TextView) diamond_word_test_activity.this.findViewById(R.id.tvScore);
                sc.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
            }

            // Called for each correctly picked letter; it moves one mask slot into answeredText
            // and adds a point. Trace with "i" and "__ _____": 'c' gives "ic" and "_ _____". Then
            // 'e' gives "ice" and leaves a space at the front of the mask, which is moved across
            // at once, leaving "ice " and "_____".
            @Override
            public void onCharMatched(char matched) {
                // Sound and a 30 ms vibration play only while sound effects are on; a wrong tap
                // vibrates for 80 ms instead.
                if (soundEffect) {
                    soundPool.play(okSoundId, volume, volume, 1, 0, 1f);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                }
                TextView tvAnswer = (TextView) diamond_word_test_activity.this.findViewById(R.id.tvAnswer);

                answeredText = answeredText.concat(String.valueOf(matched));
                String content;
                // Word spelling
                if (1 >= maskedText.length()) {
                    maskedText = "";
                    content = answeredText;
                } else {
                    maskedText = maskedText.substring(1);
                    // When a space is encountered, it is automatically filled and pre-set.
                    if (0 < maskedText.length() && ' ' == maskedText.charAt(0)) {
                        answeredText = answeredText.concat(" ");
                        maskedText = maskedText.substring(1);
                    }
                    content = answeredText + maskedText;
                }
                tvAnswer.setText(content);

                // Correct words
                correctCount++;
                TextView tvCorrect = (TextView) diamond_word_test_activity.this.findViewById(R.id.tvCorrect);
                tvCorrect.setText(String.valueOf(correctCount));
                // Add scores
                DictionaryManager.getInstance().addScore(1);
                TextView sc = (TextView) diamond_word_test_activity.this.findViewById(R.id.tvScore);
                sc.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
            }

            /**
             * @param delay: time delay
             * */
            @Override
            public void onDelay(int delay) {
                // Ends this word; it is called with a delay and also with 1 when the
                // too-many-wrong dialog is confirmed. Reading aloud needs a delay above 1, so
                // onDelay(1) stays silent.
                if (readVocab && (1 < delay)) {// Read the word aloud unless the delay is too short
                    SpeechHelper.speakText(AppUtils.stripHtmlTags(itemName), false);
                }
                // nSign is -1 when the word was revealed or had more than 2 wrong taps, otherwise
                // 1. It goes to updateWordScore and back to the caller as the itemscore extra.
                int nSign = answerRevealed || (2 < wrongCount) ? -1 : 1;

                DictionaryManager.getInstance().updateWordScore(itemName, nSign, wrongReset);

                StudySession objStudy = StudySession.getInstance();
                // A positive nSign increments StudySession.wrongCount and a negative one
                // increments skipCount; the summary below reports both.
                if (0 < nSign) {
                    objStudy.wrongCount++;
                } else {
                    objStudy.skipCount++;
                }

                int itemBonus = 0;
                // timer is null after the too-many-wrong path or an earlier onDelay, so no toast
                // or bonus follows then. Nulling it here also keeps a repeated call from paying a
                // bonus twice.
                if (null != timer) {
                    // Calculate auxiliary points
                    long elapsedTime = SystemClock.elapsedRealtime() - timer.getBase();
                    timer.stop();
                    timer = null;
                    String message = "";
                    if (answerRevealed) {
                        message = getString(R.string.test_unanswer) + "\n" + getString(R.string.test_incor_right) + AppUtils.stripHtmlTags(itemName);
                    } else {// -- Scoring
                        // The speed bonus scales with letters matched. With 6 letters, under 3000
                        // ms earns 5, under 6000 ms earns 2, and slower earns nothing. With no
                        // letters matched both limits are 0, so no bonus.
                        if (elapsedTime < correctCount * 500) {
                            itemBonus = 5;
                        } else if (elapsedTime < correctCount * 1000) {
                            itemBonus = 2;
                        }

                        message = getString(R.string.test_correct);
                        if (0 != itemBonus) {
                            DictionaryManager.getInstance().addScore(itemBonus);
                            message += "\n" + getString(R.string.speedMatch) + itemBonus;
                        }
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    toast.show();
                }

                // Adds this word's net result to the session's hintCount: 6 matches, 1 wrong tap
                // and a bonus of 5 add 10, and the sum can be negative.
                objStudy.hintCount += correctCount - wrongCount + itemBonus;
                TextView sc = (TextView) diamond_word_test_activity.this.findViewById(R.id.tvScore);
                sc.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

                // The summary score is the session's wrongCount minus skipCount plus hintCount.
                int condition = objStudy.wrongCount - objStudy.skipCount + objStudy.hintCount;
                // On the last question, show the summary
                if (isLastQuestion) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(diamond_word_test_activity.this);
                    dialog.setIcon(R.drawable.quiz_item1);
                    dialog.setTitle(R.string.test_finish);
                    // The dialog cannot be cancelled, so OK is the only way out, and it sets
                    // RESULT_OK with the itemscore extra.
                    dialog.setCancelable(false);
                    String message = getString(R.string.match_head) + String.valueOf(totalCount) + getString(R.string.test_title3) + String.valueOf(objStudy.wrongCount)
                            + getString(R.string.test_title4) + String.valueOf(objStudy.skipCount) + getString(R.string.test_title7) + objStudy.hintCount + "\n"
                            + getString(R.string.test_score) + ":" + condition;
                    // Attach the wrong words to the dialog box
                    if (!objStudy.isItemsEmpty()) {
                        message += "\n\n" + getString(R.string.incorrect_sum) + ":\n" + objStudy.exportItems(true);
                    }
                    dialog.setMessage(message);
                    dialog.setNeutralButton(R.string.ok, (dlg, w) -> {
                        dlg.cancel();
                        // Save the score
                        Intent intent = new Intent();
                        intent.putExtra("itemscore", nSign);
                        setResult(RESULT_OK, intent);
                        finish();
                    });
                    dialog.show();
                } else {// Finish after a delay
                    // Other questions finish on their own. The wait is half again as long while
                    // reading aloud, so a delay of 1000 becomes 1500 ms, and onDelay(1) waits 1 ms
                    // either way.
                    Handler preAction = new Handler();
                    preAction.postDelayed(() -> {
                        // Save the score
                        Intent intent = new Intent();
                        intent.putExtra("itemscore", nSign);
                        setResult(RESULT_OK, intent);
                        finish();
                    }, (long) (delay * (readVocab ? 1.5f : 1.0f)));
                }
            }

            // Each wrong tap costs one point. countLimited is an output flag whose first element
            // lets the caller see that the limit was hit. The fifth wrong tap stops the timer,
            // calls showHints(false), records the word in StudySession and builds the dialog, and
            // the null check builds it only once.
            @Override
            public void onWrongTap(boolean[] countLimited) {
                // Scoring
                wrongCount++;
                DictionaryManager.getInstance().addScore(-1);

                if ((4 < wrongCount) && (null == lotWrongDialog)) {
                    countLimited[0] = true;
                    drawView.showHints(false);

                    if (null != timer) {
                        timer.stop();
                    }
                    timer = null;

                    lotWrongDialog = new AlertDialog.Builder(diamond_word_test_activity.this);
                    lotWrongDialog.setIcon(R.drawable.sm5);
                    lotWrongDialog.setTitle(R.string.test_lot_wrong);
                    lotWrongDialog.setCancelable(false);
                    lotWrongDialog.setMessage(getString(R.string.test_incor_right) + AppUtils.stripHtmlTags(itemName));
                    // Record the wrong word
                    StudySession.getInstance().addUserItem(itemName, itemInfo);
                    // Confirming calls onDelay(1), which settles the word as failed because
                    // wrongCount is then above 2.
                    lotWrongDialog.setNeutralButton(R.string.ok, (dlg, w) -> {
                        dlg.cancel();
                        // Finish this word
                        onDelay(1);

                    });
                }
                // Prompt
                diamond_word_test_activity.this.runOnUiThread(() -> {
                    // runOnUiThread runs this block at once when already on the UI thread and
                    // posts it otherwise, so the views change only there.
                    if (soundEffect) {
                        soundPool.play(explodeSoundId, volume, volume, 1, 0, 1f);
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(80);
                    }
                    TextView across = (TextView) diamond_word_test_activity.this.findViewById(R.id.tvAcross);
                    across.setText(String.valueOf(wrongCount));
                    TextView sc = (TextView) diamond_word_test_activity.this.findViewById(R.id.tvScore);
                    sc.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
                    // Display the built dialog
                    if ((null != lotWrongDialog) && !lotWrongShown) {
                        // lotWrongShown shows the dialog once even though lotWrongDialog stays
                        // set; the word is read aloud with it when reading is on.
                        lotWrongShown = true;
                        lotWrongDialog.show();
                        if (readVocab) {
                            SpeechHelper.speakText(AppUtils.stripHtmlTags(itemName), false);
                        }
                    }
                });
            }
        });

        // The drawing view runs on its own thread from here until onDestroy calls stop().
        new Thread(drawView).start();

        // Display the timer

        timer = (Chronometer) this.findViewById(R.id.crChronometer);
        timer.setFormat("%s");
        // The chronometer counts from now; onDelay subtracts this base from elapsedRealtime to
        // time the word.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate started: the drawing view's thread, the sound pool and the speech
        // engine, nulling each field after release.
        if (null != drawView) {
            drawView.stop();
            drawView = null;
        }
        // Release the audio resources
        if (null != soundPool) {
            soundPool.release();
            soundPool = null;
        }

        if (null != ttsSpeaker) {
            ttsSpeaker.shutdown();
            ttsSpeaker = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the on-screen back button's click handler, so the same quit
        // dialog appears, and returning true stops the default finish. callOnClick is used from
        // API 15 up and performClick below that.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            View button = this.findViewById(R.id.ivBack2Main);
            if (null != button) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    button.callOnClick();
                } else {
                    button.performClick();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key, on key up, opens the same popup as the on-screen menu icon by the
        // same click routing.
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            final View button = this.findViewById(R.id.ivMenu);
            if (null != button) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    button.callOnClick();
                } else {
                    button.performClick();
                }
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen's engine with SpeechHelper on every resume.
        SpeechHelper.setEngine(ttsSpeaker);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart refreshes every widget from the fields, so the views match the current state
        // each time the screen becomes visible.
        TextView tvQuiz = (TextView) this.findViewById(R.id.tvQuiz);
        tvQuiz.setText(itemInfo);
        // ScrollingMovementMethod lets the explanation scroll within the two-line limit
        // applyOrientation sets in landscape.
        tvQuiz.setMovementMethod(new ScrollingMovementMethod());
        applyOrientation(this.getResources().getConfiguration().orientation);
        // Calculate the volume
        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Sound effects play at the music stream's current level as a fraction of its maximum,
        // e.g. 7 of 15 gives about 0.47.
        volume = currentVolume / maxVolume;
        // Display the points
        TextView tvScore = (TextView) this.findViewById(R.id.tvScore);
        tvScore.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
        TextView tvIndex = (TextView) this.findViewById(R.id.tvQuizCount);

        // ------Word learning and spelling bar
        TextView display = (TextView) this.findViewById(R.id.tvAnswer);
        display.setText(answeredText + maskedText);
        // View word length
        this.findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
        display = (TextView) this.findViewById(R.id.tvWordLength);
        display.setVisibility(View.VISIBLE);
        // Shows how many letters remain to spell, not counting spaces or a first letter shown up
        // front.
        display.setText(String.valueOf(wordLength));
        // Number of correct words
        ((TextView) this.findViewById(R.id.tvCorrect)).setText(String.valueOf(correctCount));
        // Number of wrong words
        ((TextView) this.findViewById(R.id.tvAcross)).setText(String.valueOf(wrongCount));

        // Passes the quiz count, timer, score, counters, quiz text and word-length views to
        // AppUtils.applyTypefaceToViews in one call.
        AppUtils.applyTypefaceToViews(this, false, tvIndex, timer, tvScore,
                (TextView) this.findViewById(R.id.tvCorrect),
                (TextView) this.findViewById(R.id.tvAcross),
                tvQuiz,
                (TextView) this.findViewById(R.id.tvWordLength));

    }

}/* End of class diamond_word_test_activity*/
