/*
 * Runs one timed spelling round for a single word. onCreate reads the word from the intent, keeps
 * only its letters, gives it to the exchange_draw_word surface on its own thread and starts a
 * countdown chronometer. The round ends through the view's onComplete callback, the give-up button
 * or the countdown reaching zero. Each of these paths first nulls chronometer so the others become
 * no-ops, then updates the word score and the StudySession counters. finishRound shows the session
 * summary on the last question, or finishes with RESULT_OK after a delay.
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
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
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
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;

import java.util.Locale;

/**
 * One timed round for a single word: exchange_draw_word animates the letters, and this activity
 * scores the answer and reports it to the caller through setResult. Tallies build up across rounds
 * in the StudySession singleton.
 */
public class exchange_word_test_activity extends Activity  {

	/**
	 * Static, so the hint toggle carries over to later rounds created in the same process;
	 * onCreate applies it to the icon and the view.
	 */
	static boolean hintOn;
	private Chronometer chronometer = null;
	private String itemName = null;
	private String itemInfo = "n.Explain";
	private String word = null;
	private exchange_draw_word drawView = null;
	private boolean readVocab = true;
	private boolean soundEffect = true;
	private boolean finished = false;
	private SoundPool soundPool = null;
	private int soundId = 0;
	private float volume = 1;
	private boolean isLastQuestion = false;
	private int totalCount = 0;
	private boolean resetOnWrong= true;
	private TtsSpeaker ttsSpeaker = null;  
	private AlertDialog exitDialog=null;
	private MenuPopup popupMenu = null;
	
	/**
	 * Base seconds for the round, taken from the word length and time level. The countdown runs
	 * for twice this plus one second, and the hint is forced on near its midpoint.
	 */
	int timeLimit=0;
	
