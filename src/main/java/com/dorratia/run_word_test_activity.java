/*
 * Runs one spelling-game round for one word taken from the launching intent, then finishes with a
 * per-word score of +1 or -1 under the extra "itemscore". onCreate builds the revealed prefix and
 * the underscore mask, wires the buttons and starts the drawing thread and the timer. The
 * run_draw_word view then drives the round through three callbacks. onLetterMatched moves letters
 * from the mask into the shown text. onTileCheck counts misses and stops the round on the fifth
 * one. onWait settles the word's score, any speed bonus and the StudySession totals, then
 * finishes, either after a delay or through a summary dialog on the last word. onStart re-reads
 * two preferences and redraws the counters, and the settings menu flips preferences and writes
 * them back.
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
import android.text.method.ScrollingMovementMethod;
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
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;

/**
 * One spelling-game round for a single word, using the word and info from the intent. Matches and
 * misses update the counters, the DictionaryManager score and the StudySession totals. The activity
 * finishes with the word's +1/-1 as "itemscore".
 */
public class run_word_test_activity extends Activity {

	/**
	 * Font size from the "font_size" preference; the quiz and answer text views use this value
	 * plus 2.
	 */
	private float changeFontSize = 3.0F; // 由參數讀入
	private Chronometer m_crMeter = null;

	private String strTestData = null;// 測試單字
	private String strTestData2 = "n.Explain"; // 測試單字資料
	/**
	 * One underscore per letter still hidden, with single spaces kept between words; its first
	 * character is consumed on each match.
	 */
	private String strHiddenMa = ""; // 待隱藏的字串
	/**
	 * Count of non-space characters left after the optional first letter is moved out; shown as
	 * the word length.
	 */
	private int intWordLength = 0; // 字長 
	/**
	 * Letters already revealed, plus any spaces carried over; the answer view shows this followed
	 * by strHiddenMa.
	 */
	private String strShowString = ""; // 顯示的字串
	private int intGoodCount = 0; // 正確次數
	private int intBadCount = 0; // 錯誤次數 
	/**
	 * Set by the give-up button, which forces the word's score to -1 in onWait and changes its
	 * toast message.
	 */
	private boolean bGiveUp = false; // 放棄了
	private run_draw_word drawWordView = null;
	private SoundPool sndPool = null;
	private int sndOK = 0, sndFail = 0;
	private float fVolume = 1;
	private boolean bPlaySound = true; // 播放音效
	private boolean bPlayMonster = true;//怪物
	private boolean bStopMove = false;//阻止移動
	/**
	 * True when the session cursor equals the item total, so onWait shows the session summary
	 * instead of finishing after a delay.
	 */
	private boolean bLastOne = false; // 最後一題
	/**
	 * Total items in the session from "ItemTotalCount", defaulting to 1; a value of 0 hides the
	 * progress views.
	 */
	private int nSessionCount = 0; // 作答次數
	private boolean b_Wrong_Rest = true; // 背錯重來
	private int intMinBlock = 7;
	private boolean isReadSounds = true;
	private boolean bHideWord = true;
	private TtsSpeaker audioHelper = null;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 無視窗標題列
		setContentView(R.layout.run_word_test);
		DictionaryManager.getInstance().initialize(this);

		/* 建立畫面物件關聯 */
		strTestData2 = getIntent().getStringExtra("ItemInfo");
		strTestData = getIntent().getStringExtra("ItemName");
		// The mask and the drawing board both work on the plain text with HTML tags stripped,
		// while strTestData keeps its markup for scoring and the incorrect list.
		String strSource = AppUtils.stripHtmlTags(strTestData);

		// Only these settings are read here; the sound switch and the wrong-reset flag are read in
		// onStart, so they are refreshed each time the activity becomes visible.
		SharedPreferences settings = AppUtils.getAppPrefs(run_word_test_activity.this); // 引用參數
		if (settings != null) {
			changeFontSize = settings.getInt("font_size", AppUtils.fontSize);// 字體
			bPlayMonster = settings.getBoolean("game_monster_effect", true);
			bStopMove = settings.getBoolean("game_sticky_mode", false);
			intMinBlock = settings.getInt("game_minimum_blocks",7);
			isReadSounds = settings.getBoolean("game_read_vocab", true);
			bHideWord = settings.getBoolean("game_cover_mode", true);
		}

