/*
 * Runs a word-list reading screen: it steps through the candidate entries that StudySession
 * supplies, shows each entry's word, definition, phonetic, marks and score, and speaks it. Speech
 * takes one of two routes. On the TextToSpeech route the whole item is queued at once and ends
 * with a silence tagged "@" plus the index, whose completion calls startReading(false). On the
 * zip-file and web-voice route, speakCurrent speaks only the part named by speakStep, and
 * onSuccess or onError (called directly, through SpeechCallback, or through the anonymous web
 * listener) either moves speakStep on and posts advanceTask after inWordDelay, or calls
 * startReading(true) at the next item. Counter groups of counterLimit words and a shared
 * CountDownTimer bound a session; words marked forgotten collect in StudySession until
 * showExitDialog records or clears them.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.EntryActionMenu;
import com.valtalix.MenuPopup;
import com.valtalix.SoundSettingView;
import com.valrivel.AppUtils;
import com.valrivel.PhoneticLookup;
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Speaks the words of the list and their definitions with the TTS engine or with web and zip file voices.
 */
public class speech_dictionary extends Activity implements TextToSpeech.OnUtteranceCompletedListener, SpeechHelper.SpeakListener {
	private ActionBar actionBar = null;
	/**
	 * Display mode read by refreshViews: 0 shows only the word, 1 only the definition, 2 both, and
	 * any other value hides both. The four display-menu items set 0 to 3.
	 */
	private int dispMethod = 2;

	/**
	 * Dictionary keys of the entries to read, taken from StudySession. onCreate finishes the
	 * activity when the list is null or empty, so the other methods can assume at least one entry.
	 */
	private List<String> wordList = null;
	/**
	 * One flag per list position, all false at first; refreshViews sets a position's flag and adds
	 * one to readCount the first time that position is shown.
	 */
	private List<Boolean> wordRead = null;
	private int readCount = 0;
	/**
	 * True whenever nothing is being spoken. startReading, onSuccess and onError check it before
	 * going on, and startPlayback clears it only after speaking has really started.
	 */
	private boolean idle = true;
	/**
	 * Current position in wordList; getItem maps it through shuffledOrder in shuffle style. The
	 * seek bar listener copies the new progress into it, so moving the seek bar is how most code
	 * changes the position.
	 */
	private int playIndex = 0;
	/**
	 * Position that counter groups are measured from. The stop button and the Counter radio button
	 * reset it to the current position, which starts a new group there.
	 */
	private int counterStart = 0;
	
	private SeekBar seekBar = null;
	
	private TextView numWordsView=null;
	/**
	 * Reading style set by the four radio buttons: 0 speaks one item and stops, 1 reads forward
	 * and stops at the end, 2 wraps round to the start, 3 reads in shuffled order and also stops
	 * at the end.
	 */
	private int speakStyle = 1;
	/**
	 * Pause in milliseconds between the parts of one item, and the delay before advanceTask speaks
	 * the next part. The buttons move it in 250 ms steps.
	 */
	private int inWordDelay = 750;      // ms
	/**
	 * Pause in milliseconds after a whole item, before the next item starts.
	 */
	private int outWordDelay = 750;     // ms
	/**
	 * How many times the English word is spoken per item; the buttons and picker keep it between 1
	 * and 30.
	 */
	private int repeatCount = 2;
	private boolean countdownEnabled = false;
	private CountdownType countdownType = CountdownType.Counter;
	/**
	 * Session length in seconds for Timer mode; StudySession's stamp is reset to this many
	 * milliseconds whenever the limit changes.
	 */
	private int timeLimit = 3*60;  // s
	/**
	 * Words per counter group, kept between 1 and 250 by the buttons and picker.
	 */
	private int counterLimit = 50;  // words
	private boolean isChinaLocale = false;
	private boolean keepScreenOn = true;
	private boolean skipKnown = false;
	private boolean screenFlagSet = false;
	private boolean engAfterSpell = false;
	/**
	 * Spelling setting: an odd value means the spelling is spoken, and a value below 20 selects
	 * letters separated by spaces while 20 and above selects the other spelling form. The controls
	 * only produce 10, 11, 20 or 21.
	 */
	private int spellSound = 21;
	/**
	 * Phonetic setting: an odd value shows the phonetic line; below 20 the part before ';' is
	 * shown, otherwise the part after it.
	 */
	private int phoneticMode = 10;
	private boolean hideSettings = false;
	private int nFontSize = 40;
	private int iFontSize = 40;
	private MenuPopup dispMenu = null;
	/**
	 * A random permutation of the list positions, used by getItem in shuffle style; built the
	 * first time it is needed.
	 */
	private ArrayList<Integer> shuffledOrder = null;

	// countdown type.
	static enum CountdownType {
		Timer, Counter,
	}

	private EntryActionMenu contentMenu = null;
	private boolean wordRootColor = true;
	private boolean descriptionRoot = true;
	private boolean dispNumber = true;
	private boolean dispLastDay = true;
	private boolean dispStar = true;

	private float touchDownX, touchDownY;
	/**
	 * Colors used by refreshViews and onCreate: index 0 for the word and phonetic text, 1 for the
	 * definition text, 2 for the word frame background, 3 for the definition frame background.
	 * Preferences may replace each one.
	 */
	private int[] rowColors = new int[] {0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0E3F7F7};  // for fixed color setting.

	/** Text-to-Speech engine. */
	TtsSpeaker tts = null;
	/**
	 * Exit dialog currently built; showExitDialog checks it so that only one is shown at a time.
	 */
	private AlertDialog dialog = null;

	// Text-to-Speech engine and speech voice.
	private int lastUtteranceIndex = -1;
	/**
	 * Shared parameter map whose utterance ID tags the silences queued after an item or a
	 * spelling. startPlayback creates a new one each time playback starts.
	 */
	HashMap<String, String> utteranceParams = null;

	// Words Speaking
	enum SpeakStep {
		/**
		 * Order matters: onSuccess moves to the next constant by ordinal modulo the ordinal of
		 * eEnd, so eEnd is never reached and eDelay is followed by eEnglish. Reordering the
		 * constants changes the spoken sequence.
		 */
		eEnglish, eSpell, eRepEnglish, eChina, eDelay, eEnd
	}

	/** Current part of the item being spoken; an item starts with its English word. */
	SpeakStep speakStep = SpeakStep.eEnglish;

	// Speak and Timer flags.
	private boolean autoAdvance = false;
	/**
	 * Static, so the timer is shared by every instance of this activity; cancelCountdown and the
	 * timer's own onFinish set it back to null.
	 */
	private static CountDownTimer countdownTimer = null;
	/**
	 * Counts how many times the English part has been spoken in the voice-file route; onSuccess
	 * wraps it modulo repeatCount.
	 */
	private int spellRepeatCount = 0;

	/**
	 * Converts an HTML string to styled text.
	 */
	private Spanned toSpanned(String s) {
		// On API 24 and later the flag form is required, and FROM_HTML_MODE_LEGACY gives the same
		// spacing as the older single-argument call used below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(s);
	}

	/** A handler to speak the next part after a delay. */
	Handler handler = null;

	/** Speaks the current part of the item. */
	private Runnable advanceTask = this::speakCurrent;

