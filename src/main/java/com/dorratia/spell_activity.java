/*
 * Runs a spelling quiz: words from the study session are shown one at a time as a clue, the user
 * types the word, and each round ends with a result, a score update and a move to the next word.
 * onCreate reads preferences, builds the word list, wires the views and loads the first word;
 * after that loadNextWord, showQuestion and finishRound repeat until the capped word count is used
 * up. With the time limit on, a CountDownTimer counts down the stamp kept in StudySession and ends
 * the round when it finishes; with the limit off, a background thread repaints the elapsed time
 * every second. stopTimer and resumeTimer bracket each dialog so the clock pauses while the user
 * chooses. Wrongly answered entries are added to the StudySession item list, which the quit and
 * summary dialogs show before a record is saved through DictionaryManager.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.text.InputType;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ChoiceDialog;
import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class spell_activity extends Activity
{
    /**
     * Base text size read from "font_size"; the question text and the answer field both use this
     * value plus 2.
     */
    private float fontSize = 3.0f;
    private List<String> words = null;
    /**
     * Index of the next word to load. loadNextWord increments it as it reads a word, so while a
     * question is shown it equals that question's 1-based number in the "n/total" counter.
     */
    private int wordIndex = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private String itemName = null;
    private String answer = null;
    private String speechText = null;
    /**
     * Passed to shuffleByPriority in onCreate to build the word list.
     */
    private int learnAtLeast = 10;
    private EditText answerInput = null;
    /**
     * Set only by the countdown's onFinish and cleared when a word loads with the time limit on;
     * finishRound checks it before it checks the answer.
     */
    private boolean timeUp = false;
    private boolean timeLimitOn = false;
    /**
     * Any nonzero value gives each word its own countdown, and 1 also counts a time-out as a wrong
     * answer; 0 runs one countdown for the whole test, and the test ends when it runs out.
     */
    private int timeLimitStyle = 1;
    /**
     * Sets the per-word countdown in loadNextWord as eachTimeLimit*3*1000+1000 ms, so the default
     * 8 gives 25000 ms.
     */
    private int eachTimeLimit = 8;
    /**
     * The hint flags are static, so they carry over to a new instance of this activity in the same
     * process.
     */
    private static boolean hintSound = false;
    private static boolean hintText = false;
    private static boolean hintAnswer = false;
    /**
     * Static, so it is shared by all instances. It is null when no countdown is pending: stopTimer
     * and onFinish clear it.
     */
    private static CountDownTimer countDownTimer = null;
	/**
	 * Set at the start of finishRound so a round can end only once, for example when Enter and the
	 * countdown's finish both arrive. loadNextWord clears it.
	 */
	private boolean answerLocked = false;
    /**
     * Bonus points from word length and speed earned in this test; the saved record's score is
     * correctCount plus this.
     */
    private int subScore = 0;
    private AlertDialog.Builder dialogBuilder = null;
    private SoundPool soundPool = null;
    private int correctSoundId = 0;
  	private int wrongSoundId = 0;
    /**
     * Current music-stream volume as a 0..1 fraction, used for both sound effects.
     */
    private float volume = 1f;
    private boolean readVocab = true;
    private boolean soundEffectOn = true;
    private boolean resetOnWrong = true;
    /**
     * Seconds to wait after a right answer; the delay menu lets the user pick from 0 to 10.
     */
    private int correctDelay = 1;
    /**
     * Time the current word was shown, used to measure answer speed for the bonus.
     */
    private long startedAt;
    private int wrongDelay = 2;
    private TtsSpeaker speechHelper = null;
	/**
	 * Kept so that a second back press, while the quit dialog is showing, does not open another
	 * one.
	 */
	private AlertDialog quitDialog = null;
    private MenuPopup popupMenu = null;


    @SuppressLint({ "NewApi", "DefaultLocale" })
    private void showQuestion()
    {
    	// itemMap is filled by loadNextWord; without it there is nothing to show.
    	Map<String, String> entry = itemMap;
        if (entry == null) 
        	return;

        itemName = entry.get("ItemName");
        // The answer and the spoken text are both the item name with HTML removed; answers are
        // matched against it without regard to case.
        answer = AppUtils.stripHtmlTags(itemName);
        speechText = AppUtils.stripHtmlTags(itemName);

        // With the text hint on, the item info keeps its tags through htmlTagsToFont; otherwise
        // only the footer tag is stripped.
        String content = StudySession.getInstance().getItemInfo(entry);
        if (hintText) 
        	content = DictionaryManager.getInstance().htmlTagsToFont(content);
        else 
        	content = AppUtils.stripFooterTag(content);
        
        View imgWL = findViewById(R.id.ivWordLength);
        imgWL.setVisibility(View.VISIBLE);
        TextView tvWL = (TextView) findViewById(R.id.tvWordLength);
        tvWL.setVisibility(View.VISIBLE);
        // The letter count of the stripped answer is shown as a cue, so "apple" shows 5.
        tvWL.setText(String.valueOf(answer.length()));
        
        TextView tvQuiz = (TextView) findViewById(R.id.tvQuiz);
        tvQuiz.setText(toSpanned(content));
        tvQuiz.setMovementMethod(new ScrollingMovementMethod());
    	// setMaxLines and layout-change listeners need API 11 or later.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
    	{
    		tvQuiz.setMaxLines(15);
    		// Shrink the question text once laid out if it takes more than 35% of the limit
    		tvQuiz.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
    		{
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    try 
                    {
                        TextView view = (TextView)v;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        	view.removeOnLayoutChangeListener(this);
        		        float dlgLimit = 0.35f * AppUtils.maxImageWidth;
        		        int lines = view.getLineCount();
        				float textHeight = view.getHeight();
        				if (textHeight>dlgLimit) 
        				{
        					// The line count is cut in the same ratio as the height overshoots. If
        					// maxImageWidth is 1000 the limit is 350, so a 700-pixel text of 14
        					// lines becomes 14*350/700 = 7 lines.
        					view.setMaxLines((int)(lines * dlgLimit / textHeight));
        				}
                    } 
                    catch (Exception e) {}
                } 
            }); 
    	}
        
        LinearLayout hintFrame = (LinearLayout) findViewById(R.id.ThreeFrame);
        // The hint row appears only for the answer or text hint. When both flags are set the
        // answer hint wins and shows the whole word in code tags.
        if (!hintAnswer&&!hintText)
        	hintFrame.setVisibility(View.GONE);
        else
        {
        	hintFrame.setVisibility(View.VISIBLE);
        	TextView tv1 = (TextView) findViewById(R.id.tvExplainArrow);
        	TextView tv2 = (TextView) findViewById(R.id.tvExplain);
	        if (hintAnswer)
	        {
	        	tv1.setText(R.string.testingHintAnswer);
	        	String temp = "<code>"+answer+"</code>";
	        	tv2.setText(toSpanned(temp));
	        }
	        else if (hintText)
	        {
	        	tv1.setText(R.string.testingHintText2);
	        	// Mask the word: keep the first letter (and the last one for long words)
	            String temp = "_";
	            if (answer.length()>2)
	            	temp = "" + answer.charAt(0);
	            for (int j = 1; j< answer.length()-1; j++) 
	            	temp = temp+"_";
	            if (answer.length()>5)
	            	temp = temp+ answer.charAt(answer.length()-1);
	            else if (answer.length()>1)
	            	temp = temp+ "_";
	        	tv2.setText(temp);
	        }
        }
        
        ImageView speech = (ImageView) findViewById(R.id.ivSpeech);
        // The click listener reads the speechText field when clicked, so it speaks the word on
        // screen even though it is set again for each question.
        if (hintSound)
        {
	        speech.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v) 
				{
					SpeechHelper.speakText(speechText, true);
				}} );
	        speech.setVisibility(View.VISIBLE);
        }
        else
        	speech.setVisibility(View.GONE);

        TextView tvTQ = (TextView) findViewById(R.id.tvQuizCount);
        // The total is AppUtils.testCount capped at the list size. With a limit of 20 and 12 words
        // the counter reads "n/12".
        int testCount = (AppUtils.testCount<words.size()) ? AppUtils.testCount: words.size();
        tvTQ.setText(String.valueOf(wordIndex)+"/"+String.valueOf(testCount));
        TextView tvCorrect = (TextView) findViewById(R.id.tvCorrect);
        tvCorrect.setText(String.valueOf(correctCount));
        tvCorrect = (TextView) findViewById(R.id.tvAcross);
        tvCorrect.setText(String.valueOf(wrongCount));
        tvCorrect = (TextView) findViewById(R.id.tvScore);
        tvCorrect.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
    }


    @SuppressWarnings("deprecation")
    private void setupViews()
    {
    	// Called once from onCreate, before the first word loads, to attach every control's
    	// handler.
    	randomizeBackground();
        
		ImageView imgSetting = (ImageView) findViewById(R.id.ivMenu);
		if (imgSetting != null)
    	{
			imgSetting.setVisibility(View.VISIBLE);
    		imgSetting.setOnClickListener(new View.OnClickListener() 
    		{
        		public void onClick(View view) 
        		{
                	showMenu(view);
        		} } );
    	}
    	
    	ImageView imgBack = (ImageView) findViewById(R.id.ivBack2Main);
    	imgBack.setOnClickListener( new View.OnClickListener() 
    	{
        	public void onClick(View view) 
        	{
        		// The clock and keyboard are stopped first, so the clock stays still while the
        		// user decides; any failure hiding the keyboard is ignored.
        		stopTimer();
				try {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
				} 
				catch (Exception e) { }
        		// With no wrongly answered items the test is left at once; otherwise a dialog
        		// lists them and offers to quit, or to save a record and then quit.
        		if (StudySession.getInstance().isItemsEmpty())
        		{
        			StudySession.getInstance().clearPool();
        			finish();
        		}
        		else
        		{
        	    	if (quitDialog!=null)
        	    	{
        	    		if (quitDialog.isShowing()) 
        	    			return;
        	    	}
        	    	// exportItems(true) builds the text shown to the user; exportItems(false)
        	    	// builds what is saved with the record.
        	    	String msg = getString(R.string.incorrect_sum)+":\n"+StudySession.getInstance().exportItems(true);
        	    	quitDialog = new AlertDialog.Builder(spell_activity.this).setMessage(msg)
        	    		.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener()
        	    		{
        	    			public void onClick(DialogInterface dialog, int whichButton)
        	    			{
        	    				dialog.cancel();
        	        			StudySession.getInstance().clearItems();
        	        			StudySession.getInstance().clearPool();
        	        			finish();
        	    			} 
        	    		})
        	    		.setNegativeButton(R.string.record_the_page, new DialogInterface.OnClickListener()
        	    		{
        	    			public void onClick(DialogInterface dialog, int whichButton)
        	    			{
        	    				dialog.dismiss();
        	    		        // The record uses the same capped total, the time since the
        	    		        // session start set in onCreate, and a score of correctCount plus
        	    		        // subScore.
        	    		        int totalQ = (AppUtils.testCount<words.size())?AppUtils.testCount:words.size();
        	    		    	long usedTime = System.currentTimeMillis()-StudySession.getInstance().getStartTime();
        	    		    	DictionaryManager.getInstance().addRecord(getIntent().getStringExtra("TestKind"), getIntent().getStringExtra("Book"), StudySession.getInstance().getStartTime(), (int)usedTime, totalQ, correctCount, wrongCount, correctCount+subScore,StudySession.getInstance().exportItems(false));
        	        			StudySession.getInstance().clearItems();
        	        			StudySession.getInstance().clearPool();
        	        			finish();
        	    			}
        	    		})
        	    		// Dismissed with back or a tap outside, the test goes on: the clock that
        	    		// was stopped above starts again, unless the word is already answered.
        	    		.setOnCancelListener(dialog -> {
        	    			if (!answerLocked && !isFinishing())
        	    				resumeTimer();
        	    		})
        	    		.create();
        	    	quitDialog.show();
        		}
        	}} );
    	
		TextView tvTitle = (TextView) findViewById(R.id.tvTestTitle);
		tvTitle.setText(getIntent().getStringExtra("TestKind"));
		ImageView imgChronometer = (ImageView) findViewById(R.id.ivChronometer);
		imgChronometer.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View view) 
    		{
    			// stopTimer must run before the flag flips, because it picks which clock to stop
    			// from the current flag; resumeTimer then starts the clock for the new mode.
    			stopTimer();
    			timeLimitOn = !timeLimitOn;
    	    	Toast.makeText(getApplication(), (timeLimitOn)? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff, Toast.LENGTH_SHORT).show();
    	    	resumeTimer();
    	    	SharedPreferences.Editor editor = AppUtils.getPrefsEditor(spell_activity.this);
    	    	editor.putBoolean("m_bTimeLimit", timeLimitOn);
    	    	editor.apply();
    		}} );
    	
    	ImageView imgHint = (ImageView) findViewById(R.id.ivHint);
    	imgHint.setImageResource( (hintSound||hintText)? R.drawable.lighter_on : R.drawable.lighter_off);
    	imgHint.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View view) 
    		{
    			// Item ids map to hint flags: 0 all off, 1 sound, 2 text, 3 sound and text, 4
    			// answer and sound.
    			ChoiceDialog dlg = new ChoiceDialog(spell_activity.this, 0);
		    	dlg.addItem(0, R.string.testingHintOff); 
		    	dlg.addItem(1, R.string.testingHintSound); 
		    	dlg.addItem(2, R.string.testingHintText2);
		    	dlg.addItem(3, R.string.testingHintBoth);
		    	dlg.addItem(4, R.string.testingHintAnswer);
		    	dlg.setOnItemClickListener((dialog, item) ->
		    	{
	    			hintSound = (item==1||item==3||item==4);
	    			hintText = (item==2||item==3);
	    			hintAnswer = (item==4);
	    			// This redraws the current word with the new hints; it does not load another
	    			// word.
	    			showQuestion();
	    	    	ImageView imgHint = (ImageView) findViewById(R.id.ivHint);
	    	    	imgHint.setImageResource( (hintSound||hintText)? R.drawable.lighter_on : R.drawable.lighter_off);
	    	    	resumeTimer();
		    	});
		    	dlg.show(view);
		    	// The clock is paused while the choice list is open; the item listener resumes it.
		    	stopTimer();
    		}} );
    	
    	ImageView imgCrow = (ImageView) findViewById(R.id.ivCrow);
    	imgCrow.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View view) 
    		{
    			// Giving up counts as a wrong answer, without the error sound or the typed-answer
    			// line, and the result is titled as unanswered.
    			finishRound(false, false);
    	    }} );
    	
    	View imgNext = findViewById(R.id.btnNextQuiz);
    	imgNext.setVisibility(View.GONE);
    	
		View inputFrame = findViewById(R.id.tqab_input_frame);
		inputFrame.setVisibility(View.VISIBLE);
    	
		TextView tvQuiz = (TextView) findViewById(R.id.tvQuiz);
		tvQuiz.setTextSize(fontSize+2);
		
		answerInput = (EditText) findViewById(R.id.etSpellWord);
    	answerInput.setVisibility(View.VISIBLE);
    	answerInput.setSingleLine();
    	answerInput.setInputType(InputType.TYPE_CLASS_TEXT);
    	answerInput.setTextSize(fontSize+2);
    	answerInput.setOnKeyListener(new View.OnKeyListener() 
    	{
            public boolean onKey(View v, int keyCode, KeyEvent event) 
            {
	        	// Only the key-down of Enter acts. A blank answer is consumed but does not end the
	        	// round, so the user can keep typing.
	        	if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
	        	{
	    			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
	            	String typed = answerInput.getText().toString().trim();
	                if (typed.length()!=0)
	                	finishRound(typed.equalsIgnoreCase(answer), true);
	                return true;
	        	}
	        	else
	        		return false;
            } });
    	
    	
    	ImageView imgClean = (ImageView) findViewById(R.id.ivEraser);
    	imgClean.setVisibility(View.VISIBLE);
    	imgClean.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View view) 
    		{
                // Clears the field and brings the soft keyboard back so the user can retype.
                answerInput.setText("");
    			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    			imm.showSoftInput(answerInput, 0);
    	    }} );

    	// Gives the clock its first text: the remaining stamp in countdown mode, or the elapsed
    	// time otherwise.
    	if (timeLimitOn)
    		updateChronometer(StudySession.getInstance().getStamp());
    	else
    		refreshElapsed();
    }

    
    /**
     * Called from onStart and onConfigurationChanged. Landscape puts the title bar and the
     * quiz/answer bar side by side and hides horizontal_hide; portrait stacks them and shows it.
     * Both give the top frame full size and hide the answer frame.
     */
    private void applyOrientation(int screenOrientation)
    {
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    	if(Configuration.ORIENTATION_LANDSCAPE == screenOrientation)
    	{ 
    		((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
    		findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
    		((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
    		LinearLayout topFrame= (LinearLayout)findViewById(R.id.tqab_top_frame);
    		View middleBar = findViewById(R.id.tqab_answer_frame);
    		middleBar.setVisibility(View.GONE);
    		topFrame.setLayoutParams(lp);
    	}
    	else if (Configuration.ORIENTATION_PORTRAIT == screenOrientation)
    	{ 
    		((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
    		findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
    		((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
    		LinearLayout topFrame= (LinearLayout)findViewById(R.id.tqab_top_frame);
    		topFrame.setLayoutParams(lp);
    		View middleBar = findViewById(R.id.tqab_answer_frame);
    		middleBar.setVisibility(View.GONE);
    	}
    }
    

    @SuppressLint("NewApi")
	private void randomizeBackground()
	{
		try{
		// (int)(random*1024) is 0..1023, so the three values fall in 190..255, 240..255 and
		// 190..205.
		int intBgR = (((int)(Math.random()*1024))%66)+190;
		int intBgG = (((int)(Math.random()*1024))%16)+240;
		int intBgB = (((int)(Math.random()*1024))%16)+190;
		// These random swaps move the values between the three variables; Color.rgb then takes
		// them in the order B, R, G as written.
		if (Math.random()>0.5)
		{
			int temp = intBgG;
			intBgG = intBgR;
			intBgR = temp;
		}
		if (!(Math.random()>0.5))
		{
			int temp = intBgB;
			intBgB = intBgR;
			intBgR = temp;
		}
		
		if (!(Math.random()>0.5))
		{
			int temp = intBgG;
			intBgG = intBgR;
			intBgR = temp;
		}
		
		int bgNewColor = Color.rgb(intBgB,intBgR,intBgG);
		View layout = findViewById(R.id.testcontainer);
		// The background fades from white at the top to the random color at the bottom. Any
		// failure leaves the old background.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, bgNewColor});
		gradient.setCornerRadius( 0 );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        	layout.setBackground(gradient);
    	else
    		layout.setBackgroundDrawable(gradient);
		} catch (Exception e) {}
	}
    
	
    private Spanned toSpanned(String htmlText)
    {
    	// FROM_HTML_MODE_LEGACY is used on API 24 and later; older systems use the one-argument
    	// form.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    		return Html.fromHtml((String) htmlText, Html.FROM_HTML_MODE_LEGACY);
    	else
    		return  Html.fromHtml((String) htmlText);
    }


    /**
     * Entry of the word being asked, set by loadNextWord and read by showQuestion and finishRound.
     */
    Map<String, String> itemMap = null;
    /**
     * The ids match those that showMenu adds: 0 settings, 1 word reading, 2 sound effects, 3
     * delays, 5 time limit. Any other id returns false.
     */
    private boolean onMenuItem(int itemId)
    {
    	switch (itemId) 
    	{
	    case 0:
	 		startActivity(new Intent(this, SettingActivity.class));
	 		return true;
	    case 1:
	    	readVocab = !readVocab;
	    	Toast.makeText(getApplication(), (readVocab)? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
	    	SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
	    	editor.putBoolean("game_read_vocab", readVocab);
	    	editor.apply();
	    	return true;
	    case 2:
	    	soundEffectOn = !soundEffectOn;
	    	Toast.makeText(getApplication(), (soundEffectOn)? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
	    	SharedPreferences.Editor editor2 = AppUtils.getPrefsEditor(this);
	    	editor2.putBoolean("game_sound_effect", soundEffectOn);
	    	editor2.apply();
	    	return true;
	    // Same mode switch as the chronometer icon: the old clock is stopped before the flag
	    // flips.
	    case 5:
	    	stopTimer();
	        timeLimitOn = !timeLimitOn;
        	Toast.makeText(getApplication(), (timeLimitOn)? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff, Toast.LENGTH_SHORT).show();
        	resumeTimer();
        	SharedPreferences.Editor editor3 = AppUtils.getPrefsEditor(this);
        	editor3.putBoolean("m_bTimeLimit", timeLimitOn);
        	editor3.apply();
	        return true;
	    case 3:
	    	// The first list picks which delay to edit (item 0 is the right-answer delay, any
	    	// other the wrong-answer one). A picker from 0 to 10 seconds, set to the current
	    	// value, then saves it and resumes the clock.
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    	dialog.setTitle(R.string.settestingdelay);
	    	dialog.setIcon(R.drawable.stopwatch);
	    	dialog.setItems(R.array.testingdelay_ary,  new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, final int which) 
	    		{
	    			dialog.dismiss();
	    			int MAX_DELAY_SEC = 10;
	    			AppUtils.showRangePicker(spell_activity.this, 0, MAX_DELAY_SEC, (which==0)?correctDelay : wrongDelay, "sec", newVal -> 
    				{
    			    	SharedPreferences.Editor editorC = AppUtils.getPrefsEditor(spell_activity.this);
    			    	if (which==0) {
    			    		correctDelay = newVal;
    			    		editorC.putInt("test_nCorrectDelay", correctDelay);
    			    	} else {
    			    		wrongDelay = newVal;
    			    		editorC.putInt("test_nWrongDelay", wrongDelay);
    			    	}
    			    	editorC.apply();
    			    	resumeTimer();
	    		   } );
	    	}} );
	    	dialog.show();
	    	// The clock pauses while the list is open; the picker's callback resumes it.
	    	stopTimer();
	    	return true;
	    }
	    return false;
    }


 
    private boolean showMenu(View anchor)
    {
		// Returns early while a menu is still showing, so menus do not stack.
		if (popupMenu!=null)
		{
			if (popupMenu.isShowing())
				return true;
		}
        // The menu is rebuilt on each open, so item 5's label shows the action the toggle will
        // take now: "off" while the limit is on.
        popupMenu = new MenuPopup(this, 1);
        popupMenu.setOnItemClickListener((menu, itemId) -> onMenuItem(itemId));
        popupMenu.addItem(0, 5, 0, (timeLimitOn)? R.string.testingTimeLimitOff : R.string.testingTimeLimitOn); 
        popupMenu.addItem(0, 2, 0, getString(R.string.game_sound_switch));
        popupMenu.addItem(0, 1, 0, getString(R.string.game_engvoice_switch)); 
        popupMenu.addItem(0, 3, 0, getString(R.string.settestingdelay));
        popupMenu.addItem(0, 0, 0, getString(R.string.setting));
        popupMenu.show(anchor);
        popupMenu.setPosition(4);
        return true;
    }
    
    
    // Refreshes the elapsed-time display every second while no time limit is set
    class ClockTicker implements Runnable
    {
    	/**
    	 * Runs off the UI thread; refreshElapsed posts the repaint to the UI thread.
    	 */
    	public void run()
        {
        	while(!Thread.currentThread().isInterrupted())
        	{
        		try 
        		{
	        		refreshElapsed();
					Thread.sleep(1000);
        		} 
        		catch (InterruptedException e) 
        		{
        			// Sleep clears the interrupt flag when it throws, so the flag is set again
        			// here to end the loop.
        			Thread.currentThread().interrupt();
				}
        		catch (Exception e) {}
        	}
        }
    }
    /**
     * Null when no ticker runs; resumeTimer starts at most one, and stopTimer interrupts it and
     * drops the reference.
     */
    private Thread tickerThread = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires window features to be set before
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.spell_letter);
        DictionaryManager.getInstance().initialize(this);
        
        SharedPreferences appPrefs =  AppUtils.getAppPrefs(this);
        if (appPrefs!=null)
        {
        	fontSize = appPrefs.getInt("font_size", AppUtils.fontSize);
        	readVocab = appPrefs.getBoolean("game_read_vocab", true);
	    	soundEffectOn = appPrefs.getBoolean("game_sound_effect", true);
	        learnAtLeast = appPrefs.getInt("m_nLearningAtleast", 10);
	        resetOnWrong = appPrefs.getBoolean("m_bWrongReset", true);
	        // The time limit defaults to on.
	        timeLimitOn = appPrefs.getBoolean("m_bTimeLimit", true);
	        timeLimitStyle = appPrefs.getInt("timelimit_style", 1); 
	        long timeLimit = appPrefs.getInt("test_timelimit", 60);
	        // The whole-test countdown gets (limit+1) seconds in ms, so the default 60 stores
	        // 61000.
	        StudySession.getInstance().setStamp((timeLimit+1)*1000);
	        eachTimeLimit = appPrefs.getInt("test_eachtimelimit", 8);
	        timeUp = false;
	    	correctDelay = appPrefs.getInt("test_nCorrectDelay", 1);
	    	wrongDelay = appPrefs.getInt("test_nWrongDelay", 2);
        }

        if (soundPool == null)
        {
	        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
	        correctSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
	        wrongSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
        }
        
  		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int streamMaxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// For example, volume 7 of a 15-step stream gives 7/15, about 0.47.
		volume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC)/ (float)streamMaxVolume;

        // An empty or null word list ends the activity before any view is wired.
        words = StudySession.getInstance().shuffleByPriority(learnAtLeast);
        if (words==null||words.size()==0)
        {
        	finish();
        	return;
        }
        
	    speechHelper = SpeechHelper.initEngine(this);
	    
        // setupViews must run before loadNextWord, which uses the answerInput field that
        // setupViews assigns.
        setupViews();
        // If no word has content to ask about, the activity closes.
        if (!loadNextWord())
        {
        	finish();
        	return;
        }
        showQuestion();
        
        // Both start times are reset once the first question is up; the session start drives the
        // elapsed clock and the record's duration.
        startedAt = System.currentTimeMillis();
        StudySession.getInstance().setStartTime(startedAt);
    }
   

    private boolean loadNextWord()
    {
        // Walks forward from wordIndex, skipping entries with nothing to ask, and returns false
        // once the capped count is used up.
        int testCount = (AppUtils.testCount<words.size())?AppUtils.testCount:words.size(); 
    	while (wordIndex<testCount)
    	{
    		itemMap = DictionaryManager.getInstance().getEntry(words.get(wordIndex));
    		// The index moves even for skipped entries, so they still count toward the total.
    		wordIndex++;
			String temp = StudySession.getInstance().getItemInfo(itemMap);
			temp = AppUtils.stripFooterTag(temp);
			// Only text before the first comma is checked, so info of ",noun" counts as empty and
			// is skipped.
			int pos = temp.indexOf(',');
			if (pos!=-1)
				temp = temp.substring(0, pos);
			// Skip entries without any content to ask about
			if (temp.length()==0) 
				continue;
			
			answerInput.setText("");
			answerInput.requestFocus();
			// Pan mode keeps the focused answer field visible above the soft keyboard.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			if (timeLimitOn)
			{
				timeUp = false;
				if (timeLimitStyle!=0)
				{
					// Each word gets a new per-word stamp; in whole-test mode the remaining stamp
					// carries over from the last word.
					StudySession.getInstance().setStamp(eachTimeLimit*3*1000 + 1000);
				}
			}
			startedAt = System.currentTimeMillis();
			// finishRound has already cleared countDownTimer through stopTimer, so this builds a
			// new countdown from the stamp just set.
			resumeTimer();
			answerLocked = false;
			return true;
    	}
    	return false;
    }
    
    
    /**
     * Countdown mode creates a countdown from the stored stamp if none exists, or calls start on
     * the existing one. Elapsed mode starts a ticker thread only if none is running.
     */
    private void resumeTimer()
    {
    	if(timeLimitOn)
    	{
    		if (countDownTimer==null)
    			startCountDown();
    		else
    			countDownTimer.start();
    	}
    	else
    	{
    		if (tickerThread==null)
    		{
    			ClockTicker ticker = new ClockTicker();
    			tickerThread = new Thread(ticker); 
    			tickerThread.start();
    		}
    	}
    }


    private void startCountDown() 
    {
    	// A previous countdown is cancelled first so two never tick at once.
    	if (countDownTimer!=null)
    	{
	    	try {
	    		countDownTimer.cancel();
	    	} catch (Exception e) {}
    	}
    	
    	countDownTimer = new CountDownTimer(StudySession.getInstance().getStamp(), 1000) 
    	{
            public void onTick(long millisUntilFinished) 
            {
                // Each tick writes the remaining time back to the session, so a countdown created
                // after a pause resumes from where this one stopped.
                StudySession.getInstance().setStamp(millisUntilFinished);
        		updateChronometer(millisUntilFinished);
            }

            public void onFinish() 
            {
            	// Clearing the field before finishRound lets its stopTimer call find nothing to
            	// cancel. The round then ends as unanswered, with timeUp choosing the result.
            	countDownTimer = null;
                timeUp = true;
                StudySession.getInstance().setStamp(0);
        		updateChronometer(0);
        		finishRound(false, false); 
            } };	     
        countDownTimer.start();
    }	 



    private void updateChronometer(long msi) 
    {
    	try {
    	Chronometer timerText = (Chronometer) findViewById(R.id.crChronometer);
        // Traced: 75000 ms gives 1 minute 15 and shows "01:15"; 9000 ms with style 1 shows just
        // "09".
        int seconds = (int) (msi / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;
        if (timeLimitStyle==1&&minutes==0)
        	timerText.setText(String.format(Locale.getDefault(), "%02d", seconds));
        else
        	timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
    	} catch (Exception e) {}
    }
 

    /**
     * Stops only the clock that matches the current mode, so a caller that switches modes must
     * call this first.
     */
    private void stopTimer()
    {
    	if (timeLimitOn)
    	{
	    	if(countDownTimer!=null )
	    		countDownTimer.cancel();
	    	countDownTimer=null;
    	}
    	else
    	{
    		if (tickerThread!=null)
    			tickerThread.interrupt();
    		tickerThread = null;
    	}
    }

    private void finishRound(boolean blnAnswerRight, boolean blnShowINCR)
    {
    	// The lock is taken before anything else, so later calls for the same word return at once.
    	if(answerLocked)
    		return;
    	else
    		answerLocked = true;
    	stopTimer();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
		// -1 marks a wrong answer and 1 a right answer on the last word; 0 skips the word score
		// update.
		int resultCode = -1;
        String title = null;
        String summary = null;
        int testCount = (AppUtils.testCount<words.size())?AppUtils.testCount:words.size(); 

        // When word reading is on, the word is spoken at the end of every round, whatever the
        // result.
        if(readVocab) 
        	SpeechHelper.speakText(speechText, false);
        
        // A time-out is checked before the answer. Style 1 counts it wrong and adds the word to
        // the item list; other styles leave the word score alone.
        if(timeUp)
        {
        	title = getString(R.string.test_time_up);
        	if (timeLimitStyle==1)
        	{
        		wrongCount++;
        		summary = getString(R.string.test_incor_right)+AppUtils.stripHtmlTags(answer);
    			StudySession.getInstance().addItem(itemMap);
        	} else 
        		resultCode = 0;
        }
        else if(blnAnswerRight)
        {
        	correctCount++;
			if(soundEffectOn)
			{ 
				soundPool.play(correctSoundId, volume, volume,1, 0, 1.0f);
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
			}
            title = getString(R.string.test_correct);
            long timeUsed = System.currentTimeMillis()-startedAt;
            int nExtra = 0;
            int nSpeedScore = 0;
            // Long words earn extra points, and the speed bonus is judged per three letters
            long extraCount = answer.length()/3;
            if (extraCount>0)
            {
            	DictionaryManager.getInstance().addScore((int)extraCount);
            	subScore += (int)extraCount;
            	title += "\n"+getString(R.string.spellExtra)+extraCount;
            	if (extraCount>1)
            		timeUsed = timeUsed/extraCount;
            	if (timeUsed<2000)
            		nExtra = 4;
            	else if (timeUsed<3000)
                    nExtra = 3;
            	else if (timeUsed<4000)
                    nExtra = 2;
            	else if (timeUsed<5000)
                    nExtra = 1;
            }
            else
            {
            	if (timeUsed<2500)
                    nExtra = 1;
            }
            if (nExtra!=0)
            {
        		DictionaryManager.getInstance().addScore(nExtra);
    			subScore = subScore + nExtra;
    			nSpeedScore = nExtra;
    			title += "\n"+getString(R.string.speedMatch)+String.valueOf(nSpeedScore);
            }
            
            // A right answer that is not the last shows a toast and moves on after correctDelay
            // with no dialog; the last one goes on to the summary.
            if (wordIndex>=testCount)
            	resultCode = 1;
            else
            {
                DictionaryManager.getInstance().updateWordScore(itemName, 1, resetOnWrong);
            	Toast.makeText(this.getApplicationContext(), title, Toast.LENGTH_SHORT).show();
            	nextQuestion(correctDelay);
            	return;
            }
        }
        else
        {
        	wrongCount++;
        	if (blnShowINCR && soundEffectOn)
    		{
    			soundPool.play(wrongSoundId, volume, volume,1, 0, 1.0f);
    			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(80);
    		}
        	title = getString(R.string.test_incorrect);
        	summary = getString(R.string.test_incor_right)+AppUtils.stripHtmlTags(answer);
    		// The entry is added to the session's item list, which the quit and summary dialogs
    		// show.
    		StudySession.getInstance().addItem(itemMap);
    		// A typed wrong answer is shown above the right one; giving up or a countdown finish
    		// gets the unanswered title, except under style 1, which keeps the time-up title.
    		if (blnShowINCR)
    			summary = getString(R.string.test_youranswer)+answerInput.getText().toString()+"\n"+summary;
    		else
    			title = getString(R.string.test_unanswer);
        }
        if (resultCode!=0)
        	DictionaryManager.getInstance().updateWordScore(itemName, resultCode, resetOnWrong);
        
        String addingMsg = getString(R.string.match_head)+String.valueOf(testCount)+getString(R.string.test_title3)+String.valueOf(correctCount)
            	+getString(R.string.test_title4)+String.valueOf(wrongCount)
            	+getString(R.string.test_title5)+String.valueOf(DictionaryManager.getInstance().recordedCount);
    	String scoreMsg = getString(R.string.test_title6)+String.valueOf(DictionaryManager.getInstance().getScoreValue());

        TextView tvTQ = (TextView) findViewById(R.id.tvQuizCount);
        tvTQ.setText(String.valueOf(wordIndex)+"/"+String.valueOf(testCount));
        TextView tvCorrect = (TextView) findViewById(R.id.tvCorrect);
        tvCorrect.setText(String.valueOf(correctCount));
        tvCorrect = (TextView) findViewById(R.id.tvAcross);
        tvCorrect.setText(String.valueOf(wrongCount));
        tvCorrect = (TextView) findViewById(R.id.tvScore);
        tvCorrect.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
        
      	dialogBuilder = new AlertDialog.Builder(this);
        String neutralLabel = "Next";
        // The summary comes after the last word, or when the whole-test countdown runs out; it
        // saves a record and sets the button label to "Finish".
        if (wordIndex>=testCount||(timeUp&&timeLimitStyle==0))
        {
        	if (summary!=null) 
        		summary += "\n"+addingMsg;
        	else
        		summary = addingMsg;

        	if (subScore!=0)
        		summary += ","+getString(R.string.subscore)+subScore;
        	summary += scoreMsg; 
        	if(!StudySession.getInstance().isItemsEmpty())
        		summary += "\n\n"+getString(R.string.incorrect_sum)+":\n"+StudySession.getInstance().exportItems(true);
        	long usedTime = System.currentTimeMillis()-StudySession.getInstance().getStartTime();
        	DictionaryManager.getInstance().addRecord(getIntent().getStringExtra("TestKind"), getIntent().getStringExtra("Book"), StudySession.getInstance().getStartTime(), (int)usedTime, testCount, correctCount, wrongCount, correctCount+subScore, StudySession.getInstance().exportItems(false));
        	if (!timeUp)
        	{
		        if (wrongCount==0)
		        	dialogBuilder.setIcon(R.drawable.sm9);
		        else
		        {
		        	// Icons rank the ratio of right to wrong answers: 12 right and 2 wrong passes
		        	// 12 > 10 and gets sm8. No right answers with some wrong gets sm3.
		        	if (correctCount>wrongCount*5)
		        		dialogBuilder.setIcon(R.drawable.sm8);
		        	else if (correctCount>wrongCount*3)
		        		dialogBuilder.setIcon(R.drawable.sm7);
		        	else if (correctCount>wrongCount)
		        		dialogBuilder.setIcon(R.drawable.sm6);
		        	else if (correctCount==0)
		        		dialogBuilder.setIcon(R.drawable.sm3);
		        	else
		        		dialogBuilder.setIcon(R.drawable.sm5);
		        }
        	}
        	else
        		dialogBuilder.setIcon(R.drawable.sm5);
        	neutralLabel = "Finish";
        }
        else if (blnShowINCR)
        	dialogBuilder.setIcon(R.drawable.sm5);        
        else
        	dialogBuilder.setIcon(R.drawable.crow);
        dialogBuilder.setTitle(title);
        // The dialog cannot be cancelled, so only its button moves the test on.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(summary);
        dialogBuilder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                dialog.cancel();
                // The test goes on only if words remain within both the configured count and the
                // list, and the whole-test countdown has not run out; otherwise the item list is
                // cleared and the activity closes.
                if (wordIndex<AppUtils.testCount&&wordIndex<words.size()&&(!timeUp||timeLimitStyle!=0)) 
                	nextQuestion(0);
                else			
                {
                	StudySession.getInstance().clearItems();
                	finish();
                }
            }} );
   
        // After a typed answer the dialog waits correctDelay or wrongDelay seconds; a give-up or
        // time-out shows it at once. A failed show, such as after the activity has closed, is
        // ignored.
        if (blnShowINCR)
			new Handler().postDelayed(new Runnable() 
			{
		        public void run() 
		        {
		        	try{
		        		dialogBuilder.show();
		        	} catch (Exception e) {}
		        }
		    }, ((blnAnswerRight)? correctDelay : wrongDelay)*1000); 
        else
        	dialogBuilder.show();
    }
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait lead to a relayout; other orientation values are ignored.
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation||Configuration.ORIENTATION_PORTRAIT == newConfig.orientation)
            applyOrientation(newConfig.orientation);
    }


    @Override
    public void onDestroy() 
    {
    	// Stops the clock and frees the speech engine and the sound pool, so nothing runs after
    	// the activity goes away.
    	stopTimer();
    	if (speechHelper!=null)
    	{
    		speechHelper.shutdown();
        	speechHelper = null;
    	}
    	if (soundPool!=null)
    	{
    		try {
	    		soundPool.release();
    		} catch (Exception e) {}
    		soundPool = null;
    	}
        super.onDestroy();
    }
	
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back goes through the back icon, so it gets the same confirmation dialog. The key is
        // consumed even when the icon is missing.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	View layout = findViewById(R.id.ivBack2Main);
        	if (layout!=null) 
        	{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                	layout.callOnClick();
        		else
        			layout.performClick();
        	}
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        // The hardware menu key opens the same popup as the menu icon.
        if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
        	View layout = findViewById(R.id.ivMenu);
        	if (layout!=null) 
        	{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                	layout.callOnClick();
        		else
        			layout.performClick();
        	}
        	return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Safe to call from the ticker thread because the update is posted to the UI thread; it shows
     * the time since the session start.
     */
    public void refreshElapsed()
	{
	    runOnUiThread(new Runnable()
	    {
           public void run()
           {
       		updateChronometer(System.currentTimeMillis()-StudySession.getInstance().getStartTime());
           }});
	}
	
	
    public void nextQuestion(int fDelay)
	{
		// Delay is in seconds and is lengthened by a fifth when word reading is on, so 2 becomes
		// 2400 ms.
		if(fDelay>0)
		{
			int fDelay2Go = (readVocab)? (fDelay*1200):(fDelay*1000); 
			new Handler().postDelayed(new Runnable() { public void run() 
			{
				// A test quit during the delay loads no further word.
				if (isFinishing())
					return;
				try
				{ 
					nextQuestion(0);
				} 
				catch (Exception ex) {}
		    }}, fDelay2Go); 
		}
		else
		{
			// A false result means only words without content were left.
			if (loadNextWord())
				showQuestion();
			else
			{
				// Only words without content were left: the test ends.
				StudySession.getInstance().clearItems();
				finish();
			}
		}
	}


	@Override
    public void onResume() 
    {
        super.onResume();
        // Fonts and text size are applied again here, so changes made in the settings screen show
        // on return.
        AppUtils.applyTypefaceToIds(this, false, new int[] { R.id.tvTestTitle,R.id.tvScore,
        		R.id.tvQuizCount,R.id.tvCorrect,R.id.tvWordLength,R.id.tvAcross,R.id.tvQuiz,
        		R.id.tvQuizArrow,R.id.tvExplainArrow,R.id.tvExplain});
        
        SharedPreferences appPrefs =  AppUtils.getAppPrefs(this);
        if (appPrefs!=null)
        	fontSize = appPrefs.getInt("font_size", AppUtils.fontSize);

        try {
        	TextView tv = (TextView) findViewById(R.id.tvQuiz);
	        tv.setTextSize(fontSize+2);
	        answerInput.setTextSize(fontSize+2);
	    } catch (Exception e) {} 

        // Makes this activity's speech engine the current one again after returning from another
        // screen.
        SpeechHelper.setEngine(speechHelper);
        
        // Restarts the clock that onStop paused.
        resumeTimer();
    }


	@Override
    public void onStart() 
    {
    	super.onStart();
		// Lays out for the current orientation each time the activity becomes visible.
		applyOrientation(getResources().getConfiguration().orientation);
    }


	@Override
	public void onStop() 
	{
		// The clock is paused and the score record saved each time the activity is hidden.
		stopTimer();
    	DictionaryManager.getInstance().saveScoreRecord();
	    super.onStop();
	}
	
	
}
