/*
 * Runs a timed word-building game: the player forms a word on the board view held in drawView and
 * presses the next button, and a background WordLookupTask checks that word against the loaded
 * dictionary, with a phonetic lookup and an optional star dictionary as fallbacks. Accepted words
 * are recorded in the StudySession singleton and raise its wrongCount, while rejected words raise
 * skipCount and take one point off the score. When the recorded item count reaches finishNum,
 * showResultDialog stores a record and offers a replay. Options changed from the menu are saved to
 * shared preferences and read back in onCreate, which must run first because it begins the
 * session, wires the listeners and starts the chronometer that showResultDialog reads.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nlp.tense.DictLookup;

@SuppressWarnings("deprecation")
public class puzzle_word_activity extends Activity {
	private Chronometer timer =null;
	/**
	 * Static, so every instance of the activity shares it; both toast helpers cancel it before
	 * showing a new one, so toasts replace each other instead of queuing.
	 */
	private static Toast lastToast = null;
	private AlertDialog resultDialog = null;
	private puzzle_word_draw_word drawView = null;
	
	private TtsSpeaker ttsSpeaker = null;
	
	/**
	 * A permutation of 0..11 built by shuffleBoardOrder; nextLetter maps a random slot through it,
	 * and the result picks both the colour pair and the glyph of a new tile.
	 */
	private ArrayList<Integer> shuffledIndices = null;
	
	/**
	 * These defaults apply only when no preferences are available; onCreate overwrites them from
	 * the stored values.
	 */
	private boolean tenseEnabled = true;
	private boolean readVocabEnabled = true;
	private boolean alphabetOnly = true;
	/**
	 * The range picker limits this to 6..10; besides sizing the grid, it makes nextLetter draw
	 * only from the first wordSize-2 slots of shuffledIndices, so 7 gives slots 0..4.
	 */
	private int wordSize = 7;
	private int finishNum = 50;
	/**
	 * Counts letters requested with corr true; it is never reset, so the 21-letter cycle carries
	 * over into replays.
	 */
	private int quizCounter = 0;
	/**
	 * Set only when a dictionary name is stored; it gates the star dictionary fallback in
	 * WordLookupTask and the third option of the hint dialog.
	 */
	private boolean starDictAvailable = false;
	private MenuPopup optionsMenu = null;

	/**
	 * fgColors and bgColors are paired by index and each holds 16 values; because shuffledIndices
	 * only contains 0..11, nextLetter reads only the first 12 pairs.
	 */
	private static final int fgColors[]={ -35389387, -38535040, -34971904, -50221364,
		-33895680, -38488395, -40783834, -40812005,
		-36593918, -35074381, -50303570, -34968684,
		-35631024, -251686316, -264241601, -251710401
	};
	private static final int bgColors[]={ -33685466, -36831103, -33587452, -50286108,
		-33561322, -37765179, -40383967, -39168998,
		-34879488, -34611258, -50303032, -34505063,
		-40873904, -254718975, -261108129, -255848432
	};

	/**
	 * Saves the score record first, then releases the board view and the speech engine.
	 */
	@Override
	public void onDestroy(){
		DictionaryManager.getInstance().saveScoreRecord();
		if (drawView!=null) {
			drawView.destroy();
			drawView = null;
		}
		if (ttsSpeaker!=null) {
			ttsSpeaker.shutdown();
			ttsSpeaker = null;
		}
		super.onDestroy();
	}
	/**
	 * Stops the chronometer and stores the round; the elapsed time is the milliseconds since the
	 * timer base, cast to int, and stays 0 without a timer.
	 */
	private void showResultDialog(){
		long diffT = 0;
		if (timer != null) {
			diffT = SystemClock.elapsedRealtime() - timer.getBase();
			timer.stop();
		}
		// The counts are derived from the session counters: with wrongCount 50, skipCount 4 and
		// hintCount 0, the record receives 54, 50, 4 and 46.
		DictionaryManager.getInstance().addRecord(
				getIntent().getStringExtra("TestKind"),
				getIntent().getStringExtra("Book"),
				StudySession.getInstance().getStartTime(),
				(int)diffT,
				StudySession.getInstance().wrongCount + StudySession.getInstance().skipCount,
				StudySession.getInstance().wrongCount,
				StudySession.getInstance().skipCount,
				StudySession.getInstance().wrongCount - StudySession.getInstance().skipCount + StudySession.getInstance().hintCount,
				null);

		String strMessage = "";
		// A positive hintCount is added to the score and shown in the message; otherwise the
		// game-over text is used. Either way the current total score is appended.
		if (StudySession.getInstance().hintCount > 0) {
			DictionaryManager.getInstance().addScore(StudySession.getInstance().hintCount);
			strMessage = this.getString(R.string.test_finish) + " " + this.getString(R.string.subscore) + StudySession.getInstance().hintCount + " ";
		} else
			strMessage = this.getString(R.string.bubble_over_line) + " " + this.getString(R.string.game_over) + "\n";

		strMessage += this.getString(R.string.test_title6) + String.valueOf(DictionaryManager.getInstance().getScoreValue());
		// The dialog is not cancelable, so the player must choose a button. Quit ends the activity
		// with RESULT_OK, and play again resets the session counters, reshuffles the tile order,
		// clears the board and restarts the timer.
		resultDialog = new AlertDialog.Builder(this)
		.setMessage(strMessage)
		.setCancelable(false)
		.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				timer = null;
				setResult(RESULT_OK, null);
				finish();
			}})
		.setNegativeButton(R.string.already_used, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface p1, int p2)
			{
			}
		})
		.setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The cursor is reset only after it has run past the pool size, so a replay
				// otherwise continues from where the session cursor stands.
				if (StudySession.getInstance().getCursor() >= StudySession.getInstance().getPoolSize())
					StudySession.getInstance().resetCursor();
				StudySession.getInstance().clearItems();
				StudySession.getInstance().wrongCount = 0;
				StudySession.getInstance().skipCount = 0;
				StudySession.getInstance().hintCount = 0;
				shuffleBoardOrder();
				drawView.clearAll();
				drawView.setGridSize(wordSize);
				refreshScoreViews();

				if (timer != null) {
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
				}
				StudySession.getInstance().setStartTime(System.currentTimeMillis());
			}})
		.create();
		// Setting a View listener on the shown button replaces the dialog's own click handling, so
		// pressing it opens the list of used words while the result dialog stays open.
		resultDialog.setOnShowListener(new DialogInterface.OnShowListener(){

				@Override
				public void onShow(DialogInterface dialog) {
					Button btn = resultDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 在这里处理按钮点击事件
							new AlertDialog.Builder(puzzle_word_activity.this).setTitle(R.string.already_used).setMessage(
								StudySession.getInstance().exportItems(true)
								).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();
						}
					});
				}
			});
		Window window = resultDialog.getWindow();
		if (window!=null) window.setGravity(Gravity.TOP);
		resultDialog.show();
		((TextView)this.findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
	}

	/**
	 * Both toast helpers show a short toast at the given gravity with offset as the vertical
	 * shift; they differ only in taking a string resource or a plain string.
	 */
	private void showCenteredToast(int strID, int offset, int gravity) {
		if (lastToast != null) lastToast.cancel();
        lastToast = Toast.makeText(this.getApplicationContext(), strID, Toast.LENGTH_SHORT);
        lastToast.setGravity(gravity, 0, offset);
        lastToast.show();
    }
	private void showToast(String strTxt, int offset, int gravity) {
		if (lastToast != null) lastToast.cancel();
        lastToast = Toast.makeText(this.getApplicationContext(), strTxt, Toast.LENGTH_SHORT);
        lastToast.setGravity(gravity, 0, offset);
        lastToast.show();
    }
	/**
	 * Adds the accepted item to the session and rewrites the counter as "count/finishNum", for
	 * example "12/50".
	 */
	private void recordAnswer(Map<String, String> item) {
		StudySession.getInstance().addItem(item);
		((TextView)this.findViewById(R.id.tvQuizCount)).setText(String.valueOf(StudySession.getInstance().getItemCount()) + "/" + finishNum);
	}
	/**
	 * Runs the menu command with the given id (1..7, the ids added in showOptionsMenu; id 1 is
	 * also used by the quiz-count icon). Returns true when the id is handled and false otherwise.
	 * The editor is created up front for the toggles in cases 3 to 5.
	 */
	private boolean handleMenuAction(int item) {
		SharedPreferences.Editor ed=AppUtils.getPrefsEditor(puzzle_word_activity.this);
		switch (item) {
			case 1: {
					new AlertDialog.Builder(this).setTitle(R.string.already_used).setMessage(
						StudySession.getInstance().exportItems(true)
										).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
					return true;
				}
			case 2: {
					// Lets the player choose a target between 20 and 1000; the new value only
					// changes the finish check and the counter text, so the current round
					// continues.
					AppUtils.showRangePicker(this, 20, 1000, finishNum, null, new AppUtils.ValueCallback(){
							@Override
							public void onValueSet(int selectedValue) {
								finishNum = selectedValue;
                                refreshScoreViews();

								SharedPreferences.Editor ed2 = AppUtils.getPrefsEditor(puzzle_word_activity.this);
								ed2.putInt("puzzle_word_finish_num", finishNum);
								ed2.apply();
							}
						});
					return true;
				}
			case 3:
				// The tense flag is read by WordLookupTask on each lookup, so the change applies
				// to the next submitted word. The toast shows the new state.
				tenseEnabled = !tenseEnabled;
				Toast.makeText(getApplication(), !tenseEnabled ? R.string.off : R.string.on, Toast.LENGTH_SHORT).show();
				ed.putBoolean("game_support_tense", tenseEnabled);
				ed.apply();
				return true;
			case 4:
				alphabetOnly = !alphabetOnly;
				Toast.makeText(getApplication(), !alphabetOnly ? R.string.off : R.string.on, Toast.LENGTH_SHORT).show();
				ed.putBoolean("game_alphabet_only", alphabetOnly);
				ed.apply();
				// Unlike the other two toggles, this one must also be pushed to the board view,
				// which keeps its own copy of the setting.
				drawView.setAlphabetOnly(alphabetOnly);
				return true;
			case 5:
				readVocabEnabled = !readVocabEnabled;
				Toast.makeText(getApplication(), !readVocabEnabled ? R.string.off : R.string.on, Toast.LENGTH_SHORT).show();
				ed.putBoolean("game_read_vocab", readVocabEnabled);
				ed.apply();
				return true;
			case 6: {
					// A new grid size restarts the round with the same resets as play again in the
					// result dialog, then saves the size.
					AppUtils.showRangePicker(this, 6, 10, wordSize, null, new AppUtils.ValueCallback(){
							@Override
							public void onValueSet(int selectedValue) {
								wordSize = selectedValue;
								if (StudySession.getInstance().getCursor() >= StudySession.getInstance().getPoolSize())
									StudySession.getInstance().resetCursor();
								StudySession.getInstance().clearItems();
								StudySession.getInstance().wrongCount = 0;
								StudySession.getInstance().skipCount = 0;
								StudySession.getInstance().hintCount = 0;
								shuffleBoardOrder();
								drawView.clearAll();
								drawView.setGridSize(wordSize);
								refreshScoreViews();
								if (timer != null) {
									timer.setBase(SystemClock.elapsedRealtime());
									timer.start();
								}
								StudySession.getInstance().setStartTime(System.currentTimeMillis());

								SharedPreferences.Editor ed2 = AppUtils.getPrefsEditor(puzzle_word_activity.this);
								ed2.putInt("game_word_puzzle_word_size", wordSize);
								ed2.apply();
							}
						});
					return true;
				}
			case 7: {
					String info = getString(R.string.puzzle_word_info);
					// When the default locale's ISO3 country is CHN, the readme text is passed
					// through ChineseConverter before it is shown.
					String ctry = Locale.getDefault().getISO3Country();
					if (ctry.equalsIgnoreCase("CHN")) {
						ChineseConverter converter = ChineseConverter.create(puzzle_word_activity.this);
						info = converter.convert(info, false);
					}
					new AlertDialog.Builder(puzzle_word_activity.this).setTitle(R.string.readme).setMessage(info).setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
				}
				return true;
		}
		return false;
	}
	/**
	 * A new list is built on each call, so replays and size changes also change which colour and
	 * glyph each slot maps to.
	 */
	private void shuffleBoardOrder() {
		shuffledIndices = new ArrayList<Integer>(12);
		for (int idx = 0; idx < 12; idx++) shuffledIndices.add(idx);
		Collections.shuffle(shuffledIndices);
	}
	/**
	 * Landscape lays the title bar controls out horizontally and hides the extra view; portrait
	 * restores both. Any other orientation value leaves the layout as it is.
	 */
	private void applyOrientation(int mode) {
		if (Configuration.ORIENTATION_LANDSCAPE==mode) {
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		}
		else if (Configuration.ORIENTATION_PORTRAIT==mode) {
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Called on the UI thread with the found entry, or with null when the word was rejected or the
	 * lookup failed.
	 */
	public interface ResultCallback {
		public void onResult(Map<String, String> item);
	}
	/**
	 * An inner class, so doInBackground reads the activity's tenseEnabled and starDictAvailable
	 * fields from the background thread.
	 */
	public class WordLookupTask extends AsyncTask<Void, Void, Void> {
		Map<String, String> item;
		String word;
		ResultCallback cb;

		WordLookupTask(String word, ResultCallback cb) {
			this.word = word;
			item = null;
			this.cb = cb;
		}
		@Override
		protected Void doInBackground(Void... p1) {
			try {
				String word2 = null;
				if (tenseEnabled) {	
					DictLookup cne = new DictLookup();
					cne.setWord(word);
					// The base form is kept only when it differs from the input, so a later check
					// never tests the same word twice.
					if (cne.hasBaseForm()) {
						word2 = cne.getBaseForm();
						if (word2 != null && word2.equals(word)) word2 = null;
					}
				}
                Map<String, Map<String, String>> dictMap = null;				
				dictMap = DictionaryManager.getInstance().getDictionary();
				// Without a dictionary the item stays null, and the callback treats the word as
				// rejected.
				if (dictMap==null) return null;

				int nWordLen = word.length();
				boolean isRegex = false;
				boolean bIsPattern = false;
				Pattern compiledPattern = null;
				// "=" is the wildcard for any single letter
				if (word.contains("=")) {
					isRegex = true; bIsPattern = true;
					// For example "c=t" becomes "c.t", and since matches() needs the whole key to
					// fit, it matches "cat" or "cut" but not "cats". If compiling fails,
					// compiledPattern stays null and the scan finds nothing.
					word = word.replaceAll("=", ".");
					try {
						compiledPattern = Pattern.compile(word);
					} catch (PatternSyntaxException e) {}
				}

				if (!isRegex && dictMap.containsKey(word)) {
					item = dictMap.get(word);
				} else if (isRegex || word2==null || !dictMap.containsKey(word2)) {
					for (Map.Entry<String, Map<String, String>> entry : dictMap.entrySet()) {
						String entryWord = entry.getKey();
						if (entryWord==null) continue;
						int len = entryWord.length();
						// Keys shorter than the input cannot equal it or fully match its pattern,
						// so they are skipped early.
						if (nWordLen > len) continue;

						if (!isRegex) {
							if (entryWord.toLowerCase(Locale.US).equals(word) || (word2 != null && entryWord.toLowerCase(Locale.US).equals(word2))) {
								item = entry.getValue();
								break;
							}
						} else if (compiledPattern != null) {
							if (compiledPattern.matcher(entryWord.toLowerCase()).matches()) {
								item = entry.getValue();
								break;
							}
						}
					}
				} else {
					item = dictMap.get(word2);
				}
				// Patterns skip both fallbacks because there is no concrete word to look up;
				// fallback items carry only ItemName, set to the entered word and not its base
				// form.
				if (item == null && !bIsPattern) {
					if (PhoneticLookup.find(puzzle_word_activity.this, word) != null
						|| (word2 != null && PhoneticLookup.find(puzzle_word_activity.this, word2) != null)) {
						item = new HashMap<>(5);
						item.put("ItemName",  word);
					}
				}
				if (starDictAvailable && item == null && !bIsPattern && (star_dictionary.hasWord(puzzle_word_activity.this, word) || (word2 != null && star_dictionary.hasWord(puzzle_word_activity.this, word2)))) {
					item = new HashMap<>(5);
					item.put("ItemName",  word);
				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Runs on the UI thread after the lookup; exceptions thrown by the callback are swallowed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
                if (cb!=null)
    				cb.onResult(item);
			} catch (Exception e) {}
		}
	}
	/**
	 * Runs again each time the screen becomes visible, for example after returning from a
	 * dictionary screen opened from the hint dialog, so the layout and counters are brought up to
	 * date.
	 */
	@Override
	public void onStart(){
		super.onStart();
		applyOrientation(getResources().getConfiguration().orientation);
		refreshScoreViews();
		AppUtils.applyTypefaceToIds(this, false,
			new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
		AppUtils.applyTypefaceToViews(this, false, timer);
	}
	/**
	 * tvCorrect shows wrongCount, which counts accepted words, and tvAcross shows skipCount, which
	 * counts rejected ones; this also overwrites any hint word left in tvQuizCount.
	 */
	private void refreshScoreViews() {
		((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(StudySession.getInstance().getItemCount()) + "/" + finishNum);
		((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(StudySession.getInstance().wrongCount));
		((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(StudySession.getInstance().skipCount));
		((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
	}
	/**
	 * Does nothing while the popup is already open. Otherwise the menu is rebuilt on each call, so
	 * the toggle labels show the current on or off state.
	 */
	private boolean showOptionsMenu(View v) {
		if (optionsMenu != null && optionsMenu.isShowing()) {
			return true;
		}
		optionsMenu = new MenuPopup(this, 1);
		optionsMenu.setOnItemClickListener((menu, id) -> handleMenuAction(id));
		optionsMenu.addItem(0, 1, 0, getString(R.string.already_used));
		optionsMenu.addItem(0, 2, 0, getString(R.string.bubble_finish_number));
		optionsMenu.addItem(0, 3, 0, getString(R.string.compete_tense) + ":" + getString(tenseEnabled ? R.string.on : R.string.off));
		optionsMenu.addItem(0, 4, 0, getString(R.string.computer_alphabet) + ":" + getString(alphabetOnly ? R.string.on : R.string.off));
		optionsMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch) + ":" + getString(readVocabEnabled ? R.string.on : R.string.off));
		optionsMenu.addItem(1, 6, 0, R.string.testingTurnUser);
		optionsMenu.addItem(2, 7, 0, R.string.readme);
		optionsMenu.show(v);
		optionsMenu.setPosition(4);
		return true;
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
		// Only landscape and portrait are passed to applyOrientation.
		super.onConfigurationChanged(conf); 
		if (Configuration.ORIENTATION_LANDSCAPE==conf.orientation||
			Configuration.ORIENTATION_PORTRAIT==conf.orientation)
		{
			applyOrientation(conf.orientation);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.puzzle_word_test);
		DictionaryManager.getInstance().initialize(this);

		// nLearningAtleast is read here only to be passed to beginSession.
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		int nLearningAtleast = 2;
		if (prefs!=null) {
			alphabetOnly = prefs.getBoolean("game_alphabet_only", true);
			tenseEnabled = prefs.getBoolean("game_support_tense", true);
			readVocabEnabled = prefs.getBoolean("game_read_vocab", true);
			wordSize = prefs.getInt("game_word_puzzle_word_size", 7);
			finishNum = prefs.getInt("puzzle_word_finish_num", 50);
			nLearningAtleast = prefs.getInt("m_nLearningAtleast", 2);
			String dictName = prefs.getString("m_dictName", null);
			if (dictName != null) {
				// The search table is built asynchronously, and the flag is set as soon as a
				// dictionary name is stored.
				star_dictionary.buildSearchTableAsync(dictName, null);
				starDictAvailable = true;
			}
		}
		// Finishing on an empty pool returns before drawView, the timer and ttsSpeaker are set.
		// onDestroy null-checks them for that reason.
		StudySession.getInstance().beginSession(nLearningAtleast);
		if (StudySession.getInstance().isPoolEmpty()) {
			finish();
			return;
		}
		// onResume hands this engine to SpeechHelper.
		ttsSpeaker = SpeechHelper.initEngine(this);

		((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				puzzle_word_activity.this.finish();
			}});
		((TextView)findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
		ImageView ivMenu = ((ImageView)findViewById(R.id.ivMenu));
		if (ivMenu!=null) {
			ivMenu.setVisibility(View.VISIBLE);
			ivMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOptionsMenu(v);
				}
			});
		}
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.ivHint)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Option 1 is always offered; option 2 only when a network is available, and
				// option 3 only when a star dictionary is set.
				ChoiceDialog dlg = new ChoiceDialog(puzzle_word_activity.this, 0);
				dlg.addItem(1, R.string.testingHintText2);
				if (AppUtils.isNetworkAvailable(puzzle_word_activity.this))
					dlg.addItem(2, R.string.dictionary);
				if (starDictAvailable)
					dlg.addItem(3, R.string.star_dict);
				dlg.setOnItemClickListener(new ChoiceDialog.OnItemClickListener(){
						@Override
						public void onItemClick(ChoiceDialog dlg, int which) {
							if (which == 1) {
								// The hint word replaces the counter text in tvQuizCount until it
								// is tapped or refreshScoreViews runs.
								Map<String, String> item = pickHintWord();
								if (item!=null) {
									String word = AppUtils.stripHtmlTags(item.get("ItemName")).toLowerCase(Locale.US);
									showToast(String.format(getString(R.string.hint_word_message), word), 250, Gravity.TOP);
									((TextView) findViewById(R.id.tvQuizCount)).setText(word);
								} else {
									showCenteredToast(R.string.no_data, 250, Gravity.TOP);
								}
							} else if (which == 2 || which == 3) {
								String word = drawView.getText();
								if (word==null || word.length()<=0) {
									showCenteredToast(R.string.search_hint3, 250, Gravity.TOP);
									return;
								} else if (which == 2) {
									SharedPreferences prefs = AppUtils.getAppPrefs(puzzle_word_activity.this);
									// On the first use of this game, the web dictionary choice is
									// set once and the flag is cleared so later choices are kept.
									if (prefs.getBoolean("first_time_run_word_puzzle_word", true)) {
										SharedPreferences.Editor edit = prefs.edit();
										edit.putInt("m_nWebDictSelect", WebDictConfig.PUZZLE_WORD_DICT);
										edit.putBoolean("first_time_run_word_puzzle_word", false);
										edit.apply();
									}
								}

								Bundle bn = new Bundle();
								// The board's "=" wildcard becomes "?" in the search key, for
								// example "c=t" becomes "c?t".
								bn.putString("searchkey", word.replaceAll("=", "?"));
								Intent intent = new Intent(puzzle_word_activity.this, which == 2 ? to_web_activity.class : star_dictionary.class);
								intent.putExtras(bn);
								startActivity(intent);
							}
						}
					});
				dlg.show(v);
			}});
		((ImageView)findViewById(R.id.ivQuizCount)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				handleMenuAction(1);
			}
		});
		TextView qc = ((TextView) findViewById(R.id.tvQuizCount));
		qc.setEnabled(true);
		qc.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String text = String.valueOf(StudySession.getInstance().getItemCount()) + "/" + finishNum;
					((TextView) v).setText(text);
				}
			});
		// Stays hidden until onBoardChanged reports that a word is selected.
		Button btnNext = (Button)findViewById(R.id.btnNextQuiz);
		btnNext.setText(R.string.ok);
		btnNext.setCompoundDrawablesWithIntrinsicBounds(2131165344, 0, 0, 0);
		btnNext.setVisibility(View.INVISIBLE);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String word = drawView.getText();
				// Words under three letters are refused before any lookup.
				if (word.length() < 3) {
					showCenteredToast(R.string.three_char_at_least, 250, Gravity.TOP);
					return;
				}

				// The board is locked and the progress marker shown while the lookup runs; the
				// callback unlocks the board and hides the marker.
				drawView.shiftTray();
				v.setVisibility(View.INVISIBLE);
				drawView.setLocked(true);
				findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
				WordLookupTask task2 = new WordLookupTask(word, new ResultCallback(){
						@Override
						public void onResult(Map<String, String> r) {
							try {
								findViewById(R.id.marker_progress).setVisibility(View.GONE);
								drawView.setLocked(false);
								
								// A found entry is spoken if enabled, recorded, counted in
								// wrongCount and given a score update before the tray is cleared.
								if (r != null) {
									String itemName = AppUtils.stripHtmlTags(r.get("ItemName"));
									if (readVocabEnabled) {
										SpeechHelper.speakTextNoWeb(itemName, false);
									}
									recordAnswer(r);
									StudySession.getInstance().wrongCount++;
									drawView.spawnPath(1);
									DictionaryManager.getInstance().updateWordScore(itemName, 1, false);
									drawView.clearTray();

									// The finish check follows recordAnswer: with finishNum 50,
									// the 50th accepted word opens the result dialog, and no
									// refill is scheduled.
									if (finishNum <= StudySession.getInstance().getItemCount()) {
										refreshScoreViews();
										showResultDialog();
										return;
									} else {
										// wrongCount counts accepted words here, so every 13th
										// accepted word passes true to refill.
										boolean bShiftTen = StudySession.getInstance().wrongCount % 13 == 0;
										// Refills after two seconds; drawView is checked because
										// onDestroy may have nulled it in the meantime.
										Handler loop = new Handler();
										loop.postDelayed(new Runnable() {
												@Override
												public void run() {
													if (drawView != null)
														drawView.refill(bShiftTen);
												}
											}, 2000);
									}
								} else {
									// A rejected word is deselected, counted in skipCount and
									// costs one point.
									drawView.deselect();
									StudySession.getInstance().skipCount++;
									drawView.spawnPath(-1);
									DictionaryManager.getInstance().addScore(-1);
									showCenteredToast(R.string.dictionary_unfound_word, 250, Gravity.TOP);
								}
								refreshScoreViews();
							} catch (Exception e) {
							}
						}});
				task2.execute();
			}
		});

		drawView = (puzzle_word_draw_word) findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(0);
		drawView.setAlphabetOnly(alphabetOnly);
		drawView.setBroadcaseListener(new puzzle_word_draw_word.WordListener(){
				@Override
				public void onBoardChanged(boolean onWord) {
					findViewById(R.id.btnNextQuiz).setVisibility(onWord ? View.VISIBLE : View.INVISIBLE);
				}

				@Override
				public char nextLetter(int[] colors, boolean corr) {
					try {
						if (corr) {
							quizCounter++;
							// every 21st tile is a chess piece glyph
							if (quizCounter % 21 == 0) {
								// Math.random()*11.0 gives 0..10, so one of eleven consecutive
								// glyphs is chosen.
								int nIdx = (int)(Math.random()*11.0);
								colors[0] = 0xff000000;
								colors[1] = 0xff2f2f2f;
								return (char) (0x2654 + nIdx);
							}
						}
						int nIdx = (int)(Math.random()*(wordSize-2));
						if (shuffledIndices == null) shuffleBoardOrder();
						nIdx = shuffledIndices.get(nIdx);
						colors[0] = fgColors[nIdx];
						colors[1] = bgColors[nIdx];
						// zodiac sign glyphs
						return (char)(0x2648 + nIdx);
					} catch (Exception e) {
						// Any failure, such as an index outside the list, yields a blank tile.
						return ' ';
					}
				}});
		drawView.setGridSize(wordSize);
		timer = ((Chronometer)findViewById(R.id.crChronometer));
		// The format "%s" shows only the elapsed time, and the base is set to now so counting
		// starts from zero.
		timer.setFormat("%s");
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}
	/**
	 * Picks a word that can be formed on the current board, preferring a higher countMatches
	 * value. Words shorter than three letters or with a count of -1 are skipped, and a "v" or "x"
	 * adds 1, so "vex" with a count of 2 scores 3. The entries come from random pool draws, and if
	 * none qualifies, from random dictionary entries.
	 */
	private Map<String, String> pickHintWord() {
		int nDictSize = StudySession.getInstance().getPoolSize();
		int rnd = (int)(Math.random()*(double)nDictSize);
		SecureRandom ran2 = new SecureRandom();
		Map<String, String> item = null;
		int nMax = -1;
		for (int attempt = 0; attempt < nDictSize; attempt++) {
			HashMap<String, String> candidate = StudySession.getInstance().getPoolEntry(ran2.nextInt(nDictSize));
			String word = AppUtils.stripHtmlTags(candidate.get("ItemName"));
			if (word.length() < 3) continue;
			word = word.toLowerCase(Locale.US);
			int nVal = drawView.countMatches(word);
			if (-1 == nVal) continue;

			if (-1 != word.indexOf('v') || -1 != word.indexOf('x'))
				nVal++;
			if (nVal > nMax) {
				item = candidate; nMax = nVal;
			}
			// Only qualifying candidates reach this check: the search stops after rnd of them, or
			// with about a one-in-three chance after each one.
			if (--rnd <= 0 || Math.random() * 100 > 67) break;
		}
		// With an empty pool the first loop never runs, so this dictionary pass also serves that
		// case; it returns null when the list is null, and the loop does not run when the list is
		// empty.
		if (nMax == -1) {
			List<Map.Entry<String, Map<String, String>>> dictMap = DictionaryManager.getInstance().getEntryList();
			if (dictMap == null) return null;
			ran2 = new SecureRandom();
			int nSize = dictMap.size();
			for (int ix = 0; ix < nSize; ix++) {
				// Once any word qualifies, each further draw has a 68 percent chance of ending the
				// search.
				if (nMax != -1 && Math.random() * 100 <= 68) break;
				Map.Entry<String, Map<String, String>> entry = dictMap.get(ran2.nextInt(dictMap.size()));
				if (entry != null) {
					String word = entry.getKey().toLowerCase(Locale.US);
					if (word.length() < 3) continue;
					int nVal = drawView.countMatches(word);
					if (-1 == nVal) continue;

					if (-1 != word.indexOf('v') || -1 != word.indexOf('x'))
						nVal++;
					if (nVal > nMax) {
						nMax = nVal;
						item = entry.getValue();
					}
				}
			}
		}
		return item;
	}
	/**
	 * Back clears the pool and the items before finishing with RESULT_CANCELED; the back image set
	 * up in onCreate finishes without clearing them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// 按menu键时弹出PopupMenu
			View anchor = findViewById(R.id.ivMenu);
			if (anchor != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					// callOnClick is used from API 15 on and performClick below it; either way the
					// options popup opens exactly as a tap on the menu icon would.
					anchor.callOnClick();
				} else {
					anchor.performClick();
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume, including returns from the dictionary screens opened by the
		// hint dialog.
		SpeechHelper.setEngine(ttsSpeaker);
	}
}