		audioHelper=SpeechHelper.initEngine(this);
		
		// 回主介面
		ImageView iv = ((ImageView) findViewById(R.id.ivBack2Main));
		// Back button and back key: with no incorrect items recorded, the session pool is cleared
		// and the activity ends with RESULT_CANCELED; otherwise a dialog lists the incorrect words
		// and offers two ways out.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(Activity.RESULT_CANCELED, null);
				if (StudySession.getInstance().isItemsEmpty()) {
					StudySession.getInstance().clearPool();
					finish();
					return;
				}
				
				// Keeps a second tap from stacking another copy of the summary dialog.
				if (resultDlg != null &&resultDlg.isShowing())return;


				String stats = getString(R.string.incorrect_sum) + ":\n" + StudySession.getInstance().exportItems(true);
				AlertDialog.Builder ab = new AlertDialog.Builder(run_word_test_activity.this);
				resultDlg=ab.setMessage(stats)
					.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Quit drops both the incorrect items and the pool, and the result
							// stays RESULT_CANCELED from the call above.
							StudySession.getInstance().clearItems();
							StudySession.getInstance().clearPool();
							finish();
						}
					}).setNegativeButton(R.string.record_the_page, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Record-the-page moves the session cursor to its end and returns
							// RESULT_OK without an itemscore extra.
							StudySession.getInstance().skipCursorToEnd();
							setResult(Activity.RESULT_OK, null);
							finish();
						}
					}).create();
				resultDlg.show();
			}
		});

		((TextView)findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));

		ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
		if(ivMenu!=null){
			ivMenu.setVisibility(View.VISIBLE);
			ivMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {showSettingsMenu(v);
				}});
		}


		

		/* 建立首字亮字串與隱藏字串 */
		int i;

		// 字數>：顯示第一字
		if (strSource.length() > 6) {// 顯示首字
			strShowString = strSource.substring(0, 1);
			strSource = strSource.substring(1);
		}
		// 目標字的長度紀錄
		for (i = 0; i < strSource.length(); i++) {
			if (strSource.charAt(i) != ' ') {
				strHiddenMa += "_";
				++intWordLength;
			} else {
				// A space at index 0 can only appear after the first letter was cut off; it goes
				// straight into the shown text so the mask never starts with a space.
				if (i == 0)
					strShowString += " ";
				else
					strHiddenMa += " ";
			}
		}
		
		

		// 單字進度
		TextView tvSumCount = (TextView) findViewById(R.id.tvQuizCount);
		if (tvSumCount != null) {
			nSessionCount = getIntent().getIntExtra("ItemTotalCount", 1);

			if (0 != nSessionCount) {
				String strPro = StudySession.getInstance().getCursor() + "/"
						+ nSessionCount;
				tvSumCount.setVisibility(View.VISIBLE);
				tvSumCount.setText(strPro);
				// The cursor is read before this word is scored, so equality with the total marks
				// the final word of the session.
				if (StudySession.getInstance().getCursor() == nSessionCount) {
					this.bLastOne = true;
				}
			} else {
				tvSumCount.setVisibility(View.GONE);
				findViewById(R.id.ivQuizCount).setVisibility(View.INVISIBLE);
				findViewById(R.id.ivCrow).setVisibility(View.GONE);
			}
		}
		
		if (sndPool == null) {
			// 初始化SoundPool
			sndPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

			// 装载音频文件
			sndOK = sndPool.load(this.getApplicationContext(), R.raw.wee_ok, 1);
			// Sample ids from load are kept for play in the match and miss callbacks; SoundPool
			// loads asynchronously.
			sndFail = sndPool.load(this.getApplicationContext(), R.raw.dwdw_err, 1);
		}

		findViewById(R.id.ivHint).setVisibility(View.GONE);
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
		
		
		/* 放棄此題 */
		ImageView ivCrow = (ImageView) findViewById(R.id.ivCrow);
		// Giving up reveals the whole word and clears the board; the round still ends through
		// onWait, where bGiveUp turns the score to -1 and skips the speed bonus.
		ivCrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				TextView tvshow = (TextView) findViewById(R.id.tvAnswer);
				if (tvshow != null) 
					tvshow.setText(AppUtils.stripHtmlTags(strTestData));
				bGiveUp = true;
				if (drawWordView != null)	drawWordView.clearBoard();
			}
		});

		// 標籤切換
		final ImageView ivSwitchTag = (ImageView) findViewById(R.id.ivSwitchTag);
		if (ivSwitchTag != null) {
			ivSwitchTag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					TextView tvinfo = (TextView) findViewById(R.id.tvQuiz);
					if (tvinfo != null)
						tvinfo.setVisibility(tvinfo.isShown() ? View.INVISIBLE
								: View.VISIBLE);
				}});
			}
		
		// 發音
		((ImageView) findViewById(R.id.ivSpeech)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SpeechHelper.speakText(AppUtils.stripHtmlTags(strTestData),true);
			}});

		//Core... Draw Word
		drawWordView = (run_draw_word) findViewById(R.id.surfaceView1);
		drawWordView.setBackgroundColor(Color.TRANSPARENT);
		drawWordView.setStopMove(bStopMove);
		drawWordView.setMonster(bPlayMonster);
		drawWordView.setMinimumBlocks(intMinBlock);
		drawWordView.loadWord(strSource);
		// Callbacks from the drawing view; they touch views directly, so they are expected on the
		// UI thread.
		drawWordView.setBroadcaseListener(new run_draw_word.GameListener() {

			@Override
			public void onLetterMatched(char ch) {
				// 發出聲音與震動
				if (bPlaySound) {// 音效開關
					sndPool.play(sndOK, fVolume, fVolume, 1, 0, 1f);

					//設置震動
					Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vb.vibrate(30); // 震動 30 ms
				}

				// 顯示已拼出的字母，空白一併帶出
				TextView tvshow = (TextView) findViewById(R.id.tvAnswer);
				strShowString = strShowString.concat(String.valueOf(ch));
				String strShow;
				// When one mask character or none is left, the match completes the word and the
				// shown text is everything revealed so far.
				if (strHiddenMa.length() <= 1) {
					strHiddenMa = "";
					strShow = strShowString;
				} else {
					strHiddenMa = strHiddenMa.substring(1);
					// A space at the front of the rest of the mask moves into the shown text at
					// once. In the example, matching 'e' after "ic" gives "ice " with mask
					// "_____".
					if (strHiddenMa.length() > 0 && strHiddenMa.charAt(0) == ' ') {
						strShowString = strShowString.concat(" ");
						strHiddenMa = strHiddenMa.substring(1);
					}
					strShow = strShowString + strHiddenMa;
				}
				tvshow.setText(strShow);

				intGoodCount++;
				((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(intGoodCount)); // 正確次數

				// Each match adds 1 to the global DictionaryManager score, on top of the per-word
				// result settled later.
				DictionaryManager.getInstance().addScore(1);
				((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
			}
			
			@Override public void onWait(int nMsTime) {
				// The word counts as failed if the player gave up or missed more than twice. For
				// example, 3 misses and then a finish still gives -1.
				int nScore = (bGiveUp||intBadCount>2)?-1:1;
				DictionaryManager.getInstance().updateWordScore(strTestData, nScore, b_Wrong_Rest);
				
				StudySession pool=StudySession.getInstance();
				// A positive result increments pool.wrongCount and a negative one increments
				// pool.skipCount; the summary below prints these two counters.
				if(nScore>0)pool.wrongCount++;
				else pool.skipCount++;
				
				long nTime=0;
				int tt=0;
				String msgTime = "";
				if (m_crMeter != null) {
					// Elapsed time comes from the chronometer base set at the end of onCreate. The
					// meter is nulled afterwards, so this block, with its bonus and toast, runs at
					// most once per round.
					nTime = SystemClock.elapsedRealtime() - m_crMeter.getBase();
					m_crMeter.stop();
					m_crMeter = null;
				
					if (bGiveUp) {
						msgTime=getString(R.string.test_unanswer) + '\n'
								+ getString(R.string.test_incor_right)
								+ AppUtils.stripHtmlTags(strTestData);
					} else {
						msgTime=getString(R.string.test_correct);
						// Speed bonus scales with the letters matched. With 6 matches the limits
						// are 3000 ms and 6000 ms, so 2500 ms earns 5, 4000 ms earns 2 and 7000 ms
						// earns nothing.
						if(nTime < intGoodCount*500)tt=5;
						else if(nTime < intGoodCount*1000)tt=2;
						
						if(tt>0){
							DictionaryManager.getInstance().addScore(tt);
							msgTime+="\n"+getString(R.string.speedMatch)+tt;
						}
					}
					
					Toast.makeText(getApplicationContext(),msgTime, Toast.LENGTH_SHORT).show();
				}
				
				// A delay of exactly 1 marks the call made from the fifth-miss dialog, which has
				// already spoken the word and revealed the info. This skips doing that again.
				if (nMsTime!=1) {
					if(isReadSounds)SpeechHelper.speakText(AppUtils.stripHtmlTags(strTestData),false);
					if(!bHideWord){
						TextView tvinfo = (TextView) findViewById(R.id.tvQuiz);
						if(tvinfo!=null)tvinfo.setVisibility(View.VISIBLE);
					}
				}
				
				// 累計加分：正確數減錯誤數加速度獎勵
				pool.hintCount+=intGoodCount-intBadCount+tt;
				
				((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

				// The per-word flag is saved before nScore is reused as the session total, so the
				// finishing intent still carries +1 or -1.
				final int nFlagScore=nScore;
				// Session total shown in the summary: wrongCount minus skipCount plus hintCount.
				// With 8, 2 and 40 the total is 46.
				nScore=pool.wrongCount-pool.skipCount+pool.hintCount;

				// 是否為最後一題
				if (bLastOne) {
					
					AlertDialog.Builder resetAlert = new AlertDialog.Builder(run_word_test_activity.this); //主視窗
					resetAlert.setIcon(R.drawable.quiz_item1);
					resetAlert.setTitle(R.string.test_finish);
					resetAlert.setCancelable(false); 

					msgTime=getString(R.string.match_head)+String.valueOf(nSessionCount)
							+getString(R.string.test_title3)+String.valueOf(pool.wrongCount)
							+getString(R.string.test_title4)+String.valueOf(pool.skipCount)
							+getString(R.string.test_title7)+pool.hintCount
							+"\n"+getString(R.string.test_score)+":"+nScore;
					
					// 顯示背錯單字
					if (!pool.isItemsEmpty()) {
						msgTime+="\n\n"+getString(R.string.incorrect_sum)+":\n"
								+ pool.exportItems(true);
					}

					resetAlert.setMessage(msgTime);
					resetAlert.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent mIntent = new Intent();
									mIntent.putExtra("itemscore", nFlagScore);
									setResult(RESULT_OK, mIntent);
									finish();
								}
							});
					resetAlert.show();
				} else {
					// Otherwise the activity returns the result and finishes after the delay the
					// drawing view asked for.
					new Handler().postDelayed(new Runnable() {//延遲
								public void run() {
									Intent mIntent = new Intent();
									mIntent.putExtra("itemscore", nFlagScore);
									setResult(RESULT_OK, mIntent);
									finish();
								}
							}, nMsTime);
				}

			}
			
			@Override
			public void onTileCheck(boolean[] checkLoss) {
				// Called on each miss; the miss counter drives both the -1 threshold in onWait and
				// the five-miss loss below.
				intBadCount++;
				TextView tv = null;
				tv = (TextView) findViewById(R.id.tvAcross); //錯誤次數
				tv.setText(String.valueOf(intBadCount));

				DictionaryManager.getInstance().addScore(-1);
				tv = (TextView) findViewById(R.id.tvScore);
				tv.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
				

				// 發出聲音與震動
				if (bPlaySound) {// 音效開關
					sndPool.play(sndFail, fVolume, fVolume, 1, 0, 1f);

					//設置震動
					Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);  
					vb.vibrate(80); // 震動 80 ms 
				}
				

				// 五次倒掉
				if (intBadCount > 4) {
					checkLoss[0]=true;
					
					drawWordView.release(); // 釋放物件
					if (m_crMeter != null) { // 停止時間 
				        m_crMeter.stop(); 
				     }
					// Nulling the meter makes the later onWait skip its timing, bonus and toast,
					// so a lost round gets no speed bonus.
					m_crMeter = null;

					if (isReadSounds)	SpeechHelper.speakText(AppUtils.stripHtmlTags(strTestData),false);

					if(!bHideWord){
						TextView tvinfo = (TextView) findViewById(R.id.tvQuiz);
						if(tvinfo!=null) tvinfo.setVisibility(View.VISIBLE);
					}

					// Alert
					AlertDialog.Builder resetAlert = new AlertDialog.Builder(run_word_test_activity.this); //主視窗
					resetAlert.setIcon(R.drawable.sm5);
					resetAlert.setTitle(R.string.test_lot_wrong2);
					resetAlert.setCancelable(false);
					resetAlert.setMessage(
							getString(R.string.test_incor_right)
							+ AppUtils.stripHtmlTags(strTestData));
					// The missed word and its info are added to the session's incorrect list,
					// which the summary and the back dialog print.
					StudySession.getInstance().addUserItem(strTestData, strTestData2 );
					resetAlert.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.cancel();
									// The dialog's OK runs the normal end path with a delay of 1;
									// with 5 misses the word is scored -1.
									onWait(1);
								}
							});
					resetAlert.show();
				}
			}
		});

		
		// 啟動繪圖
		new Thread(drawWordView).start();
		/* 開始測試 */

        m_crMeter = (Chronometer) findViewById(R.id.crChronometer); 
        m_crMeter.setFormat("%s"); 
        // Setting the base to the current elapsedRealtime starts the count from zero; onWait
        // measures the round against this base.
        m_crMeter.setBase(SystemClock.elapsedRealtime()); 
        m_crMeter.start(); 
	}
