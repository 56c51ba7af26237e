/*
 * Runs one multiple-choice question of a sentence quiz. The sentence has a blank and is either
 * shown as text or spoken, and there are five word choices: the intent's word sits at a random
 * slot and the other slots hold distractors drawn from the study pool or the dictionary. onCreate
 * reads intent extras and preferences, then setupViews wires the controls, newQuestion fills
 * choices, refreshViews draws them, and startTimer starts either a per-question countdown (exam
 * mode with a time limit) or a once-per-second elapsed clock. onAnswer is reached by a tap, by the
 * give-up icon or by the end of the countdown; it scores through StudySession and
 * DictionaryManager, then closes the activity with a result, shows a next button in manual mode,
 * or shows a summary dialog on the last question. The remaining countdown time lives in
 * StudySession's stamp, so pausing and resuming continue from where it stopped.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.EntryActionMenu;
import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Fill-the-blank with sentences
public class quiz_sentence_activity extends Activity {
	
	/**
	 * Slot 0..4 of the correct choice, both in choices and in the parallel view id arrays;
	 * newQuestion sets it at random.
	 */
	private int answerIndex = 0;
	/**
	 * Base text size from the font_size preference; refreshViews draws choice labels two units
	 * larger, so 3 becomes 5.
	 */
	private float fontSize = 3;
	/**
	 * Together with currentCount, this gives the question's place in the run, read from the
	 * intent. When currentCount reaches totalCount, onAnswer shows the summary dialog. With no
	 * extras both default to 1, so a lone question is treated as the last.
	 */
	private int totalCount = 10;
	private int currentCount = 1;
	/**
	 * When true, startTimer runs the elapsed clock instead of a countdown, and finishAfter shows
	 * the next button rather than closing the activity.
	 */
	private boolean handcraftMode = false; // manual mode: the user moves on to the next quiz
	/**
	 * Set only by the countdown's onFinish; onAnswer then takes the time-up branch whatever index
	 * it receives.
	 */
	private boolean timeUp = false;
	private boolean timeLimit = true;
	/**
	 * With 1, a time-up counts as a wrong answer and the run goes on. With 0, a time-up is not
	 * scored and ends the run with the summary dialog, and newQuestion leaves the stored stamp as
	 * earlier questions left it.
	 */
	private int  timeLimitStyle = 1;
	/**
	 * Seconds per question, used by newQuestion to size the countdown.
	 */
	private int  eachTimeLimit = 8;
	/**
	 * Guards onAnswer against scoring twice; once it is true, taps on choices speak or expand a
	 * row instead of answering.
	 */
	private boolean answered = false; // marks result of an answer
	
	private android.app.AlertDialog.Builder dialogBuilder = null;
	private SoundPool soundPool = null;
	private int correctSoundId = 0;
	private int wrongSoundId = 0;
	/**
	 * Playback volume for both sounds: the music stream's current level divided by its maximum,
	 * computed in onCreate.
	 */
	private float volume = 1.0f;
	
	private boolean readVocab = true;
	private boolean soundEffect = true;
	private boolean resetWrong = true;
	/**
	 * Seconds to wait after a correct or a wrong answer before closing or showing the dialog; the
	 * menu lets the user pick 0 to 10.
	 */
	private int correctDelay = 2;
	private int wrongDelay = 4;
	/**
	 * A value of 1 shows the sentence as text in tvQuiz; any other value hides that view and
	 * speaks the sentence instead.
	 */
	private int testMethod = 1;
	private String word = null;
	private String wordInfo = null;
	private String enSentence = null;
	private String chSentence = null;
	private TtsSpeaker ttsSession = null;
	/**
	 * Static, so the value belongs to the class rather than one instance; onCreate reloads it from
	 * a preference key ending in testMethod.
	 */
	private static boolean showHint = false;
	private AlertDialog finishDialog = null;
	private MenuPopup menuPopup = null;
	/**
	 * Moment the question was set up, recorded near the end of onCreate; onAnswer measures the
	 * speed bonus from it.
	 */
	private long startTime;
	
	/**
	 * The five choice entries in button order, rebuilt by newQuestion; an entry is null when
	 * pickDistractor finds nothing.
	 */
	ArrayList<Map<String, String>> choices = null;
	
    /**
     * On API 24 and above, the flags argument 0 selects legacy HTML parsing; older releases use
     * the one-argument form.
     */
    private Spanned toSpanned(String source)
    {
        // Method replaced in Android API level 24
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
    	{
    		return Html.fromHtml(source, 0);
    	}
    	else
    	{
            return Html.fromHtml(source);
    	}
    }
	
	/**
	 * Formats a millisecond count onto the chronometer view; callers pass either the countdown
	 * time remaining or the time elapsed. With style 1 and under a minute, only seconds show, so
	 * 42000 gives "42"; otherwise 75000 gives "01:15".
	 */
	private void showElapsed(long startMs)
	{
		try {
			Chronometer textClock = (Chronometer)findViewById(R.id.crChronometer);
			int elapsedSeconds = (int)(startMs / 1000);
			int minutes = elapsedSeconds / 60;
			int seconds = elapsedSeconds % 60;
			textClock.setText(timeLimitStyle == 1 && minutes == 0? 
							  String.format(Locale.getDefault(), "%02d", seconds):
							  String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
	}
	
	   // handle menu item click event
	private boolean onMenuItem(int id)
	{
		switch (id) 
		{
		case 0:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case 1:
			readVocab = !readVocab;
			Toast.makeText(getApplication(), readVocab?R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
	    	SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
	    	editor.putBoolean("game_read_vocab", readVocab);
	    	editor.apply();
			break;
		case 2:
			soundEffect = !soundEffect;
			Toast.makeText(getApplication(), soundEffect?R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
	    	SharedPreferences.Editor editor2 = AppUtils.getPrefsEditor(this);
	    	editor2.putBoolean("game_sound_effect", soundEffect);
	    	editor2.apply();
	        break;
	    case 3:
			// The first list item edits the correct-answer delay and any other item edits the
			// wrong-answer delay; the range picker then saves the chosen seconds.
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.settestingdelay);
			builder.setIcon(R.drawable.stopwatch);
			builder.setItems(R.array.testingdelay_ary, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, final int which) 
			    {
			    	dialog.dismiss();
		    		int defValue = (which==0) ? correctDelay: wrongDelay;
		    		AppUtils.showRangePicker(quiz_sentence_activity.this, 0, 10, defValue, "sec", value -> {
							SharedPreferences.Editor editor = AppUtils.getPrefsEditor(quiz_sentence_activity.this);		
				    		if(which== 0) {
				    			correctDelay = value;
				    			editor.putInt("quiz_nCorrectDelay", correctDelay);
				    		}
				    		else {
				    			wrongDelay = value;
				    			editor.putInt("quiz_nWrongDelay", wrongDelay);
				    		}
				    		editor.apply();
		    		});
			    }
			});
			builder.show();    	
		    break;
		case 5:
	    	// The stop has to come before the flag flips, because stopTimer picks the countdown or
	    	// the tick thread from the current flags; startTimer afterwards starts the clock
	    	// matching the new mode.
	    	stopTimer();
			handcraftMode = !handcraftMode;
			Toast.makeText(getApplication(),!handcraftMode ? R.string.testingExamMode: R.string.testingManualMode, Toast.LENGTH_SHORT).show();
			startTimer();
			
	    	SharedPreferences.Editor edit = AppUtils.getPrefsEditor(this);
	    	edit.putBoolean("m_bHandcraftMode", handcraftMode);
	    	edit.apply();
	    	break;
	    default:
	    	return false;
		}
		
		return true;
	}

	// switch horizontal and vertical view
	private void applyOrientation(int orientation)
	{	
		if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout llayout = (LinearLayout)findViewById(R.id.tqab_top_frame);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			llayout.setLayoutParams(lparam);
		}
		else if(Configuration.ORIENTATION_PORTRAIT == orientation) {
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			((LinearLayout)findViewById(R.id.tqab_top_frame)).setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The three id arrays are parallel: index i in each one belongs to the i-th choice row and
	 * matches choices.get(i).
	 */
	private int[] selImageIds = {
	    R.id.ivSelButton1,
	    R.id.ivSelButton2,
	    R.id.ivSelButton3,
	    R.id.ivSelButton4,
	    R.id.ivSelButton5,
	};
	
	private int[] selTextIds = {
	    R.id.tvSelButton1,
	    R.id.tvSelButton2,
	    R.id.tvSelButton3,
	    R.id.tvSelButton4,
	    R.id.tvSelButton5,
	};
	
	private int[] contentBtnIds = {
		R.id.ivContentBtn1,
		R.id.ivContentBtn2,
		R.id.ivContentBtn3,
		R.id.ivContentBtn4,
		R.id.ivContentBtn5,
	};

	/**
	 * Called for every row after an answer in manual mode, it rewrites one choice row as name plus
	 * info. A row whose entry has no info gets a dark, disabled check button instead. In manual
	 * mode the row's content button is shown and opens the entry's action menu.
	 */
	private void bindChoice(final int index)
	{
		if(index >= selTextIds.length) return;
		
		TextView btnText = (TextView)findViewById(selTextIds[index]);
		if(btnText != null) 
		{
			Map<String, String> choice = choices.get(index);
			// With the footer tag stripped, a null info selects the disabled-button branch below.
			String itemInfo = AppUtils.stripFooterTag(StudySession.getInstance().getItemInfo(choice));
			if(itemInfo != null) {
				String itemName = AppUtils.stripHtmlTags(choice.get("ItemName"));
				btnText.setText(itemName + " " + itemInfo);
				
				View contentBtn = findViewById(contentBtnIds[index]);
				if(handcraftMode && contentBtn != null) {
					contentBtn.setVisibility(View.VISIBLE);
					
					if(wordActionHelper == null)
						wordActionHelper = new EntryActionMenu(quiz_sentence_activity.this);
					// The background tells whether EntryActionMenu has a file for this word. The
					// image adds a user marker when the session uses user info and the entry has
					// that key; otherwise 0 clears it.
					contentBtn.setBackgroundResource(wordActionHelper.hasWordFile(itemName) 
							? R.drawable.note_book  // exist
							: R.drawable.arrow_right); // not exist
					
					((ImageView)contentBtn).setImageResource(
							(StudySession.getInstance().isUseUserInfo() && choice.containsKey("UsI"))
							? R.drawable.user_upright
							: 0);
					
					// The index is read back from the tag, so one listener shape serves every row;
					// the size check keeps it inside choices.
					contentBtn.setTag(index);
					contentBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int idx = (Integer)v.getTag();
							
							if(wordActionHelper != null && idx < choices.size()) {
								wordActionHelper.showMenu(v, choices.get(idx), true);
							}
						}						
					});
					
					ImageView checkBtn = (ImageView)findViewById(selImageIds[index]);
					checkBtn.setBackgroundResource(R.drawable.check_bg_spk);
					checkBtn.setEnabled(true);
				}
			}
			else 
			{
				ImageView checkBtn = (ImageView)findViewById(selImageIds[index]);
				checkBtn.setBackgroundResource(R.drawable.check_bg_dk);
				checkBtn.setEnabled(false);
			}			
		}
	}
	
	@SuppressLint("NewApi")
	private void randomizeBackground()
	{
		try {
			
	    	// (int)(random*1024) % 66 yields 0..65, so adding 190 keeps the result within
	    	// 190..255.
	    	int r = (int)(Math.random() * 1024) % 66 + 190;
	    	int g = (int)(Math.random() * 1024) % 16 + 240;
	    	int b = (int)(Math.random() * 1024) % 16 + 190;
	    	if(Math.random() > 0.5)
	    	{
	    		int t = r;
	    		r = g;
	    		g = t;
	    	}
	    	if(!(Math.random() > 0.5))
	    	{
	    		int t = r;
	    		r = b;
	    		b = t;
	    	}
	    	if(!(Math.random() > 0.5))
	    	{
	    		int t = r;
	    		r = g;
	    		g = t;
	    	}
    		// The arguments go in b, r, g order, which permutes the channels once more.
    		int bgColor= Color.rgb(b, r, g);

	    	View testcontainer = findViewById(R.id.testcontainer);

	    	final GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
	    			new int[]{Color.WHITE, bgColor});
	    	shape.setCornerRadius(0);
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    		testcontainer.setBackground(shape);
	    	}
	    	else {
	    		testcontainer.setBackgroundDrawable(shape);
	    	}
		}
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
	}
	
	/**
	 * Wires every control once per activity. It reads testMethod, showHint, handcraftMode and
	 * timeLimit, so onCreate loads preferences before calling it.
	 */
	private void setupViews()
	{		
		randomizeBackground();
		
		ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
		if(ivMenu != null) {
			ivMenu.setVisibility(View.VISIBLE);
			ivMenu.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					quiz_sentence_activity.this.showMenu(v);
				}
			});
		}
		
		TextView tvQuizCount = (TextView)findViewById(R.id.tvQuizCount);
		if(tvQuizCount != null) {
			tvQuizCount.setText(String.valueOf(currentCount) + "/" + totalCount);
		}
		
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack2Main);
		ivBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The timer stops while the user decides. When no wrong items are recorded, the
				// pool is cleared and the activity returns cancelled at once.
				stopTimer();
				if(StudySession.getInstance().isItemsEmpty())
				{
					StudySession.getInstance().clearPool();
					quiz_sentence_activity.this.setResult(RESULT_CANCELED, null);
					finish();
				}
				else 
				{
					// Prevents a second dialog when back is pressed again while one is open.
					if(finishDialog != null && finishDialog.isShowing()) return;
					
					String message = getString(R.string.incorrect_sum) + ":\n" + StudySession.getInstance().exportItems(true);
					finishDialog = new AlertDialog.Builder(quiz_sentence_activity.this).setMessage(message)
					.setNeutralButton(R.string.quit, new android.content.DialogInterface.OnClickListener() 
					{
		                public void onClick(DialogInterface dialog, int id) {
		             		dialog.cancel(); 
		             		// Quit discards both the pool and the wrong-item list and returns
		             		// cancelled; the other button moves the session cursor to the end and
		             		// returns OK.
		             		StudySession.getInstance().clearPool();
							StudySession.getInstance().clearItems();
		            		quiz_sentence_activity.this.setResult(RESULT_CANCELED, null);
		             		finish();
		                }
		            })
		            .setNegativeButton(R.string.record_the_page, new android.content.DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog, int which) {
		            		dialog.dismiss();
		            		StudySession.getInstance().skipCursorToEnd();
		            		quiz_sentence_activity.this.setResult(RESULT_OK, null);
		            		finish();
		                }
		            })
					.create();
					finishDialog.show();
				}
			}
		});
		TextView ttv = (TextView)findViewById(R.id.tvTestTitle);
		ttv.setText(getIntent().getStringExtra("TestKind"));

		ImageView ivChronometer = (ImageView)findViewById(R.id.ivChronometer);
		ivChronometer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The time limit can be toggled only in exam mode, and stop and start bracket the
				// flip for the same reason as in the menu handler.
				if(!handcraftMode) {
					stopTimer();
					timeLimit = !timeLimit;
					Toast.makeText(getApplication(),timeLimit ? R.string.testingTimeLimitOn: R.string.testingTimeLimitOff, Toast.LENGTH_SHORT).show();
					startTimer();
					
			    	SharedPreferences.Editor edit = AppUtils.getPrefsEditor(quiz_sentence_activity.this);
			    	edit.putBoolean("m_bTimeLimit", timeLimit);
			    	edit.apply();
				}
			}
		});	
		
		ImageView ivHint = (ImageView)findViewById(R.id.ivHint);
		ivHint.setImageResource(showHint  ? R.drawable.lighter_on : R.drawable.lighter_off);
		ivHint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHint = !showHint;
		    	SharedPreferences.Editor edit = AppUtils.getPrefsEditor(quiz_sentence_activity.this);
		    	// The key is stored per test method, so text and spoken quizzes keep separate hint
		    	// settings; refreshViews then shows or hides the hint frame.
		    	edit.putBoolean("quiz_sentence" + testMethod, showHint);
		    	edit.apply();
				((ImageView)v).setImageResource(showHint  ? R.drawable.lighter_on : R.drawable.lighter_off);
				refreshViews();
			}
		});	
				
		if(testMethod == 1) // sentence shown as text
		{
			findViewById(R.id.ivSpeech).setVisibility(View.GONE);
		}
		else // sentence is spoken
		{
			// Spoken mode hides the text sentence, and tapping the speech icon replays the
			// sentence with the "_____" blank replaced by the word.
			findViewById(R.id.tvQuiz).setVisibility(View.GONE);
			ImageView ivSpeech = (ImageView)findViewById(R.id.ivSpeech);
			ivSpeech.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					findViewById(R.id.ivSpeech).setVisibility(View.INVISIBLE);
					SpeechHelper.speakWeb(enSentence.replace("_____", word), new QuizSpeechIconListener(quiz_sentence_activity.this));
				}
			});
			// The icon starts invisible, and the first playback is scheduled 600 ms later after
			// resetting the web speech service; the callback receives this activity.
			ivSpeech.setVisibility(View.INVISIBLE);
			
			new Handler().postDelayed(new Runnable() {
				public void run() {	
					String sentence = enSentence.replace("_____", word);
					SpeechHelper.resetWebService();
					SpeechHelper.speakWeb(sentence, new QuizSpeechIconCallback(quiz_sentence_activity.this));
				}
			}, 600);
		}

		// The text input frame is hidden because answers come only from the five choice rows.
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		findViewById(R.id.ThreeFrame).setVisibility(View.VISIBLE);
		findViewById(R.id.llQuizSelGroup).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.llSelBtnLine1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Each row answers with its fixed index; taps after answering hit onAnswer's early
				// return, which expands the row instead.
				quiz_sentence_activity.this.onAnswer(0, true);	
			}
		});
		((LinearLayout)findViewById(R.id.llSelBtnLine2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				quiz_sentence_activity.this.onAnswer(1, true);
			}
		});
		((LinearLayout)findViewById(R.id.llSelBtnLine3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				quiz_sentence_activity.this.onAnswer(2, true);			
			}
		});
		((LinearLayout)findViewById(R.id.llSelBtnLine4)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				quiz_sentence_activity.this.onAnswer(3, true);			
			}
		});
		((LinearLayout)findViewById(R.id.llSelBtnLine5)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				quiz_sentence_activity.this.onAnswer(4, true);
			}
		});
		for(int i = 0; i < selImageIds.length; i++)
		{
			ImageView checkBtn = (ImageView)findViewById(selImageIds[i]);
			if(checkBtn != null)
			{	
				// The tag carries the row index for the shared listener.
				checkBtn.setTag(i);
				checkBtn.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						int tag = (Integer)v.getTag();
						// Once answered, a tap on the check button reads that choice's name aloud
						// instead of answering.
						if(answered) // reading mode
						{
							String entryWord = choices.get(tag).get("ItemName");
							SpeechHelper.speakText(AppUtils.stripHtmlTags(entryWord), false);
						}
						else
						{
							quiz_sentence_activity.this.onAnswer(tag, true);
						}
					}
				});
			}
		}
		
		((ImageView)findViewById(R.id.ivCrow)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Give-up: answerIndex+1 never equals answerIndex, so the answer is scored as
				// wrong, and bClick false marks it unanswered without sound. When answerIndex is 4
				// the index is 5, which onAnswer uses only behind bounds checks or when bClick is
				// true.
				quiz_sentence_activity.this.onAnswer(answerIndex+1, false);
			}
		});
		((Button)findViewById(R.id.btnNextQuiz)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The next button ends the question with RESULT_OK.
				quiz_sentence_activity.this.setResult(RESULT_OK, null);
				finish();
			}
		});
		
		((ScrollView)findViewById(R.id.ScrollFrame)).setOnTouchListener(new View.OnTouchListener() {
			// Raw screen coordinates at touch-down, compared with those at touch-up.
			private float downX, downY;
	        @Override public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN: {
						downX = event.getRawX();
						downY = event.getRawY();
					}
					break;
					case MotionEvent.ACTION_UP: {
						if(handcraftMode) {
							float upX = event.getRawX();
							// In manual mode, a rightward move longer than a fifth of
							// maxImageWidth with vertical drift under a twentieth counts as a
							// swipe. With a width of 1000 that means more than 200 px across and
							// under 50 px down. The swipe clicks the next button only while it is
							// visible; other touches return false so scrolling still works.
							if(Math.abs(upX - downX) > AppUtils.maxImageWidth /5 && downX < upX) {
								float upY = event.getRawY();
								if(Math.abs(upY - downY) < AppUtils.maxImageWidth / 20) {
									Button nextBtn = (Button)findViewById(R.id.btnNextQuiz);
									if(nextBtn != null && nextBtn.getVisibility() == View.VISIBLE)
									{
										// callOnClick exists from API 15; older releases use
										// performClick.
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // api level 15
											if(nextBtn.callOnClick()) return true;
										}
										else {
											if(nextBtn.performClick()) return true;
										}
									}
								}
							}
						}
						break;
					}
				}
	    		return false;
	        }
	    });
		
		
		// Sets the initial clock face: the countdown shows the stored stamp, otherwise the time
		// elapsed since the session start. In onCreate this runs before newQuestion resets the
		// stamp.
		if(timeLimit && !handcraftMode) showElapsed(StudySession.getInstance().getStamp());
		else tickElapsed();
	}
	
	/**
	 * Only one of these two clocks is meant to run, chosen by the flags at the time of the call.
	 */
	private CountDownTimer countDownTimer = null;
	private Thread tickThread = null;
	/**
	 * Starts the clock for the current mode and does nothing if that clock already exists, so
	 * calls from onResume and from the toggles do not stack.
	 */
	private void startTimer()
	{
		if(!timeLimit || handcraftMode) {
			if(tickThread == null) {
				tickThread = new Thread(new TickRunnable());
				tickThread.start();
			}
		}
		else {
			if(countDownTimer == null) startCountDown();
		}
	}
	
	/**
	 * Background loop that refreshes the elapsed display each second, with tickElapsed moving the
	 * work to the UI thread. An interrupt makes sleep throw, the handler restores the flag, and
	 * the loop test then ends the thread.
	 */
	class TickRunnable implements Runnable  {
        public void run() {
           while (!Thread.currentThread().isInterrupted()) {
              try {
                 tickElapsed();
                 Thread.sleep(1000);
              } catch (InterruptedException e) {
                 Thread.currentThread().interrupt();
              }
              catch (Exception e) {
 				e.printStackTrace();
              }
           }
        }
	}
	
	/**
	 * Counts down from the stamp held in StudySession and writes the remaining time back on each
	 * tick, so a restart after onPause and onResume resumes where it stopped. At the end it marks
	 * time up, zeroes the stamp and answers with an index that cannot match.
	 */
	private void startCountDown()
	{
		CountDownTimer timer = new CountDownTimer(StudySession.getInstance().getStamp(), 1000) {
			public void onFinish() {
				timeUp = true;
				StudySession.getInstance().setStamp(0);
				showElapsed(0);
				onAnswer(answerIndex+1, false);
			}
			
			public void onTick(long millisUntilFinished) {
				StudySession.getInstance().setStamp(millisUntilFinished);
				showElapsed(millisUntilFinished);
			}
		};
		timer.start();
		countDownTimer = timer;
	}
	
	/**
	 * Stops whichever clock the current flags select and clears its reference so startTimer can
	 * create a new one; a clock of the other kind is left running, which is why mode toggles call
	 * this before flipping flags.
	 */
	private void stopTimer()
	{
		if(!timeLimit || handcraftMode) {
			if(tickThread != null) {
				tickThread.interrupt();
			}
			tickThread = null;
		}
		else {
			if(countDownTimer != null) {
				countDownTimer.cancel();
			}
			countDownTimer = null;
		}
	}
	
	private boolean showMenu(View view)
	{
		// Reuses the popup if it is already open.
		if(menuPopup != null && menuPopup.isShowing()) return true;
		
		menuPopup = new MenuPopup(this, 1);
		menuPopup.setOnItemClickListener((popup, itemId) -> onMenuItem(itemId));
		
		// The first label names the mode the switch leads to; the second argument is the id that
		// onMenuItem receives.
		menuPopup.addItem(0, 5, 0, handcraftMode ? R.string.testingExamMode: R.string.testingManualMode);
		menuPopup.addItem(0, 2, 0, R.string.game_sound_switch);
		menuPopup.addItem(0, 1, 0, R.string.game_engvoice_switch);
		menuPopup.addItem(0, 3, 0, R.string.settestingdelay);
		menuPopup.addItem(0, 0, 0, R.string.setting);
		menuPopup.show(view);
		menuPopup.setPosition(4);
		
		return true;
	}
	
	private EntryActionMenu wordActionHelper = null;
	/**
	 * Returns the choice name without HTML. Case 0 upper-cases the first letter, so "apple"
	 * becomes "Apple"; any other value lowercases with Locale.US, so "Apple" becomes "apple". A
	 * null choice gives null.
	 */
	public String formatItem(Map<String, String> choice, int uppercase) 
	{
		if(choice != null) {
			String itemName = AppUtils.stripHtmlTags(choice.get("ItemName"));
			if(uppercase == 0) {
			    String cap = "" + Character.toUpperCase(itemName.charAt(0));
			    if (itemName.length() > 1) {
			    	cap += itemName.substring(1);
			    }			
			    return cap;
			}
			else return itemName.toLowerCase(Locale.US);
		}
		return null;
	}
	
	/**
	 * Draws the sentence and the hint, and until the question is answered also the five labels,
	 * the check buttons and the counters. Any exception is swallowed, so a missing view or a null
	 * choice leaves the rest undrawn.
	 */
	public void refreshViews()
	{
		try {
			if(testMethod == 1) {
				TextView tvQuiz = (TextView)findViewById(R.id.tvQuiz);
				tvQuiz.setText(toSpanned(enSentence));
				tvQuiz.setMovementMethod(new ScrollingMovementMethod());
			}
			
			if(showHint) {
				findViewById(R.id.ThreeFrame).setVisibility(View.VISIBLE);
				TextView tvExplain = (TextView)findViewById(R.id.tvExplain);
				// In text mode the hint shows the converted Chinese sentence; in spoken mode it
				// shows the English sentence, which is otherwise not displayed.
				tvExplain.setText(toSpanned(testMethod == 1 ? chSentence: enSentence));
			}
			else {
				findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
			}
			
			if(answered)  // reading mode, don use new word
				return;
			
			// The casing follows the answer word: "Paris" gives 0 and capitalized labels, while
			// "USA" gives 1 and "apple" or a null word gives 2. formatItem lowercases for both 1
			// and 2.
			int uppercase = 0; // 1st char is upper
			if(word != null && Character.isUpperCase(word.charAt(0))) { // starts with upper case?
				if(word.length() > 1 && Character.isUpperCase(word.charAt(1))) {
					uppercase = 1; // word is all upper variant
				}
			}
			else {
				uppercase = 2; // all is lower variant
			}
			
			TextView btnText = (TextView)findViewById(R.id.tvSelButton1);
			btnText.setTextSize(fontSize+2);
			btnText.setText(toSpanned(formatItem(choices.get(0), uppercase)));
			
			btnText = (TextView)findViewById(R.id.tvSelButton2);
			btnText.setTextSize(fontSize+2);
			btnText.setText(toSpanned(formatItem(choices.get(1), uppercase)));
			
			btnText = (TextView)findViewById(R.id.tvSelButton3);
			btnText.setTextSize(fontSize+2);
			btnText.setText(toSpanned(formatItem(choices.get(2), uppercase)));
			
			btnText = (TextView)findViewById(R.id.tvSelButton4);
			btnText.setTextSize(fontSize+2);
			btnText.setText(toSpanned(formatItem(choices.get(3), uppercase)));
			
			btnText = (TextView)findViewById(R.id.tvSelButton5);
			btnText.setTextSize(fontSize+2);
			btnText.setText(toSpanned(formatItem(choices.get(4), uppercase)));
			
			// Puts every check button back in its empty, enabled state for the new question.
			for(int imageId : selImageIds)
			{
				ImageView checkBtn = (ImageView)findViewById(imageId);
				if(checkBtn != null) {
					checkBtn.setBackgroundResource(R.drawable.check_bg_gr);
					checkBtn.setImageResource(R.drawable.check_fg_emt);
					checkBtn.setEnabled(true);
				}
			}

			((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(StudySession.getInstance().wrongCount));
			((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(StudySession.getInstance().skipCount));
			((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
		}
    	catch (Exception e) 
    	{
		}
	}
	
	/**
	 * In exam mode, closes with RESULT_OK after delaySec seconds, counted at 1200 ms each when the
	 * word is read aloud (2 becomes 2400 ms) or 1000 ms otherwise; 0 closes at once. In manual
	 * mode it shows the next button, hides the give-up icon and waits.
	 */
	public void finishAfter(int delaySec)
	{
		if(!handcraftMode) {
			if(delaySec > 0)
				new Handler().postDelayed(new Runnable() {
					public void run() {	
						try {
							quiz_sentence_activity.this.setResult(RESULT_OK, null);
							finish();
						}
				    	catch (Exception e) {}
					}
				}, delaySec * (readVocab ? 1200: 1000));
			else {
				quiz_sentence_activity.this.setResult(RESULT_OK, null);
				finish();
			}
		}
		else
		{
			((Button)findViewById(R.id.btnNextQuiz)).setVisibility(View.VISIBLE);
			findViewById(R.id.ivCrow).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Scores one answer exactly once. index is the tapped row or a non-matching index from the
	 * give-up icon or the countdown, and bClick tells a tap apart from those two.
	 */
	public void onAnswer(int index, boolean bClick)
	{
		if(this.answered)
		{
			// Later taps on one of the five rows expand it to 10 lines so long info can be read;
			// indices outside the rows are ignored.
			if(index < selTextIds.length)
			{
				TextView btnText = (TextView)findViewById(selTextIds[index]);
				btnText.setMaxLines(10);		
			}
			return; 
		}
		
		this.answered = true;

		// Only the countdown is stopped here; the elapsed clock used in the other modes keeps
		// running.
		if(timeLimit && !handcraftMode) stopTimer();

		// The correct row gets a yes mark. Exam mode writes word and info on it, while manual mode
		// rebinds every row with its info and content button.
		ImageView checkBtn = (ImageView)findViewById(selImageIds[answerIndex]);
		if(checkBtn != null) checkBtn.setImageResource(R.drawable.check_fg_yes);
		if(!handcraftMode) {
			TextView btnText = (TextView)findViewById(selTextIds[answerIndex]);
			if(btnText != null) btnText.setText(word + " " + wordInfo);
		}
		else
		{
			for(int i = 0; i < selTextIds.length; i++)
			{
				bindChoice(i);
			}
		}
		
		if(readVocab) SpeechHelper.speakText(word, false);
		
		String title;
		String speedMatch = null;

    	int testResult = -1; // -1 incorrect, 0 not scored, 1 correct
    	
		// Time-up takes precedence over the index. Style 1 counts a skip, records the word and
		// later scores it -1; style 0 sets testResult to 0 so the word score is untouched.
		if(this.timeUp)
		{
			title = getString(R.string.test_time_up);
			if(timeLimitStyle == 1) {
				StudySession.getInstance().skipCount ++;
				speedMatch = getString(R.string.test_incor_right) + this.word;
				StudySession.getInstance().addUserItem(word, wordInfo);
			}
			else {
				testResult = 0; // time-up is not scored
			}
		}
		else if(answerIndex == index)
		{
			StudySession.getInstance().wrongCount ++;
			if(soundEffect) {
				soundPool.play(correctSoundId, volume, volume, 1, 0, 1.0f);
				((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(30);
			}
			title = getString(R.string.test_correct);
			
	    	// time elapse in milliseconds
	    	long timeElapse = System.currentTimeMillis() - this.startTime; 
	    	// Answering in under 3 s earns 2 and under 10 s earns 1, otherwise 0; for example 5000
	    	// ms gives 1, which is added to the dictionary score and to the session's hintCount
	    	// and appended to the title.
	    	int speedBonus = ((timeElapse < 3000) ? 2 : ((timeElapse < 10000) ? 1 : 0));
	    	if(speedBonus != 0)
	    	{
	    		DictionaryManager.getInstance().addScore(speedBonus);
	    		StudySession.getInstance().hintCount += speedBonus;
	    		
	    		title += "\n" + getString(R.string.speedMatch)+ speedBonus;
	    	}
			
			// Before the last question, a correct answer only updates the word score, shows a
			// toast and schedules the close, returning before the counters and summary below.
			if(currentCount < totalCount)
			{
				DictionaryManager.getInstance().updateWordScore(word, 1, resetWrong);

				Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT).show();
				this.finishAfter(correctDelay);
				return;
			}	
        	testResult = 1; //correct
		}
		else
		{
			// A wrong tap or a give-up counts a skip and records the word. A tapped row gets a no
			// mark, while a give-up changes the title to unanswered.
			StudySession.getInstance().skipCount ++;
			if(bClick && soundEffect) {
				soundPool.play(wrongSoundId, volume, volume, 1, 0, 1.0f);
				((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(80);
			}
			title = getString(R.string.test_incorrect);
			speedMatch = getString(R.string.test_incor_right) + this.word;
			
			StudySession.getInstance().addUserItem(word, wordInfo);
			
			if(bClick) {
				ImageView yesImg = (ImageView)findViewById(selImageIds[index]);
				if(yesImg != null) yesImg.setImageResource(R.drawable.check_fg_no);
			}
			else {
				title = getString(R.string.test_unanswer);
			}
		}

		// testResult is -1 for a wrong answer or a style-1 time-up and 1 for a correct last
		// answer; 0 skips the update.
		if(testResult != 0)
			DictionaryManager.getInstance().updateWordScore(word, testResult, resetWrong);

		// The summary text is built here for the dialog, and the counter views are refreshed
		// because the early-return path above skips them.
		String summary = getString(R.string.match_head) + String.valueOf(totalCount) + 
	   		 	getString(R.string.test_title3) + String.valueOf(StudySession.getInstance().wrongCount) + 
	   		 	getString(R.string.test_title4) + String.valueOf(StudySession.getInstance().skipCount)+
	   		 	getString(R.string.test_title5) + String.valueOf(DictionaryManager.getInstance().recordedCount);
		String scoreLine = getString(R.string.test_title6) + String.valueOf(DictionaryManager.getInstance().getScoreValue());
		
		((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(currentCount) + "/" + totalCount);
		((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(StudySession.getInstance().wrongCount));
		((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(StudySession.getInstance().skipCount));
		((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

		// match is over, or time ran out with time-limit style 0
		if(currentCount >= totalCount || (this.timeUp && timeLimitStyle == 0))
		{
		    // Kept in a field so the delayed Runnable below can show it.
		    this.dialogBuilder = new android.app.AlertDialog.Builder(this);

		    String buttonCap = "Next";
		    if(currentCount >= totalCount || (this.timeUp && timeLimitStyle == 0)) {
			    if(speedMatch != null) 
			    	summary = speedMatch + "\n" + summary;
				    	
		    	// The message runs in this order: the right word after a wrong answer, the
		    	// summary, the session's bonus total if it is nonzero, the score line, then any
		    	// recorded wrong items.
		    	speedMatch = (StudySession.getInstance().hintCount != 0
		    			? summary + "," + getString(R.string.speedMatch) + StudySession.getInstance().hintCount
		    			: summary) + scoreLine;
		    	if(!StudySession.getInstance().isItemsEmpty()) {
		    		speedMatch += ("\n\n" + getString(R.string.incorrect_sum) + ":\n" + StudySession.getInstance().exportItems(true));
		    	}
		    	
		    	// The icon grades wrongCount against skipCount. No skips gives sm9; for example
		    	// wrongCount 12 with skipCount 2 passes 12 > 10 and gives sm8. A time-up uses sm5.
		    	if(!timeUp) {
			    	if(StudySession.getInstance().skipCount == 0)
			    		this.dialogBuilder.setIcon(R.drawable.sm9);
			    	else if(StudySession.getInstance().wrongCount > StudySession.getInstance().skipCount*5)
			    		this.dialogBuilder.setIcon(R.drawable.sm8);  
			    	else if(StudySession.getInstance().wrongCount > StudySession.getInstance().skipCount*3)
			    		this.dialogBuilder.setIcon(R.drawable.sm7);
			    	else if(StudySession.getInstance().wrongCount > StudySession.getInstance().skipCount)
			    		this.dialogBuilder.setIcon(R.drawable.sm6);
			    	else if(StudySession.getInstance().wrongCount != 0)
			    		this.dialogBuilder.setIcon(R.drawable.sm5);
			    	else
			    		this.dialogBuilder.setIcon(R.drawable.sm3);
		    	}
		    	else {
		    		this.dialogBuilder.setIcon(R.drawable.sm5);
		    	}
		    	
			    buttonCap = "Finish";
		    }
		    else if(bClick) 
		    {
		    	this.dialogBuilder.setIcon(R.drawable.sm5);
		    }
		    else 
		    {
		    	this.dialogBuilder.setIcon(R.drawable.crow);	
		    }			    
		    
		    this.dialogBuilder.setTitle(title);
		    // Not cancelable, so only the button closes it.
		    this.dialogBuilder.setCancelable(false);
		    this.dialogBuilder.setMessage(speedMatch);
			this.dialogBuilder.setNeutralButton(buttonCap, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int id) {
	             		dialog.cancel();
                        // In exam mode the button ends the run when this is the last question, the
                        // pool is used up, or a style-0 time-up occurred. In manual mode it
                        // relabels the next button as quit, and finishAfter(0) then reveals that
                        // button.
                        if(currentCount >= totalCount || currentCount >= StudySession.getInstance().getPoolSize()
                                || (timeUp && timeLimitStyle == 0) )
                        {
                            if(!handcraftMode)
                            {
                                setResult(RESULT_OK, null);
                                finish();
                                return;
                            } else {
                                ((Button)findViewById(R.id.btnNextQuiz)).setText(R.string.quit);
                            }
                        }
		                finishAfter(0);
	                }
	            });				
			// The dialog appears after correctDelay or wrongDelay seconds (4 gives 4000 ms), so
			// the sound and the spoken word come first; failures to show are logged.
			new Handler().postDelayed(new Runnable() {
				public void run() {	
			   		 try
			   		 {
						dialogBuilder.show();
			   		 }
			        catch (Exception e) 
			        {
						e.printStackTrace();
					}
				}
			}, (answerIndex == index ? correctDelay : wrongDelay) * 1000);
		}		
		else
		{
			// Not the last question: a toast for a wrong tap or a time-up (none for give-up), then
			// the activity closes after wrongDelay.
			if(!this.timeUp) {
				if(bClick) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.test_incorrect, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.test_answer_time_up, Toast.LENGTH_SHORT);
				toast.show();
			}
			
			finishAfter(wrongDelay);
		}
	}
	
	/**
	 * Posts to the UI thread the time since StudySession's start time, so the tick thread can call
	 * it.
	 */
	public void tickElapsed() {
		runOnUiThread(new Runnable() {
		    public void run() {
			   	long startMs = System.currentTimeMillis() - StudySession.getInstance().getStartTime();
			   	showElapsed(startMs);
			}
		});
	}
	
	// get a different word
	public Map<String, String> pickDistractor()
	{
		// Only the part of wordInfo before the first comma is compared. Any entry whose info
		// starts with it is rejected, so distractors don't share the answer's leading meaning; an
		// empty part rejects nothing. wordInfo must be non-null here.
		String distractorWordInfo = this.wordInfo;
		int curIndex = distractorWordInfo.indexOf(',');
		// For example "walk, stroll" becomes "walk", and since the test is a prefix match an entry
		// whose info is "walking" is rejected too.
		if(curIndex != -1) distractorWordInfo = distractorWordInfo.substring(0, curIndex);
		
		boolean bFound = false;
		Map<String, String> entry = null;
		
		// Up to 4 random draws from the study pool. A candidate is accepted when its info is
		// non-empty and passes the prefix test, when it is not already in choices by identity or
		// case-insensitive name, and when it is not the answer word.
		int loopcount = 4;
	    
	    int poolSize = StudySession.getInstance().getPoolSize();
		if(poolSize > 0) {
			while(!bFound && (loopcount-- != 0))
			{
			   	// (int)(random*50000) % poolSize gives 0..poolSize-1.
			   	int index = (int)(Math.random() * 50000) % poolSize;
			   	
			   	entry = StudySession.getInstance().getPoolEntry(index);
			   	String itemName = AppUtils.stripHtmlTags((String)(entry.get("ItemName")));
			   	String itemInfo = AppUtils.stripFooterTag(StudySession.getInstance().getItemInfo(entry));
			   	if(itemInfo != null && itemInfo.length() != 0 && (distractorWordInfo.length() == 0 || !itemInfo.startsWith(distractorWordInfo)))
			   		bFound = true;
			   	if(bFound)
			   	{
			   		// Only the choices built so far are compared; newQuestion fills slots in
			   		// order, so later slots are not yet present.
			   		for(Map<String, String>  sentry : this.choices)
			   		{
			   			if(entry == sentry || itemName.equalsIgnoreCase(AppUtils.stripHtmlTags(sentry.get("ItemName")))) {
			   				bFound = false;
			   				break;
			   			}
			   		}
			   	}
			   	if(bFound && itemName.equalsIgnoreCase(this.word))
			   	{
			   		bFound = false;
			   	}
			}
		}
		// When the pool draws fail, the dictionary's entry list is tried, and the last pool draw
		// is replaced.
		if(!bFound) {
			List<Map.Entry<String, Map<String, String>>> listItems = DictionaryManager.getInstance().getEntryList();
			if(listItems == null || listItems.size() == 0) return null;
			
		    // This loop gives up after as many tries as there are entries, and then returns the
		    // last entry drawn, so a dictionary with too few acceptable entries repeats a choice
		    // instead of freezing. It returns null only when the entry list is empty.
		    int tries = listItems.size();
		    while(!bFound && (tries-- != 0))
		    {
		    	int index = (int)(Math.random() * 500000) % listItems.size();
		    	entry = listItems.get(index).getValue();
		    	// Here the map key serves as the name, while the pool branch reads the entry's
		    	// ItemName.
		    	String itemName = listItems.get(index).getKey();
			   	String itemInfo = AppUtils.stripFooterTag(StudySession.getInstance().getItemInfo(entry));
		    	if(itemInfo != null && itemInfo.length() != 0 && (distractorWordInfo.length() == 0 || !itemInfo.startsWith(distractorWordInfo)))
		    		bFound = true;
		    	if(bFound)
		    	{
		    		for(Map<String, String>  sentry : this.choices)
		    		{
		    			if(entry == sentry || itemName.equalsIgnoreCase(AppUtils.stripHtmlTags(sentry.get("ItemName")))) {
		    				bFound = false;
		    				break;
		    			}
		    		}	
		    	}
		    	if(bFound)
		    	{
		    		if(itemName.equalsIgnoreCase(this.word)) 
		    			bFound = false;
		    	}	    	
		    }
		}   	    
		return entry;
	}
	
	// set up a new question: answer slot plus distractors
	public void newQuestion()
	{
	   	// (int)(random*100) % 5 gives a slot from 0 to 4.
	   	this.answerIndex = (int)(Math.random() * 100) % 5;
		Map<String, Map<String, String>> dicItems = DictionaryManager.getInstance().getDictionary();
		Map<String, String> wordItem = null;
		// A word missing from the dictionary gets an entry built from the intent's name and info,
		// so the answer row can still be drawn.
		if(!dicItems.containsKey(word)) 
		{
			wordItem = new HashMap<String, String>();
			wordItem.put("ItemName", word);
			wordItem.put("ItemInfo", wordInfo);
		}
		else
		{

			wordItem = dicItems.get(word);
		}

		choices = new ArrayList<Map<String, String>>(5);
		final int selCount = 5;
		// Distractors are drawn in slot order, each one checked only against the earlier slots.
		for(int i = 0; i < selCount; i++)
		{
			if(answerIndex != i)
			{
				Map<String, String> entry = pickDistractor();
				choices.add(entry);
			}
			else
			{
				choices.add(wordItem);
			}
		}
		
		// In time-limited exam mode with style other than 0, sets a fresh countdown of
		// (eachTimeLimit+1)*1000*4 ms; 8 gives 36000 ms.
		if(timeLimit && !handcraftMode && timeLimitStyle != 0)
    		StudySession.getInstance().setStamp((eachTimeLimit + 1) * 1000 * (1+2+1));
    	
		this.answered = false;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
	     super.onConfigurationChanged(newConfig);  
	     
         // Only portrait and landscape change the layout; any other value leaves it as it is.
         if(Configuration.ORIENTATION_PORTRAIT == newConfig.orientation || Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
        	 applyOrientation(newConfig.orientation);
         }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.test_letter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The question data comes entirely from intent extras; testMethod defaults to 1, text
		// mode.
		testMethod = getIntent().getIntExtra("TestMethod", 1);
		word = getIntent().getStringExtra("ItemWord");
		wordInfo = getIntent().getStringExtra("ItemInfo");
		enSentence = getIntent().getStringExtra("ItemEnSentence");
		chSentence = getIntent().getStringExtra("ItemChSentence");
		// When present, the Chinese sentence is passed through ChineseConverter before it is
		// displayed.
		if(chSentence != null) chSentence = ChineseConverter.convert(this, chSentence);

		SharedPreferences prefs = AppUtils.getAppPrefs(this);
    	// Without preferences the field initializers stay in force.
    	if(prefs != null)
    	{
	    	fontSize = prefs.getInt("font_size", AppUtils.fontSize);
	    	readVocab = prefs.getBoolean("game_read_vocab", true);
	    	soundEffect = prefs.getBoolean("game_sound_effect", true);
	    	resetWrong = prefs.getBoolean("m_bWrongReset", true);
	    	showHint = prefs.getBoolean("quiz_sentence" + testMethod, false);
	    	handcraftMode = prefs.getBoolean("m_bHandcraftMode", false);
	    	timeLimit = prefs.getBoolean("m_bTimeLimit", true);
	    	timeLimitStyle = prefs.getInt("timelimit_style", 1);
	    	eachTimeLimit = prefs.getInt("test_eachtimelimit", 8);
	    	timeUp = false;
	    	correctDelay = prefs.getInt("quiz_nCorrectDelay", 2);
	    	wrongDelay = prefs.getInt("quiz_nWrongDelay", 4);
	    }
    	ttsSession = SpeechHelper.initEngine(this);
    	// The pool allows up to 10 streams; onAnswer plays the two loaded sound ids.
    	if(soundPool == null) {
    		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    		correctSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
    		wrongSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
    	}
		totalCount = getIntent().getIntExtra("ItemTotalCount", 1);
		currentCount = getIntent().getIntExtra("ItemCurrentCount", 1);
    	
        AudioManager mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example a level of 6 out of 15 gives 0.4.
        volume = streamVolumeCurrent / streamVolumeMax;
        
    	// Order matters: refreshViews needs the choices from newQuestion, startTime then measures
    	// from the drawn question, and startTimer comes last so the countdown uses the stamp
    	// newQuestion set.
    	setupViews();
    	newQuestion();
    	refreshViews();
    	this.startTime = System.currentTimeMillis();
    	startTimer();
    }
    
    @Override
    public void onDestroy()
    {  
    	// Stops the clock, then releases the sound pool and shuts down the speech engine before
    	// the framework teardown.
    	stopTimer();

    	if(soundPool != null)
    	{
    		soundPool.release();
    		soundPool = null;
    	}
    	
    	if(ttsSession != null) {
    		ttsSession.shutdown();
    		ttsSession = null;
    	}
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back is routed through the on-screen back button, so it gets the same exit confirmation.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
            View btnView = findViewById(R.id.ivBack2Main);
    		if(btnView != null) {
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // api level 15
    				btnView.callOnClick();
    			}
    			else {
    				btnView.performClick();
    			}
    		}
    		// The key is consumed even if the view is missing.
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// The menu key opens the same popup as the menu icon, on key-up.
    	if(keyCode == KeyEvent.KEYCODE_MENU) {
            View btnView = findViewById(R.id.ivMenu);
    		if(btnView != null) {
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // api level 15
    				btnView.callOnClick();
    			}
    			else {
    				btnView.performClick();
    			}
    		}
    		return true;
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
	@Override
    public void onPause() {
		// The countdown's stamp keeps the remaining time, so onResume can continue it.
		stopTimer();
        super.onPause();  
    }  
 
    @Override
    public void onResume() {         
        super.onResume();
        // Registers this activity's speech engine with SpeechHelper again each time it becomes
        // active.
        SpeechHelper.setEngine(ttsSession);
    	try {
	        TextView tvTemp = (TextView)findViewById(R.id.tvCorrect);
	        // Measures the counter view as the height of one line, then lets the sentence view
	        // (the hint view in spoken mode) show as many lines as fit in 30% of maxImageWidth:
	        // 1000 and 50 px give 6, with a minimum of 1.
	        tvTemp.measure(100, 100);
	        float height = (float)tvTemp.getMeasuredHeight();
	        int maxLine = (int)((AppUtils.maxImageWidth*0.30f)/ height);
	        if(maxLine  < 1) maxLine  = 1;
	        TextView tvQuiz = (TextView)findViewById(testMethod == 1 ? R.id.tvQuiz: R.id.tvExplain);
	        tvQuiz.setMaxLines(maxLine);
    	}
    	catch(Exception e) 
    	{	
    	}
        // Restarts the clock stopped in onPause.
        startTimer();
    }  
    
    @Override
    public void onStart() {
        super.onStart();
     	// Applies the current orientation on every start, since onConfigurationChanged fires only
     	// when the orientation changes.
     	applyOrientation(getResources().getConfiguration().orientation);                      	
    }    
 
    @Override
    public void onStop() {
        super.onStop();         
    }

}
