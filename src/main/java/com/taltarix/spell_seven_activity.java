/*
 * Runs a seven-word spelling game. The player builds a word on the spell_seven_draw_word board and
 * presses OK. LookupWordTask then checks the word off the UI thread: first the app dictionary
 * (with an optional base-form lookup for tensed words), then the phonetic table, then the star
 * dictionary. Its callback updates the StudySession singleton counters and the DictionaryManager
 * score. After the seventh accepted word, or when findHintWord finds no word left to build,
 * showResultDialog records the round and offers a replay. onCreate must initialize
 * DictionaryManager and begin the session before the board starts.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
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
import com.dorratia.StudySession;
import com.dorratia.R;
import com.dorratia.DictionaryManager;
import com.dorratia.star_dictionary;
import com.dorrorio.WebDictConfig;
import com.dorrorio.to_web_activity;

import nlp.tense.DictLookup;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class spell_seven_activity extends Activity {
	
	/**
	 * Started in onCreate and stopped in showResultDialog, which reads the elapsed time from its
	 * base. It is nulled only by the result dialog's quit button, so the replay path skips
	 * restarting it after that.
	 */
	Chronometer timer = null;
	/**
	 * Assigned near the end of onCreate, after the click listeners that use it are registered;
	 * those listeners only dereference it when clicked. onDestroy releases it and sets it to null.
	 */
	spell_seven_draw_word drawView = null;
	/**
	 * Read on the background thread by LookupWordTask to decide whether to look up a base form.
	 * Menu item 3 toggles it and saves it to preferences.
	 */
	boolean supportTense = true;
	/**
	 * When set, accepted words are spoken through SpeechHelper without the web voice.
	 */
	boolean readVocab = true;
	/**
	 * Pushed to the board at startup and again whenever menu item 4 toggles it.
	 */
	boolean alphabetOnly = true;
	/**
	 * Created in onCreate, installed as the global engine in every onResume, and shut down in
	 * onDestroy.
	 */
	TtsSpeaker voiceSession = null;
	/**
	 * Gates hint-dialog item 3 and the star-dictionary fallback in LookupWordTask; it is set right
	 * after the asynchronous build is requested.
	 */
	boolean dictLoaded = false; ///< star dictionary buildSearchTableAsync() called?

	/**
	 * Only landscape and portrait are forwarded to applyOrientation; any other orientation value
	 * leaves the layout as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch(newConfig.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
		case Configuration.ORIENTATION_PORTRAIT:
				applyOrientation(newConfig.orientation);
		}
	}

	/**
	 * Preferences are read before beginSession because the learning threshold comes from them. If
	 * the pool is empty, the activity finishes before any view is wired, so drawView and
	 * voiceSession stay null for onDestroy.
	 */
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
 
        setContentView(R.layout.spell_seven_test);
        
        DictionaryManager.getInstance().initialize(this);
        
        SharedPreferences settings = AppUtils.getAppPrefs(this);
        // Defaults to 2 when there are no preferences or the key is absent.
        int nLearningAtleast = 2;
        if(settings != null ) {
	        alphabetOnly = settings.getBoolean("game_alphabet_only", true);
			supportTense = settings.getBoolean("game_support_tense", true);
			readVocab = settings.getBoolean("game_read_vocab", true);
	        nLearningAtleast = settings.getInt("m_nLearningAtleast", 2);
	        String sDicFileName = settings.getString("m_dictName", null);
	        if(sDicFileName != null) {
	   		 	star_dictionary.buildSearchTableAsync(sDicFileName, null);
	   		 	dictLoaded = true;
	   		}
        }
        // beginSession must run before isPoolEmpty, which checks the pool this call fills.
        StudySession.getInstance().beginSession(nLearningAtleast);
        if(StudySession.getInstance().isPoolEmpty()) {
        	// in case there are not any words for testing
        	this.finish();
            return;
        }
        
        voiceSession = SpeechHelper.initEngine(this);

        ((ImageView) this.findViewById(R.id.ivBack2Main)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED, null);
				spell_seven_activity.this.finish();	  
			}
        });
        
        ((TextView) this.findViewById(R.id.tvTestTitle)).setText(this.getIntent().getStringExtra("TestKind"));
        
        ImageView menuButton = (ImageView) findViewById(R.id.ivMenu);
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showMenu(view);					
				}
	        });
        }
        findViewById(R.id.ivCrow).setVisibility(View.GONE);

        // Builds the hint dialog on each click. Item 1 is always present, item 2 appears only
        // while the network is available, and item 3 appears only when dictLoaded is set. Item 1
        // shows a buildable word in a toast and in tvQuizCount, until refreshScoreViews clears it.
        ImageView menu = (ImageView) findViewById(R.id.ivHint);
        menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int nTitleIndex = R.string.testingHintText2;
				ChoiceDialog dlg = new ChoiceDialog(spell_seven_activity.this, 0);
				dlg.addItem(1, nTitleIndex);
				if(AppUtils.isNetworkAvailable(spell_seven_activity.this))
					dlg.addItem(2, R.string.dictionary);
				if(dictLoaded)
					dlg.addItem(3, R.string.star_dict);
				dlg.setOnItemClickListener((source, id) -> {
						if(id == 1)
						{
							Map<String, String> map = null;
							map = findHintWord();
							if(map != null) {
								String sText = AppUtils.stripHtmlTags(map.get("ItemName")).toLowerCase(Locale.US);
								showToastMessage(String.format(getString(R.string.hint_word_message), sText), 250, Gravity.TOP);
								((TextView) findViewById(R.id.tvQuizCount)).setText(sText);
							}
							else {
								showToastResource(R.string.no_data, 250, Gravity.TOP);
							}
						}
						else if((id == 2 || id == 3))
						{
							// Both dictionary items search for the board's current text, so an
							// empty board only shows a toast.
							String sText = drawView.getText();
							if(sText == null || sText.length() <= 0) {
								showToastResource(R.string.search_hint3, 250, Gravity.TOP);
								return;
							}

							if (id == 2) {
								// on first use, store the default web dictionary selection
								SharedPreferences setting = AppUtils.getAppPrefs(spell_seven_activity.this);
								// Stores the default web dictionary index only on the first run,
								// then clears the flag so later runs keep whatever selection is
								// stored.
								if (setting.getBoolean("first_time_run_word_spell_seven", true)) {
									int idx = WebDictConfig.defaultIndex;
									SharedPreferences.Editor ed = setting.edit();
									ed.putInt("m_nWebDictSelect", idx);
									ed.putBoolean("first_time_run_word_spell_seven", false);
									ed.apply();
								}
							}
							Intent intent = new Intent(spell_seven_activity.this, id == 2 ? to_web_activity.class : star_dictionary.class);
							// the symbol '=' is replaced in the search key
							Bundle bundledData = new Bundle();
							// replaceAll takes a regex, but '=' has no special meaning there, so
							// each '=' is replaced literally.
							bundledData.putString("searchkey", sText.replaceAll("=", "?"));
							intent.putExtras(bundledData);
							spell_seven_activity.this.startActivity(intent);
						}
				});
				dlg.show(view);
			}
		});

        // Opens the same used-words list as menu item 1.
        ImageView edit = (ImageView) findViewById(R.id.ivQuizCount);
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleMenuItem(1);
			}
        });

        // Stays invisible until the board's SpellStateListener reports that a word can be
        // submitted.
        Button button = (Button) findViewById(R.id.btnNextQuiz);
        button.setText(R.string.ok);
        // left drawable resource of the OK button
        button.setCompoundDrawablesWithIntrinsicBounds(2131165344, 0, 0, 0);
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View sender) {
				String sQuestion = drawView.getText();
				// Words shorter than three letters are rejected before any lookup. Otherwise the
				// button is hidden and input is locked until the callback runs.
				if(sQuestion.length() < 3) {
					showToastResource(R.string.three_char_at_least, 250, Gravity.TOP);
					return;
				}
				sender.setVisibility(View.INVISIBLE);

				// lock input until we have answer
				drawView.setInputLocked(true);
				findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
				// The callback runs on the UI thread from onPostExecute. A non-null entry counts
				// as accepted: the word is spoken, recorded and scored, wrongCount is incremented,
				// and the row is committed. A null entry increments skipCount, deducts one point
				// and returns the tiles.
				new LookupWordTask(sQuestion, new WordCallback() {
					public void onWordResult(Map<String, String> wordEntry) {
						try {
						findViewById(R.id.marker_progress).setVisibility(View.GONE);
						drawView.setInputLocked(false);
						if(wordEntry != null) {
							String sText = AppUtils.stripHtmlTags(wordEntry.get("ItemName"));
							if(readVocab)
								SpeechHelper.speakTextNoWeb(sText, false);
							recordAnswer(wordEntry);

							// For an accepted word, wrongCount is the counter that ends the round:
							// the seventh increment reaches the limit of 7 below.
							StudySession.getInstance().wrongCount ++;
							drawView.flashAt(1);
							drawView.commitRow();
							DictionaryManager.getInstance().updateWordScore(sText, 1, false);
							if(7 <= StudySession.getInstance().wrongCount)
							{
								refreshScoreViews();
								// Sets the round's bonus from the board: for example, 20 spelled
								// letters / 3 gives 6 by integer division. The no-more-words path
								// below skips this, so the dialog uses whatever hintCount already
								// holds.
								StudySession.getInstance().hintCount = drawView.getSpellLetters() / 3;
								showResultDialog();
								return;
							}
							// check whether another word can still be found
							Map<String, String> hintMap = findHintWord();
							// none left, show the result
							if (hintMap == null) {
								showToastResource(R.string.no_data, 250, Gravity.TOP);
								refreshScoreViews();
								showResultDialog();
								return;
							} 
						} else {
							StudySession.getInstance().skipCount++;
							drawView.flashAt(-1);
							int iDeduct = -1;
							DictionaryManager.getInstance().addScore(iDeduct);
							showToastResource(R.string.dictionary_unfound_word, -150, Gravity.CENTER);
							drawView.returnTiles();
						}
						refreshScoreViews();
						} catch (Exception e) { /* already released resource */ }
					}
				}).execute();
			}
        });
        
        // Transparency and the alphabet mode are set before startNewGame deals the first board.
        drawView = (spell_seven_draw_word) this.findViewById(R.id.surfaceView1);
        drawView.setBackgroundColor(Color.TRANSPARENT);
        drawView.setAlphabetOnly(alphabetOnly);
        
        drawView.startNewGame();
        
        // toggle the OK button
        drawView.setBroadcaseListener(new spell_seven_draw_word.SpellStateListener() {
			@Override
			public void onStateChanged(boolean enabled)
				{findViewById(R.id.btnNextQuiz).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE); }
		} );

        // The base is set to the current elapsed-realtime value, so the display counts from zero.
        timer = ((Chronometer) this.findViewById(R.id.crChronometer));
        timer.setFormat("%s");
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }
	
	/**
	 * The score record is saved before the board and speech engine are released.
	 */
	@Override
	public void onDestroy() {
	    DictionaryManager.getInstance().saveScoreRecord();
	    if(drawView != null) {
	    	drawView.release();
	    	drawView = null;
	    }
		if (voiceSession != null) {
			// explictly stop engine, just in case
			voiceSession.shutdown();
			voiceSession = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		// Runs on every resume, so the global engine points back to this activity's instance after
		// another screen has replaced it.
		super.onResume();
		// assign this activity's speech engine as the global one
		SpeechHelper.setEngine(voiceSession);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Repeated on each start so that layout, counters and fonts match the current
		// configuration and session.
		applyOrientation(this.getResources().getConfiguration().orientation);
        refreshScoreViews();
        AppUtils.applyTypefaceToIds(this, false, new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
        AppUtils.applyTypefaceToViews(this, false, timer);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back empties the session pool and used items before cancelling, and it consumes the key
		// so the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			StudySession.getInstance().clearPool();
			StudySession.getInstance().clearItems();
			setResult(RESULT_CANCELED, null);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the same popup as ivMenu, using callOnClick on API 15 and later and
		// performClick before that. The key is consumed even when the view is absent.
		if(KeyEvent.KEYCODE_MENU == keyCode) {
			View anchor = findViewById(R.id.ivMenu);
			if(anchor != null) {
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					anchor.callOnClick();
				else
					anchor.performClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Kept so that a second request while the popup is showing does nothing.
	 */
	private MenuPopup popupMenu = null;

	/**
	 * Builds a new popup on each request so the on/off labels show the current flag values. Ids 1,
	 * 3, 4 and 5 go to handleMenuItem, and id 7 (readme) is in group 2. The position is set after
	 * show.
	 */
	private boolean showMenu(View anchor) {
		if(popupMenu != null && popupMenu.isShowing())
			return true;
		popupMenu = new MenuPopup(this, 1);
		popupMenu.setOnItemClickListener((source, id) -> handleMenuItem(id));
		popupMenu.addItem(Menu.NONE, 1, Menu.NONE, getString(R.string.already_used));
		popupMenu.addItem(Menu.NONE, 3, Menu.NONE, getString(R.string.compete_tense) + ":" + getString(supportTense ? R.string.on : R.string.off));
		popupMenu.addItem(Menu.NONE, 4, Menu.NONE, getString(R.string.computer_alphabet) + ":" + getString(alphabetOnly ? R.string.on : R.string.off));
		popupMenu.addItem(Menu.NONE, 5, Menu.NONE, getString(R.string.game_engvoice_switch) + ":" + getString(readVocab ? R.string.on : R.string.off));
		popupMenu.addItem(2, 7, Menu.NONE, R.string.readme);
		popupMenu.show(anchor);
		popupMenu.setPosition(4);
		return true;
	}
	
	/**
	 * The editor is fetched for every case, but only toggles 3, 4 and 5 write to it, each with
	 * apply. An id without a case, such as 2 or 6, returns false.
	 */
	private boolean handleMenuItem(int nMenuID) {
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        switch(nMenuID)	{
        case 1: { 
			new AlertDialog.Builder(spell_seven_activity.this)
			.setTitle(R.string.already_used)
			.setMessage(StudySession.getInstance().exportItems(true))
			.setNeutralButton(R.string.cancel,	new DialogInterface.OnClickListener() { // cancel
						public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
			}).show();
        	return true;}
    	case 3:
    		supportTense = !supportTense;
			Toast.makeText(this.getApplication(), (supportTense ? R.string.on : R.string.off), Toast.LENGTH_SHORT).show();
			editor.putBoolean("game_support_tense", supportTense);
			editor.apply();
    		return true;
    	case 4:
    		alphabetOnly = !alphabetOnly;
    		Toast.makeText(this.getApplication(), (alphabetOnly ? R.string.on : R.string.off), Toast.LENGTH_SHORT).show();
    		editor.putBoolean("game_alphabet_only", alphabetOnly);
			editor.apply();
			drawView.setAlphabetOnly(alphabetOnly);
    		return true;
    	case 5:
    		readVocab = !readVocab;
			Toast.makeText(getApplication(), (readVocab ? R.string.on : R.string.off), Toast.LENGTH_SHORT).show();
			editor.putBoolean("game_read_vocab", readVocab);
			editor.apply();
   			return true;
    	case 7: {
    		String sReadme = getString(R.string.spell_seven_info);
    		// if it's China version
    		if(Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN")) {
    		    ChineseConverter sChinese = ChineseConverter.create(this);
        		sReadme = sChinese.convert(sReadme, false);
    		}
    		new AlertDialog.Builder(spell_seven_activity.this)
			.setTitle(R.string.readme)
			.setMessage(sReadme)
			.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() { // quit
						public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
				}).show();
    		return true; }
        }
		return false;
	}
	
	// callback for the result of the word lookup
	interface WordCallback {
		public void onWordResult(Map<String, String> result);
	}
	
	/**
	 * wordEntry is written on the worker thread in doInBackground and read on the UI thread in
	 * onPostExecute; AsyncTask orders these two steps.
	 */
	private class LookupWordTask extends AsyncTask<Void, Void, Void> {
		WordCallback callback;
		String word;
		Map<String, String> wordEntry;
		
		LookupWordTask(String aWord, WordCallback aCallback) {
			word = aWord; wordEntry = null;
			callback = aCallback;
		}

		/**
		 * Order of the search: base form (when supportTense is on and it differs from the word),
		 * exact key, base-form key, a case-insensitive scan, the phonetic table, and the star
		 * dictionary. Each later source runs only while wordEntry is still null. For example,
		 * "walked" with base form "walk" finds the "walk" entry, whose ItemName is then spoken and
		 * scored. An exception ends the search with wordEntry as set so far.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String sPast = null;
				if(supportTense)
				{
					// Initialize past tense dictionary.
					DictLookup ptLookup = new DictLookup();
					ptLookup.setWord(word);
					if(ptLookup.hasBaseForm()) {
						sPast = ptLookup.getBaseForm();
						if(sPast != null && sPast.equals(word))
							sPast = null;
					}
				}
				Map<String, Map<String, String>> Dic = DictionaryManager.getInstance().getDictionary();
				// With no dictionary, wordEntry stays null and the callback treats the word as
				// rejected.
				if(Dic == null)
					return null;
				int iWordLength = word.length();
				if(Dic.containsKey(word))
					wordEntry = Dic.get(word);
				else if(sPast != null && Dic.containsKey(sPast))
					wordEntry = Dic.get(sPast);
				else 
				{
					// Keys shorter than the typed word are skipped. In this scan, that filter also
					// skips a base form shorter than the typed word; such forms match only through
					// the exact lookup above. The typed word is compared as given, and only the
					// key is lowercased.
					for(Map.Entry<String, Map<String, String>> entry : Dic.entrySet()) {
						String ent = entry.getKey();
						if(ent == null || iWordLength > ent.length())
							continue; 
						else if (ent.toLowerCase(Locale.US).equals(word) ||	// compare original
								(sPast != null && ent.toLowerCase(Locale.US).equals(sPast))) { // compare tense
							wordEntry = entry.getValue();
							break;
						}
					}
				}
				// Search getDictionary fails, test PhoneticLookup class
				if (wordEntry == null && (PhoneticLookup.find(spell_seven_activity.this, word) != null ||
						(sPast != null && PhoneticLookup.find(spell_seven_activity.this, sPast) != null))) {
					// make a tmp word entry for success flag.
					wordEntry = new HashMap<String, String>(5);
					// The synthetic entry holds only ItemName, set to the typed word even when the
					// base form was the match. recordAnswer stores it as it is.
					wordEntry.put("ItemName", word);
				}
				// search getDictionary fails and star-dictionary file existed, test star dictionary.
				if (dictLoaded && wordEntry == null && (star_dictionary.hasWord(spell_seven_activity.this, word)
							|| (sPast != null && star_dictionary.hasWord(spell_seven_activity.this, sPast)))) { 
					// make a tmp word entry for success flag.
					wordEntry = new HashMap<String, String>(5);
					wordEntry.put("ItemName", word);
				}
			}catch (Exception e) { }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try
			{
				// Runs on the UI thread; a task with no callback just drops the result.
				if(callback != null)
					callback.onWordResult(wordEntry);
			}catch (Exception e) { }			
		}
	}
	
	/**
	 * Static, so it is shared by every instance of the activity. Cancelling it first keeps rapid
	 * messages from queueing behind one another.
	 */
	private static Toast lastToast = null;
	
	/**
	 * Shows a string resource; the y offset is relative to the given gravity.
	 */
	private void showToastResource(int message, int offset_y, int gravity) {
		if(lastToast != null)
			lastToast.cancel();
		lastToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		lastToast.setGravity(gravity, 0, offset_y);
		lastToast.show();
	}
	
	/**
	 * Shows an already formatted string.
	 */
	private void showToastMessage(String message, int offset_y, int gravity) {
		if(lastToast != null)
			lastToast.cancel();
		lastToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		lastToast.setGravity(gravity, 0, offset_y);
		lastToast.show();
	}
	
	/**
	 * Kept in a field so the onShow listener can reach the dialog's negative button.
	 */
	private AlertDialog resultDialog;
	private void showResultDialog() {
		// Elapsed milliseconds are taken from the chronometer before it stops, then cast to int
		// for the record.
		long elapsedMillis = 0L;
		if(timer != null) {
			elapsedMillis = SystemClock.elapsedRealtime() - timer.getBase();
			timer.stop();
		}
		// record the score and time consuming.
		DictionaryManager.getInstance().addRecord(this.getIntent().getStringExtra("TestKind"),
				this.getIntent().getStringExtra("Book"),
				StudySession.getInstance().getStartTime(), (int) elapsedMillis,
				StudySession.getInstance().wrongCount + StudySession.getInstance().skipCount,
				StudySession.getInstance().wrongCount, StudySession.getInstance().skipCount,
				StudySession.getInstance().wrongCount - StudySession.getInstance().skipCount 
				+ StudySession.getInstance().hintCount, null);

		String sBody = "";
		// A positive bonus is added to the score and shown as a subscore. Otherwise the round ends
		// with the game-over text.
		if(StudySession.getInstance().hintCount > 0)
		{
			int iScore = StudySession.getInstance().hintCount;
			DictionaryManager.getInstance().addScore(iScore);
			sBody = getString(R.string.test_finish) + " " + getString(R.string.subscore) + iScore + " ";
		} else {
			sBody = getString(R.string.game_over) + "\n";
		}
		sBody += getString(R.string.test_title6) + String.valueOf(DictionaryManager.getInstance().getScoreValue());
		// Not cancelable, so the round ends only through a button. Quit returns RESULT_OK. Play
		// again rewinds the pool cursor once it has passed the end, clears items and all three
		// counters, deals a new board, restarts the timer from now and stores a new start time.
		resultDialog = new AlertDialog.Builder(this).setMessage(sBody)
				.setCancelable(false)
				.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel(); timer = null;
						setResult(RESULT_OK, null);
						spell_seven_activity.this.finish();
					}
				})
				.setNegativeButton(R.string.already_used, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {/* to be replaced */}
				}).setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(StudySession.getInstance().getCursor() >= StudySession.getInstance().getPoolSize()) {
							StudySession.getInstance().resetCursor();
						}
						// reset the counters
						StudySession.getInstance().clearItems();
						StudySession.getInstance().wrongCount = 0;
						StudySession.getInstance().skipCount = 0;
						StudySession.getInstance().hintCount = 0;

						drawView.clearBoard();
                        drawView.startNewGame();
                        refreshScoreViews();
                        if(timer != null) {
	                        timer.setBase(SystemClock.elapsedRealtime());
	                        timer.start();                            	
                        }
                        StudySession.getInstance().setStartTime(System.currentTimeMillis());
					}
				}).create();
		
		// override the negative button's click event so that the result
		// dialog stays open while the used words are listed.
		resultDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button least = resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				least.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(spell_seven_activity.this)
								.setTitle(R.string.already_used)
								.setMessage(StudySession.getInstance().exportItems(true))
								.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() { // cancel
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();
					}
				});
			}
		}) ;

		// display the result dialog at the top of the screen
		Window window = resultDialog.getWindow();
		if(window != null)
			window.setGravity(Gravity.TOP);
		resultDialog.show();
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
	}

	/**
	 * Landscape lays the title controls out in a row and hides horizontal_hide; portrait stacks
	 * them and shows it again.
	 */
	private void applyOrientation(int nOrientation) {
		if(Configuration.ORIENTATION_LANDSCAPE == nOrientation) { //Horizontal  
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else	if(Configuration.ORIENTATION_PORTRAIT == nOrientation) { //Vertical
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Searches three sources in turn. The board's own word list returns its first match. Next, the
	 * study pool keeps the highest matchWord score. Last, the app's entry list is searched only
	 * when the pool gave no match. Each source is sampled with random indices chosen with
	 * replacement, so some words may be tried twice and others never. Returns null when the board
	 * is missing, or when nothing matched and the entry list is null.
	 */
	private Map<String, String> findHintWord() {
		if(drawView == null)
			return null;

		// find words in the draw view's word list
		if(drawView != null && drawView.getWordList() != null) {
			int size = drawView.getWordList().size();
			SecureRandom rand = new SecureRandom();
			for(int i = 0; i < size; i++) {
				Map<String,String> word = drawView.getWordList().get(rand.nextInt(size));
				// Normalization
				String lowerCase = AppUtils.stripHtmlTags(word.get("ItemName")).toLowerCase(Locale.US);
				if(drawView.matchWord(lowerCase) != -1){
					return word;
				}
			}
		}
		
		// find words in selector NOT DICTIONARY!!!
		Map<String, String> mapWord = null;
		final int MAX_HINT_WORDS = 67; // percent threshold for stopping after a match in the pool
		final int MAX_HINT_RATIO = 68; // percent threshold for continuing after a match in the app
		int poolSize = StudySession.getInstance().getPoolSize();
		// Sets a random budget of matches in [0, poolSize). With a budget of 0, the first match
		// stops the loop, because the decrement gives -1.
		int hintCount = (int)(Math.random() * poolSize);
		int maxMatch = -1;
		SecureRandom rand = new SecureRandom();
		// With an empty pool, this loop never runs and nextInt(0) is never called.
		for(int i = 0; i < poolSize; i++) {
			HashMap<String,String> word = StudySession.getInstance().getPoolEntry(rand.nextInt(poolSize));
			// Normalization
			String sOrigin = AppUtils.stripHtmlTags(word.get("ItemName"));
			if(sOrigin.length() < 3) // words shorter than 3 chars are not supported
				continue;			
			String lowerCase = sOrigin.toLowerCase(Locale.US);
			int matchPoint = drawView.matchWord(lowerCase);
			if(matchPoint != -1){
				if(matchPoint > maxMatch) {
					mapWord = word;
					maxMatch = matchPoint;
				}
				// A match also stops the loop when a random draw exceeds 67, which happens about
				// 33% of the time.
				if (--hintCount <=0 || Math.random() * 100.0 > MAX_HINT_WORDS)
					break;
			}
		}
		
		// lastly, find words in app
		if(maxMatch == -1) {
			List<Map.Entry<String, Map<String, String>>> list = DictionaryManager.getInstance().getEntryList();
			if(list == null)
				return null; 
			SecureRandom rand2 = new SecureRandom();
			int nLength = list.size();
			for (int i = 0; i < nLength; i ++) {
				// maxMatch is -1 when this loop starts, so the loop runs until its first match.
				// After that, each further pass stops with a chance of about 68%.
				if(maxMatch != -1 && Math.random() * 100.0 <= MAX_HINT_RATIO)
					break;
				Map.Entry<String, Map<String, String>> entry = list.get(rand2.nextInt(list.size()));
				if(entry == null)
					continue;
				String lowerCase = entry.getKey().toLowerCase(Locale.US);
				if(lowerCase.length() < 3) // words shorter than 3 chars are not supported
					continue;
				int nMatch = drawView.matchWord(lowerCase);
				if(nMatch != -1) {
					if(nMatch > maxMatch) {
						mapWord = entry.getValue();
						maxMatch = nMatch;
					}
				}
			}
		}
		
		return mapWord;
	}
	
	/**
	 * The stored items are what exportItems lists in the used-words dialogs.
	 */
	private void recordAnswer(Map<String, String> item) {
		StudySession.getInstance().addItem(item);
	}
	
	/**
	 * Clears the hint word from tvQuizCount. tvCorrect shows wrongCount, tvAcross shows skipCount,
	 * and tvScore shows the total score.
	 */
	private void refreshScoreViews()
	{
		// Do not show the Correct rate in title, just show the words at the bottom
		((TextView) findViewById(R.id.tvQuizCount)).setText("");
		((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(StudySession.getInstance().wrongCount));
		((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(StudySession.getInstance().skipCount));
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
	}
}