	/**
	 * Moves to the next item to be read and speaks it, or stops at the end.
	 */
	private void startReading(boolean autoAdvance) {
		// Style 0 speaks a single item, so there is never a next one; idle means playback was
		// stopped while a callback was still pending.
		if(idle || speakStyle==0) {
			stopSpeaking();
			return;
		}
		this.autoAdvance = autoAdvance;
		// Callers include TextToSpeech utterance callbacks, which do not run on the UI thread,
		// while the body moves the seek bar and updates views, so the work is posted to the UI
		// thread.
		runOnUiThread(() -> {
			int i=playIndex;
			// Walks forward one position at a time until it finds an item to speak, a group end
			// that stops the session, or the list end. At the list end only loop style (2) wraps
			// to 0; every other style stops.
			while(true) {
				i++;
				if (i == wordList.size()) {
					if (speakStyle != 2) {
						stopSpeaking();
						return;
					}
					i = 0;
				}
				// At the end of a counter group: stop if countdown is enabled,
				// in loop style go back to the start of the group.
				if (countdownType == CountdownType.Counter) {
					// Distance from counterStart, wrapped into the list. Example: list of 20,
					// counterStart 8, counterLimit 5. At i = 13 the distance is 5, which is a
					// multiple of 5, so a group has ended; at i = 3 it is 3 - 8 + 20 = 15, also a
					// group end. With countdown enabled the loop breaks and the session ends; in
					// loop style it jumps back 5 to replay the same group.
					int s1 = i - counterStart;
					if (s1 < 0) s1 += wordList.size();
					if (s1 % counterLimit == 0) {
						if (countdownEnabled) break;
						if (speakStyle == 2 && counterLimit < wordList.size()) {
							i -= counterLimit;
							if (i < 0) i += wordList.size();
						}
					}
				}
				boolean skipThis = false;
				if (skipKnown) {
					// Compares the group numbers of the current and the candidate position.
					// Example: counterStart 0, counterLimit 5, playIndex 4 and candidate 6 after
					// skipping 5 give groups 0 and 1, so reading ends rather than running into the
					// next group.
					if (countdownEnabled && countdownType == CountdownType.Counter && speakStyle != 3) {
						// Stop when skipping runs into the next counter group.
						int s1 = playIndex - counterStart;
						if (s1 < 0) s1 += wordList.size();
						int s2 = i - counterStart;
						if (s2 < 0) s2 += wordList.size();
						if (s1 / counterLimit != s2 / counterLimit) break;
					}
					HashMap<String, String> item = getItem(i);
					int nRecitedCount = 0;
					if (item != null) {
						// "So" holds the recited count; a value that does not parse counts as 0.
						if (item.containsKey("So")) {
							try {
								nRecitedCount = Integer.valueOf(item.get("So")).intValue();
							} catch (Exception exception) {
								nRecitedCount = 0;
							}
						}
						// 20 is the count the familiar button sets, so words marked familiar, or
						// recited 20 or more times, are passed over.
						skipThis = nRecitedCount >= 20;
					}
					// Coming back round to playIndex with that item also skippable means every
					// position visited was known, so there is nothing left to read.
					if (skipThis && i == playIndex) {
						// no more to skip.
						stopSpeaking();
						if (!showExitDialog(false)) {
							Toast.makeText(speech_dictionary.this, R.string.play_skip_familiar, Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
				if (!skipThis) {
					if (countdownType == CountdownType.Counter) {
						// Keeps the group counter in the subtitle current before the position
						// moves.
						updateSubtitle();
					}
					// Changing the progress fires the seek bar listener, which sets playIndex to i
					// and redraws the views; the speaking calls below depend on playIndex already
					// being updated.
					seekBar.setProgress(i);
					// In the voice-file route speakStep is already back at eEnglish when onSuccess
					// calls here, so speakCurrent can start the new item directly; otherwise
					// speakItem chooses between the voice files and the TTS queue.
					if ((SpeechHelper.useZipFile || SpeechHelper.hasInternet) && this.autoAdvance) {
						speakCurrent();
					} else {
						speakItem(i, true);
					}
					return;
				}
			}
			// Reached only by a break: a group end with countdown enabled, or skipping that
			// crossed into the next group.
			stopSpeaking();
			showExitDialog(false);
		});
	}

	/**
	 * Get the desired dictionary item.
	 *
	 * @param row set the desired row value if (0 &le; row &lt; wordList.size() - 1).
	 * @return Desired item or <b>null</b> if there's none.
	 */
	private HashMap<String, String> getItem(int row) {
		// Rows at or past the end give null; negative rows, and a shuffled lookup that throws,
		// fall through to the clamping below.
		if (row >= wordList.size()) return null;
		if (speakStyle == 3) {
			if (shuffledOrder == null) shuffleOrder();
			try {
				// The modulo keeps the lookup inside the permutation; the permutation was built
				// for the list size at that time.
				row = shuffledOrder.get(row % wordList.size());
			} catch (Exception exception) {
			}
		}
		// Clamps the row into the list so the key lookup cannot throw.
		if (row < 0) row = 0;
		else if (row >= wordList.size()) row = wordList.size() - 1;
		String key = wordList.get(row);
		// Returns the entry for the key as held by DictionaryManager; callers change fields of
		// this map, so those changes go to that entry.
		return (HashMap<String, String>) DictionaryManager.getInstance().getEntry(key);
	}

	/**
	 * Shows the time remaining for timer-based learning.
	 */
	private void showCountdown(long t) {
		runOnUiThread(() -> {
			try {
				// Example: 125000 ms gives 125 s, that is 2 min and 5 s, shown as "02:05" followed
				// by the read and forget counts.
				int sec = (int) (t / 1000);
				int min = sec / 60;
				sec = sec % 60;
				String title = String.format(Locale.getDefault(), "%02d:%02d", min, sec) + subtitleSuffix();
				if (actionBar != null) {
					actionBar.setSubtitle(title);
				}
			} catch (Exception exception) {
			}
		});
	}

	private void recordResult(HashMap<String, String> item) {
		// Adds the item to the session's forgotten set, which feeds the forget count in the
		// subtitle and the list in the exit dialog.
		StudySession.getInstance().addItem(item);  // add unanswered words.
	}

	/**
	 * Show alert dialog and save the records if word records > 0.
	 * @return <b>true</b> if displaying exit dialog, o.w. <b>false</b>.
	 */
	private boolean showExitDialog(boolean exit) {
		// Returning true when the dialog is already open keeps callers from finishing the activity
		// under it.
		if (dialog != null && dialog.isShowing()) return true;
		// With no forgotten items there is nothing to record, so callers fall back to their own
		// action (finishing or a toast).
		if (StudySession.getInstance().isItemsEmpty()) return false;
		// Computed once, when the dialog opens, from the remaining time the timer ticks store in
		// the stamp. The limit is at most about 6000 s, so the product fits in an int.
		final long elapsedMs = timeLimit * 1000 - StudySession.getInstance().getStamp();
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.test_unanswer)
				.setMessage(StudySession.getInstance().exportItems(true))
				.setPositiveButton(exit ? R.string.quit : R.string.clear_page, (dialog, which) -> {
					dialog.dismiss();
					if (exit) {
						finish();
					} else {
						StudySession.getInstance().clearItems();
						updateSubtitle();
					}
				})
				.setNegativeButton(R.string.record_the_page, (dialog, which) -> {
					dialog.dismiss();
					// The number of items the record counts: the words read so far, or the whole
					// list if none were counted; in Counter mode it is always one group.
					int totalItemCount = readCount > 0 ? readCount : wordList.size();
					if (countdownType == CountdownType.Counter) {
						totalItemCount = counterLimit;
					}
					// The stamp held the remaining ms when the dialog opened, so this is the elapsed time. Example: 180
					// s limit and 45000 ms left give 135000 ms, so the start is now minus 135000.
					long stamp = elapsedMs;
					// The record gets the screen title, the book name from the intent, the start
					// time, the elapsed time, the total, the known count (total minus forgotten),
					// the forgotten count, a zero, and the exported forgotten list.
					DictionaryManager.getInstance().addRecord(
							getString(R.string.speech_words),
							getIntent().getStringExtra("Book"), System.currentTimeMillis() - stamp,
							(int) stamp,
							totalItemCount, (totalItemCount - StudySession.getInstance().getItemCount()),
							StudySession.getInstance().getItemCount(), 0,
							StudySession.getInstance().exportItems(false));
					// Cleared once recorded so the same words are not recorded again by a later
					// dialog.
					StudySession.getInstance().clearItems();
					if (exit) {
						finish();
					}
				})
				.setNeutralButton(R.string.cancel, (dialog, i) -> {
					dialog.cancel();
					// Cancelling also discards the forgotten list.
					StudySession.getInstance().clearItems();
				}).create();
		dialog.show();
		return true;
	}

	private void updateItem(HashMap<String, String> item) {
		// Marking a word heard or familiar takes it back out of the forgotten set.
		StudySession.getInstance().removeItem(item);
	}

	private void updateSubtitle() {
		String title = null;
		if(countdownType == CountdownType.Counter) {
			// position within the current counter group.
			int ii=playIndex < counterStart ? playIndex+wordList.size()-counterStart : playIndex-counterStart;
			int count = (ii) % counterLimit + 1;
			title = String.valueOf(count) + "/" + counterLimit + subtitleSuffix();
		}else if(countdownEnabled && countdownType == CountdownType.Timer && speakStyle != 0) {
			// Timer mode shows the remaining time held in the stamp rather than a group count.
			showCountdown(StudySession.getInstance().getStamp());
			return;
		}else if(countdownTimer == null) {
			// While a timer runs in any other case, its ticks own the subtitle, so it is left
			// alone.
			title = subtitleSuffix();
		}
		if (title != null && actionBar != null) {
			actionBar.setSubtitle(toSpanned(title));
		}
	}

	private void shuffleOrder() {
		// Builds the permutation 0 to size-1 and shuffles it in place.
		shuffledOrder = new ArrayList<>(wordList.size());
		for(int i=0; i< wordList.size(); ++i) shuffledOrder.add(i);
		Collections.shuffle(shuffledOrder);
	}

	/** Returns "(read count) (forget count)". */
	private String subtitleSuffix() {
		String title = "";
		// Each part starts with a space; the subtitle touch handler in onCreate splits on spaces
		// to find the part that starts with the forget label. Example: 3 words read and 2
		// forgotten give " <read label>:3 <forget label>:2".
		if (readCount > 0) title = " " + getString(R.string.name_read) + ":" + readCount;
		if (!StudySession.getInstance().isItemsEmpty()) {
			title += " " + getString(R.string.name_forget) + ":" + StudySession.getInstance().getItemCount();
		}
		return title;
	}

	/**
	 * Toggle setting items to Visible/Gone.
	 */
	private void toggleSettings() {
		ScrollView scrollView = findViewById(R.id.ScrollFrame);
		if (scrollView != null) {
			// The settings scroll frame and the player frame are always set to opposite
			// visibility, both driven by hideSettings.
			scrollView.setVisibility(hideSettings ? View.VISIBLE : View.GONE);
		}
		LinearLayout playerView = findViewById(R.id.PlayerFrame);
		if (playerView != null) {
			playerView.setVisibility(hideSettings ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Resume or create a countdownTimer.
	 */
	private void resumeTimer() {
		// cancelCountdown always sets the field to null, so after any stop this builds a new timer
		// from the remaining time; start on an existing CountDownTimer restarts it from the
		// duration it was built with.
		if(countdownTimer==null) {
			startCountdown();
		}else {
			countdownTimer.start();
		}
	}

	/**
	 * Cancel and re-create a new countdownTimer.
	 */
	private void startCountdown() {
		// Cancels any running timer first so two timers never update the stamp at once.
		if(countdownTimer !=null) {
			try {
				countdownTimer.cancel();
			} catch (Exception exception) {
			}
		}
		// The duration is the remaining time in the stamp, so a paused session resumes where it
		// stopped; it ticks once a second.
		countdownTimer = new CountDownTimer(StudySession.getInstance().getStamp(), 1000) {
			@Override
			public void onFinish() {
				showCountdown(0);
				// Clearing the field first makes stopSpeaking, which calls cancelCountdown, skip
				// cancelling this finished timer.
				if (countdownTimer != null) {
					countdownTimer = null;
					stopSpeaking();
					showExitDialog(false);
					// Reset only after showExitDialog has read the stamp, so the dialog records
					// the time actually used; the next session starts from the full limit.
					StudySession.getInstance().setStamp((long) (timeLimit * 1000));
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// The remaining time is kept in the stamp so it outlives this timer and drives
				// resume, the subtitle and the elapsed time in the exit dialog.
				StudySession.getInstance().setStamp(millisUntilFinished);
				showCountdown(millisUntilFinished);
			}
		}.start();
	}

	/**
	 * Stop previous countdown timer.
	 */
	private void cancelCountdown() {
		// Sets the field to null whether or not a timer was running.
		if(countdownTimer!=null)countdownTimer.cancel(); countdownTimer = null;
	}

	/**
	 * Stop speaking
	 */
	private void stopSpeaking() {
		// Set before anything else so any callback still pending sees idle and stops rather than
		// speaking on.
		idle=true;
		stopPlayback();
		// May be called from speech callbacks off the UI thread, so the play icon and speech
		// button are restored on the UI thread.
		runOnUiThread(() -> {
			ImageView iv=findViewById(R.id.ivPlay); if(iv!=null)iv.setBackgroundResource(R.drawable.tts_play);
			Button btnSpeech=findViewById(R.id.btnSpeech); if(btnSpeech!=null)btnSpeech.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * Called when a part has been spoken; goes on with the next part or item.
	 */
	@Override
	public void onSuccess() {
		// Only the voice-file route uses the step machine; in TTS-only mode, or once stopped, any
		// success just stops.
		if ((SpeechHelper.useWeb||SpeechHelper.useZipFile) && !idle) {
			boolean readNextItem = true;
			// override readNextItem...
			if(speakStep== SpeakStep.eEnglish) {
				// Counts English repetitions. Example with repeatCount 2: the first success makes
				// it 1, so the English part is spoken again; the second makes it 0 and the item
				// moves on. With repeatCount 1 it is always 0.
				spellRepeatCount = (spellRepeatCount+1) % repeatCount;
				readNextItem=(spellRepeatCount==0);
			}

			if(readNextItem) {
				// Modulo the ordinal of eEnd, which is 5, so after eDelay (4) comes eEnglish (0).
				speakStep = SpeakStep.values()[(speakStep.ordinal() + 1) % SpeakStep.eEnd.ordinal()];

				// Skip voicing spell part if needed.
				if(speakStep ==SpeakStep.eSpell && ((spellSound%2)==0)) {
					// An even spellSound turns spelling off; adding 2 skips both eSpell and
					// eRepEnglish and lands on eChina, which the next check may skip too.
					speakStep = SpeakStep.values()[(speakStep.ordinal()+2)%SpeakStep.eEnd.ordinal()];
				}
				// Reread the word if needed.
				if(speakStep ==SpeakStep.eRepEnglish && !engAfterSpell) {
					speakStep = SpeakStep.values()[(speakStep.ordinal()+1)%SpeakStep.eEnd.ordinal()];
				}
				// Skip voicing chinese if needed.
				if(speakStep == SpeakStep.eChina && !(SpeechHelper.webChineseSound&&SpeechHelper.hasInternet)) {
					speakStep = SpeakStep.values()[(speakStep.ordinal()+1)%SpeakStep.eEnd.ordinal()];
				}
				if(speakStep == SpeakStep.eDelay) {  // Apply the delay between words.
					if (speakStyle == 0) {
						stopSpeaking();
						return;
					}
					// Sleeps on the thread that delivered the callback for the whole between-words
					// delay.
					SystemClock.sleep(outWordDelay);
					speakStep = SpeakStep.values()[(speakStep.ordinal()+1)%SpeakStep.eEnd.ordinal()];
				}
				if(speakStep == SpeakStep.eEnglish) {  // Next word English.
					// Back at eEnglish means the item is done, so startReading finds the next item
					// and speaks it straight away.
					startReading(true);
					return;
				}
			}
			// Otherwise the next part, or the next English repetition, follows after inWordDelay.
			// The handler is created on the thread that first gets here and bound to its looper.
			if(handler==null) handler=new Handler();
			handler.postDelayed(advanceTask, inWordDelay);
		} else {
			// Stopping also covers a success that arrives after the user pressed stop.
			stopSpeaking();
		}
	}

	/**
	 * Speak the text by TTS engine.
	 */
	public void speakItem(int row, boolean useWebSpeaker) {
		String text;
		// A null entry means nothing is spoken and the playback state is left as it is.
		HashMap<String, String> item = getItem(row);
		if (item == null) return;
		text = item.get("ItemName");
		// Don't speak while the phone is ringing.
		TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A null text skips to stopSpeaking at the end of the method.
		if(tm !=null && tm.getCallState()==TelephonyManager.CALL_STATE_RINGING) text=null;
		if (text != null) {
			text=AppUtils.stripHtmlTags(text);
			// normalize for searching internet voicing.
			text=text.replaceAll("[^a-zA-Z0-9']"," ");
			// Use the web or zip file voice if possible.
			if((SpeechHelper.useWeb||SpeechHelper.useZipFile) && useWebSpeaker && (SpeechHelper.hasInternet || SpeechHelper.useZipFile
				|| SpeechHelper.hasAudioFile(text))) {
				if(tts!=null)tts.stop();
				// Resets the repetition count so the voice-file route speaks the English part
				// repeatCount times again for this row.
				playIndex=row; spellRepeatCount = 0;
				runOnUiThread(this::speakCurrent);
				return;
			}
			// Queues the rest of the item in one go, starting from the current speakStep; onError
			// relies on this to re-speak an item from the part where a voice file failed.
			if(SpeechHelper.useTts && tts!=null) {
				if(speakStep == SpeakStep.eEnglish) {
					for(int i=0; i<repeatCount; ++i) {
						// repeat the word.
						tts.speakWithDelay(text, 300, false);
						tts.tts.playSilence(inWordDelay,TextToSpeech.QUEUE_ADD,null);
					}
					speakStep = SpeakStep.eSpell;
				}
				if(speakStep == SpeakStep.eSpell) {
					// append spell part with delay
					if((spellSound%2)>0) {
						String spelled=text.toUpperCase(Locale.US);
						// Example with "CAT": below 20 gives "C A T ", otherwise "C,A,T,".
						spelled=spelled.replaceAll("(.)", spellSound<20?"$1 ":"$1,");
						tts.speak(spelled);
						tts.tts.playSilence(inWordDelay,TextToSpeech.QUEUE_ADD,null);
						speakStep = SpeakStep.eRepEnglish;
					}else {
						speakStep = SpeakStep.eChina;
					}
				}
				// repeat english after spell part with delay
				if(speakStep == SpeakStep.eRepEnglish) {
					if(engAfterSpell) {
						tts.speakWithDelay(text, 300, false);
						tts.tts.playSilence(inWordDelay,TextToSpeech.QUEUE_ADD,null);
					}
					speakStep = SpeakStep.eChina;
				}
				if(speakStep == SpeakStep.eChina && SpeechHelper.webChineseSound) {
					// Speak the definition.
					tts.speakEntry(item, inWordDelay);
				}
				// Only this final silence carries an ID; its completion is what moves reading to
				// the next item.
				utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "@" + String.valueOf(playIndex));
				lastUtteranceIndex = playIndex;
				tts.tts.playSilence(outWordDelay,TextToSpeech.QUEUE_ADD,utteranceParams);
				// Leaves the step at eEnglish so the next item starts from its word.
				speakStep = SpeakStep.eEnglish;
				return;
			}
		}
		stopSpeaking();
	}

	/**
	 * Show score, color..., from the map.
	 * @param map <code>Map</code> of the item.
	 */
	public void showScore(HashMap<String, String> map){
		TextView btnScore = findViewById(R.id.tvScore);
		if(btnScore!=null) {
			// With dispNumber off, or a count that does not parse, the count stays 0 and the color
			// is blue.
			int nRecitedCount=0; String text="";
			if(dispNumber && map.containsKey("So")) {
				try {
					// show counts...
					text=map.get("So");
					nRecitedCount=Integer.valueOf(text);
				}catch(Exception e){nRecitedCount=0;}
			}
			if(dispLastDay && map.containsKey("Da")) {
				// show date...
				text+="\n"+map.get("Da");
			}
			btnScore.setText(text);
			int textColor=Color.BLUE;
			// Example: "So" of -3 gives magenta, -5 or below gives red, 0 or more stays blue.
			if(nRecitedCount<=-5) {
				textColor=Color.RED;
			}else if(nRecitedCount<0) {
				textColor=Color.MAGENTA;
			}
			btnScore.setTextColor(textColor);
		}
	}

	/**
	 * Called when a part could not be spoken.
	 */
	@Override
	public void onError() {
		// Style 0 never goes on after a failure; otherwise the item is handed to the TTS queue.
		if ((!SpeechHelper.useWeb && !SpeechHelper.useZipFile) || idle || speakStyle==0) {
			stopSpeaking();
		} else {
			spellRepeatCount = 0;
			// Passing false keeps speakItem from going back to the voice files, so the TTS engine
			// speaks from the current speakStep.
			speakItem(playIndex, false);
		}
	}

	/**
	 * Saves the speaking settings.
	 */
	protected void savePreferences() {
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
		editor.putInt("tts_nStyle", speakStyle);
		editor.putInt("tts_nDelay", inWordDelay);
		editor.putInt("tts_nOutDelay", outWordDelay);
		editor.putInt("tts_nRepeat", repeatCount);
		editor.putBoolean("sph_bEnableCountdown", countdownEnabled);
		editor.putInt("sph_eCountdownType", countdownType.ordinal());
		editor.putInt("tts_nTimeLimit", timeLimit);
		editor.putInt("tts_nCounterLimit", counterLimit);
		// Saved with the position so onCreate restores the position only when the list size is
		// unchanged.
		editor.putInt("tts_nPlaySize", wordList.size());
		editor.putInt("tts_nPlayCount", playIndex);
		editor.putInt("speechNfont_size", nFontSize);
		editor.putInt("speechIfont_size", iFontSize);
		editor.putBoolean("speak_keep_screenon", keepScreenOn);
		editor.putBoolean("speak_skip_knows", skipKnown);
		editor.putBoolean("speak_eng_after_spell", engAfterSpell);
		editor.putInt("web_spell_snd", spellSound);
		SpeechHelper.savePrefs(editor);
		editor.apply();
	}

	/**
	 * Speak the current part of the current item with the zip file or web voice.
	 * @return <code>true</code> if speaking has started.
	 */
	public boolean speakCurrent() {
		// Speaks only the part for speakStep. onSuccess or onError then decides what comes next.
		TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Nothing is spoken while the phone is ringing, and the whole playback stops.
		if(tm !=null && tm.getCallState()==TelephonyManager.CALL_STATE_RINGING) {
			stopSpeaking();
			return false;
		}
		HashMap<String,String> item = getItem(playIndex);
		// Returns false without stopping; startPlayback then treats the start as failed.
		if(item == null)return false;
		String text = null; SpeechHelper.SpeakLanguage language = SpeechHelper.SpeakLanguage.eUS;
		boolean keepAtSDcard = false;
		if(speakStep== SpeakStep.eEnglish
		|| speakStep== SpeakStep.eRepEnglish) {
			// The English part uses the web language and the keep-on-SD setting chosen in the
			// sound settings.
			text = AppUtils.stripHtmlTags(item.get("ItemName"));
			// normalize for searching internet voicing.
			text=text.replaceAll("[^a-zA-Z0-9']"," ");
			language=SpeechHelper.webLanguage;
			keepAtSDcard=SpeechHelper.keepWebVoiceOnSd;
		}else if(speakStep== SpeakStep.eSpell) {
			// normalize for searching internet voicing.
			text = AppUtils.stripHtmlTags(item.get("ItemName"));
			text=text.replaceAll("[^a-zA-Z0-9']"," ");
			// Upper-cased so each letter is spoken as a letter name. Below 20 it is spaced
			// letters, "CAT" to "C A T "; otherwise LetterSpeller builds the text.
			text=text.toUpperCase(Locale.US);
			if(spellSound<20) {
				text=text.replaceAll("(.)", "$1 ");
			}else {
				text= LetterSpeller.spell(text);
			}
			// Spelling is voiced in UK English only when the web language is UK; every other
			// language gives US.
			language = SpeechHelper.webLanguage==SpeechHelper.SpeakLanguage.eUK
					? SpeechHelper.SpeakLanguage.eUK: SpeechHelper.SpeakLanguage.eUS;
		}else if(speakStep== SpeakStep.eChina) {
			// Uses the primary definition text with a Chinese voice chosen by locale; if that is
			// empty the secondary text is read with a US voice.
			text = SpeechHelper.lookupPrimary(item);
			if(text==null || text.length()==0) {
				text = SpeechHelper.lookupSecondary(item);
				language= SpeechHelper.SpeakLanguage.eUS;
			}else {
				language = isChinaLocale
						? SpeechHelper.SpeakLanguage.eCN
						: SpeechHelper.SpeakLanguage.eTW;
			}
		}

		// A part with no text ends the playback instead of skipping to the next part.
		if(text==null || text.length()==0) {
			stopSpeaking();
			return false;
		}
		// Speak the key here.
		boolean result=false;
		// Stops the TTS engine so it does not talk over the voice file.
		if(tts!=null)tts.stop();
		if(SpeechHelper.useZipFile) {
			// The zip voice is tried first; SpeechCallback handles its failure by trying the web
			// voice and then the TTS engine.
			result = SpeechHelper.fetchAndPlayZip(this, text,
					new SpeechCallback(this, language, text, keepAtSDcard));
		}
		// Runs when zip files are off or the zip voice did not start.
		if(!result && SpeechHelper.useWeb) {
			final SpeechHelper.SpeakLanguage requestedLanguage = language;
			final String spokenText = text;
			SpeechHelper.SpeakLanguage appliedLanguage = language;
			if((speakStep== SpeakStep.eEnglish || speakStep== SpeakStep.eRepEnglish)
					&& language == SpeechHelper.SpeakLanguage.eUSnUK){
				// For the combined US and UK setting the US recording plays first; the listener's
				// onSuccess then plays the UK one.
				appliedLanguage = SpeechHelper.SpeakLanguage.eUS;
			}
			result = SpeechHelper.playWebAudio(text, appliedLanguage,
					keepAtSDcard, false, true,
					new SpeechHelper.SpeakListener() {
						@Override
						public void onSuccess() {
							// After the US recording of the combined setting, the UK recording
							// plays with this activity as its listener, so its result goes
							// straight to onSuccess or onError.
							if(speakStep== SpeakStep.eEnglish || speakStep== SpeakStep.eRepEnglish){
								if(requestedLanguage == SpeechHelper.SpeakLanguage.eUSnUK) {
									SpeechHelper.playWebAudio(spokenText, SpeechHelper.SpeakLanguage.eUK, false, true, false, speech_dictionary.this);
									return;
								}
							}
							speech_dictionary.this.onSuccess();
						}
						@Override
						public void onError() {
							// For the English parts, a failed DrEye or Yahoo voice is retried with
							// the US voice, and any other failure goes to onError and so to the
							// TTS engine. A failure on any other part counts as success so the
							// item goes on.
							if(speakStep== SpeakStep.eEnglish || speakStep== SpeakStep.eRepEnglish) {
								if (requestedLanguage == SpeechHelper.SpeakLanguage.eDrEye
										|| requestedLanguage == SpeechHelper.SpeakLanguage.eYahoo) {
									SpeechHelper.playWebAudio(spokenText, SpeechHelper.SpeakLanguage.eUS, false, true, false, speech_dictionary.this);
								} else {
									speech_dictionary.this.onError();
								}
							} else {
								speech_dictionary.this.onSuccess();
							}
						}
					});
		}
		// True only when the zip or web voice actually started.
		return result;
	}

	/**
	 * Refresh all views.
	 */
	public void refreshViews() {
		// Nothing is redrawn when the position has no entry.
		HashMap<String, String> map = getItem(playIndex);
		if (map == null) return;
		String originalName = map.get("ItemName");
		String text = AppUtils.stripHtmlTags(originalName);
		String itemInfo = StudySession.getInstance().getItemInfo(map);
		// Example: "<f>ab</f> cd" has its last "</f> " at index 5, so it becomes "<f>ab</f>" +
		// "<br>" + "cd", putting the text after the last font tag on its own line.
		if(descriptionRoot) {
			int ix = itemInfo.lastIndexOf("</f> ");
			if (ix != -1) {
				StringBuilder exp = new StringBuilder();
				exp.append(itemInfo.substring(0, ix + 4)).append("<br>");
				itemInfo = itemInfo.substring(ix + 5);
				itemInfo = exp.append(itemInfo).toString();
			} else if (map.containsKey("R") && map.get("R").length() > 0) {
				itemInfo = map.get("R") + "<br>" + itemInfo;
			}
		}else{
			itemInfo = AppUtils.stripFooterTag(itemInfo);
		}

		// "N" replaces the name only when the name had no HTML tags, which is when stripping left
		// its length unchanged.
		if(wordRootColor && originalName.length()==text.length() && map.containsKey("N")) {
			originalName=map.get("N");
		}
		TextView textView= findViewById(R.id.ItemInfo);
		if(textView!=null) {
			textView.setTextColor(rowColors[1]);
			if(descriptionRoot) {
				itemInfo=DictionaryManager.getInstance().htmlTagsToFont(itemInfo);
			}
			textView.setText(toSpanned(itemInfo));
			textView.setTextSize(iFontSize);
			textView.setVisibility(dispMethod==1
							|| dispMethod==2 ? View.VISIBLE : View.INVISIBLE);
		}
		textView=findViewById(R.id.ItemName);
		if(textView!=null) {
			textView.setTextColor(rowColors[0]);
			if(wordRootColor) {
				textView.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(originalName)));
			}else {
				textView.setText(text);
			}
			textView.setTextSize(nFontSize);
			textView.setVisibility(dispMethod==0
					|| dispMethod==2 ? View.VISIBLE : View.INVISIBLE);
		}
		textView=findViewById(R.id.tvPhonetic);
		if(textView!=null) {
			if(phoneticMode%2>0) {
				textView.setVisibility(View.VISIBLE);
				String phonetic = map.containsKey("Ph") ? map.get("Ph")
						: PhoneticLookup.find(this, text);
				if(phonetic==null)phonetic="";
				// keep the looked-up phonetic in the item.
				if(!map.containsKey("Ph")) map.put("Ph", phonetic);
				String displayText="";
				// Example: "abc;xyz" shows "/ abc /" with a setting below 20 and "/ xyz /" from 20
				// up; text with no ';' shows nothing.
				if(phonetic.length()>1) {
					int j=phonetic.indexOf(';');
					if(j!=-1) {
						displayText="/ ";
						if(phoneticMode<20) {
							displayText+=phonetic.substring(0, j);
						}else {
							displayText+=phonetic.substring(j+1);
						}
						displayText+=" /";
					}
				}
				textView.setTextColor(rowColors[0]);
				textView.setText(displayText);
				textView.setTextSize(nFontSize * 0.5f);
			}else {
				textView.setVisibility(View.GONE);
			}
		}

		ImageView ivContentBtn = findViewById(R.id.ivContentBtn);
		if(ivContentBtn!=null) {
			// Shows the note-book icon when the word has its own file, otherwise an icon that
			// depends on whether internet is available.
			int resId=contentMenu.hasWordFile(text) ? R.drawable.note_book
					: SpeechHelper.hasInternet ? R.drawable.arrow_right : R.drawable.no_wifi;
			ivContentBtn.setBackgroundResource(resId);
			resId=StudySession.getInstance().isUseUserInfo() && map.containsKey("UsI") ? R.drawable.user_upright: 0;
			ivContentBtn.setImageResource(resId);
		}

		ImageView tvStar=findViewById(R.id.tvStar);
		if(tvStar!=null) {
			if(dispStar){
				int nMarks = 0;
				if(map.containsKey("Mk")) {
					// "Mk" holds the star count as one digit character.
					nMarks=map.get("Mk").charAt(0)-'0';
				}
				AppUtils.setStarImage(tvStar, nMarks, true);
			}
			tvStar.setVisibility(dispStar ? View.VISIBLE : View.GONE);
		}

		showScore(map);
		// for Read Count.
		try {
			// Counts each position once in readCount; an index outside wordRead throws and is
			// ignored.
			if(!wordRead.get(playIndex)) {
				readCount++;
				wordRead.set(playIndex, true);
			}
		}catch(Exception ei){}
		updateSubtitle();
	}

	/**
	 * Keep (display) screen on when speaking.
	 */
	void keepScreenOn(){
		// Records that the flag was set so stopPlayback clears only a flag this screen added.
		if(keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			screenFlagSet = true;
		}
	}

	/**
	 * Start Speak Words
	 */
	public void startPlayback() {
		boolean success = false;
		// A new parameter map for each start, so no utterance ID from an earlier run is reused.
		utteranceParams = new HashMap<>();
		HashMap<String,String> firstItem=getItem(playIndex);
		if(firstItem!=null) {
			String firstKey=firstItem.get("ItemName");
			if(firstKey!=null) {
				firstKey=AppUtils.stripHtmlTags(firstKey);
				// normalize for searching internet voicing.
				firstKey=firstKey.replaceAll("[^a-zA-Z0-9']"," ");
				// Use the web or zip file voice if possible.
				if((SpeechHelper.useWeb || SpeechHelper.useZipFile)) {
					// The voice-file route always starts at the word's first part and first
					// repetition.
					speakStep=SpeakStep.eEnglish; spellRepeatCount = 0;
					if(((SpeechHelper.hasInternet && SpeechHelper.useWeb) 
						|| SpeechHelper.hasAudioFile(firstKey) || SpeechHelper.hasZipFile())) {
						success=speakCurrent();
						// Idle is cleared only when speakCurrent really started; otherwise the TTS
						// route below may still start.
						if(success) idle = false;
					}
				}
				if(SpeechHelper.useTts && !success) {
					// Returns before the final success block, so no timer or screen flag is set.
					if(!SpeechHelper.ttsReady) {
						stopSpeaking();
						Toast.makeText(speech_dictionary.this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
						return;
					}
					if(tts != null) {
						// Start the queue with a short silence.
						utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "S" + String.valueOf(playIndex));
						idle = false;
						tts.tts.playSilence(100, TextToSpeech.QUEUE_FLUSH, utteranceParams);
						for(int i=repeatCount; i>0; --i) {
							tts.speakWithDelay(firstKey, 300, false);
							// In style 0 no pause follows the last repetition.
							if(!(speakStyle==0 && i==1)) {
								tts.tts.playSilence(inWordDelay, TextToSpeech.QUEUE_ADD, null);
							}
							// Set inside the loop, so at least one repetition must be queued for
							// the start to count.
							success = true;
						}
						if(spellSound%2>0) {
							String spelled=firstKey.toUpperCase(Locale.US);
							spelled=spelled.replaceAll("(.)", spellSound<20?"$1 ":"$1,");
							tts.speak(spelled);
							tts.tts.playSilence(inWordDelay, TextToSpeech.QUEUE_ADD, null);
							if(engAfterSpell) {
								tts.speakWithDelay(firstKey, 300, false);
								tts.tts.playSilence(inWordDelay, TextToSpeech.QUEUE_ADD, null);
							}
						}
						if(SpeechHelper.webChineseSound) {
							// Speak the definition.
							tts.speakEntry(firstItem, inWordDelay);
						}
						utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "@" + String.valueOf(playIndex));
						lastUtteranceIndex = playIndex;
						// The only tagged utterance at the end of the item; its completion calls
						// startReading.
						tts.tts.playSilence(outWordDelay, TextToSpeech.QUEUE_ADD, utteranceParams);  // will do OnUtteranceCompleted listener.
					}
				}
			}
		}

		if(success) {
			// Style 0 speaks one item, so it gets no timer or screen flag and the subtitle goes
			// back to the app name.
			if(speakStyle != 0) {
				if(countdownEnabled && countdownType==CountdownType.Timer) {
					resumeTimer();
				}
				keepScreenOn();
			}else {
				cancelCountdown();
                if(actionBar !=null)actionBar.setSubtitle(R.string.app_name);
			}
		} else {
			stopSpeaking();
			// Neither route could start, so the user is told.
			Toast.makeText(speech_dictionary.this, R.string.speak_err, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stop speaking words.
	 */
	void stopPlayback() {
		// Stops both speech routes, cancels a pending advanceTask, cancels the timer and clears
		// the screen flag; it does not touch idle, so callers set it.
		if (tts != null) {
			tts.stop();
		}
		SpeechHelper.stopPlayer();
		if (handler != null) handler.removeCallbacks(advanceTask);
		cancelCountdown();
		if(screenFlagSet) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		screenFlagSet=false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 791 is the request code used when the sound settings open the zip file picker; the
		// chosen path becomes the zip voice file.
		if (resultCode == RESULT_OK && requestCode == 791) {
			try {
				SpeechHelper.zipFileName = data.getStringExtra("RESULT_PATH");
				SoundSettingView soundView=findViewById(R.id.vSoundSettingView);
				if(soundView!=null)soundView.updateRealVoiceFileLabel();
			} catch (Exception e) {
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speech_page);
		DictionaryManager.getInstance().initialize(this);
		// Takes the candidate list from the session; an empty list leaves the screen at once.
		wordList = StudySession.getInstance().getCandidates();
		if (wordList == null || wordList.size() == 0) {
			finish();
			return;
		}
		// One false flag per position; nothing has been read yet.
		wordRead=new ArrayList<>(Arrays.asList(new Boolean[wordList.size()]));
		Collections.fill(wordRead,Boolean.FALSE);

		tts = SpeechHelper.initEngine(this);
		// Selects the Mainland Chinese voice for definitions when the device country is China,
		// otherwise the Taiwanese one.
		isChinaLocale = Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN");
		SharedPreferences preferences = AppUtils.getAppPrefs(this);
		if (preferences != null) {
			// The default font sizes are 2.25 and 1.5 times the app's base font size.
			nFontSize=preferences.getInt("speechNfont_size", (int)(AppUtils.fontSize*2.25f));
			iFontSize=preferences.getInt("speechIfont_size", (int)(AppUtils.fontSize*1.5f));
			dispMethod=preferences.getInt("spd_disp_method", 2);
			speakStyle = preferences.getInt("tts_nStyle", 1);
			inWordDelay     = preferences.getInt("tts_nDelay", 750);
			outWordDelay    = preferences.getInt("tts_nOutDelay", 750);
			repeatCount     = preferences.getInt("tts_nRepeat", 2);
			countdownEnabled    = preferences.getBoolean("sph_bEnableCountdown", false);
			countdownType = CountdownType.values()[preferences.getInt("sph_eCountdownType", CountdownType.Counter.ordinal())];
			timeLimit   = preferences.getInt("tts_nTimeLimit", 3*60);
			// Each new screen starts the time budget at the full limit.
			StudySession.getInstance().setStamp((long) (timeLimit*1000));
			counterLimit  = preferences.getInt("tts_nCounterLimit", 50);
			// A saved position only fits a list of the same size, and it is reset to 0 if it is
			// out of range.
			if (wordList.size() == preferences.getInt("tts_nPlaySize", 0)) {
				playIndex = preferences.getInt("tts_nPlayCount", 0);
				if (playIndex >= wordList.size()) playIndex = 0;
			}
			keepScreenOn = preferences.getBoolean("speak_keep_screenon", true);
			skipKnown = preferences.getBoolean("speak_skip_knows", false);
			engAfterSpell = preferences.getBoolean("speak_eng_after_spell", false);
			spellSound = preferences.getInt("web_spell_snd", 21);
			phoneticMode=preferences.getInt("show_phonetic", 10);

			wordRootColor=preferences.getBoolean("m_bWordRootColor", true);
			descriptionRoot=preferences.getBoolean("m_bDispDescriptionRoot", true);
			dispNumber=preferences.getBoolean("m_bDispNumber", true);
			dispLastDay=preferences.getBoolean("m_bDispLastday", true);
			dispStar=preferences.getBoolean("m_bDispStar", true);

			rowColors[0] = preferences.getInt("rowcolor0", 0xFF000000);
			rowColors[1] = preferences.getInt("rowcolor1", 0xFF1C3C1C);
			rowColors[2] = preferences.getInt("rowcolor2", 0xFFFFFFFF);
			rowColors[3] = preferences.getInt("rowcolor3", 0xE0E3F7F7);
		}
		// Backgrounds are changed only when they differ from the defaults in rowColors.
		if(rowColors[2]!=0xFFFFFFFF) {
			View nameView=findViewById(R.id.NameFrame);
			if(nameView!=null) {
				nameView.setBackgroundColor(rowColors[2]);
			}
		}
		if(rowColors[3]!=0xE0E3F7F7) {
			View infoView=findViewById(R.id.InfoFrame);
			if(infoView!=null) {
				infoView.setBackgroundColor(rowColors[3]);
			}
		}

		// With an action bar the layout's own top frame is hidden; without one, the frame's title
		// and back icon get the exit handling.
		actionBar=getActionBar();
		if(actionBar !=null) {
			actionBar.setTitle(R.string.speech_words);
			actionBar.setSubtitle(R.string.app_name);
			actionBar.setDisplayHomeAsUpEnabled(true);
			findViewById(R.id.TopFrame).setVisibility(View.GONE);
		}else{
			Button btnDispChoice = findViewById(R.id.btnSDispMethod);
			if(btnDispChoice!=null) {
				btnDispChoice.setOnClickListener(view -> dispMenu.show(view));
			}

			TextView textView=findViewById(R.id.ItemTitle);
			if(textView!=null) {
				textView.setOnClickListener(view -> {
					idle=true; stopPlayback();
					// Leaves only when no exit dialog is needed; otherwise the dialog's buttons
					// decide.
					if(!showExitDialog(true)) {
						finish();
					}
				});
				textView.setText(R.string.speech_words);
			}
			// top menu display for phone and tablet.
			ImageView imageView=findViewById(R.id.ivBack2Main);
			imageView.setOnClickListener(view -> {
				idle=true; stopPlayback();
				if(!showExitDialog(true)) {
					finish();
				}
			});
		}

		// The four items' ids become dispMethod directly; the choice is saved at once and the
		// views are redrawn.
		dispMenu=new MenuPopup(this, 1);
		dispMenu.addItem(0, R.string.dispShowDict);
		dispMenu.addItem(1, R.string.dispShowExplain);
		dispMenu.addItem(2, R.string.dispShowBoth);
		dispMenu.addItem(3, R.string.dispHideBoth);
		dispMenu.setOnItemClickListener((optionId, itemId) -> {
			dispMethod = itemId;
			SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
			editor.putInt("spd_disp_method", dispMethod);
			editor.apply();
			refreshViews();
		});

		Button btnHide = findViewById(R.id.btnHideSetting);
		if(btnHide!=null) {
			btnHide.setOnClickListener(view -> {
				// The button icon is picked from the new state before the frames are toggled.
				hideSettings = !hideSettings;
				view.setBackgroundResource(hideSettings ? 2131165377 : 2131165472);
				toggleSettings();
			});
		}

		TextView tvScore=findViewById(R.id.tvHeard);
		if(tvScore!=null) {
			// "Heard" adds one to the recited count and dates it today. Example: "3" becomes "4",
			// and a missing count becomes "1". The word also leaves the forgotten set.
			tvScore.setOnClickListener(view -> {
				HashMap<String,String> map = getItem(playIndex);
				if(map!=null){
					int recitedCount = 1;
					if(map.containsKey("So")) {
						try {
							recitedCount = 1+Integer.valueOf(map.get("So"));
						}catch(Exception exception){}
					}
					map.put("So", String.valueOf(recitedCount));
					map.put("Da", DictionaryManager.getInstance().formatToday());
					DictionaryManager.getInstance().markPendingSave();
					showScore(map);
					updateItem(map);
                    updateSubtitle();
				}
			});
		}

		tvScore=findViewById(R.id.tvForget);
		if(tvScore!=null) {
			// "Forget" resets a positive count to 0 and otherwise lowers it by one. Example: 3
			// becomes 0, 0 becomes -1, -4 becomes -5 and turns red. The word joins the forgotten
			// set.
			tvScore.setOnClickListener(view -> {
				HashMap<String,String> map = getItem(playIndex);
				if(map!=null){
					int recitedCount = 0;
					if(map.containsKey("So")) {
						try {
							recitedCount = Integer.valueOf(map.get("So"));
						}catch(Exception exception){
							recitedCount = 0;
						}
					}
					if(recitedCount>0) {
						recitedCount=0;
					}else {
						recitedCount-=1;
					}
					map.put("So", String.valueOf(recitedCount));
					map.put("Da", DictionaryManager.getInstance().formatToday());
					DictionaryManager.getInstance().markPendingSave();
					showScore(map);
					recordResult(map);
                    updateSubtitle();
				}
			});
		}

		tvScore=findViewById(R.id.tvFamiliar);
		if(tvScore!=null) {
			// "Familiar" raises the count to at least 20, the value startReading skips when
			// skipping known words, and removes the word from the forgotten set.
			tvScore.setOnClickListener(view -> {
				HashMap<String,String> map = getItem(playIndex);
				if(map!=null) {
					int recitedCount = 0;
					if(map.containsKey("So")) {
						try {
							recitedCount=Integer.valueOf(map.get("So"));
						}catch(Exception exception){}
					}
					if(recitedCount<20) {
						map.put("So", "20");
					}
					map.put("Da", String.valueOf(Character.toChars(0x221E)));
					DictionaryManager.getInstance().markPendingSave();
					showScore(map);
					updateItem(map);
                    updateSubtitle();
				}
			});
		}

		// handle speech button event.
		Button btnSpeech = findViewById(R.id.btnSpeech);
		if(btnSpeech !=null) {
			btnSpeech.setOnClickListener(view -> {
				HashMap<String,String> item=getItem(playIndex);
				if(item==null) return;
				// Speaks the current word once through SpeechHelper without touching the playback
				// state.
				SpeechHelper.speakText(AppUtils.stripHtmlTags(item.get("ItemName")), true);
			});
		}

		// handle content menu display.
		contentMenu=new EntryActionMenu(this);
		ImageView ivContentBtn = findViewById(R.id.ivContentBtn);
		if(ivContentBtn!=null) {
			ivContentBtn.setOnClickListener(view -> {
				HashMap<String,String> item = getItem(playIndex);
				if(item==null) return;
				// Speaking stops before the content menu opens.
				stopSpeaking();
				if(contentMenu!=null) {
					contentMenu.showMenu(view, item, true);
				}
			});
		}
		Button tag = findViewById(R.id.ItemNameSwitchTag);
		if(tag!=null){
			tag.setOnClickListener(view -> {
				TextView nameView=findViewById(R.id.ItemName);
				if(nameView!=null) nameView.setVisibility(nameView.isShown() ? View.INVISIBLE : View.VISIBLE);
			});
		}

		tag = findViewById(R.id.ItemInfoSwitchTag);
		if(tag!=null){
			tag.setOnClickListener(view -> {
				TextView nameView=findViewById(R.id.ItemInfo);
				if(nameView!=null) nameView.setVisibility(nameView.isShown() ? View.INVISIBLE : View.VISIBLE);
			});
		}

		// handle subtitle event.
		View viewTif = null;
		if(actionBar !=null){
			// The subtitle view is found by its resource name, first in the app package and then
			// in the platform.
			viewTif = findViewById(Resources.getSystem().getIdentifier("action_bar_subtitle",
					"id", getPackageName()));
			if(viewTif==null){
				viewTif = findViewById(Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android"));
			}
		}
		if(viewTif!=null) viewTif.setOnTouchListener((view, motionEvent) -> {
			int action = motionEvent.getActionMasked();
			if (MotionEvent.ACTION_MOVE == action)return false;
			// Only a tap release while idle is examined; the touch position is mapped to a
			// character offset in the subtitle.
			if (idle && MotionEvent.ACTION_UP == action)
			{
				TextView tv = (TextView) view;
				Layout layout = tv.getLayout();
				int x = (int) motionEvent.getX();
				int y = (int) motionEvent.getY();
				if (layout != null){
					int line = layout.getLineForVertical(y);
					int offset = layout.getOffsetForHorizontal(line, x);
					String text=tv.getText().toString();
					int start=0, end=text.length(), j = 0;
					// Walks the spaces: start ends up just after the last space before the offset
					// and end at the first space after it. Example: " R:3 F:2" tapped inside "F:2"
					// gives that word. A start of 0 means the first word was hit, which is
					// ignored.
					while(-1 != j && j<offset){
						j=text.indexOf(" ", ++j);
						if(-1 != j){
							if(j < offset) start = j+1;
							else end = j;
						}
					}
					if(start>0) {
						String s1 = text.substring(start, end);
						// Tapping the forget count opens the exit dialog.
						if (s1.startsWith(getString(R.string.name_forget))) {
							showExitDialog(false);
							return false;
						}
					}
				}
			}
			return true;
		});

		RadioGroup radioGroup = findViewById(R.id.radioGroup);
		if (radioGroup != null) {
			if (speakStyle == 0) radioGroup.check(R.id.radioButton1);
			else if (speakStyle == 1) radioGroup.check(R.id.radioButton2);
			else if (speakStyle == 2) radioGroup.check(R.id.radioButton3);
			else if (speakStyle == 3) radioGroup.check(R.id.radioButton4);
			// The four buttons map to styles 0 to 3; the views are redrawn.
			radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
				speakStyle = 0;
				if (checkedId == R.id.radioButton2) speakStyle = 1;
				else if (checkedId == R.id.radioButton3) speakStyle = 2;
				else if (checkedId == R.id.radioButton4) speakStyle = 3;
				refreshViews();
			});
		}

		// bind play and stop button
		ImageView iv = findViewById(R.id.ivPlay);
		iv.setOnClickListener(view -> {
			if (idle) {
				// at the end of a counter group, move on to the next group.
				if(speakStyle!=0 && countdownEnabled && countdownType==CountdownType.Counter) {
					int ix=(playIndex - counterStart +1);
					if((ix<0?ix+wordList.size():ix)% counterLimit ==0) {
						Toast.makeText(speech_dictionary.this, R.string.speak_play_nextgroup, Toast.LENGTH_SHORT).show();
						// Wraps to the start when the group ended at the last position.
						if((++playIndex)>=wordList.size())playIndex = 0;
						seekBar.setProgress(playIndex);
					}
				}
				updateSubtitle();
				view.setBackgroundResource(R.drawable.tts_pause);
				Button btnSpeech2 = findViewById(R.id.btnSpeech);
				if(btnSpeech2!=null)btnSpeech2.setVisibility(View.GONE);
				startPlayback();
			}else{
				stopSpeaking();
			}
		});

		iv = findViewById(R.id.ivStop);
		// Stop starts a new session: full time budget, and counter groups measured from the
		// current position.
		iv.setOnClickListener(view -> {
			stopSpeaking();
			showExitDialog(false);
			if(speakStyle!=0) {
				StudySession.getInstance().setStamp((long) (timeLimit *1000));
				counterStart=playIndex;
				updateSubtitle();
			}
		});

		// bind previous and end button ...
		iv = findViewById(R.id.ivPrevious);
		iv.setOnClickListener(view -> {
			// The seek bar listener does the actual move; in style 0, while idle, the new item is
			// spoken at once.
			int before=playIndex-1;
			if(before>=0) {
				seekBar.setProgress(before);
				if(idle && speakStyle==0) {
					startPlayback();
				}
			}
		});

		iv = findViewById(R.id.ivNext);
		iv.setOnClickListener(view -> {
			int next=playIndex+1;
			if(next<wordList.size()) {
				if(countdownType== CountdownType.Counter) {
					// Moving into the first word of a new group offers the exit dialog.
					int ii=(next - counterStart);
					if((ii<0?ii+wordList.size():ii)%counterLimit==0) showExitDialog(false);
				}
				seekBar.setProgress(next);
				if(idle && speakStyle==0) {
					startPlayback();
				}
			}else {
				// At the last position the dialog is offered unless the session is timed.
				if(countdownType!= CountdownType.Timer) showExitDialog(false);
			}
		});

		iv = findViewById(R.id.ivBackward2start);
		iv.setOnClickListener(view -> seekBar.setProgress(0));

		iv = findViewById(R.id.ivForward2end);
		iv.setOnClickListener(view -> seekBar.setProgress(wordList.size()-1));

		// show current progress bar status ...
		numWordsView=findViewById(R.id.tvNumWords);
		// Shown 1-based: position 0 of 20 reads "1/20".
		numWordsView.setText(String.valueOf(playIndex+1)+"/"+wordList.size());

		refreshViews();
		seekBar=findViewById(R.id.seekBarWords);
		seekBar.incrementProgressBy(1);
		// The range 0 to size-1 matches the list positions, so progress can be used as playIndex
		// directly.
		seekBar.setMax(wordList.size() - 1);
		seekBar.setProgress(playIndex);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The only listener that turns a progress change into a new position, whether the
				// user or the code moved the bar.
				playIndex = progress;
				numWordsView.setText(String.valueOf(playIndex+1)+"/"+ wordList.size());
				// update event here...
				refreshViews();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setSecondaryProgress(seekBar.getProgress());
			}
		});

		Button btnForeachMinus = findViewById(R.id.btnForeachMinus);
		btnForeachMinus.setOnClickListener(view -> {
			// Keeps repeatCount at 1 or more; the plus button stops at 30.
			int count=repeatCount-1;
			if(count >= 1) {
				repeatCount = count;
				Button btnForeachValue = findViewById(R.id.btnForeachValue);
				if(btnForeachValue!=null)btnForeachValue.setText(String.valueOf(repeatCount));
			}
		});
		Button btnForeachPlus = findViewById(R.id.btnForeachPlus);
		btnForeachPlus.setOnClickListener(view -> {
			int count=repeatCount+1;
			if(count < 31) {
				repeatCount = count;
				Button btnForeachValue = findViewById(R.id.btnForeachValue);
				if(btnForeachValue!=null)btnForeachValue.setText(String.valueOf(repeatCount));
			}
		});
		Button btnForeachValue = findViewById(R.id.btnForeachValue);
		if(btnForeachValue!=null) {
			btnForeachValue.setText(String.valueOf(repeatCount));
			btnForeachValue.setOnClickListener(view -> AppUtils.showRangePicker(this, 1, 30,
					repeatCount, "times", value -> {
						repeatCount = value;
						((Button) view).setText(String.valueOf(repeatCount));
					}));
		}

		Button  btnInWordDelayMinus = findViewById(R.id.btnInWordDelayMinus);
		btnInWordDelayMinus.setOnClickListener(view -> {
			// Steps of 250 ms down to 250; the plus button stops below 8000. The label shows
			// seconds, so 750 ms reads "0.75".
			int value=inWordDelay-250;
			if(value>=250) {
				inWordDelay = value;
				Button btnInWordDelayValue = findViewById(R.id.btnInWordDelayValue);
				if(btnInWordDelayValue!=null) {
					DecimalFormat df=new DecimalFormat("#0.00");
					btnInWordDelayValue.setText(df.format(inWordDelay/1000.0));
				}
			}
		});
		Button  btnInWordDelayPlus = findViewById(R.id.btnInWordDelayPlus);
		btnInWordDelayPlus.setOnClickListener(view -> {
			int value=inWordDelay+250;
			if(value<8000) {
				inWordDelay = value;
				Button btnInWordDelayValue= findViewById(R.id.btnInWordDelayValue);
				if(btnInWordDelayValue!=null) {
					DecimalFormat df=new DecimalFormat("#0.00");
					btnInWordDelayValue.setText(df.format(inWordDelay/1000.0));
				}
			}
		});
		Button btnInWordDelayValue= findViewById(R.id.btnInWordDelayValue);
		if(btnInWordDelayValue!=null) {
			DecimalFormat df=new DecimalFormat("#0.00");
			double x=inWordDelay;
			btnInWordDelayValue.setText(df.format(x/1000.0));
			btnInWordDelayValue.setOnClickListener(view -> AppUtils.showRangePicker(this, 250, 8000,
					inWordDelay, "ms", value -> {
						inWordDelay = value;
						DecimalFormat df1=new DecimalFormat("#0.00");
						double x1=inWordDelay;
						((Button) view).setText(df1.format(x1/1000.0));
					}));
		}

		Button btnOutWordDelayMinus = findViewById(R.id.btnOutWordDelayMinus);
		btnOutWordDelayMinus.setOnClickListener(view -> {
			// The same 250 ms steps and limits as the in-word delay.
			int value=outWordDelay-250;
			if(value>=250) {
				outWordDelay = value;
				Button btnOutWordDelayValue = findViewById(R.id.btnOutWordDelayValue);
				if(btnOutWordDelayValue!=null) {
					DecimalFormat df=new DecimalFormat("#0.00");
					btnOutWordDelayValue.setText(df.format(outWordDelay/1000.0));
				}
			}
		});
		Button btnOutWordDelayPlus= findViewById(R.id.btnOutWordDelayPlus);
		btnOutWordDelayPlus.setOnClickListener(view -> {
			int value=outWordDelay+250;
			if(value<8000) {
				outWordDelay = value;
				Button btnOutWordDelayValue = findViewById(R.id.btnOutWordDelayValue);
				if(btnOutWordDelayValue!=null) {
					DecimalFormat df=new DecimalFormat("#0.00");
					btnOutWordDelayValue.setText(df.format(outWordDelay/1000.0));
				}
			}
		});
		Button btnOutWordDelayValue= findViewById(R.id.btnOutWordDelayValue);
		if(btnOutWordDelayValue!=null) {
			DecimalFormat df=new DecimalFormat("#0.00");
			double x=outWordDelay;
			btnOutWordDelayValue.setText(df.format(x/1000.0));
			btnOutWordDelayValue.setOnClickListener(view -> AppUtils.showRangePicker(this, 250, 8000,
					outWordDelay, "ms", value -> {
						outWordDelay = value;
						DecimalFormat df1=new DecimalFormat("#0.00");
						double x1=outWordDelay;
						((Button) view).setText(df1.format(x1/1000.0));
					}));
		}

		RadioGroup RGCountdownType=findViewById(R.id.RGCountdownType);
		if(RGCountdownType!=null) {
			if(countdownType!= CountdownType.Timer)RGCountdownType.check(R.id.RBCounter);
			else RGCountdownType.check(R.id.RBTimer);
		}
		RadioButton RBTimer=findViewById(R.id.RBTimer);
		RBTimer.setOnClickListener(view -> {
			// Timer mode hides the group controls and starts a full time budget; speaking stops so
			// the new mode starts cleanly.
			findViewById(R.id.tts_group).setVisibility(View.GONE);
			countdownType = CountdownType.Timer;
			StudySession.getInstance().setStamp((long) (timeLimit *1000));
			stopSpeaking();
			Button btnWordTimeLimitValue = findViewById(R.id.btnWordTimeLimitValue);
			if(btnWordTimeLimitValue!=null)
				btnWordTimeLimitValue.setText(String.format(Locale.getDefault(), "%02d:%02d",
						timeLimit /60, timeLimit %60));
			updateSubtitle();
		});
		RadioButton RBCounter=findViewById(R.id.RBCounter);
		RBCounter.setOnClickListener(view -> {
			// Counter mode shows the group controls and starts counting groups at the current
			// position.
			findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
			countdownType = CountdownType.Counter;
			counterStart=playIndex;
			stopSpeaking();
			Button btnWordTimeLimitValue = findViewById(R.id.btnWordTimeLimitValue);
			if(btnWordTimeLimitValue!=null) btnWordTimeLimitValue.setText(String.valueOf(counterLimit));
			updateSubtitle();
		});
		final CheckBox cbSpeechTimeLimit=findViewById(R.id.cbSpeechTimeLimit);
		cbSpeechTimeLimit.setChecked(countdownEnabled);
		cbSpeechTimeLimit.setOnCheckedChangeListener((buttonView, isChecked) -> countdownEnabled=isChecked);

		Button btnWordTimeLimitMinus = findViewById(R.id.btnWordTimeLimitMinus);
		btnWordTimeLimitMinus.setOnClickListener(view -> {
			Button btnWordTimeLimitValue;
			if(countdownType!= CountdownType.Timer) {
				// Counter mode changes the group size by one, between 1 and 250; Timer mode
				// changes the limit by 60 s, with buttons staying from 60 to below 6000.
				if(1>=counterLimit) return;
				--counterLimit;
				btnWordTimeLimitValue = findViewById(R.id.btnWordTimeLimitValue);
				if(btnWordTimeLimitValue!=null) btnWordTimeLimitValue.setText(String.valueOf(counterLimit));
			}else {
				int value=timeLimit -60;
				if(value<60) return;
				timeLimit = value;
				StudySession.getInstance().setStamp((long) (timeLimit *1000));
				btnWordTimeLimitValue = findViewById(R.id.btnWordTimeLimitValue);
				if(btnWordTimeLimitValue!=null) btnWordTimeLimitValue.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimit /60, timeLimit %60));
			}
		});

		Button btnWordTimeLimitPlus= findViewById(R.id.btnWordTimeLimitPlus);
		btnWordTimeLimitPlus.setOnClickListener(view -> {
			Button btnWordTimeLimitValue;
			if(countdownType!= CountdownType.Timer) {
				if(counterLimit>=250) return;
				++counterLimit;
				btnWordTimeLimitValue = findViewById(R.id.btnWordTimeLimitValue);
				if(btnWordTimeLimitValue!=null) btnWordTimeLimitValue.setText(String.valueOf(counterLimit));
			}else {
				int value=timeLimit + 60;
				if(value>=6000) return;
				timeLimit = value;
				StudySession.getInstance().setStamp((long) (timeLimit *1000));
				btnWordTimeLimitValue = findViewById(R.id.btnWordTimeLimitValue);
				if(btnWordTimeLimitValue!=null) btnWordTimeLimitValue.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimit /60, timeLimit %60));
			}
		});
		Button btnWordTimeLimitValue= findViewById(R.id.btnWordTimeLimitValue);
		if(btnWordTimeLimitValue!=null) {
			// The label shows the group size in Counter mode and mm:ss in Timer mode.
			btnWordTimeLimitValue.setText(countdownType!= CountdownType.Timer ? String.valueOf(counterLimit) :
					String.format(Locale.getDefault(), "%02d:%02d", timeLimit /60, timeLimit %60));
			btnWordTimeLimitValue.setOnClickListener(view -> {
				if(countdownType!= CountdownType.Timer) {
					AppUtils.showRangePicker(this, 1, 250,
							counterLimit, "words", value -> {
								counterLimit = value;
								((Button) view).setText(String.valueOf(counterLimit));
							});
				}else{
					AppUtils.showRangePicker(this, 60, 6000,
							timeLimit, "sec", value -> {
								timeLimit = value;
								StudySession.getInstance().setStamp((long) (timeLimit *1000));
								((Button) view).setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimit /60, timeLimit %60));
							});
				}
			});
		}

		SeekBar seekBar= findViewById(R.id.seekBarNFont);
		TextView tvFontSize = findViewById(R.id.textNFontSize);
		tvFontSize.setText(getString(R.string.NfontsizeSetting) + " ("+nFontSize+"dp)");
		seekBar.incrementProgressBy(1);
		seekBar.setMax(81);
		// Progress 0 to 81 maps to sizes 3 to 84; the offset of 3 is applied both ways.
		seekBar.setProgress(nFontSize-3);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				nFontSize = progress+3;
				String text= getString(R.string.NfontsizeSetting) +
						" ("+ nFontSize +"dp)";
				((TextView)findViewById(R.id.textNFontSize)).setText(text);
				refreshViews();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setSecondaryProgress(seekBar.getProgress());
			}
		});

		seekBar= findViewById(R.id.seekBarIFont);
        tvFontSize = findViewById(R.id.textIFontSize);
		tvFontSize.setText(getString(R.string.IfontsizeSetting) + " ("+iFontSize+"dp)");
        seekBar.incrementProgressBy(1);
        seekBar.setMax(81);
        seekBar.setProgress(iFontSize-3);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                iFontSize = progress+3;
                String text= getString(R.string.IfontsizeSetting) +
                        " ("+ iFontSize +"dp)";
                ((TextView)findViewById(R.id.textIFontSize)).setText(text);
				refreshViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });

		// Utterance listener.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			// On API 15 and later the progress listener is used; unlike onUtteranceCompleted, its
			// '@' branch does not compare the index with lastUtteranceIndex.
			tts.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String s) {
				}

				@Override
				public void onDone(String s) {
					if (s.charAt(0) == '@') {
						startReading(false);
					}else if(s.charAt(0) == 'C') { // spelling spoken by TTS after a voice file failure.
						// A 'C' utterance is the spelling that SpeechCallback spoke with TTS after
						// a voice file failed; finishing it moves the step machine on through
						// onSuccess.
						onSuccess();
					}
				}

				@Override
				public void onError(String s) {

				}
			});
		}else{
			tts.tts.setOnUtteranceCompletedListener(this);
		}

		CheckBox cbDisableScreenTimeout=findViewById(R.id.chkKeepScreenOn);
		if(cbDisableScreenTimeout!=null){
			cbDisableScreenTimeout.setChecked(keepScreenOn);
			cbDisableScreenTimeout.setOnCheckedChangeListener((buttonView, isChecked) -> keepScreenOn=isChecked);
		}

		cbDisableScreenTimeout=findViewById(R.id.chkSkipKnows);
		if(cbDisableScreenTimeout!=null){
			cbDisableScreenTimeout.setChecked(skipKnown);
			cbDisableScreenTimeout.setOnCheckedChangeListener((buttonView, isChecked) -> skipKnown=isChecked);
		}

		cbDisableScreenTimeout=findViewById(R.id.chkSpellSound);
		if(cbDisableScreenTimeout!=null){
            cbDisableScreenTimeout.setChecked((spellSound%2)>0);
            // Spelling on or off keeps the speed from the radio group: the base is 10 or 20, plus
            // one when checked.
            cbDisableScreenTimeout.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // select spell button ID...
                RadioGroup rg=findViewById(R.id.radioSpell);
                if(rg!=null) {
                    spellSound = rg.getCheckedRadioButtonId()==R.id.RBSpellFast ? 10 : 20;
                }
                if(isChecked)++spellSound;
            });
		}

        RadioGroup cbSpellSound=findViewById(R.id.radioSpell);
        if(cbSpellSound!=null){
            cbSpellSound.check(spellSound<20 ? R.id.RBSpellFast : R.id.RBSpellLow);
            cbSpellSound.setOnCheckedChangeListener((group, checkedId) -> {
                // Choosing a speed also turns spelling on, giving 11 or 21.
                spellSound = R.id.RBSpellFast==checkedId ? 11 : 21;
                CheckBox cbSpell=findViewById(R.id.chkSpellSound); if(cbSpell!=null)cbSpell.setChecked(true);
            });
        }

		cbDisableScreenTimeout=findViewById(R.id.chkSpeakAgainAfterSpell);
		if(cbDisableScreenTimeout!=null){
			cbDisableScreenTimeout.setChecked(engAfterSpell);
			cbDisableScreenTimeout.setOnCheckedChangeListener((buttonView, isChecked) -> engAfterSpell=isChecked);
		}

        // Set your custom Phonetic Font face to the TextView.
        TextView tvPhonetic=findViewById(R.id.tvPhonetic);
        if(tvPhonetic!=null) tvPhonetic.setTypeface(Typeface.createFromAsset(getAssets(), "phonetic/phonetic.ttf"));

		// handle marks recorder.
		ImageView tvStar = findViewById(R.id.tvStar);
		if(tvStar !=null) {
			tvStar.setOnClickListener(view -> {
				HashMap<String,String> map = getItem(playIndex);
				if(map!=null) {
					stopSpeaking();
					// The menu value is stored as one digit character in "Mk" and the star icon is
					// redrawn.
					AppUtils.showStarMenu(this, null, view, true,
							map.containsKey("Mk") ? map.get("Mk").charAt(0)-'0' : 0, true,
							value -> {
								HashMap<String,String> item=getItem(playIndex);
								if(item!=null) {
									item.put("Mk", String.valueOf((char)('0'+value)));
									DictionaryManager.getInstance().setMarksChanged(true);
									AppUtils.setStarImage((ImageView)findViewById(R.id.tvStar), value, true);
								}
							});
				}
			});
			tvStar.setOnLongClickListener(view -> {
				HashMap<String,String> map = getItem(playIndex);
				if(map!=null) {
					stopSpeaking();
					// A long press toggles the marks between 0 and 3.
					map.put("Mk", map.containsKey("Mk") && '0' != map.get("Mk").charAt(0)
							? "0":"3");
					DictionaryManager.getInstance().setMarksChanged(true);
					int nValue = 0;
					if (map.containsKey("Mk")) nValue = map.get("Mk").charAt(0) - '0';
					AppUtils.setStarImage((ImageView) view, nValue, true);
				}
				return true;
			});
		}

		// soundSettingView
		final SoundSettingView soundView = findViewById(R.id.vSoundSettingView);
		if(soundView!=null) soundView.setOnSoundSettingListener(() -> {
			// Opens the file picker on the voice directory, or on a new base directory if there is
			// none, filtered to zip files; the result comes back to onActivityResult with 791.
			String firstPath = AppUtils.getVoiceDir(speech_dictionary.this, false);
			if(firstPath == null) firstPath=AppUtils.setBaseDir(speech_dictionary.this, false);
			if(firstPath!=null){
				Intent intent2 = new Intent(speech_dictionary.this, FileDialog.class);
				intent2.putExtra("START_PATH", firstPath);
				intent2.putExtra("CAN_SELECT_DIR", false); // can user select directories or not
				intent2.putExtra("FORMAT_FILTER", new String[]{"zip"});
				startActivityForResult(intent2, 791);
			}
		});
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item 5 opens the display menu and item 3 toggles the settings panel; both are handled in
		// onMenuItemSelected.
		menu.add(2, 5, 0, null)
				.setIcon(2131165312).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(2, 3, 0, getString(R.string.hidesetting))
				.setIcon(2131165472).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onDestroy () {
		// Stops the timer and any pending advanceTask, then shuts the TTS engine down and clears
		// the reference.
		cancelCountdown();
		idle = true;
		if (handler != null) handler.removeCallbacks(advanceTask);
		if(tts != null) {
			tts.shutdown();  // To free memory.
			tts = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the hidden-settings view; only a second back stops and leaves,
			// through the exit dialog if words were forgotten.
			if (hideSettings) {
				hideSettings = false;
				toggleSettings();
			}else {
				idle=true; stopPlayback();
				// save record and exit if no item to recite.
				if(!showExitDialog(true)) {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Item 2 opens the system sound settings, 0 the app settings, 3 toggles the settings
		// panel, 5 opens the display menu, and home leaves as the back key does.
		switch (item.getItemId()) {
		case 2:
			try {
				Intent intent= new Intent(Settings.ACTION_SOUND_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			hideSettings = !hideSettings;
			item.setIcon(hideSettings ? 2131165377 : 2131165472);
			toggleSettings();
			break;
		case 0:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case android.R.id.home:
			idle=true; stopPlayback();
			// save record and exit if no item to recite.
			if(!showExitDialog(true)) {
				finish();
			}
			return true;
		case 5:
			dispMenu.show(findViewById(item.getItemId()));
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	@Override
	public void onResume(){
		super.onResume();
		AppUtils.applyTypefaceToViews(this, false,
				(TextView)findViewById(R.id.ItemName),
				(TextView)findViewById(R.id.ItemInfo));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppUtils.applyRandomBackground(this, findViewById(R.id.speechcontainer), new int[]{
						R.drawable.default_background1,
						R.drawable.default_background2,
						R.drawable.default_background4},
				metrics.widthPixels, metrics.heightPixels);
		// Hands this screen's TTS engine to SpeechHelper and resets its web service state each
		// time the screen returns.
		SpeechHelper.setEngine(tts);
		SpeechHelper.resetWebService();
	}

	@Override
	public void onStop() {
		// Settings and the current position are saved whenever the screen is no longer visible.
		savePreferences();
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownX=event.getX();
				touchDownY=event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if(hideSettings)break;
				float currentX = event.getX();
				float currentY = event.getY();
				// Swipe left/right for next/previous item, swipe down to play.
				if (Math.abs(currentX-touchDownX) > 100) {
					if (touchDownX < currentX) {
						ImageView ivScroll = findViewById(R.id.ivNext);
						if(ivScroll!=null){
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								if(ivScroll.callOnClick())return true;
							}else {
								if(ivScroll.performClick())return true;
							}
						}
					} else if (touchDownX > currentX) {
						ImageView ivScroll = findViewById(R.id.ivPrevious);
						if(ivScroll!=null){
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								if(ivScroll.callOnClick())return true;
							}else {
								if(ivScroll.performClick())return true;
							}
						}
					}
				}else if (Math.abs(currentY-touchDownY) > 100) {
					if (touchDownY < currentY) {
						ImageView ivScroll = findViewById(R.id.ivPlay);
						if(ivScroll!=null){
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								if(ivScroll.callOnClick())return true;
							}else {
								if(ivScroll.performClick())return true;
							}
						}
					} 
				}
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			default:
				break;
		}
		return super.onTouchEvent(event);
	} 

	/**
	 * Listener for TextToSpeech service.
	 * @param utteranceId '@' followed by the item index, or 'C'.
	 * @see android.speech.tts.TextToSpeech.OnUtteranceCompletedListener#onUtteranceCompleted(java.lang.String)
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Only the completion of the latest item's tagged silence starts the next item; older ones
		// are ignored.
		if (utteranceId.charAt(0) == '@') {
			if (Integer.valueOf(utteranceId.substring(1)).intValue() == lastUtteranceIndex) {
				startReading(false);
			}
		}else if(utteranceId.charAt(0) == 'C') { // spelling spoken by TTS after a voice file failure.
			onSuccess();
		}
	}

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        int sLayout = config.screenLayout;
        // For screens larger than large, the size bits are set to large while the menu opens and
        // the whole layout value is then restored.
        if ((sLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = sLayout; // restore.
        } else {
            super.openOptionsMenu();
        }
    }
}
