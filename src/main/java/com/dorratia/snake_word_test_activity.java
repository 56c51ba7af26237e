/*
 * Runs one vocabulary quiz item as a snake game and reports the outcome back to the caller.
 * onCreate reads the item from intent extras and keeps only the ASCII letters and apostrophes of
 * its name as the answer word. It hands that word to snake_draw_word, starts the view on a
 * background thread, and starts a countdown chronometer. Four paths can end the round: word done,
 * collision, timeout and skip. Each one first claims the chronometer through takeChronometer, so
 * only the first path updates the StudySession counters and DictionaryManager scores. finishTest
 * then returns RESULT_OK, with a summary dialog on the last item.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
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
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;

import java.util.Locale;

public class snake_word_test_activity extends Activity {
	// Properties
	private Chronometer chronometer = null; // 时间控件
	/**
	 * Raw item name from the intent, possibly containing HTML tags; every display and speech use
	 * passes it through AppUtils.stripHtmlTags first.
	 */
	private String itemName = null; // 当前试题
	private String itemInfo = "n.Explain";
	/**
	 * Derived in onCreate; its length drives the time limit, the speed bonus and the word-length
	 * label.
	 */
	private String answerWord = null;
	private snake_draw_word snakeView = null;

	private boolean readVocab = true;
	private boolean soundEffect = true;
	private SoundPool soundPool = null;
	private int okSoundId = 0;
	private int errSoundId = 0;
	/**
	 * Left and right volume for SoundPool.play; it stays 1.0 until onStart replaces it with the
	 * current/max music stream ratio.
	 */
	private float volume = 1.0F;

	/**
	 * True when the StudySession cursor equals the total count, which makes finishTest show a
	 * summary dialog instead of closing after a delay.
	 */
	private boolean isLastQuiz = false;
	private int totalCount = 0; // 总题数

	/**
	 * Goes up on each correct letter and down on each wrong one, so it can be negative; on
	 * completion it is added to StudySession.hintCount as is.
	 */
	private int subScore = 0; // 子得分，用于吻合的叠加与错误的累减
	private int correctCount = 0; // 吻合次数
	private int wrongCount = 0; // 错误的次数

	/**
	 * Passed unchanged to every DictionaryManager.updateWordScore call; it is read from the
	 * m_bWrongReset preference.
	 */
	private boolean resetOnWrong = true;
	private boolean boundaryEffect = false; //默认没有边界挡墙

	// INCLUDE VOICE CLASS
	private TtsSpeaker sessionHelper = null;

	/**
	 * Kept so a repeated back press does not stack a second confirmation dialog.
	 */
	private AlertDialog exitDialog = null;
	// 短标题浮动菜单
	private MenuPopup popupMenu = null;

	// 取走计时器，只有第一个调用者能得到它
	private synchronized Chronometer takeChronometer() {
		// The round's single end token: the first caller receives the chronometer and any later
		// caller gets null, which the end paths use to skip duplicate scoring, e.g. a collision
		// arriving just after the word was completed.
		Chronometer taken = chronometer;
		chronometer = null;
		return taken;
	}

	// 记录开关选项
	private boolean toggleOption(int option) {
		// Each case flips one flag, toasts on or off, and persists it with apply(); case 1 also
		// pushes the new value to a live snake view.
		int optreID = R.string.on;
		switch (option) {
		// 音效开关
		case 0: {
			soundEffect = !soundEffect;
			Toast.makeText(getApplication(), (soundEffect ? optreID : R.string.off), Toast.LENGTH_SHORT).show();
			
			SharedPreferences.Editor Editor = AppUtils.getPrefsEditor(this);
			Editor.putBoolean("game_sound_effect", soundEffect);
			Editor.apply();
		}
			return true;
		// 边界开关
		case 1: {
			boundaryEffect = !boundaryEffect;
			Toast.makeText(getApplication(), (boundaryEffect ? optreID : R.string.off), Toast.LENGTH_SHORT).show();
				if(snakeView!=null) {
					snakeView.setBoundaryEffect(boundaryEffect);
				}
			
			SharedPreferences.Editor Editor = AppUtils.getPrefsEditor(this);
			Editor.putBoolean("game_snake_boundary", boundaryEffect);
			Editor.apply();
		}
			return true;
		// 朗读开关
		case 3: {
			readVocab = !readVocab;
			Toast.makeText(getApplication(), (readVocab ? optreID : R.string.off), Toast.LENGTH_SHORT).show();

			SharedPreferences.Editor Editor = AppUtils.getPrefsEditor(this);
			Editor.putBoolean("game_read_vocab", readVocab);
			Editor.apply();
		}
			return true;
		}

		// Unknown option values change nothing and report false.
		return false;
	}

	// 完成本次测验
	private void finishTest(int finishDelay) {
		// 退出前朗读题目
		if (readVocab && finishDelay > 1)
			SpeechHelper.speakText(AppUtils.stripHtmlTags(itemName), false);

		// SHOW TEST-SCORE
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

		
		// Session score is wrongCount minus skipCount plus hintCount; e.g. 8, 2 and 5 give 11.
		int score = StudySession.getInstance().wrongCount - StudySession.getInstance().skipCount + StudySession.getInstance().hintCount;
		if (isLastQuiz) {
			// 显示界面
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.quiz_item1);
			builder.setTitle(R.string.test_finish);
			builder.setCancelable(false); 

			String msg = getString(R.string.match_head) + String.valueOf(totalCount)
							+ getString(R.string.test_title3) + String.valueOf(StudySession.getInstance().wrongCount)
							+ getString(R.string.test_title4) + String.valueOf(StudySession.getInstance().skipCount)
							+ getString(R.string.test_title7) + StudySession.getInstance().hintCount + "\n" 
							+ getString(R.string.test_score) + ":" + score;
			// 如果有统计题目的错项，罗列出来
			if ( StudySession.getInstance().isItemsEmpty()==false ) {
				// The wrong items recorded through addUserItem are appended only when the session
				// holds any.
				msg += "\n\n";
				msg += getString(R.string.incorrect_sum)+":\n" + StudySession.getInstance().exportItems(true);
			}
			builder.setMessage(msg);

			builder.setNeutralButton(R.string.ok, (dialog, which) -> {
							dialog.cancel();
                            // 回传上一界面
                            setResult(RESULT_OK, null);
                            finish();
						});
			builder.show();
		} else {
			// For an item that is not the last one, the activity closes after (1.5 or 1.0) ×
			// finishDelay ms; e.g. 1000 with reading on waits 1500 ms, while the dialog paths pass
			// 1 and close after about 1 ms.
			Handler handler = new Handler();
			handler.postDelayed(() -> {
                // 回传上一界面
                setResult(RESULT_OK, null);
                // 结束本界面
                finish();
            }, (long) ((readVocab ? 1.5f : 1.0f) * finishDelay));
		}
	}

	// Change ORIENTATION of the Dialog
	private void applyOrientation(int orientation) {
		// Both handled orientations end by giving the top frame MATCH_PARENT in both directions.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			// Title bar
			LinearLayout l_comment = (LinearLayout) this.findViewById(R.id.title_bar_ctrl_hv);
			l_comment.setOrientation(LinearLayout.HORIZONTAL);

			this.findViewById(R.id.horizontal_hide).setVisibility(View.GONE);

			// 2.3 答案栏
			l_comment = (LinearLayout) this.findViewById(R.id.quiz_answer_bar_ctrl_hv);
			l_comment.setOrientation(LinearLayout.HORIZONTAL);

		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			// Title bar
			LinearLayout l_comment = (LinearLayout) this.findViewById(R.id.title_bar_ctrl_hv);
			l_comment.setOrientation(LinearLayout.VERTICAL);

			this.findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);

			// 2.3 答案栏
			l_comment = (LinearLayout) this.findViewById(R.id.quiz_answer_bar_ctrl_hv);
			l_comment.setOrientation(LinearLayout.VERTICAL);
		} else {
			// Undefined or square orientations leave every layout untouched, including the top
			// frame.
			return;
		}

		// Apply
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.tqab_top_frame);
		layout.setLayoutParams(lp);
	}

	// 弹出开关菜单
	private boolean showMenu(View title) {
		// An already visible popup is kept rather than replaced.
		if (popupMenu != null && popupMenu.isShowing() == true) {
			return true;
		}
		popupMenu = new MenuPopup(this, 1);
		// The option values 1, 0 and 3 passed to addItem below match the cases handled by
		// toggleOption.
		popupMenu.setOnItemClickListener((menu, option) -> toggleOption(option));
		popupMenu.addItem(0, 1, 0, getString(R.string.game_boundary_switch));
		popupMenu.addItem(0, 0, 0, getString(R.string.game_sound_switch));
		popupMenu.addItem(0, 3, 0, getString(R.string.game_engvoice_switch));
		
		
		popupMenu.show(title);
		popupMenu.setPosition(4);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only landscape and portrait are forwarded; applyOrientation would ignore other values
		// anyway.
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation || Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
			// checks the orientation of the screen
			applyOrientation(newConfig.orientation);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Use Layout
		setContentView(R.layout.snake_word_test);
		DictionaryManager.getInstance().initialize(this);

		// Loading Passed Parameters
		itemInfo = getIntent().getStringExtra("ItemInfo");
		itemName = getIntent().getStringExtra("ItemName");
		// Anything other than ASCII letters and apostrophes is removed after tag stripping, e.g.
		// "ice-cream" becomes "icecream", so spaces and hyphens never become snake letters.
		answerWord = AppUtils.stripHtmlTags(itemName).replaceAll("[^a-zA-Z']","");

		// TEST SETTING
		SharedPreferences sp_preferences = AppUtils.getAppPrefs(this);
		if (sp_preferences != null) {
			readVocab = sp_preferences.getBoolean("game_read_vocab", true);
			soundEffect = sp_preferences.getBoolean("game_sound_effect", true);

			// The boundary default is false, matching the field default, so the wall is off unless
			// switched on from the menu.
			resetOnWrong = sp_preferences.getBoolean("m_bWrongReset", true);
			boundaryEffect = sp_preferences.getBoolean("game_snake_boundary", false);
		}

		// TEXT-TO-SPEECH初始并启动语音
		sessionHelper = SpeechHelper.initEngine(this);

		// BACK button exiting
		ImageView iv = (ImageView) this.findViewById(R.id.ivBack2Main);
		// The snake view is released before deciding how to leave, so the game stays stopped while
		// the confirmation dialog is open.
		iv.setOnClickListener(v -> {
                // Stop the Go-Move and Release Resources
                if( snakeView!=null ) {
                    snakeView.release();
                    snakeView = null;
                }
                // Cancelled is the default result; only the record_the_page button below replaces
                // it with RESULT_OK.
                setResult(RESULT_CANCELED, null);

                // 确认退出
                if( StudySession.getInstance().isItemsEmpty() ) {
                    StudySession.getInstance().clearPool();
                    finish();
                }
                else {
                    // With wrong items recorded, the user must choose: quit discards the items and
                    // the pool, or record keeps them.
                    if (exitDialog != null && exitDialog.isShowing()) {
                        return;
                    }
                    // 显示确认界面
                    final String exStr0 = getString(R.string.incorrect_sum) + ":\n"+StudySession.getInstance().exportItems(true);
                    exitDialog = new AlertDialog.Builder(snake_word_test_activity.this)
                            .setMessage(exStr0)
                            .setCancelable(false)
                            .setNeutralButton(R.string.quit, (dialog, which) -> {
                                dialog.cancel();
                                // 清空session本次统计数据
                                StudySession.getInstance().clearItems();
                                StudySession.getInstance().clearPool();
                                finish();
                            })
                            .setNegativeButton(R.string.record_the_page, (dialog, which) -> {
                                dialog.dismiss();

                                // Moving the cursor to the end lets the caller treat the session
                                // as finished while the recorded items stay available.
                                StudySession.getInstance().skipCursorToEnd();
                                setResult(RESULT_OK, null);
                                finish();
                            })
                            .create();
                    exitDialog.show();
                }
			});

		// TITLE
		TextView tv = (TextView) this.findViewById(R.id.tvTestTitle);
		String testkind = getIntent().getStringExtra("TestKind");
		tv.setText(testkind);

		
		ImageView ivMenu = (ImageView) this.findViewById(R.id.ivMenu);
		if (ivMenu != null) {
			ivMenu.setVisibility(View.VISIBLE);
			// 5. 短标题浮动菜单
			ivMenu.setOnClickListener(view -> showMenu(view));
		}
		// 禁用无关控件，避免覆盖等影响
		this.findViewById(R.id.ivHint).setVisibility(View.GONE);
		this.findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		this.findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);

		// INFORMATION
		tv = (TextView) this.findViewById(R.id.tvQuizCount);
		if (tv != null) {
			// A missing extra counts as 1, so a lone item is immediately the last quiz; 0 hides
			// the counter and the correct/wrong tallies.
			totalCount = getIntent().getIntExtra("ItemTotalCount", 1);
			if (0 != totalCount) {
				String tmpString = String.valueOf(StudySession.getInstance().getCursor()) + "/" + String.valueOf(totalCount);
				tv.setVisibility(View.VISIBLE);
				tv.setText(tmpString);
				// 是不是最后一次测验了
				isLastQuiz = (StudySession.getInstance().getCursor() == totalCount);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		// Show the word length
		this.findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
		TextView crow = (TextView) this.findViewById(R.id.tvWordLength);
		crow.setVisibility(View.VISIBLE);
		crow.setText(String.valueOf(answerWord.length()));

		// 显示吻合个数
		tv = (TextView) this.findViewById(R.id.tvCorrect);
		if (tv != null) {
			if( totalCount!=0 ) {
				tv.setVisibility(View.VISIBLE);
				this.findViewById(R.id.ivCorrect).setVisibility(View.VISIBLE);
				tv.setText(String.valueOf(correctCount));
				((TextView)this.findViewById(R.id.tvAcross)).setText(String.valueOf(wrongCount));
			} else {
				tv.setVisibility(View.GONE);
				this.findViewById(R.id.ivCorrect).setVisibility(View.GONE);
				this.findViewById(R.id.ivAcross).setVisibility(View.GONE);
				this.findViewById(R.id.tvAcross).setVisibility(View.GONE);
			}
		}

		// CROW-SKIP
		iv = (ImageView) this.findViewById(R.id.ivCrow);
		iv.setOnClickListener(v -> {
			// 跳过的话，定时器也关闭
			Chronometer cr = takeChronometer();
			// Returns if the round already ended by another path, so a late skip tap is not
			// counted as a skip.
			if (cr == null)
				return;
			cr.stop();
			chronometer = null;

			// One more Failed!一次失败！！！
			// 成功、失败与耗时等，录盘计分统计
			StudySession.getInstance().skipCount++;
			DictionaryManager.getInstance().updateWordScore(itemName, -1, resetOnWrong);

			// STOP SNAKE SCREEN
			if (snakeView != null) 
				snakeView.pause();

			// The toast shows the correct answer before finishTest(1000) closes the screen.
			String msg = getString(R.string.test_incor_right) + AppUtils.stripHtmlTags(itemName);

			Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			// make it center vertical
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();

			// 完成测验
			finishTest(1000);
		});
		
		// SPEECH
		iv = (ImageView) this.findViewById(R.id.ivSpeech);
		iv.setOnClickListener(view -> SpeechHelper.speakText(AppUtils.stripHtmlTags(itemName), true));

		// SOUND-Haptics & SPEECH
		if (soundPool == null) {
			// Both effect sounds are loaded once per activity; SoundPool.load returns immediately
			// and decodes in the background.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0); // Arguments: max-streams, streamType, srcQuality
			okSoundId = soundPool.load(this.getApplicationContext(), R.raw.wee_ok, 1);
			errSoundId = soundPool.load(this.getApplicationContext(), R.raw.dwdw_err, 1);
		}

		// DYNAMIC SNAKE-GAME SCREEN
		// CONTROL SPEED CONSTANT = SUM( whole letter interval)
		double LETTER_INTERVAL = 1.3; // 1 letter = 1.X seconds
		// Integer truncation happens before the ×5; e.g. a 5-letter word gives (6 × 1.3 = 7.8 → 7)
		// × 5 = 35 seconds, and 10 letters give (14.3 → 14) × 5 = 70.
		final int timeLimit = (int) ((answerWord.length() + 1) * LETTER_INTERVAL) * 5;
		// INIT THE SNAKE VIEW
		snakeView = (snake_draw_word) this.findViewById(R.id.surfaceView1);
		snakeView.setBackgroundColor(Color.TRANSPARENT);
			// 设置边界挡墙
			snakeView.setBoundaryEffect(boundaryEffect);
		snakeView.setWord(answerWord);
		// These callbacks may arrive on the background thread that runs snakeView, so every UI
		// change below goes through runOnUiThread.
		snakeView.setBroadcaseListener(new snake_draw_word.WordListener() {
			@Override
			public void onWordDone() {
				// Screen has been finished
				final Chronometer cr = takeChronometer();
				// Losing the race to a timeout, collision or skip means the completed word earns
				// nothing.
				if (cr == null)
					return;

				if (snakeView != null)
					snakeView.pause();

				// 成功、失败与耗时等，录盘计分统计
				DictionaryManager.getInstance().updateWordScore(itemName, 1, resetOnWrong);

				// One more passed
				StudySession.getInstance().wrongCount++;

				// Remaining seconds are read before cr.stop() from the same base the tick listener
				// uses.
				int leftSeconds = timeLimit - (int) ((SystemClock.elapsedRealtime() - cr.getBase()) / 1000);

				cr.stop();

				// 用于暂存额外分
				int extraSCore = 0;
				if (leftSeconds > 0) {
					// The speed bonus uses integer division, so it is often 0: 30 seconds left on
					// a 10-letter word gives 300 / 130 = 2, while 20 seconds on 5 letters gives
					// 100 / 130 = 0.
					extraSCore = leftSeconds * answerWord.length() / 130;
					StudySession.getInstance().hintCount += extraSCore;
				}

				// A negative subScore lowers hintCount, and with it the session score.
				StudySession.getInstance().hintCount += subScore;

				final int finalSCore = extraSCore;
				// The toast shows the letter balance and, when earned, the speed bonus before the
				// screen closes 1000 ms later.
				runOnUiThread(() -> {
                    String msg = getString(R.string.test_right) + ":" + AppUtils.stripHtmlTags(itemName) + "\n" + getString(R.string.subscore) + subScore;
                    if (finalSCore > 0) {
                        msg += "\n" + getString(R.string.speedMatch) + finalSCore;
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    // make it center vertical
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                    // 完成测验
                    finishTest(1000);
                });
			}

			@Override
			public void onCorrectLetter() {
				// VIBRATION
				if (soundEffect) {
					// Vibration also follows the sound-effect switch; a correct letter only
					// vibrates and plays no sound.
					Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
					vibrator.vibrate(30);
				}

				// A Correct Match!
				subScore++;
				correctCount++;

				// 显示吻合差额
				if (totalCount != 0) {
					// The tallies are only visible when totalCount is non-zero, so updates are
					// skipped otherwise.
					runOnUiThread(() -> {
                        TextView tv = (TextView) snake_word_test_activity.this.findViewById(R.id.tvCorrect);
                        if (tv != null) {
                            tv.setText(String.valueOf(correctCount));
                        }
                    });
				}
			}

			@Override
			public void onWrongLetter() {
				// SOUND & VIBTRATION Ring
				if (soundEffect) {
					// soundPool.play(id, leftVolume, rightVolume, priority, loop, rate);
					soundPool.play(errSoundId, volume, volume, 1, 0, 1);
					Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
					vibrator.vibrate(30);
				}

				// Each wrong letter costs one point of the balance that is later added to
				// hintCount.
				subScore--;
				wrongCount++;

				// 显示吻合差额
				if (totalCount != 0) {
					runOnUiThread(() -> {
                        TextView tv = (TextView) snake_word_test_activity.this.findViewById(R.id.tvAcross);
                        if (tv != null) {
                            tv.setText(String.valueOf(wrongCount));
                        }
                    });
				}
			}

			@Override
			public void onCollision() {
				// 已结束则不生效
				final Chronometer cr = takeChronometer();
				// Only the first ending counts; a collision after the timer was claimed is
				// ignored.
				if (cr == null)
					return;

				// 定时器可以关闭了
				cr.stop();
				if (snakeView != null)
					snakeView.pause();

				// One more Failed!
				StudySession.getInstance().skipCount++;
				// 成功、失败与耗时等，录盘统计
				DictionaryManager.getInstance().updateWordScore(itemName, -1, resetOnWrong);

				// SOUND & SPEECH (Haptics)
				if (soundEffect) {
					// A collision vibrates for 150 ms, five times longer than a single letter.
					soundPool.play(errSoundId, volume, volume, 1, 0, 1);
					Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
					vibrator.vibrate(150);
				}
				// RUN ON UI THREAD 显示结果
				runOnUiThread(() -> {
					// Unlike timeout and skip, a collision also records the item with addUserItem,
					// so it appears in the incorrect-items lists.
					AlertDialog.Builder builder = new AlertDialog.Builder(snake_word_test_activity.this);
					builder.setCancelable(false); // Set the dialog is not cancelable
					String msg = getString(R.string.test_incor_right) + AppUtils.stripHtmlTags(itemName);
					builder.setMessage(msg);

					// 记录并统计错误项目
					StudySession.getInstance().addUserItem(itemName, itemInfo);

					// 点击“下一个”
					builder.setNeutralButton(R.string.ok, (dialog, which) -> {
                        // finishTest(1) skips reading the word again, because it is spoken when
                        // this dialog opens.
                        dialog.cancel();

                        // 完成测验
                        finishTest(1);
                    });

					// 显示界面
					builder.show();

					// 错误提示Speech
					if (readVocab) {
						SpeechHelper.speakText(AppUtils.stripHtmlTags(itemName), false);
					}
				});
			}
		});
		// MUST-IN SEPARATE-THREAD at the BACKGROUND
		new Thread(snakeView).start();

		// Standard Timer
		chronometer = (Chronometer) findViewById(R.id.crChronometer);
		// The tick listener overwrites the text itself; the format only affects what is shown
		// before the first tick.
		chronometer.setFormat("%s");
		// The base is the round start; both the countdown and leftSeconds in onWordDone measure
		// from it.
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.setOnChronometerTickListener(meter -> {
			// leftSeconds=timeLimit-(current_time-begin_time)/1000
			int leftTime = (int) (timeLimit + 1 - ((SystemClock.elapsedRealtime() - meter.getBase()) / 1000));
			meter.setText(String.format(Locale.getDefault(), "%02d:%02d", leftTime / 60, leftTime % 60));
			// Timeout
			if (leftTime <= 0) {
				// The meter is stopped directly, then claimed, so a round already ended by another
				// path only stops ticking.
				meter.stop();
				if (takeChronometer() == null)
					return;
				if (snakeView != null)
					snakeView.pause();
				// One more Failed!
				StudySession.getInstance().skipCount++;
				// 成功、失败与耗时等，录盘统计
				DictionaryManager.getInstance().updateWordScore(itemName, -1, resetOnWrong);

				AlertDialog.Builder builder = new AlertDialog.Builder(snake_word_test_activity.this);
				builder.setIcon(R.drawable.sm5);
				builder.setTitle(R.string.test_answer_time_up);
				builder.setCancelable(false); // Set the dialog is not cancelable

				String msg = getString(R.string.test_incor_right) + AppUtils.stripHtmlTags(itemName);
				builder.setMessage(msg);

				// Clicking and Return
				builder.setNeutralButton(R.string.ok, (dialog, which) -> {
					dialog.cancel();
					// 完成测验
					finishTest(1);
				});

				// 显示界面
				builder.show();

				// 朗读题目 Vocab Speech
				if (readVocab) {
					SpeechHelper.speakText(AppUtils.stripHtmlTags(itemName), false);
				}

				return;
			}

			// 产生延长单词的奖励
			if ((leftTime % 5) == 0) {
				if (snakeView != null)
					snakeView.grow();
			}
		});
		// START THE TIMER
		chronometer.start();
	}

	@Override
	public void onDestroy() {
		// Stop the Go-Move and Release Resources
		if (snakeView != null) {
			snakeView.release();
			snakeView = null;
		}

		// Each field is nulled after release so the null checks elsewhere skip the released
		// objects.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		
		if (sessionHelper != null) {
			sessionHelper.shutdown();
			sessionHelper = null;
		}
		
		super.onDestroy();
	}

	// Catch the Key BACK
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is routed through the ivBack2Main handler, so the confirmation logic runs and the
		// default finish never happens.
		case KeyEvent.KEYCODE_BACK: {
			View v = this.findViewById(R.id.ivBack2Main);
			if (v != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					v.callOnClick();
				} else {
					v.performClick();
				}
			}
		}
			// Back is consumed even when the button view is missing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Catch the Key MENU
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The menu key opens the same popup as tapping ivMenu, on key release.
		case KeyEvent.KEYCODE_MENU: {
			View v = this.findViewById(R.id.ivMenu);
			if (v != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					v.callOnClick();
				} else {
					v.performClick();
				}
			}
		}
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume() {
		// Reinstalls this activity's speech engine on each resume, e.g. after another screen
		// installed its own.
		super.onResume();
		// TEXT-TO-SPEECH初始并启动语音
		SpeechHelper.setEngine(sessionHelper);
	}

	@Override
	public void onStart() {
		// Runs on every start: reapplies the orientation layout and recomputes the effect volume,
		// e.g. music volume 7 of 15 gives about 0.47. It also refreshes the score and the
		// explanation text.
		super.onStart();

		// Applying ORIENTATION of the dialog
		applyOrientation(getResources().getConfiguration().orientation);

		// SOUND-Haptics
		// 音量
		AudioManager am = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		// 当前音量
		float audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// 最大音量
		float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 音量百分比
		volume = audioCurrentVolume / audioMaxVolume;

		// 成绩Score
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

		// 释义
		TextView tv = (TextView) this.findViewById(R.id.tvQuiz);
		tv.setText(itemInfo);
	}
}
