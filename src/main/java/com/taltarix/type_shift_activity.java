/*
 * Runs a word-finding game screen. It reads settings, starts a study session and wires up a
 * drawing view whose text callback checks each formed word, counts the find, speaks it and reveals
 * it in a side list. The inner adapter lists the words and hides each name as its length until it
 * is found. A hint button shows the first hidden word, and a popup menu toggles the voice, changes
 * the quiz size or shows help. Finding every word on the board records the result and offers quit
 * or play again; counters on the StudySession singleton carry state between the listener, the
 * reset paths and showResult.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.dorratia.DictionaryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class type_shift_activity extends Activity {

	/**
	 * Started in onCreate and restarted on each new round. showResult reads its base to compute
	 * the elapsed time.
	 */
	private Chronometer timer = null;
	private type_shift_draw_word drawView = null;

	private boolean readVocab = true;
	private TtsSpeaker voiceEngine = null;
	private Typeface typeface = null;

	/**
	 * The reset paths give it a fresh drawView.getWordList() after calling setWordCount.
	 */
	private WordListAdapter wordAdapter = null;
	
	private class WordListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<Map<String, String>> words;
		/**
		 * Holder of the row most recently handed out by getView, filled for the row being built.
		 */
		private ViewHolder currentHolder;
		/**
		 * Holds one entry per word, where true means the clue is cut to one line. It is rebuilt
		 * with every entry true whenever the word list changes.
		 */
		private ArrayList<Boolean> singleLineFlags;
		/**
		 * Entries already found. Membership decides whether the right column shows the word or
		 * only its length.
		 */
		private HashSet<Map<String, String>> revealed;
		
		/**
		 * Row backgrounds alternate by index: even rows are white and odd rows use the translucent
		 * tint.
		 */
		private int[] rowColors = {
      Color.WHITE,
      0xE0E3F7F7
		};
	
		// Toggle wrap/truncate mode
		private View.OnClickListener toggleClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Reads the row index stored by getView. The surrounding try block swallows
					// any failure, such as a missing tag or an index beyond the flag list.
					int idx = (Integer)v.getTag(R.id.tag_show_content);
					if(!singleLineFlags.get(idx)) {
						singleLineFlags.set(idx, true);
						((TextView)v).setSingleLine(true);
					} else {
						singleLineFlags.set(idx, false);
						((TextView)v).setSingleLine(false);
					}
					// Refreshing all rows makes getView re-apply the flag to the recycled views.
					WordListAdapter.this.notifyDataSetChanged();
				} catch(Exception ex) {
				}
			}
		};
	
		// UI component holder
		private class ViewHolder {
			TextView leftText;
			TextView rightText;
		}
	
		WordListAdapter(Context ctx, List<Map<String, String>> data) {
			this.inflater = LayoutInflater.from(ctx);
			this.words = data;
			this.revealed = new HashSet<Map<String, String> >();
			
			this.singleLineFlags = new ArrayList<Boolean>();
			// Every clue starts truncated to a single line.
			this.singleLineFlags.addAll(Collections.nCopies(data.size(), Boolean.TRUE));
		}
	
		/**
		 * Returns the position of the first word not yet found, or -1 when the list is null or
		 * every word is revealed; the hint button relies on this.
		 */
		public int firstUnrevealedIndex() {
			if(words != null) {
				for(int i = 0; i < words.size(); i++) {
					Map<String, String> entry = words.get(i);
					if(!revealed.contains(entry)) {
						return i;
					}
				}
			}
			return -1;
		}
		
		/**
		 * Casts the item, so the list's entries must be HashMap instances. Returns null for an
		 * out-of-range index.
		 */
		HashMap<String, String> getWordMap(int idx)
		{
			return (HashMap<String, String>)getItem(idx);
		}
		
		public void setWords(List<Map<String, String>> data)
		{
			words = data;
			// Starting a new list also forgets which words were revealed.
			revealed = new HashSet<Map<String, String> >();
			
			singleLineFlags = new ArrayList<Boolean>();
			singleLineFlags.addAll(Collections.nCopies(data.size(), Boolean.TRUE));
			
			notifyDataSetChanged();
		}
	
		void markRevealed(Map<String, String> entry)
		{
			// HashSet uses map equality, so any entry with the same keys and values counts as
			// revealed.
			revealed.add(entry);
			this.notifyDataSetChanged();
		}
	
		@Override
		public int getCount() {
			return words == null ? 0 : words.size();
		}
	
		@Override
		public Object getItem(int idx) 
		{
			if(words == null || idx < 0 || idx >= words.size())
				return null;
			else
				return words.get(idx);
		}
	
		@Override
		public long getItemId(int idx) {
			return idx;
		}
	
		@Override
		public View getView(int idx, View convertView, ViewGroup parent) {
			View rowView;
			// A new row gets its holder and typeface once; a recycled row reuses the holder stored
			// as its view tag.
			if(convertView == null) {
				rowView = inflater.inflate(R.layout.left_right_tv_list_row, parent, false);
				currentHolder = new ViewHolder();
				currentHolder.leftText = (TextView)rowView.findViewById(R.id.tv_left_text_view);
				currentHolder.rightText = (TextView)rowView.findViewById(R.id.tv_right_text_view);
				if(typeface != null) {
					currentHolder.rightText.setTypeface(typeface);
				}
				if(typeface != null)
					currentHolder.leftText.setTypeface(typeface);
				rowView.setTag(currentHolder);
			} else {
				rowView = convertView;
				currentHolder = (ViewHolder)convertView.getTag();
			}
	
			if(words == null)
				return rowView;

			HashMap<String, String> entry = getWordMap(idx);
			if(entry != null) {
				// The left column shows the session's description of the entry with its footer tag
				// removed, sized by the font-size setting.
				String itemInfo = StudySession.getInstance().getItemInfo(entry);
				currentHolder.leftText.setText(AppUtils.stripFooterTag(itemInfo));
				currentHolder.leftText.setTextSize(fontSize);
				currentHolder.leftText.setSingleLine(singleLineFlags.get(idx));
				currentHolder.leftText.setTag(R.id.tag_show_content, Integer.valueOf(idx));
				currentHolder.leftText.setOnClickListener(toggleClickListener);
				String wordName = AppUtils.stripHtmlTags(entry.get("ItemName"));
				// Found words appear in blue. Hidden ones appear in grey as the name's length
				// followed by the unit string, so a five-letter name shows 5 and that string.
				if(revealed.contains(entry)) {
					currentHolder.rightText.setTextColor(0xFF0000FF);
					currentHolder.rightText.setText(wordName);
				} else {
					currentHolder.rightText.setTextColor(0xFF444444);
					String hiddenStr = wordName.length() + getString(R.string.unit_aword);
					currentHolder.rightText.setText(hiddenStr);
				}
				currentHolder.rightText.setTextSize(fontSize);
			}
	
			rowView.setBackgroundColor(rowColors[idx % rowColors.length]);
			return rowView;
		}
	}

	private float fontSize = 12.0f;
	private int quizCount = 4;
	private MenuPopup popupMenu = null;

	private boolean onMenuOption(int opt)
	{
		// The editor is fetched up front so the voice toggle and the quiz-size callback can both
		// save through it.
		SharedPreferences.Editor prefs = AppUtils.getPrefsEditor(this);
		switch(opt) {
			case 2: // Toggle vocab reading sound
				readVocab = !readVocab;
				Toast.makeText(this.getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				prefs.putBoolean("game_read_vocab", readVocab);
				prefs.apply();
				return true;

			case 6: { // Set number of quiz items
				// Offers a range of 2 to 8, starting from the current count. The lambda runs only
				// after the user picks a value.
				AppUtils.showRangePicker(this, 2, 8, quizCount, null, val ->
				{
					quizCount = val;
					prefs.putInt("game_type_shift_number_quiz", quizCount);
					prefs.apply();
					// A cursor at or past the pool size wraps back before the new round is drawn.
					if(StudySession.getInstance().getCursor() >= StudySession.getInstance().getPoolSize())
					{
						StudySession.getInstance().resetCursor();
					}

					// Clears the items and all three counters, then rebuilds the board and list so
					// the new size applies at once. The play-again path in showResult performs the
					// same reset.
					StudySession.getInstance().clearItems();
					StudySession.getInstance().wrongCount = 0;
					StudySession.getInstance().skipCount = 0;
					StudySession.getInstance().hintCount = 0;
					if(drawView != null) {
						drawView.clearCells();
						drawView.setWordCount(quizCount);
						if (wordAdapter != null) {
							wordAdapter.setWords(drawView.getWordList());
						}

						refreshScoreViews();
						TextView counter = (TextView)findViewById(R.id.tvQuizCount);
						counter.setText("");
					}
					if(timer != null)
					{
						timer.setBase(SystemClock.elapsedRealtime());
						timer.start();
					}
					StudySession.getInstance().setStartTime(System.currentTimeMillis());
				});
				return true; }

			case 9: // Show readme/info
				String info = getString(R.string.type_shift_info);
				// When the locale's country is CHN, the help text is converted before it is shown.
				if(Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN"))
					info = ChineseConverter.create(this).convert(info, false);
				new AlertDialog.Builder(this)
					.setTitle(R.string.readme)
					.setMessage(info)
					.setNeutralButton(R.string.quit, 
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							})
					.show();
				return true;
		}
		return false;
	}

	private void refreshScoreViews()
	{
		TextView wordLengthCtrl = (TextView)findViewById(R.id.tvWordLength);
		wordLengthCtrl.setText(drawView != null ? ""+drawView.getGuessCount() : "");
		TextView correctCtrl = (TextView)findViewById(R.id.tvCorrect);
		// Shows wrongCount, which the word listener raises once per found word, against the quiz
		// size.
		correctCtrl.setText(String.format(Locale.US,"%d/%d", StudySession.getInstance().wrongCount, quizCount));
		TextView scoreCtrl = (TextView)findViewById(R.id.tvScore);
		scoreCtrl.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
	}

	private void applyOrientation(int ori)
	{
		// Landscape lays the title bar out horizontally and hides the extra row, while portrait
		// restores both. Any other value changes nothing.
		if(Configuration.ORIENTATION_LANDSCAPE == ori) {
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else if(Configuration.ORIENTATION_PORTRAIT == ori) {
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}
	}

	private boolean showMenu(View anchor)
	{
		// Returns without rebuilding while the popup is still open.
		if(popupMenu != null && popupMenu.isShowing())
		{
			return true;
		}
		popupMenu = new MenuPopup(this, 1);
		// Item ids 2, 6 and 9 are the cases handled by onMenuOption.
		popupMenu.setOnItemClickListener((item, id) -> onMenuOption(id));
		// The label shows the current voice state, which is why the menu is rebuilt each time it
		// opens.
		popupMenu.addItem(0, 2, 0, getString(R.string.game_engvoice_switch) + ":" + getString(readVocab ? R.string.on : R.string.off));
		popupMenu.addItem(1, 6, 0, R.string.test_items);
		popupMenu.addItem(2, 9, 0, R.string.readme);
		popupMenu.show(anchor);
		popupMenu.setPosition(4);
		return true;
	}

	// Score/record viewer
	private AlertDialog resultDialog;

	private void showResult() {
		long elapsedSec = 0;
		if(timer != null)
		{
			// Chronometer bases come from elapsedRealtime, so this difference is in milliseconds.
			elapsedSec = SystemClock.elapsedRealtime() - timer.getBase();
			timer.stop();
		}
		// The count arguments come from the session counters: wrong plus skip, wrong, skip, and
		// wrong minus skip plus hint.
		DictionaryManager.getInstance().addRecord(getIntent().getStringExtra("TestKind"),
				getIntent().getStringExtra("Book"), StudySession.getInstance().getStartTime(), (int)elapsedSec, 
				StudySession.getInstance().wrongCount + StudySession.getInstance().skipCount, 
				StudySession.getInstance().wrongCount, 
				StudySession.getInstance().skipCount, 
				StudySession.getInstance().wrongCount - StudySession.getInstance().skipCount + StudySession.getInstance().hintCount, null);
		String resultMsg = "";
		// The word listener sets hintCount to the number of words on the board before calling
		// here. A positive value adds that many points, so four words add 4.
		if(StudySession.getInstance().hintCount > 0)
		{
			DictionaryManager.getInstance().addScore(StudySession.getInstance().hintCount);
			resultMsg += getString(R.string.test_finish) + " " + getString(R.string.subscore) + StudySession.getInstance().hintCount;
			resultMsg += " ";
		}
		else
		{
			resultMsg += getString(R.string.game_over);
			resultMsg += "\n";
		}

		resultMsg += getString(R.string.test_title6);
	
		resultMsg += DictionaryManager.getInstance().getScoreValue();

		// Quit drops the timer reference and finishes with RESULT_OK.
		DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					timer = null;
					setResult(RESULT_OK, null);
					finish();
				}
			};

		DialogInterface.OnClickListener playAgainListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Play again performs the same reset as the quiz-size option, then restarts
					// the timer and records a new start time.
					if(StudySession.getInstance().getCursor() >= StudySession.getInstance().getPoolSize())
					{
						StudySession.getInstance().resetCursor();
					}

					StudySession.getInstance().clearItems();
					StudySession.getInstance().wrongCount = 0;
					StudySession.getInstance().skipCount = 0;
					StudySession.getInstance().hintCount = 0;
					if(drawView != null) {
						drawView.clearCells();
						drawView.setWordCount(quizCount);
						if (wordAdapter != null) {
							wordAdapter.setWords(drawView.getWordList());
						}

						refreshScoreViews();
						TextView study_progressCtrl = (TextView)findViewById(R.id.tvQuizCount);
						study_progressCtrl.setText("");
					}
					if(timer != null)
					{
						timer.setBase(SystemClock.elapsedRealtime());
						timer.start();
					}
					StudySession.getInstance().setStartTime(System.currentTimeMillis());
				}
			};

		// The dialog is not cancelable, so the player must choose quit or play again.
		resultDialog = new AlertDialog.Builder(this)
								.setMessage(resultMsg) 
								.setCancelable(false) 
								.setNegativeButton(R.string.quit, quitListener) 
								.setPositiveButton(R.string.play_again, playAgainListener).create();
		
		Window w = resultDialog.getWindow();
		if(w != null)
			w.setGravity(Gravity.TOP);

		resultDialog.show();
		
		// Refreshes the score label after addScore above.
		TextView scoreCtrl = (TextView)findViewById(R.id.tvScore);
		scoreCtrl.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Orientation values other than landscape and portrait are ignored.
		if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation || Configuration.ORIENTATION_PORTRAIT == conf.orientation) 
			applyOrientation(conf.orientation);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Default minimum length, used when no preferences are available.
		int minLength = 2;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.type_shift_test);
		
		// Initialised before the session begins and before onStart first reads the score.
		DictionaryManager.getInstance().initialize(this);

		SharedPreferences settings = AppUtils.getAppPrefs(this);
		if(settings != null)
		{
			readVocab = settings.getBoolean("game_read_vocab", true);
			minLength = settings.getInt("m_nLearningAtleast", 2);
			fontSize = settings.getInt("font_size", AppUtils.fontSize);
			typeface = AppUtils.getAppTypeface(this.getApplicationContext());
			quizCount = settings.getInt("game_type_shift_number_quiz", 4);
		}

		// If the session pool is empty, the screen closes at once and skips all view setup.
		StudySession.getInstance().beginSession(minLength);
		if(StudySession.getInstance().isPoolEmpty())
		{
			finish();
			return;
		}

		// Called with bounds 3 and 12 only once the pool is known to be non-empty.
		StudySession.getInstance().filterByLength(3, 12);
		voiceEngine = SpeechHelper.initEngine(this);

		ImageView m_btnTree = (ImageView)findViewById(R.id.ivBack2Main);
		m_btnTree.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The back-arrow image leaves with RESULT_CANCELED but keeps the session pool,
				// whereas the Back key clears it.
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});

		TextView titleBar = (TextView)findViewById(R.id.tvTestTitle);
		titleBar.setText(getIntent().getStringExtra("TestKind"));
		//-----------
		ImageView imgMenu = (ImageView) findViewById(R.id.ivMenu);
		if(imgMenu != null)
		{
			imgMenu.setVisibility(View.VISIBLE);
			imgMenu.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showMenu(v);
				}
			});
		}

		// Hides the controls this game does not use and shows the word-length pair that
		// refreshScoreViews fills.
		findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
		findViewById(R.id.ivAcross).setVisibility(View.GONE);
		findViewById(R.id.tvAcross).setVisibility(View.GONE);
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		findViewById(R.id.btnNextQuiz).setVisibility(View.GONE);
		findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
		findViewById(R.id.tvWordLength).setVisibility(View.VISIBLE);
		
		final TextView study_progressCtrl = (TextView)findViewById(R.id.tvQuizCount);
		study_progressCtrl.setText("");
		
		ImageView imgHint = (ImageView)findViewById(R.id.ivHint);
		imgHint.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(drawView != null)
				{
					// Shows the name of the first word not yet found in the progress text. Nothing
					// changes once every word is revealed.
					int idleIdx = wordAdapter.firstUnrevealedIndex();
					if(idleIdx != -1)
					{
						Map<String, String> e = drawView.getWordList().get(idleIdx);
						study_progressCtrl.setText(AppUtils.stripHtmlTags(e.get("ItemName")));
					}
				}
			}
		});

		drawView = (type_shift_draw_word) findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(Color.TRANSPARENT);
		// The word count is set before the adapter is built, because the adapter sizes its line
		// flags from the list it receives.
		drawView.setWordCount(quizCount);
		drawView.setBroadcaseListener(new type_shift_draw_word.OnTextListner() {
			
			@Override
			public void onText(String w) 
			{
				try 
				{
					// The result is non-null only when the formed text matches a board word. Any
					// exception in this handler is swallowed.
					Map<String, String>paramMap = drawView.takeWord(w);
					if(paramMap != null)
					{						
						String myContent = AppUtils.stripHtmlTags(paramMap.get("ItemName"));
						if(readVocab)
							SpeechHelper.speakTextNoWeb(myContent, false);
						
						// wrongCount counts found words here, and the round ends once it reaches
						// the number of words on the board.
						StudySession.getInstance().wrongCount++;
						drawView.spawnBurst(1);
						DictionaryManager.getInstance().updateWordScore(myContent, 1, false);
						if(wordAdapter != null)
						{
							wordAdapter.markRevealed(paramMap);
						}
						int shownWordCount = drawView.getWords();
						if(shownWordCount <= StudySession.getInstance().wrongCount)
						{
							refreshScoreViews();
							// Stores the board's word count for showResult to add as score.
							StudySession.getInstance().hintCount = drawView.getWords();
							showResult();
							return;
						}
						else
						{
							TextView study_progressCtrl = (TextView)findViewById(R.id.tvQuizCount);
							study_progressCtrl.setText("");
						}
					}
					refreshScoreViews();
				} 
				catch (Exception ex) 
				{
				}
			}
		});

		// The adapter shares drawView's list, so reveals and rows refer to the same entries.
		ListView myListView = (ListView)findViewById(R.id.lv_mystic_word);		
		wordAdapter = new WordListAdapter(type_shift_activity.this, drawView.getWordList());
		myListView.setAdapter(wordAdapter);
		
		timer = (Chronometer)findViewById(R.id.crChronometer);		
		// Uses a plain elapsed-time format, and setting the base to now makes the timer count from
		// zero.
		timer.setFormat("%s");
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	@Override
	public void onDestroy()
	{
		// Scores are saved before the view and speech engine are released.
		DictionaryManager.getInstance().saveScoreRecord();
		if(drawView != null){
			drawView.release();
			drawView = null;
		}
		if(voiceEngine != null) 
		{
			voiceEngine.shutdown();
			voiceEngine=null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			// The Back key clears both the pool and the items before cancelling.
			StudySession.getInstance().clearPool();
			StudySession.getInstance().clearItems();
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int kc, KeyEvent event) {
		if(kc == KeyEvent.KEYCODE_MENU) {
			View menuView = findViewById(R.id.ivMenu);
			if(menuView != null) {
				// callOnClick exists from API 15; older versions fall back to performClick.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					menuView.callOnClick();
				else
					menuView.performClick();
			}
			return true;
		} else {
			return super.onKeyUp(kc, event);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-registers this screen's speech engine each time the screen returns to the foreground.
		SpeechHelper.setEngine(voiceEngine);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start re-applies the orientation layout and refreshes the scores. It also applies
		// the app typeface to the title-bar texts and the timer.
		applyOrientation(this.getResources().getConfiguration().orientation);
		refreshScoreViews();
		AppUtils.applyTypefaceToIds(this, false, new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvWordLength, R.id.tvCorrect});
		AppUtils.applyTypefaceToViews(this, false, timer);
    }
}
