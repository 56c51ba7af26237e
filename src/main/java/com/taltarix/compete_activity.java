/*
 * Runs a word-claiming game on a letter grid drawn by compete_draw_word, where the user takes
 * turns against either a computer player or a Bluetooth peer. The user's selection is checked by
 * DictionaryLookupTask. An accepted word is stored in usedWords and the StudySession item list,
 * and its cells are settled to the user. The turn then passes to the computer (startComputerTurn,
 * pickComputerWord, playComputerWord) or is sent to the peer as an 'E' message. Peer messages
 * arrive in bluetoothListener.onMessage and are dispatched on their first character. The
 * StudySession counters (wrongCount for accepted words, skipCount for rejected ones, hintCount for
 * the win bonus) are reset together with usedWords at each new round, and onCompleted reads them
 * when it writes the game record.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.dorratia.DictionaryManager;
import com.dorratia.star_dictionary;
import com.dorrorio.WebDictConfig;
import com.dorrorio.to_web_activity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class compete_activity extends Activity {
    /**
     * Static so that every toast this activity shows first cancels the one still on screen, and
     * messages replace each other instead of queueing.
     */
    private static Toast toast;

    /**
     * Lower-case words played this round by both sides. The list is only created near the end of
     * onCreate, so every method that reads it needs onCreate to have got that far.
     */
    private List<String> usedWords = null;
    private Chronometer gameTimer = null;
    private compete_draw_word drawView = null;
    private AlertDialog resultDialog;

    /**
     * Read from preferences in onCreate and written back by runMenuOption. supportTense is passed
     * to the lookup as its spelling-correction switch, and readVocab decides whether played words
     * are spoken.
     */
    private boolean supportTense = true;
    private boolean readVocab = true;
    private boolean alphabetOnly = true;
    /**
     * Board size. The menu offers 4, 5 and 6, and the Bluetooth start message accepts only these.
     */
    private int wordCompeteSize = 5;
    /**
     * Index into the game_time_level array: 0 picks the easiest placeable word, 1 and 2 the
     * hardest, and 2 also drops the dictionary level filter.
     */
    private int computerDegree = 1;
    private TtsSpeaker ttsSpeaker = null;
    /**
     * Set when a dictionary name is stored in preferences; this adds the dictionary choice to the
     * hint dialog and turns on starred search in the lookup.
     */
    private boolean hasStarDictionary = false;
    /**
     * Set when the peer sends its play-again message and cleared when a round completes. It
     * decides whether our own play-again starts the round at once or waits for the peer.
     */
    private boolean opponentReady = false;
    private AlertDialog waitDialog = null;

    /**
     * Shared between startComputerTurn's delayed runnable and playComputerWord. computerWord holds
     * the picked word until it is played, and computerWordHit records whether checkWord accepted
     * it.
     */
    private boolean computerTurnReady = false;
    private boolean computerWordHit = false;
    private Map<String, String> computerWord = null;
    private MenuPopup actionMenu = null;

    /**
     * Finds the first used word that equals tag or that starts with it, and returns its index, or
     * -1 if there is none. Example: with "cats" used, "cat" returns its index because it is a
     * prefix, while "catsup" is longer and returns -1. The comparison is case-sensitive, so
     * callers pass lower-case text.
     */
    private int indexOfWord(String tag){
        for(int i=0;i<usedWords.size();i++){
            String theWord = usedWords.get(i);
            if(tag.length()==theWord.length()){
                if(theWord.equals(tag))return i;
            }else if(tag.length()<theWord.length()){
                if(theWord.startsWith(tag))return i;
            }
        }
        return -1;
    }

    /**
     * Picks a word for the computer, or for the hint when apply is false, in two phases. First it
     * draws random entries from the study pool. If none of them can be placed, it draws random
     * dictionary entries instead. A true checkWord result ends the search at once and sets
     * isMove[0]. Otherwise scoreWord gives a depth, or -1 when the word cannot be used. Returns
     * the chosen entry's map, or null when nothing fits.
     */
    private Map<String, String> pickComputerWord(boolean apply, boolean[] isMove){
       int wordCount = StudySession.getInstance().getPoolSize();

       // AI max test word size
        int wordMaxLength = (int)((Math.random()*(computerDegree==0?(wordCount/10):wordCount)));
        // Matches ASCII letters only. Words that fail are skipped under alphabetOnly, and
        // otherwise cost one extra depth.
        Pattern p = Pattern.compile("^[a-zA-Z]*$");
        Map<String, String> theWord = null;
        SecureRandom random = new SecureRandom();
        // -1 means no candidate has been chosen yet. The second phase runs only if it is still -1
        // after the first.
        int iTargetDepth = -1;
        // Draws are random with replacement, so some entries may be tried twice and others never
        // in the wordCount draws.
        for (int i = 0; i < (wordCount); i++) {
            int pick = random.nextInt(wordCount);
            HashMap<String, String> w = StudySession.getInstance().getPoolEntry(pick);
            String  str = w.get("ItemName");
            str = AppUtils.stripHtmlTags(str);
            // Words shorter than three letters are skipped, which is the same minimum the OK
            // button enforces for the user.
            if(str.length() < 3)
                continue;
            str = str.toLowerCase(Locale.US);
            // Skips words that were already played and words that are a prefix of a played word,
            // the same rule recordWord and the OK button apply.
            if(-1==indexOfWord(str)) {
                int depth=0;
                if(!p.matcher(str).matches()){
                    if(alphabetOnly)continue;
                    depth++;    // non-alphabet words cost more
                }

                // Setting iTargetDepth to the word's length only marks that a word was found, so
                // the second phase is skipped.
                if(drawView.checkWord(str, apply)) {   // highest max point
                    iTargetDepth = str.length();
                    if(isMove != null) isMove[0] = true;
                    theWord = w;
                    break;
                }
                int tempDepth = drawView.scoreWord(str, apply);;
                // Words that scoreWord rejects are left out before the budget is decremented, so
                // only scored words count against wordMaxLength.
                if(-1 ==  tempDepth )continue;
                if(depth > 0)tempDepth++;
                //Take 'x', 'v' is difficult for computer
                if(0<computerDegree){
                    if(-1!= str.indexOf('v') || -1!= str.indexOf('x'))tempDepth++;
                }
                //Min depth word first for junior, and max for senior
                if(0==computerDegree?(iTargetDepth == -1 || tempDepth<iTargetDepth):(tempDepth>iTargetDepth)){
                    iTargetDepth = tempDepth;
                    theWord = w;
                }
                // Degree 1 also stops after each scored word with roughly a one-in-three chance
                // (random above 67 out of 100), so it searches less of the pool than degree 2.
                if(--wordMaxLength<=0 || (1==computerDegree && (Math.random() * 100)>67)) {    // only check max wordMaxLength words only
                    break;
                }
            }
        }
        // Second phase: no pool word could be placed, so random dictionary entries are tried with
        // the same scoring rules.
        if(iTargetDepth == -1) {   // random out of puzzle
            List<Map.Entry<String, Map<String, String>>> theRandomWords = DictionaryManager.getInstance().getEntryList();
            if(theRandomWords == null) return null;
            random = new SecureRandom();
            int maxRandCount = theRandomWords.size();
            int i = 0;
            // Runs at most once per entry in the list. After a word is found it continues only
            // while random*100 exceeds 90-22*degree, which is about 10% at degree 0, 32% at degree
            // 1 and 54% at degree 2, so higher degrees compare more candidates.
            while (i < maxRandCount && ((iTargetDepth == -1) || (Math.random() * 100> (90-computerDegree*22)))) {
                wordCount = theRandomWords.size();
                Map.Entry<String, Map<String, String>> tr = theRandomWords.get(random.nextInt(wordCount));
                if(tr != null) {
                    Map<String, String> recordItem = tr.getValue();
                    boolean goodLevel = true;
                    // Degree 2 accepts every entry. Lower degrees accept only entries whose "Hd"
                    // value starts with one of the listed characters, and reject entries without
                    // "Hd".
                    if(computerDegree!=2){
                        goodLevel = false;
                        if(recordItem.containsKey("Hd")){
                            char ch = recordItem.get("Hd").charAt(0);
                            if(computerDegree==0){
                                if(ch=='#'||ch=='&'||ch=='%'){
                                    goodLevel = true;
                                }
                            }else{
                                if(ch=='1'||  ch=='2' ||  ch=='3'||  ch=='4' ||  ch=='%' ||  ch=='*' ){
                                    goodLevel = true;
                                }
                            }
                        }
                    }
                    if(goodLevel) {
                        String str = tr.getKey().toLowerCase(Locale.US);
                        if (str.length() >= 3 && -1 == indexOfWord(str)) {
                            int depth = 0;
                            if (!p.matcher(str).matches()) {
                                // i is advanced here as well, because continue skips the increment
                                // at the bottom and the loop must still stop after maxRandCount
                                // draws.
                                if (alphabetOnly) { i++; continue; }   // counts as a draw
                                depth++;
                            }
                            if (drawView.checkWord(str,apply)) {
                                theWord = recordItem;    // highest max count
                                if(isMove != null) isMove[0] = true;
                                break;
                            }
                            int tempDepth = drawView.scoreWord(str,apply);
                            if (-1 != tempDepth) {
                                if (depth > 0) tempDepth++;
                                //Take 'x', 'v' is difficult for computer
                                if (0 < computerDegree) {
                                    if (-1 != str.indexOf('v') || -1 != str.indexOf('x')) tempDepth++;
                                }
                                if (0 == computerDegree ? (iTargetDepth == -1 || tempDepth < iTargetDepth) : (tempDepth > iTargetDepth)) {
                                    iTargetDepth = tempDepth;
                                    theWord = recordItem;
                                }
                            }
                        }
                    }
                }
                // Every draw counts, including null and filtered entries, which keeps the loop
                // bounded by the list size.
                i++;
            }
        }
        // Either a pool entry or a dictionary record map. Both carry the word under "ItemName"
        // when they come from the pool; a dictionary record is used as returned.
        return theWord;
    }

    /**
     * Bluetooth side of the game. getMessageFor builds outgoing messages, and onMessage dispatches
     * incoming ones on their first character, so longer strings such as "Leave", "Finish" and
     * "OppositePlayAgain" are read only by their first letter.
     */
    private BluetoothGameManager.GameListener bluetoothListener = new BluetoothGameManager.GameListener() {

        @Override
        public String getMessageFor(int what) {
            String cmd = null;
            switch (what) {
                case 1:  // Is that your turn
                    cmd = (drawView.isInputEnabled()) ? "T" : "F";
                    break;
                case 2:// Play again
                    // The same round reset as the menu and play-again paths. The board itself is
                    // not reloaded here; its current puzzle text is sent instead.
                    StudySession.getInstance().clearItems();
                    usedWords.clear();
                    StudySession.getInstance().wrongCount = 0;
                    StudySession.getInstance().skipCount = 0;
                    StudySession.getInstance().hintCount = 0;
                    String puzzle = drawView.getWords();
                    // Posted to the UI thread so the score views are updated there whatever thread
                    // builds the message.
                    compete_activity.this.runOnUiThread(()->refreshScore());

                    if (null != gameTimer) {
                        gameTimer.setBase(SystemClock.elapsedRealtime());
                        gameTimer.start();
                    }
                    // The side that builds the start message takes the first turn.
                    drawView.setInputEnabled(true);
                    // Adding the code of '0' turns the size into one digit: size 5 gives "S5"
                    // followed by the puzzle text, which the 'S' case decodes.
                    cmd = "S" + ((char) (wordCompeteSize + 0x30)) + puzzle;
                    break;
                case 3:  // Say Select Word
                {
                    cmd = "#" + drawView.getInputAu();
                }break;
                case 4:  // AI take over, that could be from off line play
                {
                    // Only acts when it is not the user's turn: the peer's half-made selection is
                    // cleared and the computer plays in its place.
                    if(!drawView.isInputEnabled()){
                        drawView.selectDigits("");
                        startComputerTurn();
                    }
                    break;
                }
            }
            return cmd;
        };

        @Override
        public void onMessage(String inputMsg){
            // Empty or null messages are ignored so that charAt(0) is safe.
            if (inputMsg == null || inputMsg.isEmpty()) return;
            char cmd = inputMsg.charAt(0);
            switch (cmd) {
                case 'S':  // Start new game
                {
                    if (inputMsg.length() < 2) break;
                    // Example: "S6xyz..." gives size 6 and puzzle text "xyz...". Out-of-range
                    // digits drop the whole message.
                    int size = inputMsg.charAt(1) - 0x30;
                    if (size < 4 || size > 6) break;   // board sizes offered by the menu
                    // The board is rebuilt only when the size differs. setAnswer then loads the
                    // sender's puzzle so both boards match.
                    if(size!=wordCompeteSize){
                        wordCompeteSize = size;
                        drawView.clearBoard();
                        drawView.loadPuzzle(size);
                    }
                    StudySession.getInstance().clearItems();
                    usedWords.clear();
                    StudySession.getInstance().wrongCount = 0;
                    StudySession.getInstance().skipCount = 0;
                    StudySession.getInstance().hintCount = 0;
                    drawView.setAnswer(inputMsg.substring(2));
                    // Closing the wait dialog here ends the wait shown after our own play-again
                    // request.
                    compete_activity.this.runOnUiThread(()->{
                        refreshScore();
                        BluetoothGameManager.clearFirstTurnStatic();
                        if (waitDialog != null) {
                            waitDialog.cancel();
                            waitDialog = null;
                        }
                    });

                    if (null != gameTimer) {
                        gameTimer.setBase(SystemClock.elapsedRealtime());
                        gameTimer.start();
                    }
                }
                break;
                case 'O':  // Opponent wants to play again
                {
                    // Only recorded here. The play-again button reads it to decide whether to
                    // start the round.
                    opponentReady = true;
                }break;
                case 'E':  // Opponent's word
                {
                    try {
                        if(drawView != null) {
                            // The opponent's word is the selection already drawn on this board by
                            // earlier '#' messages. It is settled to the computer owner, which
                            // stands for the opponent in both modes.
                            String word = drawView.getText();
                            if(readVocab) SpeechHelper.speakTextNoWeb(word, false);
                            drawView.settleSelection(CompeteCell.Owner.eComputer);
                            Map<String, String> info = new HashMap<String, String>();
                            info.put("ItemName", word);
                            String wordInfo = inputMsg.substring(1);
                            // Text after the 'E' is the peer's item info; when present it is
                            // stored with a "USER" flag so the exported item list can show it.
                            if(wordInfo.length()>0){
                                info.put("ItemInfo", wordInfo);
                                info.put("USER", "1");
                            }
                            recordWord(word, info);
                            // The user's turn begins once the opponent's word is settled.
                            compete_activity.this.runOnUiThread(()->{
                                if(drawView != null) drawView.setInputEnabled(true);
                                refreshScore();
                            });
                        }
                    } catch (Exception e) {

                    }
                }
                break;
                case '#':  // Toggle word selection
                {
                    // lastIndexOf is used so that only the text after the final '#' is passed as
                    // the selection.
                    int pos = inputMsg.lastIndexOf('#');
                    if(pos != -1){
                        drawView.selectDigits(inputMsg.substring(pos+1));
                    }
                }
                break;
                case 'M':  // Show Message
                {
                    compete_activity.this.runOnUiThread(()-> compete_activity.this.showToast(inputMsg.substring(1), 300, Gravity.TOP));
                }
                break;
                case 'L':  // Ask "did you want computer handle the leave case?"
                {
                    // The connection is destroyed before asking. The computer option reuses
                    // request 4, and the quit option sends "Finish" back through onMessage, where
                    // its 'F' runs the finish case.
                    BluetoothGameManager.destroy();
                    compete_activity.this.runOnUiThread(()->{
                        new AlertDialog.Builder(compete_activity.this)
                                .setTitle(R.string.opposite_leave)
                                .setCancelable(false)
                                .setPositiveButton(R.string.computer_handle,(DialogInterface dialog, int which) -> {
                                    dialog.dismiss();
                                    getMessageFor(4);
                                })
                                .setNegativeButton(R.string.quit, (DialogInterface dialog, int id) -> {
                                    dialog.cancel();
                                    onMessage("Finish");
                                })
                                .show();
                        });
                }
                break;
                case 'F':  // Handle finish case
                {
                    // Clears the pool and items and closes the activity with RESULT_CANCELED, the
                    // same as leaving with the back button.
                    BluetoothGameManager.destroy();
                    StudySession.getInstance().clearPool();
                    StudySession.getInstance().clearItems();
                    compete_activity.this.setResult(RESULT_CANCELED, null);
                    compete_activity.this.finish();
                }
                break;
                default:break;
            }
        };

        @Override
        public void onFinished(boolean success){
            // Asks the system to enable Bluetooth. The request code carries the role: 8624 leads
            // to hosting and 8625 to joining as a client in onActivityResult.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent,
                    success ? 8624 : 8625);
        };

        @Override
        public void showStatus(int messageRes){
            compete_activity.this.runOnUiThread(()-> compete_activity.this.showToastRes(messageRes, 300, Gravity.TOP));
        };
    };

    /**
     * When a link to the peer drops while the game still counts as connected, this tries to
     * reconnect to the same device from the intent. It is registered at the end of onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When android disconnect because of disable bluetooth
            if(BluetoothGameManager.isConnected()){
                String action = intent.getAction();
                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                    BluetoothGameManager.reconnect(context, (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                }
            }
        }
    };

    /**
     * Both toast helpers cancel the previous toast and show the new one with the given gravity and
     * vertical offset; one takes a string resource and the other plain text.
     */
    private void showToastRes(int resId, int vOff, int gr) {
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(gr, 0, vOff);
        toast.show();
    }

    private void showToast(String msg, int vOff, int gr) {
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(gr, 0, vOff);
        toast.show();
    }

    /**
     * Runs a menu choice by the ids given in showMenu. The back and count views also call it
     * directly with 1. Returns false for an unknown id.
     */
    private boolean runMenuOption(int option){
        boolean ret = true;
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        switch (option) {
            case 1: //bById
            {
                // Shows the items played this round as exported by StudySession.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.already_used)
                        .setMessage(StudySession.getInstance().exportItems(true))
                        .setNeutralButton(R.string.cancel,(DialogInterface dialog, int id)->dialog.cancel())
                        .show();
            }
            break;
            case 2: //bAutoRead
            {
                // Each toggle is saved at once, so the choice survives a restart.
                readVocab = !readVocab;
                Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                editor.putBoolean("game_read_vocab", readVocab);
                editor.apply();
            }
            break;
            case 3: //bMemorySup
            {
                supportTense = !supportTense;
                Toast.makeText(getApplication(), supportTense ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                editor.putBoolean("game_support_tense", supportTense);
                editor.apply();
            }
            break;
            case 4: // bAlphabetShow
            {
                // Changing the alphabet rule restarts the round: the word cursor is rewound, lists
                // and counters are cleared, and the board is reloaded. Unlike the size options, it
                // leaves the clock running.
                alphabetOnly = !alphabetOnly;
                Toast.makeText(getApplication(), alphabetOnly ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                editor.putBoolean("game_alphabet_only", alphabetOnly);
                editor.apply();
                drawView.setAlphabetOnly(alphabetOnly);
                StudySession.getInstance().resetCursor();
                StudySession.getInstance().clearItems();
                usedWords.clear();
                StudySession.getInstance().wrongCount = 0;
                StudySession.getInstance().skipCount = 0;
                StudySession.getInstance().hintCount = 0;
                drawView.clearBoard();
                drawView.loadPuzzle(wordCompeteSize);
                refreshScore();
            }
            break;
            case 5: // bDegreeOfAI
            {
                AlertDialog.Builder levelListDlg = new AlertDialog.Builder(this);
                levelListDlg.setTitle(R.string.computer_degree);
                levelListDlg.setIcon(R.drawable.stopwatch);
                // The chosen row index becomes the degree, so the order of game_time_level must
                // match the degree values used in pickComputerWord.
                levelListDlg.setItems(R.array.game_time_level, (DialogInterface dialog, int item) -> {
                    computerDegree = item;
                    SharedPreferences.Editor e = AppUtils.getPrefsEditor(this);
                    e.putInt("game_computer_degree", computerDegree);
                    e.apply();
                });
                levelListDlg.show();
            }
            break;
            case 6: //4x4
            {
                // Each board size starts a fresh game with rewound words and zeroed counters, and
                // is saved for the next launch.
                wordCompeteSize = 4;
                // Unlike play-again, which rewinds only when every word has been tested, a size
                // change always rewinds the cursor.
                StudySession.getInstance().resetCursor();
                StudySession.getInstance().clearItems();
                usedWords.clear();
                StudySession.getInstance().wrongCount = 0;
                StudySession.getInstance().skipCount = 0;
                StudySession.getInstance().hintCount = 0;
                drawView.clearBoard();
                drawView.loadPuzzle(wordCompeteSize);
                refreshScore();
                restartGameClock();
                editor.putInt("game_word_compete_size", wordCompeteSize);
                editor.apply();
            }break;
            case 7: //5x5
            {
                wordCompeteSize = 5;
                StudySession.getInstance().resetCursor();
                StudySession.getInstance().clearItems();
                usedWords.clear();
                StudySession.getInstance().wrongCount = 0;
                StudySession.getInstance().skipCount = 0;
                StudySession.getInstance().hintCount = 0;
                drawView.clearBoard();
                drawView.loadPuzzle(wordCompeteSize);
                refreshScore();
                restartGameClock();
                editor.putInt("game_word_compete_size", wordCompeteSize);
                editor.apply();
            }break;
            case 8: //6x6
            {
                wordCompeteSize = 6;
                StudySession.getInstance().resetCursor();
                StudySession.getInstance().clearItems();
                usedWords.clear();
                StudySession.getInstance().wrongCount = 0;
                StudySession.getInstance().skipCount = 0;
                StudySession.getInstance().hintCount = 0;
                drawView.clearBoard();
                drawView.loadPuzzle(wordCompeteSize);
                refreshScore();
                restartGameClock();
                editor.putInt("game_word_compete_size", wordCompeteSize);
                editor.apply();
            }break;
            case 9: // Manual
            {
                String readMe = getString(R.string.word_compete_info);
                // When the default locale's country code is CHN, the help text is passed through
                // ChineseConverter before it is shown.
                if (Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN")) {
                    readMe = ChineseConverter.create(this).convert(readMe, false);
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.readme)
                        .setMessage(readMe)
                        .setNeutralButton(R.string.quit, (DialogInterface dialog, int id) -> {
                            dialog.cancel();
                        })
                        .show();
                break;
            }
            case 10: // Bluetooth compete
            {
                // Opens the Bluetooth menu; the listener receives status, messages and the enable
                // request from it.
                BluetoothGameManager.showMenu(this, bluetoothListener);
            }break;
            default:ret = false;break;
        }
        return ret;
    };

    /*
     * Adjust ui according to screen orientation
     */
    private void applyOrientation(int orientation) {
        // Landscape lays out the title bar horizontally and hides one view; portrait restores
        // both. Other orientation values change nothing.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) { // landscape
            LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
        } else if(Configuration.ORIENTATION_PORTRAIT == orientation) { //portrait
            LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            titleLayout.setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the word only when indexOfWord finds no equal or longer used word, so a repeat or
     * prefix neither grows the list nor adds a StudySession item.
     */
    private void recordWord(String word, Map<String, String> wordInfo) {
        if (-1 == indexOfWord(word)) { // Won't count same word twice
            usedWords.add(word);
            StudySession.getInstance().addItem(wordInfo);
            ((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(usedWords.size()));
        }
    }

    private void startComputerTurn() {
        // The pick runs at once while the play waits for a 2 s timer. The timer sets the flag and
        // plays a word if one is already picked, else passes the turn back; the check below plays only if the timer has
        // already fired. playComputerWord clears computerWord, so the word is played once.
        computerTurnReady = false;
        new Handler().postDelayed(() -> {
            computerTurnReady = true;
            if (computerWord != null) {
                playComputerWord();
            } else if (drawView != null) {
                showToast("PASS! your turn", 250, Gravity.TOP);
                drawView.setInputEnabled(true);
            }
        }, 2000);

        // A one-element array lets pickComputerWord report a checkWord hit alongside its returned
        // map.
        boolean isMove[]={false};
        computerWord = pickComputerWord(true, isMove);
        computerWordHit = isMove[0];
        if (computerTurnReady) {
            if (computerWord != null) {
                playComputerWord();
            } else {
                showToast("PASS! your turn", 250, Gravity.TOP);
                drawView.setInputEnabled(true);
            }
        }
    }

    /**
     * Plays the picked word: it is spoken, its letters are selected, and it is recorded at once.
     * The cells are settled to the computer and input returns to the user only after three
     * seconds. Clearing computerWord at the end stops the timer path from playing it again.
     */
    private void playComputerWord() {
        if (drawView != null && computerWord != null) {
            String word = AppUtils.stripHtmlTags(computerWord.get("ItemName"));
            word = word.toLowerCase(Locale.US);
            if(readVocab) SpeechHelper.speakTextNoWeb(word, false);
            // computerWordHit tells the board whether checkWord accepted this word.
            drawView.selectLetters(word, computerWordHit);
            recordWord(word, computerWord);
            new Handler().postDelayed(() -> {
                try {
                    if(drawView != null) {
                        drawView.settleSelection(CompeteCell.Owner.eComputer);
                        drawView.setInputEnabled(true);
                        refreshScore();
                    }
                } catch (Exception e) {

                }
            }, 3000);

            computerWordHit = false;
            computerWord = null;
        }
    }

    // A new round restarts the clock and the session's start time, which the record uses.
    private void restartGameClock() {
        if (null != gameTimer) {
            gameTimer.setBase(SystemClock.elapsedRealtime());
            gameTimer.start();
        }
        StudySession.getInstance().setStartTime(System.currentTimeMillis());
    }

    /**
     * countOwners fills index 0 with the user's cells and index 1 with the opponent's. The face
     * icons are swapped according to whose turn it is.
     */
    private void refreshScore() {
        if(drawView == null)return;
        int[] owners = {0, 0};
        drawView.countOwners(owners);
        ((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(usedWords.size()));
        ((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(owners[0]));
        ((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(owners[1]));
        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
        ((ImageView) findViewById(R.id.ivCorrect)).setImageResource(drawView.isInputEnabled() ? R.drawable.my_turn : R.drawable.smiling_face);
        ((ImageView) findViewById(R.id.ivAcross)).setImageResource(drawView.isInputEnabled() ? R.drawable.sad_face :R.drawable.your_turn);
    }

    /**
     * Rebuilt on every open so the on/off labels and the level name show current values. If the
     * menu is already showing it is left alone.
     */
    private boolean showMenu(View vAnchor) {
        if(actionMenu != null && actionMenu.isShowing()){
            return true;
        }
        actionMenu = new MenuPopup(this, 1);
        actionMenu.setOnItemClickListener((show, id) -> {
            runMenuOption(id);
        });

        {
            actionMenu.addItem(0, 10, 0, R.string.bluetooth_compete);
        }
        {
            actionMenu.addItem(0, 1, 0, getString(R.string.already_used));
        }
        {
            actionMenu.addItem(0, 2, 0, getString(R.string.game_engvoice_switch) + ":" + getString(readVocab ? R.string.on : R.string.off));
        }
        {
            actionMenu.addItem(0, 3, 0, getString(R.string.compete_tense) + ":" + getString(supportTense ? R.string.on : R.string.off));
        }
        // Board size, alphabet and level are only offered when no Bluetooth game is connected.
        if(!BluetoothGameManager.isConnected()) {  // Only offline mode allow Computer settings
            {
                actionMenu.addItem(0, 4, 0, getString(R.string.computer_alphabet) + ":" + getString(alphabetOnly ? R.string.on : R.string.off));
            }
            {
                String[] levelList = getResources().getStringArray(R.array.game_time_level);
                // computerDegree must be a valid index into this array, which holds because it is
                // only ever set from a row of the same array.
                actionMenu.addItem(0, 5, 0, getString(R.string.computer_degree) + ":" + levelList[computerDegree]);
            }
            {
                actionMenu.addItem(1, 6, 0, "4*4");
            }
            {
                actionMenu.addItem(1, 7, 0, "5*5");
            }
            {
                actionMenu.addItem(1, 8, 0, "6*6");
            }
        }
        {
            actionMenu.addItem(2, 9, 0, R.string.readme);
        }
        actionMenu.show(vAnchor);
        actionMenu.setPosition(4);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 8625:
            case 8624: {
                if (resultCode == Activity.RESULT_OK) {
                    if(requestCode == 8625){
                        BluetoothGameManager.startClient(this, bluetoothListener);
                    }else{
                        BluetoothGameManager.startHosting(this, bluetoothListener);
                    }
                } else {
                    showToastRes(R.string.no_bluetooth_enable, 300, Gravity.TOP);
                }
                break;
            }
            default:{
                super.onActivityResult(requestCode, resultCode, data);
            }break;
        }
        ;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape are passed on, matching the two cases applyOrientation
        // handles.
        if(Configuration.ORIENTATION_PORTRAIT == newConfig.orientation || Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation){
            applyOrientation(newConfig.orientation);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.word_compete_test);

        DictionaryManager.getInstance().initialize(this);
        int	nLearningAtleast = 2;
        SharedPreferences prefsUI = AppUtils.getAppPrefs(this);
        if (prefsUI != null) {
            alphabetOnly = prefsUI.getBoolean("game_alphabet_only", true);
            supportTense = prefsUI.getBoolean("game_support_tense", true);
            readVocab = prefsUI.getBoolean("game_read_vocab", true);
            computerDegree = prefsUI.getInt("game_computer_degree", 1);
            wordCompeteSize = prefsUI.getInt("game_word_compete_size", 5);
            nLearningAtleast = prefsUI.getInt("m_nLearningAtleast", 2);
            String	szTmpName = prefsUI.getString("m_dictName", null);
            if(szTmpName != null) {
                // A stored dictionary name starts building its search table in the background and
                // enables the dictionary features.
                star_dictionary.buildSearchTableAsync(szTmpName, null);
                hasStarDictionary = true;
            }
        }
        // nLearningAtleast comes from preferences, default 2, and is passed to the session before
        // the pool is checked.
        StudySession.getInstance().beginSession(nLearningAtleast);
        if(StudySession.getInstance().isPoolEmpty()){
            finish();
            return;
        }

        ttsSpeaker = SpeechHelper.initEngine(this);
        ((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(view -> {
            if (BluetoothGameManager.isConnected()){
                BluetoothGameManager.sendMessage("M" + getString(R.string.opposite_may_leave));
                new AlertDialog.Builder(this)
                        .setMessage(R.string.quit_connecting)
                        .setPositiveButton(R.string.ok,(DialogInterface dialog, int which) -> {
                            dialog.dismiss();
                            BluetoothGameManager.sendMessage("Leave");
                            BluetoothGameManager.destroy();
                            StudySession.getInstance().clearPool();
                            StudySession.getInstance().clearItems();
                            compete_activity.this.setResult(RESULT_CANCELED, null);
                            compete_activity.this.finish();

                        })
                        .setNegativeButton(R.string.cancel, (DialogInterface dialog, int id) -> {
                            dialog.cancel();
                        })
                        .show();
            }else {
                StudySession.getInstance().clearPool();
                StudySession.getInstance().clearItems();
                compete_activity.this.setResult(RESULT_CANCELED, null);
                compete_activity.this.finish();
            }
        });
        ((TextView)findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
        ImageView testingMenu = (ImageView)findViewById(R.id.ivMenu);
        if(null != testingMenu){
            testingMenu.setVisibility(View.VISIBLE);
            testingMenu.setOnClickListener((View view)->showMenu(view));
        }
        findViewById(R.id.ivCrow).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.ivHint)).setOnClickListener(v->{
            // The tip is always offered, the web dictionary only with a network, and the starred
            // dictionary only when one is configured.
            ChoiceDialog cDialog = new ChoiceDialog(this, 0);
            cDialog.addItem(1, R.string.testingHintText2);
            if(AppUtils.isNetworkAvailable(this)){
                cDialog.addItem(2, R.string.dictionary);
            }
            if(hasStarDictionary){
                cDialog.addItem(3, R.string.star_dict);
            }
            cDialog.setOnItemClickListener((dialog, selectId) -> {
                switch (selectId) {
                    case 1:  // Tips
                    {
                        // Tips run the computer's own search with apply false. The word is also
                        // written into the count view until that view is tapped, which restores
                        // the count.
                        Map<String, String> w = pickComputerWord(false, null);
                        if (w != null) {
                            String s = AppUtils.stripHtmlTags(w.get("ItemName"));
                            s = s.toLowerCase(Locale.US);
                            showToast(String.format(getString(R.string.hint_word_message), s), 250, Gravity.TOP);
                            ((TextView) findViewById(R.id.tvQuizCount)).setText(s);
                            return;
                        }
                        // On failure selectId is replaced by a string resource so the shared toast
                        // after the switch can show it.
                        selectId = R.string.no_data;
                    }
                    break;
                    case 2:
                    case 3:  // Search Dictionary
                    {
                        String key = drawView.getText();
                        if(key != null && key.length() > 0){
                            if (selectId == 2) {
                                SharedPreferences prefs = AppUtils.getAppPrefs(this);
                                // The first web lookup from this game stores the compete
                                // dictionary as the selected web dictionary, and does so only
                                // once.
                                if (prefs.getBoolean("first_time_run_word_compete", true)) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("m_nWebDictSelect", WebDictConfig.competeDictIndex);
                                    editor.putBoolean("first_time_run_word_compete", false);
                                    editor.apply();
                                }
                            }
                            // Both targets get the current selection as "searchkey"; an empty
                            // selection shows a hint toast instead.
                            Intent new_intent = new Intent(this, (selectId == 2) ? to_web_activity.class : star_dictionary.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("searchkey", key);
                            new_intent.putExtras(bundle);
                            startActivity(new_intent);
                            return;
                        }
                        selectId = R.string.search_hint3;
                    }
                    break;
                    default:return;
                }
                showToastRes(selectId, 250, Gravity.TOP);
            });
            cDialog.show(v);
        });
        ((ImageView)findViewById(R.id.ivQuizCount)).setOnClickListener(view -> {
            runMenuOption(1);
        });

        TextView tvQuizCount = (TextView)findViewById(R.id.tvQuizCount); 
        tvQuizCount.setEnabled(true);
        tvQuizCount.setOnClickListener(view -> ((TextView)view).setText(String.valueOf(usedWords.size())));

        // The OK button is hidden until the board reports that input is enabled through
        // onStateChanged.
        Button tvAnswer = ((Button)findViewById(R.id.btnNextQuiz));
        tvAnswer.setText(R.string.ok);
        tvAnswer.setCompoundDrawablesWithIntrinsicBounds(2131165344, 0, 0, 0);
        tvAnswer.setVisibility(View.INVISIBLE);
        tvAnswer.setOnClickListener(view -> {
            String answer = drawView.getText();
            // Words need three or more letters, the same minimum the computer uses.
            if (answer.length() < 3) {
                showToastRes(R.string.three_char_at_least, 250, Gravity.TOP);
                return;
            }
            // Rejects a repeat or a prefix of a used word; the message names the used word and
            // says whether it matched exactly or is longer.
            int pos = indexOfWord(answer);
            if (pos >= 0) {
                String oldWord = usedWords.get(pos);
                String warmMSG = oldWord.equals(answer)? String.format(getString(R.string.already_used_word), oldWord)
                        :String.format(getString(R.string.already_used_long_word), oldWord);
                showToast(warmMSG, 250, Gravity.TOP);
                return;
            }
            // The button is hidden and the board paused while the lookup runs, so the selection
            // cannot change before the result arrives.
            view.setVisibility(View.INVISIBLE);
            drawView.setPaused(true);
            findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);

            // found is the word as the lookup accepted it, and info is its entry, or null when it
            // was not found. An accepted word adds to wrongCount, the center trail and the score;
            // it is settled to the user and the turn is given up. The result of
            // setInputEnabled(false) decides whether the computer plays; a connected game sends
            // the word to the peer as an 'E' message instead.
            DictionaryLookupTask lookupTask = new DictionaryLookupTask(this, answer, (found,info)->{
                try {
                    findViewById(R.id.marker_progress).setVisibility(View.GONE);
                    drawView.setPaused(false);
                    if (info != null) {
                        if(readVocab) SpeechHelper.speakTextNoWeb(found, false);
                        recordWord(found, info);
                        StudySession.getInstance().wrongCount ++;
                        drawView.addCenterTrail(1);
                        DictionaryManager.getInstance().updateWordScore(found, 1, false);
                        drawView.settleSelection(CompeteCell.Owner.eUser);
                        boolean changePlayer = drawView.setInputEnabled(false);
                        if(BluetoothGameManager.isConnected()){
                            String cheat = "E";
                            if(info.containsKey("ItemInfo")){
                                cheat += StudySession.getInstance().getItemInfo(info);
                            }
                            BluetoothGameManager.sendMessage(cheat);
                        }else {
                            if(changePlayer)startComputerTurn();  // After a while AI word select
                        }
                    } else {
                        // A rejected word adds to skipCount, pushes the trail back by one and
                        // costs one score point. The user keeps the turn.
                        StudySession.getInstance().skipCount ++;
                        drawView.addCenterTrail(-1);
                        DictionaryManager.getInstance().addScore(-1);
                        int junkSouce = R.string.dictionary_unfound_word;
                        showToastRes(junkSouce, 250, Gravity.TOP);
                    }

                    refreshScore();
                } catch (Exception e) {

                }
            });
            lookupTask.setCorrectSpelling(supportTense);
            lookupTask.setSearchStarred(hasStarDictionary);
            lookupTask.execute();
        });

        // The board is set up after the buttons. Its listener links board events back to the
        // activity.
        drawView = (compete_draw_word) findViewById(R.id.surfaceView1);
        drawView.setBackgroundColor(0);
        drawView.setAlphabetOnly(alphabetOnly);
        drawView.loadPuzzle(wordCompeteSize);
        drawView.setBroadcaseListener(new compete_draw_word.BroadcastListener() {
            @Override
            public void onArranged(){
                // Each change to the selection is mirrored to the peer as a '#' message.
                if (BluetoothGameManager.isConnected()) {  // Send the selection to the opponent
                    BluetoothGameManager.sendMessage(bluetoothListener.getMessageFor(3));
                }
            }
            @Override
            public void onStateChanged(boolean inputEnabled){ // Enable input on player turn
                findViewById(R.id.btnNextQuiz).setVisibility(inputEnabled? View.VISIBLE:View.INVISIBLE);
            }

            @Override
            public void onCompleted(){
                opponentReady = false;
                long nTakenSecond = 0;
                if (null != gameTimer) {
                    nTakenSecond = SystemClock.elapsedRealtime() - gameTimer.getBase();
                    gameTimer.stop();
                }
                int[] owners = {0, 0};
                drawView.countOwners(owners);
                // The user wins only with strictly more cells; equal counts are a draw.
                boolean success = owners[0] > owners[1];
                String title = success ? "YOU WIN!" : owners[0] == owners[1] ? "EVEN!" : "YOU LOST!";
                AlertDialog.Builder builder = new AlertDialog.Builder(compete_activity.this).setTitle(title);
                String msg = "yourself: " + owners[0] + "\nopponent: " + owners[1] + "\n";
                if (success) {
                    // The bonus is three points per cell of margin. Example: 10 cells against 7
                    // adds 9 points to the score.
                    StudySession.getInstance().hintCount = (owners[0] - owners[1]) * 3;
                    if (StudySession.getInstance().hintCount > 0) {
                        DictionaryManager.getInstance().addScore(StudySession.getInstance().hintCount);
                        msg += (getString(R.string.subscore) + StudySession.getInstance().hintCount + getString(R.string.test_title6) + String.valueOf(DictionaryManager.getInstance().getScoreValue()));
                    }
                }
                // The record gets attempts as wrongCount + skipCount and a value of wrongCount -
                // skipCount + hintCount. Example: 6 accepted, 2 rejected and a bonus of 9 give 8
                // attempts and a value of 13.
                DictionaryManager.getInstance().addRecord(getIntent().getStringExtra("TestKind"), getIntent().getStringExtra("Book"), StudySession.getInstance().getStartTime(), (int)nTakenSecond, (StudySession.getInstance().wrongCount + StudySession.getInstance().skipCount), StudySession.getInstance().wrongCount, StudySession.getInstance().skipCount, (StudySession.getInstance().wrongCount - StudySession.getInstance().skipCount + StudySession.getInstance().hintCount), null);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setNeutralButton(R.string.quit, (DialogInterface dialog, int id) -> {
                            dialog.cancel();
                            gameTimer = null;
                            BluetoothGameManager.destroy();
                            compete_activity.this.setResult(RESULT_OK, null);
                            compete_activity.this.finish();
                        })
                        .setNegativeButton(R.string.already_used, (DialogInterface dialog, int id) -> {
                        })
                        .setPositiveButton(R.string.play_again, (DialogInterface dialog, int which) -> {
                            dialog.dismiss();
                            // The word list is rewound only when every word has been tested.
                            if(StudySession.getInstance().getCursor() >= StudySession.getInstance().getPoolSize()) {
                                StudySession.getInstance().resetCursor();
                            }
                            StudySession.getInstance().clearItems();
                            usedWords.clear();
                            StudySession.getInstance().wrongCount = 0;
                            StudySession.getInstance().skipCount = 0;
                            StudySession.getInstance().hintCount = 0;
                            drawView.clearBoard();
                            drawView.loadPuzzle(wordCompeteSize);
                            refreshScore();

                            restartGameClock();
                            // If the peer already asked to play again, the start message from
                            // getMessageFor(2) is sent at once. Otherwise "OppositePlayAgain"
                            // reaches the peer as 'O' and a wait dialog stays up until the peer's
                            // 'S' message closes it.
                            if(BluetoothGameManager.isConnected()){
                                if(opponentReady)BluetoothGameManager.sendMessage(bluetoothListener.getMessageFor(2));
                                else {
                                    BluetoothGameManager.sendMessage("OppositePlayAgain");
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(compete_activity.this);
                                    builder1.setTitle(R.string.bluetooth_wait_play_again);
                                    builder1.setCancelable(false);
                                    builder1.setNeutralButton(R.string.cancel,(iDialog, iId)->{
                                        BluetoothGameManager.destroy();
                                        iDialog.cancel();
                                        waitDialog = null;
                                    });
                                    waitDialog = builder1.create();
                                    waitDialog.show();
                                }
                            }
                        });
                resultDialog = builder.create();

                // The button is looked up in onShow because AlertDialog creates its buttons only
                // when it is shown.
                resultDialog.setOnShowListener(dialog -> {
                    Button b = resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    b.setOnClickListener((view) -> {
                        new AlertDialog.Builder(compete_activity.this)
                                .setTitle(R.string.already_used)
                                .setMessage(StudySession.getInstance().exportItems(true))
                                .setNeutralButton(R.string.cancel, (DialogInterface dlg, int id) -> dlg.cancel())
                                .show();
                    });
                });
                Window window = resultDialog.getWindow();
                if(window != null)
                    window.setGravity(Gravity.TOP);
                resultDialog.show();
                ((TextView) compete_activity.this.findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
            }
        });
        
        // usedWords and the receiver are set up last. Their counterparts in onDestroy are guarded
        // because an early finish skips them.
        gameTimer = (Chronometer) findViewById(R.id.crChronometer);
        gameTimer.setFormat("%s");
        gameTimer.setBase(SystemClock.elapsedRealtime());
        gameTimer.start();
        usedWords = new ArrayList<String>();
        IntentFilter disconnFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(disconnectReceiver, disconnFilter);
    }

    @Override
    public void onDestroy() {
        // Releases the dictionary, board and speech engine. Nulling drawView makes the pending
        // delayed callbacks that check it do nothing.
        DictionaryManager.getInstance().release();
        if(drawView != null) {
            drawView.release();
            drawView = null;
        }
        if(ttsSpeaker != null) {
            ttsSpeaker.shutdown();
            ttsSpeaker = null;
        }
        // unregisterReceiver throws when the receiver was never registered, which happens after
        // the early finish in onCreate.
        try {
            BluetoothGameManager.destroy();
            this.unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {

        }
        this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:{
                View v = findViewById(R.id.ivBack2Main);
                if(v != null){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        v.callOnClick();
                    } else {
                        v.performClick();
                    }
                }
                bRet = true;
                break;
            }
            default:bRet = super.onKeyDown(keyCode, event);break;
        }
        return bRet;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bRet = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:{
                View v = findViewById(R.id.ivMenu);
                if(v != null){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        v.callOnClick();
                    } else {
                        v.performClick();
                    }
                }
                bRet = true;
                break;
            }
            default:bRet = super.onKeyUp(keyCode, event);break;
        }
        return bRet;
    }
    
    @Override
    public void onResume(){
        // Makes this activity's speech engine the one SpeechHelper uses each time the activity
        // comes to the front.
        super.onResume();
        SpeechHelper.setEngine(ttsSpeaker);
    }

    @Override
    public void onStart(){
        super.onStart();
        applyOrientation(getResources().getConfiguration().orientation);
        refreshScore();
        AppUtils.applyTypefaceToIds(this, false, new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
        AppUtils.applyTypefaceToViews(this, false, gameTimer);
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