//======================================================
	private AlertDialog resultDlg= null; 
	

	@Override
	public void onDestroy() {
		// Releases the drawing loop, sound samples and speech engine so none of them outlive the
		// activity.
		if (drawWordView != null) {
			drawWordView.release();
			drawWordView = null;
		}
		if (sndPool != null) {
			sndPool.release();
			sndPool = null;
		}
		
		if (audioHelper != null) {
			audioHelper.shutdown();
			audioHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the same handler as the on-screen back button, and returning true
		// stops the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View v=findViewById(R.id.ivBack2Main);
			if(v!=null){
				// callOnClick exists only from API 15 and runs the listener without the click
				// sound or accessibility event that performClick adds.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
					v.callOnClick();
				else v.performClick();
			}
		    return (true);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same settings popup as the menu icon.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View v=findViewById(R.id.ivMenu);
			if(v!=null){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
							v.callOnClick();
				else v.performClick();
			}
		    return (true);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Re-registers this activity's engine as the shared SpeechHelper engine each time it
		// resumes.
		SpeechHelper.setEngine(audioHelper);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();

		// 讀取設定
		SharedPreferences settings = AppUtils.getAppPrefs(run_word_test_activity.this);
		if (settings != null) {
			// Read on every start, so changes made elsewhere apply when the activity becomes
			// visible again.
			bPlaySound = settings.getBoolean("game_sound_effect", true); // 音效開關
			b_Wrong_Rest = settings.getBoolean("m_bWrongReset", true); // 背錯重來
		}
		
		//----->>測試資料
		TextView tv = (TextView) findViewById(R.id.tvQuiz);
		tv.setText(strTestData2);
		tv.setTextSize(changeFontSize + 2);
		// With cover mode on, the quiz info is shown and the switch button is hidden; with it off,
		// the info starts invisible and the word is spoken after 1.5 s.
		tv.setVisibility(bHideWord?View.VISIBLE:View.INVISIBLE);
		tv.setMovementMethod(new ScrollingMovementMethod());

		Configuration cfg = getResources().getConfiguration();
		applyOrientation(cfg.orientation);
				
		
		// 音訊
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 輸出
		fVolume = (float) (am.getStreamVolume(AudioManager.STREAM_MUSIC)) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// score
		tv = ((TextView) findViewById(R.id.tvScore));
		tv.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue())); // 分數
		TextView tvProgress = (TextView) findViewById(R.id.tvQuizCount);
		
		findViewById(R.id.ivSwitchTag).setVisibility(bHideWord?View.GONE:View.VISIBLE);
		if(!bHideWord)new Handler().postDelayed(new Runnable() {//延遲
			public void run() {
				SpeechHelper.speakText(AppUtils.stripHtmlTags(strTestData), false);
			} }, 1500);

		tv = (TextView) findViewById(R.id.tvAnswer);
		// Redraws the answer from the saved prefix and mask, so returning to the activity keeps
		// the progress made so far.
		tv.setText(strShowString + strHiddenMa);
		tv.setTextSize(changeFontSize + 2);
		findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
		tv = (TextView) findViewById(R.id.tvWordLength); // 長度
		tv.setVisibility(View.VISIBLE);
		tv.setText(String.valueOf(intWordLength));

		tv = (TextView) findViewById(R.id.tvCorrect); // 正確次數
		tv.setText(String.valueOf(intGoodCount));

		tv = (TextView) findViewById(R.id.tvAcross); // 錯誤次數
		tv.setText(String.valueOf(intBadCount));

		/* Set Typeface */
		
		AppUtils.applyTypefaceToViews(this, false, tvProgress, m_crMeter, ((TextView) findViewById(R.id.tvScore)),
				((TextView) findViewById(R.id.tvCorrect)), ((TextView) findViewById(R.id.tvAcross)), (TextView) findViewById(R.id.tvQuiz), (TextView) findViewById(R.id.tvWordLength));
		
	}
	

	/**
	 * Rebuilds the layout for landscape or portrait; any other orientation value leaves the views
	 * as they are.
	 */
	private void applyOrientation(int nOrientation){
		int nWidth;		LinearLayout.LayoutParams vh0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);  
		TextView etvQuiz = (TextView) findViewById(R.id.tvQuiz);
		switch(nOrientation) { 
			case Configuration.ORIENTATION_LANDSCAPE: 
				((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL); //设置水平布局  
				findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
				// In landscape the top frame takes half the screen width, so quiz info and answer
				// sit side by side.
				nWidth = getResources().getDisplayMetrics().widthPixels/2;
				LinearLayout.LayoutParams vh = new LinearLayout.LayoutParams(nWidth, LinearLayout.LayoutParams.MATCH_PARENT);
				((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL); //设置水平布局  
				((LinearLayout)findViewById(R.id.tqab_top_frame)).setLayoutParams(vh);
				
				findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);

				//Longer 2 line
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					etvQuiz.setMaxLines(2);
					// The listener removes itself after its first layout pass. If the info still
					// wraps past one line, the bar goes back to vertical with full-size frames.
					etvQuiz.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						public void onLayoutChange(View view, int nLeft, int nTop, int nRight, int nBottom, 
								int nLeftWas, int nTopWas, int nRightWas, int nBottomWas){
							
							try{
								TextView etv = (TextView) view;
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									etv.removeOnLayoutChangeListener(this);
								int a=etv.getLineCount();
								if(a>1){
									((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL); //设置垂直布局  
									((LinearLayout)findViewById(R.id.tqab_top_frame)).setLayoutParams(vh0);
								}
							}catch(Exception e){}
						}
					});}
				break; 
			case Configuration.ORIENTATION_PORTRAIT: 
				((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL); //设置垂直布局  
				findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL); //设置垂直布局  
				((LinearLayout)findViewById(R.id.tqab_top_frame)).setLayoutParams(vh0);
				findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
				break; 
		}
	}
	
	private MenuPopup settingsMenu=null;
	
	/** UI event binding action. */
	private boolean showSettingsMenu(final View view) {
		// An open popup is left alone instead of being rebuilt on top of itself.
		if (settingsMenu != null && settingsMenu.isShowing()) return true;
		settingsMenu = new MenuPopup(this, 1);
		// Each action id passed to addItem below maps to one case in toggleSetting; id 4 is added
		// first so it appears at the top.
		settingsMenu.setOnItemClickListener((menu, actionId) -> toggleSetting(actionId));
		
		settingsMenu.addItem(0,4, 0,getString(R.string.game_showinfo_switch));
		settingsMenu.addItem(0, 0, 0, getString(R.string.game_monster_switch));
		settingsMenu.addItem(0, 1, 0, getString(R.string.game_sticky_switch));
		settingsMenu.addItem(0, 2, 0, getString(R.string.game_sound_switch));
		settingsMenu.addItem(0, 3, 0, getString(R.string.game_engvoice_switch));
		settingsMenu.addItem(0, 5, 0, getString(R.string.game_minimum_blocks));
		settingsMenu.show(view);
		settingsMenu.setPosition(4);
		return true;
	}

	//設定參數
	private boolean toggleSetting(int actionId) {
		// Each case flips one flag, shows on or off, pushes the change to the drawing view where
		// one applies, and saves it under the same key onCreate or onStart reads.
		switch (actionId) {
		case 0: // monster
			bPlayMonster=!bPlayMonster;
			Toast.makeText	(getApplication(),bPlayMonster?R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			if(drawWordView!=null) drawWordView.setMonster(bPlayMonster);
			SharedPreferences.Editor editor = AppUtils.getAppPrefs(this).edit();	
			editor.putBoolean("game_monster_effect", bPlayMonster);
			editor.apply();
			return true;
		case 1: 
			bStopMove=!bStopMove;
			Toast.makeText	(getApplication(),bStopMove?R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			if(drawWordView!=null) drawWordView.setStopMove(bStopMove);
			editor = AppUtils.getAppPrefs(this).edit();	
			editor.putBoolean("game_sticky_mode", bStopMove);
			editor.apply();
			return true;
		case 2:
			bPlaySound = !bPlaySound; // 音效
			Toast.makeText(getApplication(),bPlaySound?R.string.on:R.string.off,Toast.LENGTH_SHORT).show();
			
			editor = AppUtils.getAppPrefs(this).edit();
			editor.putBoolean("game_sound_effect", bPlaySound);
			editor.apply();
			return true;
		case 3: 
			isReadSounds=!isReadSounds;
			Toast.makeText	(getApplication(),isReadSounds?R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			editor = AppUtils.getPrefsEditor(this);	
			editor.putBoolean("game_read_vocab", isReadSounds);
			editor.apply();
			return true;
		case 4: 
			bHideWord=!bHideWord;
			Toast.makeText	(getApplication(),bHideWord?R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			editor = AppUtils.getPrefsEditor(this);	
			editor.putBoolean("game_cover_mode", bHideWord);
			editor.apply();
			// Applies the same visibility rule as onStart straight away, without waiting for a
			// restart.
			findViewById(R.id.tvQuiz).setVisibility(bHideWord?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.ivSwitchTag).setVisibility(bHideWord?View.GONE:View.VISIBLE);
			return true;
		case 5:
			// Opens a picker limited to 5 through 12 blocks, starting at the current value; the
			// chosen value is stored in the field and the "game_minimum_blocks" preference.
			AppUtils.showRangePicker(this, 5, 12, 
					intMinBlock, "blocks", new AppUtils.ValueCallback() {
				public void onValueSet(int newValue) {
					intMinBlock=newValue;
					SharedPreferences.Editor editor = AppUtils.getPrefsEditor(run_word_test_activity.this);
					editor.putInt("game_minimum_blocks", newValue);
					editor.apply();
				}});
			return true;
		}
		
		return false;
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	    super.onConfigurationChanged(newConfig); 
	    int nOrientation=newConfig.orientation;

	    // Other orientation values, such as undefined, are ignored so the layout is not changed.
	    if (Configuration.ORIENTATION_LANDSCAPE == nOrientation || Configuration.ORIENTATION_PORTRAIT == nOrientation) { 
	        applyOrientation(newConfig.orientation);
	    }
	} 
}
