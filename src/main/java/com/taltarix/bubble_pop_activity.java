/*
 * Runs a word-building bubble game: the player selects letter bubbles on a custom board view,
 * submits the word, and a background lookup decides whether it counts. LookupTask checks the
 * loaded dictionary map, then phonetic data, then an optional star dictionary, and hands its
 * result to a callback on the UI thread. The callback updates the round counters and score,
 * animates the board, and ends the round once the found count reaches finishNum; a full board also
 * ends it. Round counters live in the StudySession singleton and the score in DictionaryManager.
 * onCreate loads the saved settings that the menu toggles and saves.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ChoiceDialog;
import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;
import com.valrivel.PhoneticLookup;
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;
import com.dorratia.DictionaryManager;
import com.dorratia.StudySession;
import com.dorratia.R;
import com.dorratia.star_dictionary;
import com.dorrorio.WebDictConfig;
import com.dorrorio.to_web_activity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nlp.tense.DictLookup;

/**
 * Settings fields are read from preferences in onCreate and written back by the menu. Board, timer
 * and dialog fields are set up in onCreate or showResultDialog, and the found, not-found and bonus
 * counts stay on StudySession, so every method here reads the same round state.
 */
public class bubble_pop_activity extends Activity {
    /**
     * LookupTask delivers its result through this from onPostExecute. A null map means no lookup
     * stage accepted the word.
     */
    public static interface ResultCallback {
        public void onResult(Map<String, String> result);
    };


    /**
     * Static, so the two toast helpers share one slot across instances; cancelling the previous
     * toast first makes a new message replace the old one instead of waiting behind it.
     */
    private static Toast lastToast = null;
    /* Toast显示方式之一 1样式 */
    private void showToastRes(int resId, int top, final int gravity) {
        // Same replace-the-last-toast logic as showToast, but takes a string resource.
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        // Vertical offset is applied relative to the gravity: callers use 250 with TOP to drop
        // below the title bar, and -150 with CENTER to sit above the middle.
        lastToast.setGravity(gravity, 0, top);
        lastToast.show();
    }

