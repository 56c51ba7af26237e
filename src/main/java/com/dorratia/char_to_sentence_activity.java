/*
 * Runs one fill-in-the-letters quiz round: an English sentence, with the intent's word put into
 * its blank, starts fully masked, and the player taps letters on an on-screen keyboard to reveal
 * it, with the Chinese sentence shown as the clue. Each tapped key becomes sticky and is recorded
 * in stickyKeysSet, and isAnswerComplete redraws the masked sentence from the keys not yet tapped.
 * checkState scores each tap, ends the round on a full reveal, a third wrong letter or a skip,
 * updates the shared StudySession and DictionaryManager counters, and then either finishes with
 * RESULT_OK or, on the last question, shows the summary dialog.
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
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseBooleanArray;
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
import com.valrivel.ChineseConverter;

import java.util.Locale;

public class char_to_sentence_activity extends Activity {
	/**
	 * Font size for the countdown display, replaced in onCreate by the int pref "font_size".
	 */
	private float  textSize = 3;
	/**
	 * Used as-is only when the layout has no tvQuizCount; otherwise both come from the intent,
	 * each defaulting to 1.
	 */
	private int totalCount = 10,currentCount=1;
	private AlertDialog.Builder dialogBuilder = null;
	private SoundPool soundPool = null;
	private int correctSoundId = 0, wrongSoundId = 0;
	private float volume = 1.0f;
	/**
	 * resetOnWrong is not used here beyond being passed through to updateWordScore on both
	 * outcomes.
	 */
	private boolean soundEnabled = true, resetOnWrong = true;
	private int correctCount = 0, wrongCount = 0;
	/**
	 * Set at the start of checkState and cleared only while the round continues, so once a round
	 * ends every later tap, skip or key press is ignored.
	 */
	private boolean bBusy = false;
	private String itemWord=null,enSentenceToShow=null,chSentenceToShow=null;
	private Keyboard thisKeyboard=null;
    private KeyboardView thisKeyboardView=null;
    /**
     * Maps a key code to whether it has been tapped; it outlives each Keyboard rebuild in
     * applyOrientation and is the source the sticky flags are restored from.
     */
    private SparseBooleanArray stickyKeysSet=null;
    /**
     * Started in onCreate; stopped and set to null as soon as the round ends either way.
     */
    private Chronometer chron = null;
	private AlertDialog myDialog = null;
	private MenuPopup menuPopup = null;

    @SuppressWarnings("deprecation")
	private Spanned toHtmlSpanned(String txt){
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    		return Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY);
    	else 
    		return Html.fromHtml(txt);
    } 
	/**
	 * Returns true for the two known menu ids; the sound switch is saved under
	 * "game_sound_effect", the same key onCreate reads back.
	 */
	private boolean processMenuEvent(int menuBtnId){
		switch(menuBtnId){
			case MENU_SETTING:
				startActivity(new Intent(this, SettingActivity.class));
				return true;
			case MENU_SWITCH_SOUND:
				soundEnabled = !soundEnabled;
				SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
				editor.putBoolean("game_sound_effect", soundEnabled);
				editor.apply();
				return true;
		}
		return false;
	}

	/**
	 * Lays the screen out for the given orientation, then builds a fresh Keyboard from XML, so
	 * stickyKeysSet must already exist; onCreate creates it before onStart calls this.
	 */
	private void applyOrientation(int orientation){
		LinearLayout.LayoutParams lp;

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// Landscape puts the quiz and answer side by side, with the top frame at half the screen
		// width.
		if(Configuration.ORIENTATION_LANDSCAPE==orientation){
			LinearLayout ll0 = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			ll0.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);

			LinearLayout ll1 = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			ll1.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout ll2 = (LinearLayout)findViewById(R.id.tqab_top_frame);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
			lp = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels/2, LinearLayout.LayoutParams.MATCH_PARENT);
			ll2.setLayoutParams(lp);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				TextView tv = (TextView)findViewById(R.id.tvQuiz);
				tv.setMaxLines(2);
				// The listener removes itself on its first call, so the line-count check runs once
				// per orientation change.
				tv.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
											   int oldLeft, int oldTop, int oldRight, int oldBottom) {
						try {
							TextView lv = (TextView) v;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								lv.removeOnLayoutChangeListener(this);
							}
							// If the clue still wraps in the half-width frame, the landscape split
							// is undone: the bar goes vertical and the top frame takes full width
							// again.
							if (lv.getLineCount() > 1) {
								LinearLayout ll1 = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
								ll1.setOrientation(LinearLayout.VERTICAL);
								LinearLayout ll2 = (LinearLayout) findViewById(R.id.tqab_top_frame);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								ll2.setLayoutParams(lp);
							}
						}catch(Exception e){}
					}
				});
			}

		}else if(Configuration.ORIENTATION_PORTRAIT==orientation){
			LinearLayout ll0 = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			ll0.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);

			LinearLayout ll1 = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			ll1.setOrientation(LinearLayout.VERTICAL);
			LinearLayout ll2 = (LinearLayout)findViewById(R.id.tqab_top_frame);
			ll2.setLayoutParams(lp);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);

		}
		// A new Keyboard has fresh Key objects with sticky unset, so the tapped state is copied
		// back from stickyKeysSet; without this, tapped letters would show as unused and
		// isAnswerComplete would mask them again.
		thisKeyboard = new Keyboard(this, R.xml.keyboard);
		Key [] keys = thisKeyboard.getKeys().toArray(new Key[0]);
		for(Key key: keys) {
			int keyCode = key.codes[0];
			key.sticky = stickyKeysSet.get(keyCode, false);
		}
		thisKeyboardView = (KeyboardView)findViewById(R.id.keyboardview);
		thisKeyboardView.setKeyboard(thisKeyboard);
	}

	final static int MENU_SETTING=0,MENU_SWITCH_SOUND=2;
	/**
	 * A second call while the popup is open does nothing; item clicks go to processMenuEvent with
	 * the item id.
	 */
	private boolean showMenu(View v){
		if(menuPopup!=null && menuPopup.isShowing())
			return true;
		menuPopup = new MenuPopup(this, 1);
		menuPopup.setOnItemClickListener(
				(view, i) -> processMenuEvent(i));
		menuPopup.addItem(0, MENU_SWITCH_SOUND, 0, getString(R.string.game_sound_switch));
		menuPopup.addItem(0, MENU_SETTING, 0, getString(R.string.setting));
		menuPopup.show(v);

		menuPopup.setPosition(4);
		return true;
	}
	@SuppressLint("NewApi") private void setBkgnd(){
		try {
			// Each product is taken modulo before the cast, giving r in 190..255, g in 240..255
			// and b in 190..205, so every channel stays light.
			int r = (int) (190 + Math.random() * 1024 % 66);
			int g = (int) (240 + Math.random() * 1024 % 16);
			int b = (int) (190 + Math.random() * 1024 % 16);
			// Three independent coin flips swap channels so the strong component lands on a random
			// channel.
			if (Math.random() > 0.5) {
				int tmp = r;
				r = g;
				g = tmp;
			}
			if (!(Math.random() > 0.5)) {
				int tmp = r;
				r = b;
				b = tmp;
			}
			if (!(Math.random() > 0.5)) {
				int tmp = r;
				r = g;
				g = tmp;
			}

			// Channels are passed in b, r, g order, which is one more fixed permutation; the
			// result fills the bottom of a white-to-colour gradient.
			int cText = Color.rgb(b, r, g);
			View vg = findViewById(R.id.testcontainer);
			GradientDrawable grab = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[]{Color.WHITE, cText});
			grab.setCornerRadius(0f);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				vg.setBackground(grab);
			else
				vg.setBackgroundDrawable(grab);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scores one tap or a skip; a skip passes '\n' with bSkipped true, so the letter is never
	 * looked at.
	 */
	public void checkState(char ch,boolean bSkipped){

		if (bBusy) return;
		bBusy = true;
		// Only the sentence is lowercased, so a tap matches when its character is found in the
		// lowercased sentence.
		String tmp = enSentenceToShow.toLowerCase(Locale.US);
		if (bSkipped ||  !tmp.contains(String.valueOf(ch))) {
			if (!bSkipped) {
				wrongCount++;
				((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(wrongCount));
				TextView tvWow = (TextView)findViewById(R.id.tvwow);
				// Shows the misses left as a timer-style string: after 1 miss it reads "00:02",
				// after 3 it reads "00:00".
				tvWow.setText("00:0"+(3-wrongCount));
				if(wrongCount>=3)
					tvWow.setBackgroundResource(R.drawable.wow2);
				if (soundEnabled) {
					soundPool.play(wrongSoundId, volume, volume, 1, 0, 1f);
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(80);
				}
			}
			// A skip or the third miss loses the round: the keyboard hides, the word score gets -1
			// and the full sentence is shown unmasked.
			if(bSkipped || wrongCount>=3) {
				thisKeyboardView.setVisibility(View.GONE);
				StudySession.getInstance().skipCount++;
				if (chron != null)
					chron.stop();
				chron = null;
				DictionaryManager.getInstance().updateWordScore(itemWord, -1, resetOnWrong);

				((TextView) findViewById(R.id.tvAnswer)).setText(toHtmlSpanned(enSentenceToShow));

				if (currentCount >= totalCount) {
					showResultDialog(true);
					return;
				} else {
					// Only a round lost by three misses shows the toast and stores the word in the
					// StudySession item list; a skip does neither.
					if (!bSkipped) {
						Toast.makeText(getApplicationContext(), R.string.test_lot_wrong2, Toast.LENGTH_SHORT).show();
						StudySession.getInstance().addUserItem(itemWord, getIntent().getStringExtra("ItemInfo"));
					}
					// The activity finishes after 4 seconds in both cases, leaving the revealed
					// sentence on screen meanwhile.
					new Handler().postDelayed(() -> {
						try {
							setResult(RESULT_OK, null);
							finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}, bSkipped ? 4000 : 4000);
				}
			} else {
				// A wrong letter below the limit leaves the round open, so input is allowed again.
				bBusy = false;
			}
		} else {
			correctCount += 1;
			((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(correctCount));

			if (soundEnabled) {
				soundPool.play(correctSoundId, volume, volume, 1, 0, 1f);
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(30);
			}

			// correctCount grows once per distinct correct letter, since sticky keys cannot be
			// tapped twice.
			if (!isAnswerComplete()) {
				bBusy = false;
				return;
			} else	{	// correct
				thisKeyboardView.setVisibility(View.GONE);
				StudySession.getInstance().wrongCount++;
				if (chron != null)
					chron.stop();
				chron = null;
				// record score
				DictionaryManager.getInstance().updateWordScore(itemWord,1, resetOnWrong);
				// Bonus is correct letters divided by three, minus misses: 7 correct and 1 miss
				// give 7/3 - 1 = 1 point, while 5 correct and 2 misses give -1 and no bonus.
				int a = (int)(correctCount/3) - wrongCount;
				String gmsg = getString(R.string.test_correct);
				if(a>0){
					DictionaryManager.getInstance().addScore(a);
					StudySession.getInstance().hintCount+=a;
					gmsg += "\n"+getString(R.string.subscore)+a;
				}
				if (currentCount >= totalCount) {
					showResultDialog(false);
					return;
				} else {
					Toast.makeText(getApplicationContext(), gmsg, Toast.LENGTH_SHORT).show();
					new Handler().postDelayed(() -> {
						try {
							setResult(RESULT_OK, null);
							finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}, 1500);
				}
			}
		}

	}
	/**
	 * Builds the end-of-session summary from StudySession and DictionaryManager totals, appends
	 * the exported wrong items when there are any, refreshes the counters on screen, and finishing
	 * happens only through the dialog's button.
	 */
	public void showResultDialog(boolean giveup) {
		String mesg = getString(R.string.match_head) + String.valueOf(totalCount)
				+ getString(R.string.test_title3) + String.valueOf(StudySession.getInstance().wrongCount)
				+ getString(R.string.test_title4) + String.valueOf(StudySession.getInstance().skipCount)
				+ getString(R.string.test_title5) + String.valueOf(DictionaryManager.getInstance().recordedCount);
		if(StudySession.getInstance().hintCount!=0)
			mesg += ","+getString(R.string.subscore)+StudySession.getInstance().hintCount;
		mesg += getString(R.string.test_title6)
				+ String.valueOf(DictionaryManager.getInstance().getScoreValue());
		if(!StudySession.getInstance().isItemsEmpty()) {
			mesg += "\n\n"+getString(R.string.incorrect_sum)+":\n"+StudySession.getInstance().exportItems(true);
		}

		((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(currentCount)+"/"+totalCount);
		((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

		// For the icon below, 7 solved and 1 lost gives 7 > 5 and sm8, while 2 solved and 2 lost
		// falls through to sm5.
		dialogBuilder = new AlertDialog.Builder(this);

		// wrongCount counts the solved sentences and skipCount the lost ones, so the best face is
		// for no lost sentence.
		if(StudySession.getInstance().skipCount==0)
			dialogBuilder.setIcon(R.drawable.sm9);
		else if (StudySession.getInstance().wrongCount > StudySession.getInstance().skipCount*5)
			dialogBuilder.setIcon(R.drawable.sm8);
		else if (StudySession.getInstance().wrongCount > StudySession.getInstance().skipCount*3)
			dialogBuilder.setIcon(R.drawable.sm7);
		else if (StudySession.getInstance().wrongCount > StudySession.getInstance().skipCount)
			dialogBuilder.setIcon(R.drawable.sm6);
		else if (StudySession.getInstance().wrongCount==0)
			dialogBuilder.setIcon(R.drawable.sm3);
		else
			dialogBuilder.setIcon(R.drawable.sm5);


		dialogBuilder.setTitle(R.string.test_finish);
		dialogBuilder.setCancelable(false);

		dialogBuilder.setMessage(mesg);

		dialogBuilder.setNeutralButton(R.string.ok, (dialog1, id2) -> {
                    dialog1.cancel();
                    setResult(RESULT_OK, null);
                    finish();
                });

		// Activity 會結束，如果要在結束前顯示對話窗，會是 leak，顯示延後3.5秒
		if(giveup)
			new android.os.Handler().postDelayed( () -> {
                                try {
                                    dialogBuilder.show();
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                    }, 3500);
		else
			dialogBuilder.show();
	}
	/**
	 * Returns true once no letter of the sentence is still hidden, and redraws the answer as a
	 * side effect; onCreate calls it just for that redraw.
	 */
	public boolean isAnswerComplete(){
		 String strNow = enSentenceToShow;
		 Key [] keys = thisKeyboard.getKeys().toArray(new Key[0]);
		 for(Key key: keys) {
	    	 if(!key.sticky) {
	    		 char ch = (char) key.codes[0];
	    		 char cch  = Character.toUpperCase(ch);

	    		 strNow = strNow.replace(ch, '_').replace(cch, '_');
	    	 } 
	     }
		 ((TextView) findViewById(R.id.tvAnswer)).setText(toHtmlSpanned(strNow));
		 // The sentence is complete only when masking changed nothing, which means every letter on
		 // the keyboard that occurs in it has been tapped.
		 if (enSentenceToShow.equals(strNow))
 				return true;
  		return false;
	}
	/**
	 * Fills the counters and clue text and styles both texts; the answer uses a monospace face so
	 * each '_' takes the width of the letter it hides.
	 */
	public void initViews(){
	    ((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(correctCount));
  		((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(wrongCount));
  		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
		TextView tv = (TextView)findViewById(R.id.tvQuiz);
		tv.setText(toHtmlSpanned(chSentenceToShow));
		tv.setMovementMethod(new ScrollingMovementMethod());
		TextView tva = (TextView) findViewById(R.id.tvAnswer);
		tva.setTypeface(Typeface.MONOSPACE);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			tva.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
			tv.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
		}else{
			tva.setTextAppearance(android.R.style.TextAppearance_Medium);
			tv.setTextAppearance(android.R.style.TextAppearance_Large);
		}
		tva.setTextColor(Color.BLUE); tv.setTextColor(Color.BLACK);
		TextView tvWow = (TextView)findViewById(R.id.tvwow);
		tvWow.setText("00:0"+(3-wrongCount));
		tvWow.setTextSize(textSize);
		tvWow.setTypeface(Typeface.createFromAsset(getAssets(), "digital7.ttf"));
	}
	/**
	 * Reads the round from intent extras, sets up the keyboard, sounds, prefs and buttons, then
	 * draws the masked sentence and starts the timer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.char_to_sentence);

		thisKeyboard = new Keyboard(this, R.xml.keyboard);
		thisKeyboardView = (KeyboardView)findViewById(R.id.keyboardview);
		thisKeyboardView.setKeyboard(thisKeyboard);
		thisKeyboardView.setPreviewEnabled(false);
		thisKeyboardView.setOnKeyboardActionListener(keyListener);
		thisKeyboardView.setVisibility(View.VISIBLE);
		thisKeyboardView.setEnabled(true);

		// Every key starts untapped; the keys come from the keyboard built just above.
		stickyKeysSet = new SparseBooleanArray();
		Key [] keys = thisKeyboard.getKeys().toArray(new Key[0]);
		for(Key key: keys) {
			stickyKeysSet.put(key.codes[0], false);
		}
		itemWord = getIntent().getStringExtra("ItemWord");
		// The blank of exactly five underscores takes the word, so "She _____ fast." with "runs"
		// becomes "She runs fast."
		enSentenceToShow = getIntent().getStringExtra("ItemEnSentence").replace("_____", itemWord);
		chSentenceToShow = getIntent().getStringExtra("ItemChSentence");
		if(chSentenceToShow!=null)
			chSentenceToShow = ChineseConverter.convert(this, chSentenceToShow);

		setBkgnd();
		ImageView btnMenu  = (ImageView) findViewById(R.id.ivMenu);
		if(btnMenu!=null) {
			btnMenu.setVisibility(View.VISIBLE);
			btnMenu.setOnClickListener(view -> {
				showMenu(view);
			});
		}

		// Prefs override the defaults only when they can be loaded.
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		if(prefs!=null){
			textSize = prefs.getInt("font_size", AppUtils.fontSize);
			soundEnabled = prefs.getBoolean("game_sound_effect", true);
			resetOnWrong = prefs.getBoolean("m_bWrongReset", true);
		}

		if (soundPool == null) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			correctSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
			wrongSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
		}
		// Total number of questions display
		TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
		if(tvQuizCount!=null) {
			totalCount = getIntent().getIntExtra("ItemTotalCount", 1);
			currentCount = getIntent().getIntExtra("ItemCurrentCount", 1);
			tvQuizCount.setText(String.valueOf(currentCount)+"/"+totalCount);
		}

		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Sound plays at the music stream's current level as a fraction: 9 of 15 gives 0.6.
		volume = (float) streamVolume / maxVolume;

		initViews();
		// Called now only to draw the fully masked sentence before the first tap.
		isAnswerComplete();

		ImageView ivOK = (ImageView)findViewById(R.id.ivBack2Main);
		// With no stored wrong items the activity just ends as cancelled; otherwise a dialog lists
		// them and offers to quit, which clears them, or to record the page, which reports
		// RESULT_OK instead.
		ivOK.setOnClickListener(v -> {
					setResult(RESULT_CANCELED, null);
					if (StudySession.getInstance().isItemsEmpty())
						finish();
					else {
						// Pressing the button while the dialog is up does not stack a second one.
						if (myDialog != null && myDialog.isShowing())
							return;
						String mesg = getString(R.string.incorrect_sum) + ":\n" + StudySession.getInstance().exportItems(true);
						myDialog = new AlertDialog.Builder(char_to_sentence_activity.this)
								.setMessage(mesg)
								.setNeutralButton(R.string.quit,
										(dialog, which) -> {
											dialog.cancel();
											StudySession.getInstance().clearItems();
											finish();
										}
								)
								.setNegativeButton(R.string.record_the_page,
										(dialog, which) -> {
											dialog.dismiss();
											StudySession.getInstance().skipCursorToEnd();
											setResult(RESULT_OK, null);
											finish();
										}
								)
								.create();

						myDialog.show();
					}
				}
		);
		TextView tv = (TextView)findViewById(R.id.tvTestTitle);
		tv.setText(getIntent().getStringExtra("TestKind"));

		findViewById(R.id.ivHint).setVisibility(View.GONE);
		findViewById(R.id.ivSpeech).setVisibility(View.GONE);
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);

		ImageView ivCR = (ImageView)findViewById(R.id.ivCrow) ;
		// The skip icon hides itself at once so it cannot be pressed again, and is ignored while a
		// tap is being handled.
		ivCR.setOnClickListener(view -> {
			if(bBusy) return;
			view.setVisibility(View.GONE);
			checkState('\n', true);
		});

		// Counts up from now using the elapsed-real-time clock, which keeps running through deep
		// sleep.
		chron = (Chronometer)findViewById(R.id.crChronometer);
		chron.setFormat("%s");
		chron.setBase(SystemClock.elapsedRealtime());
		chron.start();

	}
	@Override
	public void onDestroy() {
		// Frees the loaded sounds; the pool is created only in onCreate.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		super.onDestroy();
	}
	/**
	 * Turns each key tap into a sticky key and a checkState call; repeat taps of a used key and
	 * taps after the round has ended are dropped.
	 */
	private KeyboardView.OnKeyboardActionListener keyListener =
	        new KeyboardView.OnKeyboardActionListener() {
	    	public void onKey(int primaryCode, int[] keyCodes) {
	    		if(bBusy) return;
                // A code absent from the set reads as false, so any key is accepted the first
                // time.
                if (stickyKeysSet.get(primaryCode))
                	return;

	    		Key [] keys = thisKeyboard.getKeys().toArray(new Key[0]);
	    		for(Key key: keys) {
	    	    	// Every key sharing the code is marked, in the Key object for display and
	    	    	// masking and in the set for later rebuilds.
	    	    	if(key.codes[0] == primaryCode) {
	    	    		key.sticky = true;
	    	    		stickyKeysSet.put(primaryCode, true);
	    	    	}
	    	    } 
	    		// After the third miss the key is still marked used but no longer scored.
	    		if (wrongCount < 3){
		    		char ch = (char) primaryCode;
		            checkState(ch,false);
	    		}
	        }
	        public void onPress(int primaryCode) {}
	        public void onRelease(int primaryCode) {}
	        public void onText(CharSequence text) {} 
	        public void swipeDown() {}
	        public void swipeLeft() {}
	        public void swipeRight() {}
	        public void swipeUp() {}
	 
	     };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware Back key runs the same logic as the on-screen back button, and the press is
		// always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			View view = findViewById(R.id.ivBack2Main);
			if(view!=null) {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					view.callOnClick();
				else
					view.performClick();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The Menu key acts on release and opens the same popup as the menu icon.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			View view = findViewById(R.id.ivMenu);
			if(view!=null) {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					view.callOnClick();
				else
					view.performClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the layout and sticky keys are rebuilt after the activity
		// returns from another screen such as settings.
		applyOrientation(getResources().getConfiguration().orientation);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Other orientation values are ignored and the current layout is kept.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyOrientation(newConfig.orientation);
		}
	}
}