	/**
	 * Handles popup ids 0, 1, 3 and 4 as added in showMenu. Toggles are saved to preferences at
	 * once with apply, and any other id returns false.
	 */
	private boolean handleMenuItem(int itemId)
	{
		int tr=0;
		switch (itemId) {
		
		case 0:
			soundEffect = !soundEffect;
			{
				Context context = getApplication();
				tr = R.string.on;
				if (!soundEffect)
					tr = R.string.off;
				Toast.makeText(context, tr, Toast.LENGTH_SHORT).show();;
			}
			
			{
				final SharedPreferences.Editor prefs = AppUtils.getPrefsEditor(this);
				prefs.putBoolean("game_sound_effect", soundEffect);
				prefs.apply();
			}
			break;
		case 1:
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 alert.setTitle(R.string.computer_degree);
			 alert.setIcon(R.drawable.stopwatch);
			 alert.setItems(R.array.game_time_level, new DialogInterface.OnClickListener() {    
					@Override  
				 public void onClick(DialogInterface dlg, int which) 
				 {   
					 // List positions map to levels: 0 gives 7, 2 gives 4, and any other choice
					 // keeps 5. A higher level yields a longer time limit.
					 int wLevel=5;//respective default.
				 	switch (which)
			 	     {
			 	     case 0:
			 	    	 wLevel=7;
			 	    	 break;
			 	     case 2:
			 	    	 wLevel=4;
			 	    	 break;
			 	     }
				 	
				 	final SharedPreferences.Editor prefs = AppUtils.getPrefsEditor(exchange_word_test_activity.this);
					prefs.putInt("game_time_level", wLevel);
					prefs.apply();
					// The tick handler reads timeLimit each second, so the running countdown uses
					// the new level at once. For the word apple at level 7, (int)(1.3*6)=7 and 7*7
					// gives 49 seconds.
					timeLimit=(int)(1.3*(word.length()+1))*wLevel;
					if (drawView!=null)
						drawView.setSpeedLevel(wLevel);		
				 }   
				});
			 alert.show();
			
			break;
		case 3:
			Context context = getApplication();
			tr = R.string.on; 
			readVocab = !readVocab;
			if (!readVocab)
                tr = R.string.off;
			Toast.makeText(context, tr,Toast.LENGTH_SHORT).show();;
			
			//do prefs change
			{
				final SharedPreferences.Editor prefs = AppUtils.getPrefsEditor(this);
				prefs.putBoolean("game_read_vocab", readVocab);
				prefs.apply();
			}
			break;
		case 4://Quick tutor
			String text=getString(R.string.exchange_word_info);
			// The readme text goes through ChineseConverter only when the default locale's ISO3
			// country code is CHN.
			if (Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN"))
				text=ChineseConverter.create(this).convert(text, false);
			new AlertDialog.Builder(this)
			.setTitle(R.string.readme)
			.setMessage(text)
			.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
			break;
		default:
			return false;
		}
		return true;
	}
	/**
	 * Releases the drawing view, the sound pool and the speech engine, and nulls each reference
	 * after its release.
	 */
	@Override  
	public void onDestroy() {  
		
		if (drawView!=null)
		{
			drawView.release();
			drawView=null;
		}
		
		if(soundPool != null){
			soundPool.release();
			soundPool = null;
		}
		
		if (ttsSpeaker!=null)
		{
			ttsSpeaker.shutdown();
			ttsSpeaker=null;
		}
		
		super.onDestroy();
	}
	/**
	 * Closes the round. It speaks the word when vocab reading is on and the delay is above 1; the
	 * time-up path passes 1 because it has already spoken. It then refreshes the score label and
	 * either shows the summary or finishes after the delay.
	 */
	private void finishRound(int delayMilliSec)
	{
		if (readVocab && delayMilliSec>1){
			String strippedName = AppUtils.stripHtmlTags(itemName);
			SpeechHelper.speakText(strippedName,
					false);
		}
		//解决进度状态的更新问题
		final TextView tvMsg = (TextView) findViewById(R.id.tvScore);
		tvMsg.setText(""+DictionaryManager.getInstance().getScoreValue());
		
		// Summary score is wrongCount minus skipCount plus hintCount, so 8, 2 and 3 give 9.
		// onComplete adds to wrongCount and, as a time bonus, to hintCount, while give-up and
		// time-up add to skipCount.
		int skilledCount=StudySession.getInstance().wrongCount-StudySession.getInstance().skipCount+StudySession.getInstance().hintCount;//will be displayed
		
		if (isLastQuestion){
			final AlertDialog.Builder waitAlert = new AlertDialog.Builder(this);
			waitAlert.setIcon(R.drawable.quiz_item1);
			waitAlert.setTitle(R.string.test_finish);
			waitAlert.setCancelable(false);
			String msg=getString(R.string.match_head)
					+String.valueOf(totalCount)
					+getString(R.string.test_title3)
					+String.valueOf(StudySession.getInstance().wrongCount)
					+getString(R.string.test_title4)
					+String.valueOf(StudySession.getInstance().skipCount)
					+getString(R.string.test_title7)
					+StudySession.getInstance().hintCount
					+"\n"+getString(R.string.test_score)+":"+skilledCount;
			// Items recorded by addUserItem on time-up are listed under the summary when present.
			if (!StudySession.getInstance().isItemsEmpty()){
				msg+="\n\n"+getString(R.string.incorrect_sum)+":\n"+StudySession.getInstance().exportItems(true);
			}
			
			waitAlert.setMessage(msg);
			waitAlert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					setResult(Activity.RESULT_OK, null);
			        finish();
				}
			});
            waitAlert.show();
            
		}else{
			// Finishes later so the toast and speech can play; with reading on the delay is
			// stretched 1.5 times, so 1000 ms becomes 1500 ms.
			new Handler().postDelayed(new Runnable() {  
				@Override  
				public void run() {  
					//返回父Activity
					setResult(Activity.RESULT_OK, null);
			        finish();
				}  
			}, (long) (delayMilliSec*(readVocab?1.5f:1f)));
		}
	}
	
	/**
	 * Lays out the title and answer bars horizontally in landscape and vertically in portrait,
	 * hiding the second title frame in both. Any other orientation returns before the root layout
	 * is set to fill its parent.
	 */
	private void applyOrientation(int orientation)
	{
    	 final LinearLayout.LayoutParams equalWH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

         if(Configuration.ORIENTATION_LANDSCAPE == orientation)
         {
             //横屏 
        	 LinearLayout titleBar=(LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
        	 titleBar.setOrientation(LinearLayout.HORIZONTAL);
        	 View secondFrame = findViewById(R.id.ttb_second_frame);
        	 secondFrame.setVisibility(View.GONE);
        	 
        	 final LinearLayout answerBar=(LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
        	 answerBar.setOrientation(LinearLayout.HORIZONTAL);

         }
         else if(Configuration.ORIENTATION_PORTRAIT == orientation)
         {
             //竖屏 
        	 LinearLayout titleBar=(LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
        	 titleBar.setOrientation(LinearLayout.VERTICAL);
        	 View secondFrame = findViewById(R.id.ttb_second_frame);
        	 secondFrame.setVisibility(View.GONE);
        	 
        	final LinearLayout answerBar=(LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
        	 answerBar.setOrientation(LinearLayout.VERTICAL);
         }
         else return;
     	
     	LinearLayout rootLayout=(LinearLayout) findViewById(R.id.tqab_top_frame);
     	rootLayout.setLayoutParams(equalWH);
	}
	
    private boolean showMenu(View v){
        
    	// A second tap while the popup is open does nothing, so popups are not stacked.
    	if (popupMenu!=null && popupMenu.isShowing())
    		return true;
    	
    	 popupMenu = new MenuPopup(this, 1);
    	// 添加菜单项
        popupMenu.setOnItemClickListener((target, nId) -> handleMenuItem(nId));
        
        popupMenu.addItem(0, 0, 0,
 				getString(R.string.game_sound_switch));
        popupMenu.addItem(0, 1, 0,
				getString(R.string.computer_degree));
        popupMenu.addItem(0, 3, 0,
        		 getString(R.string.game_engvoice_switch));
        
        popupMenu.addItem(1,4,0,R.string.readme);
        
        // 显示窗口
        popupMenu.show(v);
        popupMenu.setPosition(4);
        
        return true;
    }	
    /**
     * Only landscape and portrait re-run applyOrientation; for other values the layout is left as
     * it is.
     */
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
      super.onConfigurationChanged(newConfig);  
      int orientation = newConfig.orientation;
      if(Configuration.ORIENTATION_LANDSCAPE == orientation||Configuration.ORIENTATION_PORTRAIT == orientation)
      {
    	  applyOrientation(orientation);
      }else return;
    }  
	/** Called when the activity is first created. */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	     
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.change_word_test);
        
        DictionaryManager.getInstance().initialize(this);

		Intent intent = getIntent();
	    
	    this.itemInfo = intent.getStringExtra("ItemInfo");
	    this.itemName = intent.getStringExtra("ItemName");//带 HTML 标签
	    // The test word keeps only ASCII letters and apostrophes after tags are stripped, so
	    // rock-n'roll becomes rockn'roll. Its length drives the time limit and the bonus.
	    word=AppUtils.stripHtmlTags(itemName).replaceAll("[^a-zA-Z']","");

	    
	    SharedPreferences settings = AppUtils.getAppPrefs(this);
	    if (settings != null) {
	    	readVocab = settings.getBoolean("game_read_vocab", true);
	    	soundEffect = settings.getBoolean("game_sound_effect", true);
	    	resetOnWrong=settings.getBoolean("m_bWrongReset", true);
	    }
	    
	    
	    	ttsSpeaker=SpeechHelper.initEngine(this);
        
		// Exit stops the drawing view first and marks the result cancelled. With no recorded items
		// it just finishes. Otherwise it lists the items and lets the user quit, which clears
		// them, or keep them by moving the session cursor to the end and returning RESULT_OK.
		final ImageView ivPause = (ImageView)findViewById(R.id.ivBack2Main); 
		ivPause.setOnClickListener(new ImageView.OnClickListener() {          
			@Override
			public void onClick(View arg0) {
						if (drawView!=null)
						{
							drawView.release();
							drawView = null;
						}
						setResult(Activity.RESULT_CANCELED, null);
						if (StudySession.getInstance().isItemsEmpty()) {
							finish();
						}else {
							
				    		// Repeated taps must not open a second exit dialog.
				    		if (exitDialog!=null&&exitDialog.isShowing())
				    			return;
				    		CharSequence msg = getString(R.string.incorrect_sum)+":\n"+
				    				StudySession.getInstance().exportItems(true);
				    		exitDialog=new AlertDialog.Builder(exchange_word_test_activity.this).
				    		setMessage(msg).setCancelable(false).
				    		setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog, int which) {
				    				dialog.cancel();
				    				StudySession.getInstance().clearItems();
				    				finish();
								}
							})
				    		.setNegativeButton(R.string.record_the_page,new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog, int which) {
				    				dialog.dismiss();
				    				StudySession.getInstance().skipCursorToEnd();
				    				setResult(Activity.RESULT_OK, null);
									finish();
								}
				    		})
				    		.create();
				    		
				    		exitDialog.show();
						}
			}});
		final TextView tvTopName = (TextView) findViewById(R.id.tvTestTitle);
		tvTopName.setText(getIntent().getStringExtra("TestKind"));
		
		 final ImageView iv_Menu = (ImageView) findViewById(R.id.ivMenu);
	        if (iv_Menu!=null){
	        	iv_Menu.setVisibility(View.VISIBLE);
	        	iv_Menu.setOnClickListener(
	     				new View.OnClickListener() {
	     					@Override
	     					public void onClick(View v) {
	     						showMenu(v);
	     					}});
	        }
		// A missing extra defaults to 1. The progress label and the last-question check run only
		// for a nonzero total; cursor 10 of 10 marks the last question.
		this.totalCount = getIntent().getIntExtra("ItemTotalCount", 1);
		
		if (this.totalCount!=0) {
			
			String titleString=(StudySession.getInstance().getCursor()+"/"+this.totalCount);
			this.isLastQuestion = StudySession.getInstance().getCursor()==this.totalCount;
			
			final TextView tvTip = (TextView) findViewById(R.id.tvQuizArrow);
			tvTip.setText(titleString);
		}
	    final ImageView ivCorrect = (ImageView) findViewById(R.id.ivCorrect);
	    ivCorrect.setVisibility(View.GONE);
	    final TextView tvCorrect = (TextView) findViewById(R.id.tvCorrect);
	    tvCorrect.setVisibility(View.GONE);
	    final ImageView ivAcross = (ImageView) findViewById(R.id.ivAcross);
	    ivAcross.setVisibility(View.GONE);
	    final TextView tvAcross = (TextView) findViewById(R.id.tvAcross);
	    tvAcross.setVisibility(View.GONE);
	    final View searchFrame = findViewById(R.id.tqab_input_frame);
	    searchFrame.setVisibility(View.GONE);
	    
	    final ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
	    ivHint.setImageResource(hintOn ? R.drawable.lighter_on : R.drawable.lighter_off);
	    ivHint.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              hintOn = !hintOn;
              if (drawView != null) {
	    			drawView.setShowHint(hintOn);
              }
              ((ImageView)v).setImageResource(hintOn ? R.drawable.lighter_on : R.drawable.lighter_off);
          }
      });
        //放弃作答
	    final ImageView ivCrow = (ImageView) findViewById(R.id.ivCrow);
	    // Give-up: a null chronometer means the round has already ended, so a later tap cannot
	    // count twice. Otherwise it sets finished to silence step effects, reveals the hint,
	    // settles all letters, counts a skip, lowers the word score by one and finishes after 1000
	    // ms.
	    ivCrow.setOnClickListener(new ImageView.OnClickListener() {          
			@Override
			public void onClick(View arg0) {
				if (chronometer==null)
					return;
				finished=true;
				if (chronometer!=null)
					chronometer.stop();
				chronometer=null;
				
				if (drawView != null) {
	    			drawView.setShowHint(true);
	    			drawView.settleAll();
				}
				
				StudySession.getInstance().skipCount++;
				
				//消减积分
				DictionaryManager.getInstance().updateWordScore(itemName, -1,resetOnWrong);
				String msg = getString(R.string.test_incor_right)
						+AppUtils.stripHtmlTags(itemName);
				
				Toast toast = Toast.makeText(getApplicationContext(),
						msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				
				finishRound(1000);
			}});
	    
	    //发音
	    final ImageView ivAudio = (ImageView) findViewById(R.id.ivSpeech);
	    ivAudio.setOnClickListener(new ImageView.OnClickListener() {          
			@Override
			public void onClick(View arg0) {
				SpeechHelper.speakText(
						AppUtils.stripHtmlTags(itemName), true);
			}});
	    
		// The sound pool is created once with up to 10 streams, and soundId is played on each
		// step.
		if(soundPool == null){
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			soundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
		}
	    int wLevel=5;//respective default.
	    if (settings != null)
			wLevel = settings.getInt("game_time_level", 5);
	    
	    // With the default level 5, a five-letter word gets (int)(1.3*6)*5 = 35 seconds, so the
	    // clock starts at 71.
	    timeLimit=(int)(1.3*(word.length()+1))*wLevel;
        this.drawView = (exchange_draw_word) findViewById(R.id.surfaceView1);
        
        this.drawView.setBackgroundColor(Color.TRANSPARENT);

        drawView.addWord(word);
        drawView.setShowHint(hintOn);  
        drawView.setSpeedLevel(wLevel);
        
        drawView.setBroadcaseListener(new exchange_draw_word.BroadcastListener() {
        	
			@Override
			public void onComplete() {
				
				// Ignored once give-up or time-up has ended the round, since both null the
				// chronometer.
				if (chronometer==null)
					return;
				
				DictionaryManager.getInstance().updateWordScore(itemName, 1,resetOnWrong);
				StudySession.getInstance().wrongCount++;
				
				// Seconds left out of 2*timeLimit; timeLimit 35 with 20 s elapsed leaves 50.
				int restSecond=(int)((SystemClock.elapsedRealtime()-chronometer.getBase())/1000);
				int totalTime=timeLimit*2;
				restSecond=totalTime-restSecond;
				
				if (chronometer!=null)
					chronometer.stop();
				chronometer=null;
				
				int bonusPoint=0;
				if (restSecond>0)
				{
					// The bonus uses integer division: 50 s left on a five-letter word gives
					// 250/160 = 1, and slow or short answers earn 0.
					bonusPoint=restSecond*word.length()/160;
					StudySession.getInstance().hintCount+=bonusPoint;//bonus point
				}
				final int finalBonusPoint=bonusPoint;
				
				// Posted with runOnUiThread so the toast and finishRound run on the UI thread
				// whichever thread reports completion.
				runOnUiThread(new Runnable(){  
		            public void run() {  
						String msg = getString(R.string.test_right)+":"
								+AppUtils.stripHtmlTags(itemName);
						
						if (finalBonusPoint>0)
						msg+="\n"+getString(R.string.speedMatch)+finalBonusPoint;
						
						Toast toast = Toast.makeText(getApplicationContext(),
								msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						
						finishRound(1000);
		            }
		        });
			}

			@Override
			public void onStep() {
				// Each step plays the loaded sound at the volume set in onStart and vibrates for
				// 30 ms, unless sound effects are off or the user has given up.
				if (!finished&&soundEffect){
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(30);
				}				
			}});
		
        // The surface view is a Runnable and gets its own thread here.
        new Thread(drawView).start();        
        
        //计时器////////////////////////////////////////

	   
	    chronometer = (Chronometer) findViewById(R.id.crChronometer);
	    chronometer.setFormat("%s");
	    chronometer.setBase(SystemClock.elapsedRealtime());
	    chronometer
		.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

		    public void onChronometerTick(Chronometer arg0) {//每秒刷新一次该方法
			// Counts down from 2*timeLimit+1 seconds. With timeLimit 35, after 10 s the remaining
			// 61 shows as 01:01.
			int restSecond=(int)((SystemClock.elapsedRealtime()-arg0.getBase())/1000);
			int totalTime=timeLimit*2+1;
			totalTime=totalTime-restSecond;
			int minutes=totalTime/60;
			int seconds=totalTime%60;
			
			arg0.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes,seconds));
			
			// The hint is forced on while the remaining time is timeLimit or timeLimit-1, that is
			// 35 and 34 for timeLimit 35.
			if(timeLimit-2<totalTime && totalTime<=timeLimit&& drawView != null)
	    	  drawView.setShowHint(true);
	    	  
			// Time-up nulls the chronometer so later complete or give-up calls do nothing. It then
			// counts a skip, lowers the score, records the word for the summary and shows a
			// non-cancelable dialog.
			if (totalTime<=0){
				if (chronometer!=null)
		 		    chronometer.stop();
		 		chronometer=null;
		 		
		 		if (drawView != null)
				  drawView.settleAll();
		 		
		 		StudySession.getInstance().skipCount++;
		 		DictionaryManager.getInstance().updateWordScore(itemName, -1,resetOnWrong);
				final AlertDialog.Builder waitAlert = new AlertDialog.Builder(exchange_word_test_activity.this);
				waitAlert.setIcon(R.drawable.sm5);
				waitAlert.setTitle(R.string.test_answer_time_up);
				waitAlert.setCancelable(false);
				
				waitAlert.setMessage(getString(R.string.test_incor_right)
						+AppUtils.stripHtmlTags(itemName));

					StudySession.getInstance().addUserItem(itemName, itemInfo);
				waitAlert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// finishRound(1) finishes almost at once and skips speaking the word,
						// since this handler has already spoken it.
						dialog.cancel();
						//返回父Activity
						finishRound(1);
					}
				});
                waitAlert.show();
				
				if (readVocab) {
					String strippedName = AppUtils.stripHtmlTags(itemName);
					SpeechHelper.speakText(strippedName,
							false);
				}
			} 
		    }
		});
	    chronometer.start();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is routed through the exit button's click handler so both share one path, and the
    	// event is consumed even if the button is missing. callOnClick is used where the API level
    	// provides it.
    	if (keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		final View menuButton = findViewById(R.id.ivBack2Main);
		
			if (menuButton != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					menuButton.callOnClick();
				else
					menuButton.performClick();
    		return true;
    	}
    	
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// On key up, the hardware menu key opens the same popup as the menu icon.
    	if (keyCode==KeyEvent.KEYCODE_MENU){
			
			final View menuButton = findViewById(R.id.ivMenu);
		
			if (menuButton != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					menuButton.callOnClick();
				else
					menuButton.performClick();
			
			return true;
		}		
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onResume() {
	super.onResume();
	
	// Hands this activity's speech engine to SpeechHelper again on every resume.
	SpeechHelper.setEngine(ttsSpeaker);
}
	@Override
	public void onStart() {
		super.onStart();
		
		applyOrientation(getResources().getConfiguration().orientation);
		
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Sound effects play at the music stream's current fraction of its maximum, so 6 of 15
		// gives 0.4. It is read on each start so volume changes made while away take effect.
		volume = (curVolume / audioMaxVolume);
		TextView tvMsg = (TextView) this.findViewById(R.id.tvScore);
		tvMsg.setText(""+DictionaryManager.getInstance().getScoreValue());
		
		final TextView tvName = (TextView) this
		.findViewById(R.id.tvQuiz);
		tvName.setText(itemInfo);
		tvName.setSingleLine();
		
		AppUtils.applyTypefaceToViews(this,false, (TextView) this
				.findViewById(R.id.tvQuizCount),
			chronometer,tvMsg,tvName);
	}

}