    /* Toast显示方式之一 1样式 */
    private void showToast(String sMsg, int top, final int gravity) {
        // Cancels any visible toast so rapid hints and errors don't queue up.
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT);
        lastToast.setGravity(gravity, 0, top);
        lastToast.show();
    }

    /**
     * Checks one submitted word off the UI thread. The stages run in order until one sets result:
     * exact key, base-form key, a case-insensitive or wildcard scan, phonetic lookup, then the
     * star dictionary. A hit yields either the dictionary entry's attribute map or a new map
     * holding only ItemName.
     */
    public class LookupTask extends AsyncTask<Void, Void, Void> {
        String word;
        Map<String, String> result;
        ResultCallback callback;

        LookupTask(String word, ResultCallback callback) {
            this.word = word;
            // result stays null unless a stage accepts the word, and the callback scores a null as
            // a wrong word.
            this.result = null;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The base form is looked up only while the tense option is on, and is dropped when it
            // equals the word. That way a word that is already in base form doesn't trigger a
            // second, identical search.
            try {           /* tense */
                String newTense = null;
                if (supportTense) {
                    DictLookup tl;
                    tl = new DictLookup();
                    tl.setWord(word);
                    if (tl.hasBaseForm()) {
                        newTense = tl.getBaseForm();
                        if (null != newTense) {
                            if (newTense.equals(word))
                                newTense = null;
                        }
                    }
                }

                // With no dictionary loaded, the task ends with result still null, so the
                // submission counts as not found.
                Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
                if (null == dict)
                    return null;
                // Taken before the '=' replacement, which swaps one character for one, so the
                // length still matches the pattern.
                int word_len = word.length();
                int pattern_c = 0;
                Pattern pattern;
                // '=' acts as a one-letter wildcard: "c=t" becomes the regex "c.t", and matches()
                // below needs the whole key to fit, so it accepts "cat" or "cot" but not "cats". A
                // pattern that fails to compile leaves pattern null, and then the scan accepts
                // nothing.
                if (word.contains("=")) {
                    pattern_c = 1;
                    word = word.replaceAll("=", ".");
                    try {
                        pattern = Pattern.compile(word);
                    } catch (PatternSyntaxException e) {
                        pattern = null;
                    }
                } else {
                    pattern = null;
                }

                // Set once a scanned key equals the word or its base form, which ends the scan at
                // the first such entry.
                boolean bOptimizer = false;
                // Direct map hits are tried first and only without a wildcard; otherwise every
                // entry is visited until one matches.
                if (pattern_c == 0 && dict.containsKey(word))
                    result = dict.get(word);
                else if (pattern_c == 0 && null != newTense && dict.containsKey(newTense))
                    result = dict.get(newTense);
                else
                    for (Map.Entry<String, Map<String, String>> entry : dict.entrySet()) {
                        // Null keys can't be compared, so they are passed over instead of throwing
                        // inside the scan.
                        String key = entry.getKey();
                        if (null == key)
                            continue;
                        /* skip keys shorter than the typed word */
                        if (word_len > key.length())
                            continue;

                        // Without a wildcard, the lower-cased key is compared to the word as
                        // given, so keys that differ only in case are found here after the direct
                        // hit failed.
                        if (0 == pattern_c) {
                            if (key.toLowerCase(Locale.US).equals(word))
                                bOptimizer = true;
                            else if (null != newTense && key.toLowerCase(Locale.US).equals(newTense))
                                bOptimizer = true;
                            if (bOptimizer) {
                                result = entry.getValue();
                                break;
                            }
                        } else {
                            // In wildcard mode the first key whose lower-cased form fully matches
                            // wins, in the map's iteration order, so two fitting keys may give
                            // either one.
                            if (null != pattern
                                    && pattern.matcher(key.toLowerCase()).matches()) {
                                result = entry.getValue();
                                break;
                            }
                        }
                    }
                // A word missing from the map but known to the phonetic lookup, itself or through
                // its base form, still counts. Callers then get a map with only ItemName, so any
                // other attribute reads as null.
                if (null == result && pattern_c == 0) {
                    if ((null != PhoneticLookup.find(bubble_pop_activity.this, word))
                            || (null != newTense && null != PhoneticLookup.find(bubble_pop_activity.this, newTense))) {
                        result = new HashMap<String, String>(5);
                        result.put("ItemName", word);
                    }
                }
                // Only active when a star dictionary name was saved (see onCreate). It is skipped
                // for wildcard input, as is the phonetic stage.
                if (starDictEnabled && result == null && pattern_c == 0) {
                    if (star_dictionary.hasWord(bubble_pop_activity.this, word)
                            || (newTense != null && star_dictionary.hasWord(bubble_pop_activity.this, newTense))) {
                        result = new HashMap<String, String>(5);
                        result.put("ItemName", word);
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // onPostExecute runs on the UI thread, which lets the callback touch views; an
            // exception thrown by the callback is dropped here.
            super.onPostExecute(res);
            try {
                if (callback != null) {
                    callback.onResult(result);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Its base marks the round start: onCreate, replay and a board-size restart set it, and
     * showResultDialog reads the elapsed time from it. After Quit it is null, and every later use
     * checks for that.
     */
    private Chronometer gameTimer = null;
    private bubble_pop_draw_word drawView = null;

    /**
     * Kept in a field so the onShow listener can fetch the dialog's buttons after it is created.
     */
    private AlertDialog resultDialog = null;

    /**
     * Defaults here match the defaults used when reading preferences in onCreate.
     */
    private boolean supportTense = true;
    private boolean readVocab = true;
    private boolean alphabetOnly = true;
    /**
     * Column count given to drawView.setColumns, and also the cap on how many bubbles drop after a
     * submission.
     */
    private int bubbleSize = 6;
    /**
     * The round ends when the session's item count reaches this; the menu allows 20 to 1000.
     */
    private int finishNum = 50;                 /* 本轮复习单词个数 */

    /**
     * Created in onCreate, registered with SpeechHelper on every resume, and shut down in
     * onDestroy.
     */
    private TtsSpeaker helper = null;
    /**
     * True only when a star dictionary name is stored. It enables the last LookupTask stage and
     * the hint menu's star-dictionary entry.
     */
    private boolean starDictEnabled = false;

    /**
     * Ends a round. It is reached from the lookup callback when the target is met, with hintCount
     * set to finishNum, or from the board's full signal, with hintCount left at 0. It records the
     * round, shows the outcome, and offers quit, used-word list, or replay.
     */
    private void showResultDialog() {
        /* 计算花费时间 */
        int time_cost = 0;
        // Elapsed time is base subtracted from now; for example, a base set 95,000 ms earlier
        // gives time_cost 95000.
        if (gameTimer != null) {
            long elapsedMillis = SystemClock.elapsedRealtime() - gameTimer.getBase();
            time_cost = (int) elapsedMillis; // ms
            // Stopping here freezes the shown time while the dialog is up. The record then stores
            // found plus not-found as the attempt count, each count separately, and the score.
            gameTimer.stop();
        }

        /* Commit staticstics */
        DictionaryManager.getInstance().addRecord(getIntent().getStringExtra("TestKind"), getIntent().getStringExtra("Book"),
                StudySession.getInstance().getStartTime(), time_cost,
                StudySession.getInstance().wrongCount + StudySession.getInstance().skipCount, StudySession.getInstance().wrongCount,
                StudySession.getInstance().skipCount, StudySession.getInstance().wrongCount - StudySession.getInstance().skipCount + StudySession.getInstance().hintCount, /* score */
                null);

        /* Show resulted Dialog */
        String sResMsg;
        // hintCount (the bonus) is set to finishNum just before this dialog when the target is reached, and
        // it is added to the total score. The committed score is correct - wrong + bonus; for
        // example, 50 correct, 4 wrong and bonus 50 give 96. Without a bonus the game-over text is
        // shown.
        if (StudySession.getInstance().hintCount > 0) {
            // The bonus is added to the stored score after the record is committed, so the total
            // shown below includes it.
            DictionaryManager.getInstance().addScore(StudySession.getInstance().hintCount);
            sResMsg = getString(R.string.test_finish) + " " + getString(R.string.subscore)
                    + StudySession.getInstance().hintCount + " ";
        } else {
            sResMsg = getString(R.string.bubble_over_line) + " " + getString(R.string.game_over) + "\n";
        }
        // Both outcomes end with the running total from DictionaryManager.
        sResMsg += getString(R.string.test_title6) + String.valueOf(DictionaryManager.getInstance().getScoreValue());
        // Not cancelable, so the round can only be left through one of the three buttons. Quit
        // returns RESULT_OK to the caller.
        resultDialog = new AlertDialog.Builder(this)
                .setMessage(sResMsg)
                .setCancelable(false)
                .setNeutralButton(R.string.quit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Nulling the timer makes any later timer step in this activity
                                // skip it.
                                gameTimer = null;
                                setResult(RESULT_OK, null);
                                finish();
                            }
                        })
                .setNegativeButton(R.string.already_used, new DialogInterface.OnClickListener() {
                    // Left empty on purpose: the onShow listener below replaces this button's
                    // click handling.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
				/* 占位 */
                    }
                })
                .setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replay keeps the current board size and target and starts a fresh round.
                        // It uses the same sequence as the board-size change in onMenuItem, except
                        // the cursor is rewound only when the word list is used up.
                        dialog.dismiss();

                        // Once the whole word list has been used, it is rewound so a replay
                        // repeats the words.
                        if (StudySession.getInstance().getCursor() >= StudySession.getInstance().getPoolSize()) {
                            StudySession.getInstance().resetCursor(); /* 随机次序重复使用 */
                        }
                        // Counters are cleared before updateStats so the labels show zeros.
                        // hintCount must go back to 0, or a later full board would be reported as
                        // a finished round with a bonus.
                        StudySession.getInstance().clearItems();
                        StudySession.getInstance().wrongCount = 0;
                        StudySession.getInstance().skipCount = 0;
                        StudySession.getInstance().hintCount = 0;
                        // Clearing and then setting the columns rebuilds the board at bubbleSize.
                        drawView.clearBubbles();
                        drawView.setColumns(bubbleSize);
                        updateStats();
                        if (gameTimer != null) {
                            gameTimer.setBase(SystemClock.elapsedRealtime());
                            gameTimer.start();
                        }
                        // The next committed record takes its start time from this replay moment.
                        StudySession.getInstance().setStartTime(System.currentTimeMillis());
                    }
                })
                .create();
        resultDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Setting the listener on the button itself replaces AlertDialog's handler, which
                // would otherwise dismiss the dialog. The used-word list therefore opens on top
                // and the result dialog stays. BUTTON2 is the negative button.
                resultDialog.getButton(AlertDialog.BUTTON2).setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(bubble_pop_activity.this)
                                .setTitle(R.string.already_used)
                                .setMessage(StudySession.getInstance().exportItems(true))
                                .setNeutralButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                .show();
                    }
                });
            }
        });

		/* position dialog at the top */
        Window window = resultDialog.getWindow();
        // Guarded because getWindow may return null; when present, the dialog is pinned to the top
        // so the board stays visible below it.
        if (window != null) {
            window.setGravity(Gravity.TOP);
        }

        resultDialog.show();

        // updateStats ran before the bonus was added, so the score label is refreshed here to
        // include it.
        TextView tvScore = (TextView) findViewById(R.id.tvScore);
        tvScore.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue())); /* 显示分数 */
    }

    /**
     * Suggests a word the current board can form. It scores each candidate by
     * drawView.countMatches, where -1 means it can't be formed, and adds 1 for a 'v' or 'x'. It
     * tries random picks from the session pool first, then from the whole dictionary, and returns
     * the best attribute map or null.
     */
    private Map<String, String> pickHintWord() {
        int max_num = StudySession.getInstance().getPoolSize();
        // pick_n, between 0 and max_num-1, caps how many formable candidates are weighed. With
        // pick_n 0 the loop still weighs one, because the count drops to -1 and breaks after it.
        // With an empty pool the loop doesn't run.
        int pick_n = (int) (Math.random() * max_num);

        int best_k = -1;
        Map<String, String> best_word_attr = null;
        SecureRandom secure_rand = new SecureRandom();
        for (int i = 0; i < max_num; ++i) {
            // Draws with replacement, so an entry can come up twice and others never.
            int k = secure_rand.nextInt(max_num);
            Map<String, String> word_attr = StudySession.getInstance().getPoolEntry(k);
            String word_name = AppUtils.stripHtmlTags(word_attr.get("ItemName"));
            // Words under three letters are skipped, the same minimum the submit button enforces.
            if (word_name.length() < 3)
                continue;
            word_name = word_name.toLowerCase(Locale.US);
            int max_read_c = drawView.countMatches(word_name);
            if (-1 == max_read_c)
                continue;
            if (-1 != word_name.indexOf('v') || -1 != word_name.indexOf('x')) {
                // Example: a word scoring 3 that contains 'x' gets 4 and beats another word
                // scoring 3.
                max_read_c += 1;
            }
            if (max_read_c > best_k) {
                best_k = max_read_c;
                best_word_attr = word_attr;
            }
            pick_n -= 1;
            if (pick_n <= 0)
                break;
            // After each weighed candidate there is also about a one-in-three chance to stop, so
            // the search is short and its pick varies.
            if (Math.random() * 100 > 67) /* skip some words */
                break;
        }

        // The dictionary fallback runs only if no pool word could be formed; without an entry list
        // there is no hint.
        if (-1 == best_k) {
            List<Map.Entry<String, Map<String, String>>> dict = DictionaryManager.getInstance().getEntryList();
            if (null == dict)
                return null;

            SecureRandom random = new SecureRandom();
            int k = dict.size();
            // Runs up to size random draws. Once a candidate is found, each later pass stops with
            // 68 percent chance, so it usually ends soon after its first hit. An empty list skips
            // the loop, leaving null.
            for (int i = 0; i < k; i++) {
                if (-1 != best_k) {
                    if (Math.random() * 100 <= 68)
                        break;
                }

                Map.Entry<String, Map<String, String>> entry = dict.get(random.nextInt(dict.size()));
                if (null != entry) {
                    // Dictionary keys are lower-cased but not HTML-stripped, unlike pool names
                    // above.
                    String word_name = entry.getKey().toLowerCase(Locale.US);
                    if (word_name.length() < 3)
                        continue;
                    int max_read_c = drawView.countMatches(word_name);
                    if (-1 == max_read_c)
                        continue;
                    if (-1 != word_name.indexOf('v') || -1 != word_name.indexOf('x')) {
                        max_read_c += 1;
                    }
                    if (max_read_c > best_k) {
                        best_k = max_read_c;
                        best_word_attr = entry.getValue();
                    }
                }
            }
        }
        // Caller reads ItemName from this map and shows it as the hint.
        return best_word_attr;
    }

    /**
     * Adds the accepted entry to the session's used items. That item count is what the lookup
     * callback compares with finishNum.
     */
    private void loadQuiz(Map<String, String> attr) {
        // Duplicates aren't filtered here, so the same word submitted twice counts twice toward
        // the target.
        StudySession.getInstance().addItem(attr);
        /* display number of answered questions */
        TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
        tvQuizCount.setText(String.valueOf(StudySession.getInstance().getItemCount()) + "/" + finishNum);
    }

    /**
     * Rewrites every stat label from session state. tvCorrect shows wrongCount, which the lookup
     * callback increments for accepted words, and tvAcross shows skipCount, incremented for
     * rejected ones.
     */
    private void updateStats() {
        ((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(StudySession.getInstance().getItemCount()) + "/" + finishNum);
        ((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(StudySession.getInstance().wrongCount));
        ((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(StudySession.getInstance().skipCount));
        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue())); /* 显示分数 */
    }

    /**
     * Kept so showMenu can tell whether a menu is already on screen.
     */
    private MenuPopup popupMenu = null;

    /**
     * Handles the ids added in showMenu; ivQuizCount also calls it with 1. It returns false for an
     * unknown id. The editor is fetched for every id but only the toggles use it.
     */
    private boolean onMenuItem(int id) {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        switch (id) {
            case 1: {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.already_used)
                        .setMessage(StudySession.getInstance().exportItems(true))
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                break;
            }
            case 3: {
                // Each toggle flips its field, shows the new state, and saves it with apply. The
                // tense flag takes effect at the next LookupTask, since doInBackground reads the
                // field.
                supportTense = !supportTense;
                Toast.makeText(getApplication(), supportTense ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                editor.putBoolean("game_support_tense", supportTense);
                editor.apply();
                break;
            }
            case 4: {
                alphabetOnly = !alphabetOnly;
                Toast.makeText(getApplication(), alphabetOnly ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                editor.putBoolean("game_alphabet_only", alphabetOnly);
                editor.apply();
                // Unlike the other toggles, this one must also be pushed to the board view, which
                // keeps its own copy.
                drawView.setAlphabetOnly(alphabetOnly);
                break;
            }
            case 5: {
                // Read in the lookup callback to decide whether an accepted word is spoken.
                readVocab = !readVocab;
                Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                editor.putBoolean("game_read_vocab", readVocab);
                editor.apply();
                break;
            }
            case 6: {
                // Board size 5 to 10. A change restarts the round from the start of the word list and
                // cleared counters, and is saved.
                AppUtils.showRangePicker(this, 5, 10, bubbleSize,
                        null,
                        nProgress -> {
                            bubbleSize = nProgress;
                            /* restart game */
                            StudySession.getInstance().resetCursor(); /* 随机次序重复使用 */
                            // A new size starts a new round: cursor, used items and all three
                            // counters are cleared before the board is rebuilt, so no word or
                            // count from the old grid carries over.
                            StudySession.getInstance().clearItems();
                            StudySession.getInstance().wrongCount = 0;
                            StudySession.getInstance().skipCount = 0;
                            StudySession.getInstance().hintCount = 0;
                            drawView.clearBubbles();
                            drawView.setColumns(bubbleSize);
                            updateStats();
                            if (gameTimer != null) {
                                gameTimer.setBase(SystemClock.elapsedRealtime());
                                gameTimer.start();
                            }
                            StudySession.getInstance().setStartTime(System.currentTimeMillis());
                            // The size is saved only after the restart, so onCreate next time
                            // builds this board size.
                            SharedPreferences.Editor prefEditor = AppUtils.getPrefsEditor(bubble_pop_activity.this);
                            prefEditor.putInt("game_word_bubble_pop_size", bubbleSize);
                            prefEditor.apply();
                        });
                break;
            }
            case 2: {
                // Changing the target doesn't restart the round. If it drops below the current
                // count, for example to 20 with 30 found, the next accepted word ends the round
                // because 31 is at least 20.
                AppUtils.showRangePicker(this, 20, 1000, finishNum,
                        null,
                        nProgress -> {
                            finishNum = nProgress;
                            updateStats();
                            SharedPreferences.Editor prefEditor = AppUtils.getPrefsEditor(bubble_pop_activity.this);
                            prefEditor.putInt("bubble_pop_finish_num", finishNum);
                            prefEditor.apply();
                        });
                break;
            }
            case 7: {
                String sInfo = getString(R.string.bubble_pop_info);
                // For a device locale whose country code is CHN, the readme text is run through
                // ChineseConverter before it is shown.
                if (Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN")) {
                    ChineseConverter converter = ChineseConverter.create(this);
                    sInfo = converter.convert(sInfo, false);
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.readme)
                        .setMessage(sInfo)
                        .setNeutralButton(R.string.quit,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Switches the title-bar controls between a row in landscape and a column in portrait, hiding
     * or showing horizontal_hide to match. Any other orientation value leaves the layout as it is.
     */
    private void applyOrientation(int newOrientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == newOrientation) {
            LinearLayout aiLinearLayout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            aiLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            View hideView = findViewById(R.id.horizontal_hide);
            hideView.setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == newOrientation) {
            LinearLayout aiLinearLayout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            aiLinearLayout.setOrientation(LinearLayout.VERTICAL);

            View hideView = findViewById(R.id.horizontal_hide);
            hideView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns without rebuilding while the menu is still open; otherwise it builds the menu anew
     * each time so the on/off labels show the current settings. The item ids here are the cases in
     * onMenuItem.
     */
    private boolean showMenu(View anchorView) {
        if (null != popupMenu && popupMenu.isShowing())
            return true;

        popupMenu = new MenuPopup(this, 1);
        // Clicks route to onMenuItem, whose return value reports whether the id was handled.
        popupMenu.setOnItemClickListener((popup, nMenuID) -> onMenuItem(nMenuID));
        popupMenu.addItem(0, 1, 0, getString(R.string.already_used));
        popupMenu.addItem(0, 2, 0, getString(R.string.bubble_finish_number));
        popupMenu.addItem(0, 3, 0, getString(R.string.compete_tense) + ":" + getString(supportTense ? R.string.on : R.string.off));
        popupMenu.addItem(0, 4, 0, getString(R.string.computer_alphabet)
                + ":" + getString(alphabetOnly ? R.string.on : R.string.off));
        popupMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch)
                + ":" + getString(readVocab ? R.string.on : R.string.off));
        popupMenu.addItem(1, 6, 0, R.string.testingTurnUser);
        popupMenu.addItem(2, 7, 0, R.string.readme);
        popupMenu.show(anchorView); /* 显示菜单 */
        popupMenu.setPosition(4); /* 显示类型 */
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape and portrait are passed on to applyOrientation.
        super.onConfigurationChanged(newConfig);

        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation ||
                Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
            applyOrientation(newConfig.orientation);
        }
    }

    /**
     * Setup runs in order: layout, dictionary init, saved settings, session start. If the session
     * pool is empty it finishes before the speech engine, listeners, board or timer exist, which
     * the null checks in onDestroy allow for.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.bubble_pop_test);

        /* 初始化游戏数据 */
        DictionaryManager.getInstance().initialize(this);

        SharedPreferences pref = AppUtils.getAppPrefs(bubble_pop_activity.this);
        int nLearningAtleast = 2;
        if (null != pref) {
            alphabetOnly = pref.getBoolean("game_alphabet_only", true);
            supportTense = pref.getBoolean("game_support_tense", true);
            readVocab = pref.getBoolean("game_read_vocab", true);
            bubbleSize = pref.getInt("game_word_bubble_pop_size", 6);
            finishNum = pref.getInt("bubble_pop_finish_num", 50);
            // Read with the other settings and handed to beginSession below.
            nLearningAtleast = pref.getInt("m_nLearningAtleast", 2);
            String dictName = pref.getString("m_dictName", null);
            if (null != dictName) {
                // The star dictionary's search table is built with the saved name, and the flag
                // enables that stage and its hint entry.
                star_dictionary.buildSearchTableAsync(dictName, null);
                starDictEnabled = true;
            }
        }

        /* 设置每个单词规定复习遍数 */
        StudySession.getInstance().beginSession(nLearningAtleast);
        // With nothing to study the activity closes at once.
        if (StudySession.getInstance().isPoolEmpty()) {
            finish();
            return;
        }

        this.helper = SpeechHelper.initEngine(this);

        /* Return to caller if press back */
        ImageView ivBack2Main = (ImageView) findViewById(R.id.ivBack2Main);
        ivBack2Main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon finishes with RESULT_CANCELED but, unlike the Back key, leaves the
                // session pool and items in place.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
        TextView tvTestTitle = (TextView) findViewById(R.id.tvTestTitle);
        tvTestTitle.setText(getIntent().getStringExtra("TestKind"));

        /* Bind Memu with activity */
        ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
        if (null != ivMenu) {
            ivMenu.setVisibility(View.VISIBLE);
            ivMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v);
                }
            });
        }

        // Hides ivCrow for this game.
        findViewById(R.id.ivCrow).setVisibility(View.GONE);

        /* Help to search meaning of word */
        ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
        ivHint.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View anchorView) {
                // Choices are rebuilt on each tap: web dictionary only with a network, star
                // dictionary only when enabled.
                ChoiceDialog popupMenu = new ChoiceDialog(bubble_pop_activity.this, 0);
                popupMenu.addItem(1, R.string.testingHintText2);
                if (AppUtils.isNetworkAvailable(bubble_pop_activity.this)) {
                    popupMenu.addItem(2, R.string.dictionary);
                }
                if (starDictEnabled) {
                    popupMenu.addItem(3, R.string.star_dict);
                }
                popupMenu.setOnItemClickListener((dialog, nMenuID) -> {
                    switch (nMenuID) {
                        case 1: {
                            Map<String, String> hint_word = pickHintWord();
                            // A found hint is shown as a toast and also put into tvQuizCount
                            // instead of the count. Tapping that label, or the next stats refresh,
                            // puts the count back.
                            if (null != hint_word) {
                                String word_text = AppUtils.stripHtmlTags(hint_word.get("ItemName")).toLowerCase(Locale.US);
                                showToast(String.format(getString(R.string.hint_word_message), word_text),
                                        250, Gravity.TOP);
                                /* Update quiz text */
                                TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
                                tvQuizCount.setText(word_text);
                                break;
                            }
                            showToastRes(R.string.no_data, 250, Gravity.TOP);
                            break;
                        }
                        case 2:
                        case 3: {
                            // Both dictionaries search the current selection, so an empty
                            // selection only shows a prompt.
                            String words = drawView.getText();
                            if (null == words || words.length() <= 0) {
                                showToastRes(R.string.search_hint3, 250,
                                        Gravity.TOP);
                                break;
                            }

                            if (nMenuID == 2) {
                                SharedPreferences pref = AppUtils.getAppPrefs(bubble_pop_activity.this);
                                // On the first web lookup from this game, the web dictionary
                                // choice is set to GAME_DICT_INDEX once, then the flag is cleared
                                // so a later user choice is kept.
                                if (pref.getBoolean("first_time_run_word_bubble_pop", true)) {
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putInt("m_nWebDictSelect", WebDictConfig.GAME_DICT_INDEX);
                                    editor.putBoolean("first_time_run_word_bubble_pop", false);
                                    editor.apply();
                                }
                            }

                            final Intent intent = new Intent(bubble_pop_activity.this,
                                    nMenuID == 2 ? to_web_activity.class : star_dictionary.class);
                            Bundle bundle = new Bundle();
                            // The '=' wildcards are sent to the dictionary screens as '?'.
                            bundle.putString("searchkey", words.replaceAll("=", "?"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        }
                        default:
                            break;
                    }
                });
                popupMenu.show(anchorView); /* 显示菜单 */
            }
        });

        ImageView ivQuizCount = (ImageView) findViewById(R.id.ivQuizCount);
        ivQuizCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMenuItem(1);
            }
        });
        // Enabled and clickable so a tap restores the count after a hint has replaced it.
        TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
        tvQuizCount.setEnabled(true);
        tvQuizCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tvQuizCount = (TextView) v;
                tvQuizCount.setText(String.valueOf(StudySession.getInstance().getItemCount()) + "/" + finishNum);
            }
        });

        Button btnNextQuiz = (Button) findViewById(R.id.btnNextQuiz);
        btnNextQuiz.setText(R.string.ok);
        btnNextQuiz.setCompoundDrawablesWithIntrinsicBounds(2131165344, 0, 0, 0);

        // Stays hidden until the board reports a selection through onSelectionChanged.
        btnNextQuiz.setVisibility(View.INVISIBLE);
        btnNextQuiz.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                String words = drawView.getText();
                // Selections shorter than three letters are refused before any lookup starts.
                if (words.length() < 3) {
                    showToastRes(R.string.three_char_at_least, 250,
                            Gravity.TOP);
                    return;
                }

                // While the lookup runs, the button is hidden, dragging is locked and progress is
                // shown, so the selection can't change under the pending result; the callback
                // unlocks it.
                drawView.spreadPlaced();
                v.setVisibility(View.INVISIBLE);
                drawView.setDragLocked(true);
                findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);

                new LookupTask(words, new ResultCallback() {
                    @Override
                    public void onResult(Map<String, String> result) {
                        try {
                            findViewById(R.id.marker_progress).setVisibility(View.GONE);
                            drawView.setDragLocked(false);

                            boolean needShake = false;
                            // An accepted word is spoken if enabled, then recorded, counted in
                            // wrongCount and given word score 1, and its bubbles are popped from
                            // the board.
                            if (null != result) {
                                String word_name = AppUtils.stripHtmlTags(result.get("ItemName"));
                                if (readVocab)
                                    SpeechHelper.speakText(word_name, false);

                                loadQuiz(result);
                                StudySession.getInstance().wrongCount++;

                                drawView.showEffectAtCenter(1);
                                DictionaryManager.getInstance().updateWordScore(word_name, 1, false); /* 单词拼写正确 */
                                drawView.popPlaced();

                                // Returns before scheduling the refill, so no bubbles drop once
                                // the result dialog is open.
                                if (finishNum <= StudySession.getInstance().getItemCount()) {
                                    updateStats();
                                    StudySession.getInstance().hintCount = finishNum;
                                    /* Show dialog */
                                    showResultDialog();
                                    return;
                                }

                                // Every tenth accepted word (10, 20, 30 and so on) sets the flag
                                // that is passed to refill.
                                if (StudySession.getInstance().wrongCount % 10 == 0) {
                                    needShake = true;
                                }
                            } else {
                                // A rejected word raises skipCount, costs one point, and its
                                // bubbles go back to where they came from.
                                StudySession.getInstance().skipCount++;
                                drawView.showEffectAtCenter(-1);
                                DictionaryManager.getInstance().addScore(-1); /* 单词拼写错误 */
                                showToastRes(R.string.dictionary_unfound_word, -150,
                                        Gravity.CENTER);
                                drawView.returnPlaced();
                            }
                            updateStats();

                            // A final copy, because the delayed Runnable can only capture final
                            // locals.
                            final boolean showHint = needShake;
                            // Two seconds later, wrongCount (the correct count) * bubbleSize / 100 bubbles drop,
                            // capped at bubbleSize. With size 6: none below 17 correct, 1 from 17,
                            // 2 from 34.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    int n_shake = StudySession.getInstance().wrongCount * bubbleSize / 100;
                                    // The cap only applies past 100 accepted words: with size 6,
                                    // 100 gives 6, and 150 gives 9, cut to 6.
                                    if (n_shake > bubbleSize)
                                        n_shake = bubbleSize;
                                    // drawView is nulled in onDestroy, so this guards a refill
                                    // that fires after the screen closed during the two-second
                                    // delay.
                                    if (drawView != null) {
                                        drawView.refill(n_shake, showHint);
                                    }
                                }
                            }, 2000L);
                        } catch (Exception e) {
                        }
                    }
                }).execute();
            }
        });
        /* Draw area */
        drawView = (bubble_pop_draw_word) findViewById(R.id.surfaceView1);
        // Colour 0 is fully transparent, so the layout background shows through.
        drawView.setBackgroundColor(0);
        drawView.setAlphabetOnly(alphabetOnly);
        drawView.setColumns(bubbleSize);
        // Full board ends the round with no bonus; selection changes show or hide the submit
        // button.
        drawView.setBroadcaseListener(new bubble_pop_draw_word.BroadcastListener() {
            @Override
            public void onBoardFull() {
                /* 报告最终得分 */
                showResultDialog();
            }

            @Override
            public void onSelectionChanged(boolean selected) {
                Button btnNextQuiz = (Button) findViewById(R.id.btnNextQuiz);
                btnNextQuiz.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }
        });

        gameTimer = (Chronometer) findViewById(R.id.crChronometer);
        // The "%s" format shows only the elapsed time with no extra text.
        gameTimer.setFormat("%s");
        gameTimer.setBase(SystemClock.elapsedRealtime()); /* 开始计时 */
        gameTimer.start();
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate set up: the dictionary first, then the board and speech engine,
        // each nulled so late callbacks see they are gone.
        DictionaryManager.getInstance().release();

        if (drawView != null) {
            drawView.release();
            drawView = null;
        }
        if (helper != null) {
            helper.shutdown();
            helper = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the session pool and the used items before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike the back icon, the Back key also empties the session pool and the used items
            // before returning RESULT_CANCELED.
            StudySession.getInstance().clearPool();
            StudySession.getInstance().clearItems();
            setResult(RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Hardware Menu opens the same popup by clicking ivMenu: callOnClick on API 15 and up,
        // performClick before that. The key is consumed even when the view is absent.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View v = findViewById(R.id.ivMenu);
            if (null != v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    v.callOnClick();
                else
                    v.performClick();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers this activity's engine whenever it comes to the front again, for example
        // after the dictionary screens started from the hint menu.
        SpeechHelper.setEngine(helper);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the current orientation and refreshes the labels each time the screen starts,
        // then sets the typeface on the title, stat labels and timer.
        applyOrientation(getResources().getConfiguration().orientation);
        updateStats();
        AppUtils.applyTypefaceToIds(this, false, new int[]{R.id.tvTestTitle,
                R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
        AppUtils.applyTypefaceToViews(this, false, gameTimer
        );
    }
}
