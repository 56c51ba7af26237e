/*
 * Runs a vocabulary quiz over StudySession's word list with eight question kinds: choosing a word
 * or its meaning among five options, picking the real spelling among altered ones, filling a
 * blanked fragment, listening, or typing the word. onCreate loads preferences and words,
 * setupViews wires the controls, nextQuestion picks the entry, kind and mEntryList options, and
 * showQuestion draws them. Every answer path ends in answer, which locks input, scores through
 * DictionaryManager and then calls proceed or shows a dialog. startTimer and stopTimer pick a
 * static CountDownTimer or a ticker thread by the same flags, so those flags change only between a
 * stop and a start.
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
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ChoiceDialog;
import com.valtalix.EntryActionMenu;
import com.valtalix.FontSpan;
import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.PhoneticLookup;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class test_activity extends Activity {
	/**
	 * Word keys in quiz order from shuffleByPriority; nextQuestion reads them by answeredCount and
	 * looks each one up in DictionaryManager.
	 */
	private List<String> words = null;
	/**
	 * Index of the next word in words, advanced as each question is drawn, so it already counts
	 * the shown question while that question is being answered; entries skipped for empty info
	 * also advance it.
	 */
	private int answeredCount = 0;
	private int correctCount = 0;
	private int wrongCount = 0;
	/**
	 * Row 0..4 of the correct option; answer(answerPosition + 1, ...) is how the give-up button,
	 * the countdown and a wrong spelling report an answer that cannot match, and that index may be
	 * 5.
	 */
	private int answerPosition = 0;
	/**
	 * Time the current question appeared, used for the speed bonus in answer.
	 */
	private long startTime;

	/**
	 * Raw ItemName of the entry being asked, the key passed to updateWordScore.
	 */
	private String currentItemName = null;
	/**
	 * Text the player must match: the plain word, or the entry's info text once showQuestion swaps
	 * them for reverse kinds; the spelling check compares against it.
	 */
	private String currentWord = null;
	/**
	 * Always the plain word, used for speech even when currentWord holds the meaning.
	 */
	private String currentSpeakWord = null;
	/**
	 * The word with one fragment replaced by "__", written by makeBlank and shown for eFillChar.
	 */
	private String blankedQuestion = null;
	/**
	 * Base text size; views are set to fontSize + 2.
	 */
	private float fontSize = 3.0F;
	/**
	 * Passed to shuffleByPriority when the word list is built.
	 */
	private int learningAtLeast = 10;

	private EditText spellInput = null;

	/**
	 * Manual mode: no countdown, every option revealed after answering, and the player advances
	 * with the Next button or a swipe.
	 */
	private boolean handcraftMode = false;
	/**
	 * Set by the countdown's onFinish just before it calls answer; cleared in nextQuestion.
	 */
	private boolean timeUp = false;

	private boolean timeLimit = true;
	/**
	 * 1 gives each question its own limit, set in nextQuestion; 0 lets one limit, loaded in
	 * onCreate, run across the whole test, and its expiry ends the test.
	 */
	private int timeLimitStyle = 1;
	/**
	 * Base seconds per question, scaled by kind in nextQuestion.
	 */
	private int eachTimeLimit = 8;
	/**
	 * Static, so it outlives this instance; onFinish acts only while this field is set, and
	 * stopTimer clears it.
	 */
	private static CountDownTimer countDownTimer;
	/**
	 * True from the first answer call until nextQuestion readies the next question; it blocks
	 * double scoring and turns option taps into expand or speak actions.
	 */
	private boolean answerLocked = false;
	/**
	 * Bonus points earned this session (kind extras and speed), added to correctCount in the
	 * stored record.
	 */
	private int subScore = 0;

	private AlertDialog.Builder dialogBuilder = null;

	private SoundPool poolSounds = null;
	private int correctId = 0;
	private int wrongId = 0;
	/**
	 * Ratio of current to maximum music-stream volume, set in onCreate.
	 */
	private float soundVolume = 1.0F;
	private boolean readVocab = true;
	private boolean soundEffect = true;

	/**
	 * Passed through to updateWordScore with each result.
	 */
	private boolean wrongReset = true;

	/**
	 * Odd values turn phonetics on; below 20 the part before ';' is shown, from 20 the part after.
	 * Example: 11 shows the first part, 21 the second, 10 none.
	 */
	private int showPhonetic = 10;
	/**
	 * Only one of the two spans is created in onCreate, chosen by SDK level; showOption uses
	 * whichever is set.
	 */
	private TypefaceSpan phoneticHolder = null;
	private FontSpan phoneticHolderNew = null;

	/**
	 * Seconds to wait after a correct or a wrong answer before moving on.
	 */
	private int correctDelay = 1;
	private int wrongDelay = 3;

	/**
	 * Which question kinds nextQuestion may choose; ensureAKindChecked keeps at least one set.
	 */
	private boolean cseKind = true;
	private boolean eshKind = true;
	private boolean mixKind = true;
	private boolean similarKind = true;
	private boolean meaningKind = true;
	private boolean charKind = true;
	private boolean listenKind = true;
	private boolean spellKind = true;

	private TtsSpeaker spk = null;
	private AlertDialog dlgQuit = null;
	private MenuPopup popMenu = null;

	/**
	 * Entry being asked; mEntryList holds the five options in row order, with currentItem at
	 * answerPosition except for eFillChar, whose options are fragment maps, and it is not rebuilt
	 * for spelling questions.
	 */
	Map<String, String> currentItem = null;
	ArrayList<Map<String, String>> mEntryList = null;

	private enum QuizKind {
		eCSE, eESC, eMix, eSimilar,
		eMeaning, eFillChar, eLisen, eSpell
	}

	/**
	 * Kind of the current question; nextQuestion may downgrade it when its options can't be built.
	 */
	private QuizKind quizKind;

	/**
	 * Position i in each of these four arrays belongs to option row i, and mEntryList index i
	 * fills that row.
	 */
	private int[] selImageIds = { R.id.ivSelButton1, R.id.ivSelButton2,
			R.id.ivSelButton3, R.id.ivSelButton4, R.id.ivSelButton5 };
	private int selTextIds[] = { R.id.tvSelButton1, R.id.tvSelButton2,
			R.id.tvSelButton3, R.id.tvSelButton4, R.id.tvSelButton5 };
	private int speakBtnIds[] = { R.id.ivSpeakBtn1, R.id.ivSpeakBtn2,
			R.id.ivSpeakBtn3, R.id.ivSpeakBtn4, R.id.ivSpeakBtn5 };
	private int contentBtnIds[] = { R.id.ivContentBtn1, R.id.ivContentBtn2,
			R.id.ivContentBtn3, R.id.ivContentBtn4, R.id.ivContentBtn5 };

	/**
	 * Created lazily by showOption in manual mode.
	 */
	private EntryActionMenu wordBookHelper = null;
	/**
	 * Static, so hint choices last across quiz screens in the same process, but they are not saved
	 * to preferences.
	 */
	private static boolean soundHint = false;
	private static boolean textHint = false;

	/**
	 * Parses the HTML-tagged text, using the legacy-mode overload from Android N and the
	 * one-argument form before it.
	 */
	private Spanned toHtml(String sDetail) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(sDetail, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(sDetail);
		}
	}

	/**
	 * Option row text: with reverse, the entry's info from StudySession, kept as font markup when
	 * textHint is on and with the footer tag stripped otherwise; without reverse, the word with
	 * tags stripped. A null entry gives null.
	 */
	private String getItemText(Map<String, String> entry, boolean reverse) {
		String result = null;
		if (entry != null) {
			if (reverse) {
				result = StudySession.getInstance().getItemInfo(entry);
				if (textHint) {
					result = DictionaryManager.getInstance().htmlTagsToFont(result);
				} else {
					result = AppUtils.stripFooterTag(result);
				}
			} else {
				result = AppUtils.stripHtmlTags(entry.get("ItemName"));
			}
		}
		return result;
	}

	/**
	 * Builds a fake spelling of the current word (not of w) by mode m: 0 swaps two letters, 1
	 * drops one, 2 inserts one, 3 swaps one letter for its table partner throughout. Modes 0 to 2
	 * never touch the first letter and leave words of two or fewer letters as they are. When
	 * nothing changed, a real entry from pickDistractor(w) is used; otherwise the result is a map
	 * holding only ItemName.
	 */
	private Map<String, String> makeDistractor(String w, int m) {
		String org = AppUtils.stripHtmlTags(currentItem.get("ItemName"));
		String newWord = org;
		if (m != 0) {
			if (m == 1) {
				if (org.length() > 2) {
					// pos lands in 1..length-1, since d % (length - 1) stays below length - 1.
					// Example "apple" with pos 2: tmp is "ap", pos becomes 3 and the result is
					// "ap" + "le" = "aple", dropping index 2.
					double d = Math.random() * 50;
					int pos = (int) (d % (org.length() - 1) + 1);
					String tmp = org.substring(0, pos);
					if (++pos < org.length()) {
						newWord = tmp + org.substring(pos);
					} else {
						// 此時pos == org.length()
						newWord = tmp;
					}
				}
			} else if (m == 2) {
				if (org.length() > 2) {
					String leter = "acdeimnorsu";
					// Any of the 11 letters, by index 0..10.
					char ins = leter.charAt((int) (Math.random() * 11));
					double d = Math.random() * 50;
					// pos lands in 1..length-2, so the insert never goes before the first letter
					// or after the last. Example "apple" with pos 2 and letter e: "ap" + "e" +
					// "ple" = "apeple".
					int pos = (int) (d % (org.length() - 2) + 1);
					String tmp = org.substring(0, pos);
					String tmpi = tmp + ins;
					if (pos < org.length()) {
						newWord = tmpi + org.substring(pos);
					} else {
						newWord = tmpi;
					}
				}
			} else if (m == 3) {
				newWord = org;
				// Up to 8 draws of an adjacent pair from the table (r is even, 0..28); a pair is
				// used only when exactly one of its two letters occurs in the word, and then every
				// occurrence of that letter is replaced and i = 0 ends the loop.
				for (int i = 8; i > 0; --i) {
					int r = (int) (Math.random() * 15) * 2;
					String test = "aoeackscpfgpiymndtuioebdbpoesx";
					char first = test.charAt(r);
					char second = test.charAt(r + 1);
					int ph_a = newWord.indexOf(first);
					int ph_b = newWord.indexOf(second);
					if (ph_a != -1 && ph_b == -1) {
						newWord = newWord.replace(first, second);
						i = 0;
					} else if (ph_b != -1 && ph_a == -1) {
						newWord = newWord.replace(second, first);
						i = 0;
					}
				}
			}
		} else {
			if (org.length() > 2) {
				newWord = org;
				// Up to 3 tries to swap two different letters at positions 1..length-1; equal
				// positions or equal letters just use up a try. Example "apple" with r1 1 and r2
				// 4: p and e swap, giving "aeplp".
				for (int i = 3; i > 0; --i) {
					double d1 = Math.random() * 50;
					int r1 = (int) (d1 % (org.length() - 1) + 1);
					double d2 = Math.random() * 50;
					int r2 = (int) (d2 % (org.length() - 1) + 1);
					if (r1 != r2) {
						char ch1 = newWord.charAt(r1);
						char ch2 = newWord.charAt(r2);
						if (ch1 != ch2) {
							char[] chr = newWord.toCharArray();
							chr[r1] = ch2;
							chr[r2] = ch1;
							newWord = String.valueOf(chr);
							i = 0;
						}
					}

				}
			}
		}
		// An unchanged word would duplicate the answer, so a real entry is drawn instead.
		if (!newWord.equals(org)) {
			Map<String, String> next = new HashMap<String, String>();
			next.put("ItemName", newWord);
			return next;
		} else {
			return pickDistractor(w);
		}
	}

	/**
	 * Applies TextAppearance_Medium through the context-free setter from API 23 and the deprecated
	 * context form before it.
	 */
	@SuppressWarnings("deprecation")
	private void applyMediumStyle(TextView tv) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			tv.setTextAppearance(android.R.style.TextAppearance_Medium);
		} else {
			tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		}
	}

	/**
	 * Scores one answer; which is the chosen row 0..4, and any value other than answerPosition
	 * counts as wrong. manual is false for the give-up button and countdown expiry, which skips
	 * the wrong-answer sound, the cross mark and the typed-answer line.
	 */
	private void answer (int which, boolean manual) {
		// The first call for a question takes the lock; later calls only touch the display and
		// never score again. The bound check covers the give-up index 5.
		if (answerLocked) {
			if (which < selTextIds.length) {
				TextView tv = (TextView) findViewById(selTextIds[which]);
				// 已作答時，點選可展開選項全文
				tv.setMaxLines(10);
			}
			return;
		} else {
			answerLocked = true;
		}
		// Cancels the countdown so its onFinish cannot call answer again for this question; the
		// ticker used by the other modes keeps running.
		if (timeLimit && (!handcraftMode)) {
			stopTimer();
		}
		boolean spell_mode;
		spell_mode = quizKind == QuizKind.eSpell;
		// The spelling kind has no option rows, so only the keyboard is hidden; otherwise the
		// correct row gets the tick mark.
		if (spell_mode) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(spellInput.getWindowToken(), 0);
		} else {
			ImageView iv = (ImageView) findViewById(selImageIds[answerPosition]);
			if (iv != null) {
				iv.setImageResource(R.drawable.check_fg_yes);
			}
			// Manual mode reveals every row's word and meaning; in exam mode only the listening
			// kind reveals the correct row, whose word was never shown.
			if (handcraftMode) {
				for (int i = 0; i < selTextIds.length; ++i) {
					showOption(i);
				}
			} else {
				if (quizKind == QuizKind.eLisen) {
					showOption(answerPosition);
				}
			}
		}
		if (readVocab) {
			SpeechHelper.speakText(currentSpeakWord, false);
		}
		boolean correct = false;
		int recordTimes;
		String strTitle;
		String strMessage = null;
		// Questions in this test: the smaller of AppUtils.testCount and the list size, e.g. 20 and
		// 12 words give 12.
		int total_count = AppUtils.testCount < words.size()? AppUtils.testCount:words.size();
		// Time-up: with per-question limits it counts and records as wrong; with the whole-test
		// limit (style 0) nothing is counted or recorded (recordTimes 0) and the final summary is
		// shown below.
		if (timeUp) {
			correct = false;
			strTitle = getString(R.string.test_time_up);
			if (timeLimitStyle == 1) {
				recordTimes = -1;
				++wrongCount;
				strMessage = getString(R.string.test_incor_right) + AppUtils.stripHtmlTags(currentWord);
				StudySession.getInstance().addItem(currentItem);
			} else {
				recordTimes = 0;
			}
		} else {
			if (answerPosition == which) {
				correct = true;
				++correctCount;
				if (soundEffect) {
					poolSounds.play(correctId, soundVolume, soundVolume, 1, 0, 1.0f);
					Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE) ;//找出手機振動馬達
					vibrator.vibrate(30); //讓手機震動0.03 秒
				}
				strTitle = getString(R.string.test_correct);
				recordTimes = 1;
				// 速度等級計分
				long speed = System.currentTimeMillis() - startTime;
				int add_score = 0;
				if (quizKind == QuizKind.eSpell) {
					DictionaryManager.getInstance().addScore(3);
					subScore += 3;
					strTitle += "\n" + getString(R.string.spellExtra) + "3";
					if (speed < 2000) {
						add_score = 4;
					} else if (speed < 3000) {
						add_score = 3;
					} else if (speed >= 3000) {
						if (speed < 4500) {
							add_score = 2;
						} else if (speed < 5000) {
							add_score = 1;
						}
					}
				} else if (quizKind == QuizKind.eLisen) {
					DictionaryManager.getInstance().addScore(1);
					subScore += 1;
					strTitle += "\n" + getString(R.string.listenExtra) + "1";
					if (speed < 1500) {
						add_score = 2;
					} else if (speed < 3000) {
						add_score = 1;
					}
				} else {
					if (speed < 1000) {
						add_score = 2;
					} else if (speed < 2000) {
						add_score = 1;
					}
				}
				if (add_score > 0) {
					DictionaryManager.getInstance().addScore(add_score);
					subScore += add_score;
					strTitle += "\n" + getString(R.string.speedMatch) + add_score;
				}
				// While questions remain, a correct answer is recorded here and the quiz moves on
				// after correctDelay with only a toast; the last one falls through to the summary
				// dialog and is recorded once at the shared update below.
				if (answeredCount < total_count) {
					DictionaryManager.getInstance().updateWordScore(currentItemName, recordTimes, wrongReset);
					Toast.makeText(getApplicationContext(), 
							strTitle, Toast.LENGTH_SHORT).show();
					proceed(correctDelay);
					return;
				}
			} else {
				// Wrong choice or give-up; the entry joins the StudySession items that make up the
				// wrong-answer list.
				correct = false;
				++wrongCount;

				recordTimes = -1;

				if (manual && soundEffect) {
					poolSounds.play(wrongId, soundVolume, soundVolume, 1, 0, 1.0f);
					Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE) ;//找出手機振動馬達
					vibrator.vibrate(80); //讓手機震動0.08 秒
				}
				strTitle = getString(R.string.test_incorrect);
				strMessage = getString(R.string.test_incor_right) + AppUtils.stripHtmlTags(currentWord);
				StudySession.getInstance().addItem(currentItem);
				if (manual) {
					// A wrong spelling puts the typed text above the right answer; a wrong row
					// gets the cross mark.
					if (spell_mode) {
						strMessage = getString(R.string.test_youranswer) 
							+ spellInput.getText().toString() 
							+ "\n" + strMessage;
					} else {
						ImageView iv = (ImageView) findViewById(selImageIds[which]);
						if (iv != null) {
							iv.setImageResource(R.drawable.check_fg_no);
						}
						// handcraftMode 答錯不須顯示，其他含自動計時皆要顯示
						if ((quizKind != QuizKind.eFillChar)
								&& (!handcraftMode)) {
							showOption(which);
						}
					}
				} else {
					// Without a manual choice this was the give-up button, so the title says
					// unanswered.
					strTitle = getString(R.string.test_unanswer);
				}
			}
		}
		// Only the whole-test time-up leaves recordTimes at 0 and skips the word's score update.
		if (recordTimes != 0) {
			// 注意 currentItemName 不可能不存在，因為前面已設定題目項目，直接參考即可
			DictionaryManager.getInstance().updateWordScore(
					currentItemName, recordTimes, wrongReset);
		}
		// Totals for the end dialog: question count, correct, wrong and DictionaryManager's
		// recordedCount, with the running score kept apart in scoreMessage.
		String summary = getString(R.string.match_head)
				+ String.valueOf(total_count)
				+ getString(R.string.test_title3)
				+ String.valueOf(correctCount)
				+ getString(R.string.test_title4)
				+ String.valueOf(wrongCount)
				+ getString(R.string.test_title5)
				+ String.valueOf(DictionaryManager.getInstance().recordedCount);
		String scoreMessage = getString(R.string.test_title6) + String.valueOf(DictionaryManager.getInstance().getScoreValue());
		// Counters are refreshed here because the fast path below leaves without redrawing the
		// question screen.
		TextView tvInfo = (TextView) findViewById(R.id.tvQuizCount);
		tvInfo.setText(String.valueOf(answeredCount) + "/" + String.valueOf(total_count));

		tvInfo = (TextView) findViewById(R.id.tvCorrect);
		tvInfo.setText(String.valueOf(correctCount));

		tvInfo = (TextView) findViewById(R.id.tvAcross);
		tvInfo.setText(String.valueOf(wrongCount));

		tvInfo = (TextView) findViewById(R.id.tvScore);
		tvInfo.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

		// Fast path for a wrong or timed-out non-spelling answer while questions remain, except a
		// whole-test time-up: a toast, then proceed after wrongDelay with no dialog. The give-up
		// button gets no toast. Correct answers with questions left already returned above, so the
		// dialog serves only spelling answers and the end of the test.
		if ((answeredCount < total_count)
				&& ((!timeUp)
				|| (timeLimitStyle != 0))
				&& (quizKind != QuizKind.eSpell)) {
			Toast toast = null;
			if (timeUp) {
				toast = Toast.makeText(getApplicationContext(),
						R.string.test_answer_time_up, Toast.LENGTH_SHORT);
				toast.show();
			} else if (manual){
				toast = Toast.makeText(getApplicationContext(),
						R.string.test_incorrect, Toast.LENGTH_SHORT);
				toast.show();
			}
			proceed(wrongDelay);
			return;
		} else {
			dialogBuilder = new AlertDialog.Builder(this);
			String btnLeft;
			// Mid-test dialog, reached only by a spelling answer with questions left; its icon
			// tells a typed answer from a give-up or time-up.
			if ((answeredCount < total_count)
					&& ((!timeUp)
					|| (timeLimitStyle != 0))) {
				if ((quizKind != QuizKind.eSpell) && (handcraftMode)) {
					btnLeft = "Close";
				} else {
					btnLeft = "Next";
				}
				if (manual) {
					dialogBuilder.setIcon(R.drawable.sm5);
				} else {
					dialogBuilder.setIcon(R.drawable.crow);
				}
			} else {
				// End of test: the last wrong answer's correction goes before the totals, then
				// bonus points, score and the wrong-answer list, and the session is saved with
				// addRecord.
				if (strMessage != null) {
					summary = strMessage + "\n" + summary;
				}
				strMessage = summary;
				if (subScore != 0) {
					strMessage += ",";
					strMessage += getString(R.string.subscore);
					strMessage += String.valueOf(subScore);
				}
				strMessage += scoreMessage;
				if (!StudySession.getInstance().isItemsEmpty()) {
					strMessage += "\n\n" + getString(R.string.incorrect_sum) + ":\n";
					strMessage += StudySession.getInstance().exportItems(true);
				}

				// Duration in milliseconds since the session start set in onCreate.
				long long_stamp = System.currentTimeMillis() - StudySession.getInstance().getStartTime();
				DictionaryManager.getInstance().addRecord(
						getIntent().getStringExtra("TestKind"), //String kind
						getIntent().getStringExtra("Book"), //String book
						StudySession.getInstance().getStartTime(),//long stamp
						(int)long_stamp, //int duration
						total_count,// int quesCount
						correctCount,// int correctCount 
						wrongCount, // int wrongCount
						(correctCount+subScore), // int caugth
						StudySession.getInstance().exportItems(false));
				btnLeft = "Finish";
				// The icon ranks the result; checks run in this order, so a test with no wrong
				// answers gets the top icon even with no correct ones. Example: 18 correct and 3
				// wrong pass 18 > 15 and get sm8.
				if (timeUp) {
					dialogBuilder.setIcon(R.drawable.sm5);
				} else if (wrongCount == 0) {
					dialogBuilder.setIcon(R.drawable.sm9);
				} else if (correctCount > (5*wrongCount)) {
					dialogBuilder.setIcon(R.drawable.sm8);
				} else if (correctCount > (3*wrongCount)) {
					dialogBuilder.setIcon(R.drawable.sm7);
				} else if (correctCount > wrongCount) {
					dialogBuilder.setIcon(R.drawable.sm6);
				} else if (correctCount == 0) {
					dialogBuilder.setIcon(R.drawable.sm3);
				} else {
					dialogBuilder.setIcon(R.drawable.sm5);
				}
			}
			dialogBuilder.setTitle(strTitle);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setMessage(strMessage);
			// After the dialog, a finished test (count reached or whole-test time-up) clears the
			// wrong-answer items; exam mode closes the screen, while manual mode relabels Next as
			// quit before proceed(0). Otherwise proceed(0) moves straight on.
			dialogBuilder.setNeutralButton(btnLeft, 
					(dialog, id) -> {
						dialog.cancel();
						if ((answeredCount >= AppUtils.testCount)
								|| (answeredCount >= words.size())
								|| (timeUp && (timeLimitStyle == 0))) {
							StudySession.getInstance().clearItems();
							
							if (!handcraftMode) {
								finish(); // exit
								return;
							}
							Button btnNextQuiz = (Button) findViewById(R.id.btnNextQuiz);
							btnNextQuiz.setText(R.string.quit);
						}
						proceed(0);
					}
					);
			// The dialog appears after the same delay a toast would have, correctDelay or
			// wrongDelay in seconds; exceptions from show are ignored.
			final Handler handler = new Handler();
			handler.postDelayed(() -> {
						try {
							dialogBuilder.show();
						} catch (Exception e) {
						}
					}, (correct? correctDelay:wrongDelay) * 1000);
			return;
		}
	}

	/**
	 * Builds eFillChar options from the group table: groups are shuffled, the first fragment found
	 * in sWord while scanning them becomes the answer, and the rest of its group, shuffled, become
	 * the wrong options. Returns null if no fragment occurs. Every group has at least five
	 * fragments, so inserting the answer at answerPosition (0..4) always fits. Example: "reading"
	 * matching "ea" gives blankedQuestion "r__ding".
	 */
	private List<Map<String, String>> makeBlank(String sWord) {
		String sub[] = {"ee,ea,ai,i,e",
				"aw,au,ar,ou,or",
				"au,ou,u,o,e,a",
				"aw,ew,au,oa,ow,a,o",
				"ou,oo,au,ow,a,u,o",
				"ei,oi,o,a,i",
				"ear,or,ur,ir,ar,al,u",
				"de,di,dr,du,ti",
				"co,go,cl,gl,cr,gr,ck,g",
				"f,v,b,p,w,u",
				"th,se,ce,ss,s",
				"sh,ch,th,gh,ge",
				"m,n,h,l,v,w",
				"li,ri,le,re,wl",
				"wa,va,ua,we,ve,ue,wi,vi,ui,wo,vo,uo",
				"ique,ese,eer,ee,est",
				"ial,ual,ian,sion,tion,ient,cious,tious",
				"ic,ible,ity,ify,logy",
				"eous,ious,uous,ate,ize,ary",
				"irr,im,un,um,re,ne,in"
		};
		List<String> subList = new ArrayList<String>(sub.length);
		for (String p : sub) {
			// Inserting each group at a random index 0..size shuffles the list as it is built;
			// subArray below is shuffled the same way.
			subList.add( (int)(Math.random() * 100) % (subList.size() + 1) , p);
		}
		boolean loop = true;
		String replace = null;
		List<String> subArray = null;
		for (String p : subList) {
			subArray = new ArrayList<String>();
			for (String s : p.split(",")) {
				if (s != null) {
					// Only the first match is taken; loop is then false, so later fragments of the
					// same group go into subArray even if they also occur in the word.
					if (loop && sWord.contains(s)) {
						loop = false;
						replace = s;
					} else {
						subArray.add((int)(Math.random() * 100) % (subArray.size() + 1), s);
					}
				}
			}
			if (!loop) {
				break;
			}
		}
		if (loop) {
			return null;
		}
		subArray.add(answerPosition, replace);
		// Blanks the first occurrence of the fragment.
		int i = sWord.indexOf(replace);
		if (i == -1){
			return null;
		}
		blankedQuestion = sWord.substring(0, i) + "__";
		i += replace.length();
		if (i < sWord.length()) {
			blankedQuestion += sWord.substring(i);
		}
		
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (String p : subArray) {
			Map<String, String> next = new HashMap<String, String>();
			next.put("ItemName", p);
			result.add(next);
		}

		return result;
	}

	/**
	 * Shows milliseconds as mm:ss, or only seconds for a per-question limit under a minute;
	 * example 75000 gives "01:15" and 9000 under style 1 gives "09". It posts to the UI thread so
	 * any thread may call it.
	 */
	private void showElapsed(long millis) {
		runOnUiThread(() -> {
					try {
						Chronometer tvClock = (Chronometer) findViewById(R.id.crChronometer);
						int nSeconds = (int) (millis / 1000);
						int nMinutes = nSeconds / 60;
						nSeconds = nSeconds % 60;
						String strCurrentTime = (timeLimitStyle == 1 && nMinutes == 0)?
								// 限制時間制且不足一分鐘時，只顯示秒數
								String.format(Locale.getDefault(), "%02d", nSeconds) :
								String.format(Locale.getDefault(), "%02d:%02d", nMinutes, nSeconds);
						tvClock.setText(strCurrentTime);
					} catch (Exception e) {
					}
				});
	}

	/**
	 * Handles MenuPopup item ids: 0 opens settings, 1 toggles reading the word aloud, 2 toggles
	 * sound effects, 3 sets the answer delays, 4 chooses question kinds, 5 switches manual and
	 * exam mode. Toggles are saved to preferences at once; unknown ids return false.
	 */
	private boolean onMenuItem(int id) {
		int chk = 0;
		switch (id) {
			case 0: {
				Intent i = new Intent(this, SettingActivity.class);
				startActivity(i);
			}
			break;
			case 1: {
				readVocab = !readVocab;
				chk = readVocab ? R.string.on : R.string.off;
				// Display toast
				Toast.makeText(getApplication(), chk, Toast.LENGTH_SHORT).show();

				SharedPreferences.Editor editor = AppUtils
						.getPrefsEditor(this);
				editor.putBoolean("game_read_vocab", readVocab);
				editor.apply();
				break;
			}
			case 2: {
				soundEffect = !soundEffect;
				chk = soundEffect ? R.string.on : R.string.off;
				Toast.makeText(getApplication(), chk, Toast.LENGTH_SHORT)
						.show();

				SharedPreferences.Editor editor = AppUtils
						.getPrefsEditor(this);
				editor.putBoolean("game_sound_effect", soundEffect);
				editor.apply();
				break;
			}
			// The timer is paused while the delay dialogs are open and restarted after a pick or a
			// cancel. Delays range 0..10 seconds; item 0 sets the correct-answer delay and any
			// other item the wrong-answer one.
			case 3: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settestingdelay);
				builder.setIcon(R.drawable.stopwatch);
				builder.setItems(R.array.testingdelay_ary,
						(dialog, which) -> {
							dialog.dismiss();
							int def = which==0? correctDelay : wrongDelay;
							AppUtils.showRangePicker(this, 0, 10, def, "sec", value -> {
								SharedPreferences.Editor editor = AppUtils.getAppPrefs(this).edit();
								if (which==0) {
									correctDelay = value;
									editor.putInt("test_nCorrectDelay", correctDelay);
								} else {
									wrongDelay = value;
									editor.putInt("test_nWrongDelay", wrongDelay);
								}
								editor.apply();
								startTimer();
							}).setOnCancelListener(d -> startTimer());
						});
				builder.setOnCancelListener(dialog -> startTimer());
				builder.show();
				stopTimer();
				break;
			}
			case 4: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.testingKind);
				final CheckBox tcbCSE, tcbESH, tcbMix, tcbSimilar, tcbMeaning, tcbChar, tcbLisen, tcbSpell;
				ScrollView sv = new ScrollView(this);
				LinearLayout radiogroup = new LinearLayout(this);
				radiogroup.setOrientation(LinearLayout.VERTICAL);
				radiogroup.setBackgroundColor(0xFFCCCCCC);
				tcbCSE = new CheckBox(this);
				tcbCSE.setText(R.string.testingCSE);
				tcbCSE.setChecked(cseKind);
				applyMediumStyle(tcbCSE);
				radiogroup.addView(tcbCSE);
				tcbESH = new CheckBox(this);
				tcbESH.setText(R.string.testingESC);
				tcbESH.setChecked(eshKind);
				applyMediumStyle(tcbESH);
				radiogroup.addView(tcbESH);
				tcbChar = new CheckBox(this);
				tcbChar.setText(R.string.testingChar);
				tcbChar.setChecked(charKind);
				applyMediumStyle(tcbChar);
				radiogroup.addView(tcbChar);
				tcbMix = new CheckBox(this);
				tcbMix.setText(R.string.testingMix);
				tcbMix.setChecked(mixKind);
				applyMediumStyle(tcbMix);
				radiogroup.addView(tcbMix);
				tcbSimilar = new CheckBox(this);
				tcbSimilar.setText(R.string.testingSimilar);
				tcbSimilar.setChecked(similarKind);
				applyMediumStyle(tcbSimilar);
				radiogroup.addView(tcbSimilar);
				tcbMeaning = new CheckBox(this);
				tcbMeaning.setText(R.string.testingMeaning);
				tcbMeaning.setChecked(meaningKind);
				applyMediumStyle(tcbMeaning);
				radiogroup.addView(tcbMeaning);
				tcbLisen = new CheckBox(this);
				tcbLisen.setText(R.string.testingLisen);
				tcbLisen.setChecked(listenKind);
				applyMediumStyle(tcbLisen);
				radiogroup.addView(tcbLisen);
				tcbSpell = new CheckBox(this);
				tcbSpell.setText(R.string.testingSpell);
				tcbSpell.setChecked(spellKind);
				applyMediumStyle(tcbSpell);
				radiogroup.addView(tcbSpell);
				sv.addView(radiogroup);
				builder.setView(sv);
				// OK copies the checkboxes, forces at least one kind on, then saves all eight
				// flags; the new set applies from the next question drawn.
				builder.setPositiveButton(R.string.ok,
						(dialog, which) -> {
							dialog.dismiss();
							try {
								cseKind = tcbCSE.isChecked();
								eshKind = tcbESH.isChecked();
								mixKind = tcbMix.isChecked();
								similarKind = tcbSimilar.isChecked();
								meaningKind = tcbMeaning.isChecked();
								charKind = tcbChar.isChecked();
								listenKind = tcbLisen.isChecked();
								spellKind = tcbSpell.isChecked();
								ensureAKindChecked();

								SharedPreferences.Editor editor = AppUtils
										.getPrefsEditor(this);
								editor.putBoolean("m_bTestKindCSE", cseKind);
								editor.putBoolean("m_bTestKindESC", eshKind);
								editor.putBoolean("m_bTestKindMix", mixKind);
								editor.putBoolean("m_bTestKindSimilar", similarKind);
								editor.putBoolean("m_bTestKindMeaning", meaningKind);
								editor.putBoolean("m_bTestKindChar", charKind);
								editor.putBoolean("m_bTestKindLisen", listenKind);
								editor.putBoolean("m_bTestKindSpell", spellKind);
								editor.apply();
							} catch (Exception e) {
							}
						});
				builder.setNegativeButton(R.string.cancel,
						(dialog, which) -> dialog.cancel());
				builder.show();
				break;
			}
			// The timer is stopped before the mode flips and started after, because stopTimer and
			// startTimer choose the countdown or the ticker from handcraftMode.
			case 5:
				stopTimer();
				handcraftMode = !handcraftMode;
				Toast.makeText(getApplication(), 
						handcraftMode? R.string.testingManualMode:R.string.testingExamMode, 
						Toast.LENGTH_SHORT).show();
				startTimer();
				
				SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
				editor.putBoolean("m_bHandcraftMode", handcraftMode);
				editor.apply();
				break;
			default:
				return false;
		}
		return true;
	}

	// 找不到合適選項時回傳 null
	private Map<String, String> pickDistractor(String strKeyword) {
		// Draws a real entry as a wrong option; strKeyword is the first comma part of the asked
		// entry's info. Up to 4 tries pick from the quiz's own words, then tries from the whole
		// dictionary repeat until a fitting entry is drawn. Inside a try unique marks a conflict:
		// empty info, info starting with the keyword, an entry already among the options built so
		// far, or info starting with an option's first meaning part.
		Map<String, String> newEntry = null;
		String strWord = strKeyword;
		boolean unique = false;
		if (words != null && words.size() > 0) {
			int tries = 4;
			newEntry = null;
			unique = false;
			while (!unique && tries-- > 0) {
				newEntry = DictionaryManager.getInstance().getEntry(
						words.get(
								(int) (Math.random() * 50000) % words.size()));
				String strInfo = StudySession.getInstance().getItemInfo(newEntry);
				strInfo = AppUtils.stripFooterTag(strInfo);

				unique = (strInfo == null) ||
						(strInfo.length() == 0) ||
						strInfo.startsWith(strWord);
				if (!unique) {
					for (Map<String, String> optEntry : mEntryList) {
						if (newEntry == optEntry) {
							unique = true;
							break;
						}
						String strOpt = StudySession.getInstance().getItemInfo(optEntry);
						strOpt = AppUtils.stripFooterTag(strOpt);
						int nCPos = strOpt.indexOf(',');
						if (nCPos != -1) {
							strOpt = strOpt.substring(0, nCPos);
						}
						unique = strInfo.startsWith(strOpt);
						if (unique) {
							break;
						}
					}
				}
				// Turns the conflict flag into acceptance: a draw is kept only with no conflict
				// and when it isn't the asked entry.
				unique = (unique || (newEntry == currentItem))? false : true;
				if (unique) {
					break;
				}
			}
		}
		if (unique) {
			return newEntry;
		}
		//
		// 此時唯一性尚未確定
		//
		List<Map.Entry<String, Map<String, String>>> whole_entries =
				DictionaryManager.getInstance().getEntryList();
		// A null or empty dictionary list gives null.
		if (whole_entries == null) {
			return null;
		}
		if (whole_entries.size() != 0) {
			unique = false;
			while (!unique) {
				Map.Entry<String, Map<String, String>> item =
						whole_entries.get(
								(int) (Math.random() * 500000) %
								whole_entries.size());
				newEntry = item.getValue();
				String strInfo = StudySession.getInstance().getItemInfo(newEntry);
				strInfo = AppUtils.stripFooterTag(strInfo);

				unique = (strInfo == null) ||
						(strInfo.length() == 0) ||
						strInfo.startsWith(strWord);
				if (!unique) {
					for (Map<String, String> optEntry : mEntryList) {
						if (newEntry == optEntry) {
							unique = true;
							break;
						}
						String strOpt = StudySession.getInstance().getItemInfo(optEntry);
						strOpt = AppUtils.stripFooterTag(strOpt);
						int nCPos = strOpt.indexOf(',');
						if (nCPos != -1) {
							strOpt = strOpt.substring(0, nCPos);
						}
						unique = strInfo.startsWith(strOpt);
						if (unique) {
							break;
						}
					}
				}
				unique = (unique || (newEntry == currentItem))? false : true;
			}
		} else {
			newEntry = null;
		}
		return newEntry;
	}

	/**
	 * Landscape lays the title and answer bars out in rows and hides horizontal_hide; portrait
	 * stacks them and shows it. Both hide the answer frame and stretch the top frame to fill the
	 * screen.
	 */
	private void applyOrientation(int mCurrentOrientation) {
		LinearLayout.LayoutParams mScreenParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if (Configuration.ORIENTATION_LANDSCAPE == mCurrentOrientation) {
			LinearLayout titleCtrl = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			titleCtrl.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);

			LinearLayout answerBtns = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			answerBtns.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout quizpage = (LinearLayout) findViewById(R.id.tqab_top_frame);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);
			quizpage.setLayoutParams(mScreenParams);
		} else if (Configuration.ORIENTATION_PORTRAIT == mCurrentOrientation) {
			LinearLayout titleCtrl = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			titleCtrl.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);

			LinearLayout answerBtns = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			answerBtns.setOrientation(LinearLayout.VERTICAL);

			LinearLayout quizpage = (LinearLayout) findViewById(R.id.tqab_top_frame);
			quizpage.setLayoutParams(mScreenParams);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);
		}
	}

	/**
	 * Reveals option row which after answering: word, optional phonetic line and info. An entry
	 * whose info comes back null gets a dark disabled mark instead; indexes beyond the five rows
	 * are ignored.
	 */
	private void showOption(int which) {
		if (which >= selTextIds.length) {
			return;
		}
		TextView tv = (TextView) findViewById(selTextIds[which]);
		if (tv != null) {
			Map<String, String> entry = mEntryList.get(which);
			String info = StudySession.getInstance().getItemInfo(entry);
			info = AppUtils.stripFooterTag(info);
			if (info == null) {
				ImageView iv = (ImageView) findViewById(selImageIds[which]);
				iv.setBackgroundResource(R.drawable.check_bg_dk);
				iv.setEnabled(false);
				return;
			}
			String engInfo = AppUtils.stripHtmlTags(entry.get("ItemName"));
			String wordLine = engInfo;

			// A looked-up phonetic is cached in the entry under Ph, with "" for a miss so the
			// lookup isn't repeated; a value is used only when longer than one character and
			// holding ';'.
			int phonetics = showPhonetic % 2;
			String phonetic = null;
			int phoneticStart = -1;
			int phoneticEnd = -1;
			if (phonetics > 0) {
				if (entry.containsKey("Ph")) {
					phonetic = entry.get("Ph");
				} else {
					phonetic = PhoneticLookup.find(this, engInfo);
					entry.put("Ph", (phonetic != null)? phonetic : "");
				}
				if (phonetic != null && phonetic.length() > 1) {
					int nFrom = phonetic.indexOf(';');
					if (nFrom != -1) {
						phoneticStart = engInfo.length() + 1; // +1是因為強制換行
						wordLine = engInfo + "\n" + 
								"/" +
								" ";
						if (showPhonetic < 20) {
							wordLine = wordLine + phonetic.substring(0, nFrom);
						} else {
							wordLine = wordLine + phonetic.substring(nFrom + 1);
						}
						wordLine = wordLine +
								" " +
								"/";
						// For word "cat" and phonetic part "xyz", wordLine is "cat\n/ xyz /", so
						// the span runs from 4 to 11 and covers the slashes and the phonetic.
						phoneticEnd = wordLine.length();
					}
				}
			}
			String strContent = wordLine + " " + info;

			// The phonetic font span applies only when a span object exists and the range is
			// non-empty; otherwise the text is set plain.
			if (((phoneticHolder != null) || (phoneticHolderNew != null))
					&& (phoneticStart > 0) && (phoneticStart < phoneticEnd)) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(strContent);
				if (phoneticHolder != null) {
					ssb.setSpan(phoneticHolder,
							phoneticStart, phoneticEnd,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} else if (phoneticHolderNew != null) {
					ssb.setSpan(phoneticHolderNew,
							phoneticStart, phoneticEnd,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				tv.setText(ssb);
			} else {
				tv.setText(strContent);
			}

			View btn = findViewById(contentBtnIds[which]);
			// Manual mode extras: the content button opens EntryActionMenu for this row (notebook
			// icon when a word file exists, user icon when StudySession uses user info and the
			// entry has UsI), the mark becomes a speak button and the row's speak button is shown.
			// The row index travels in the view tag.
			if (handcraftMode && (btn != null)) {
				btn.setVisibility(View.VISIBLE);
				if (wordBookHelper == null) {
					wordBookHelper = new EntryActionMenu(this);
				}
				btn.setBackgroundResource(
						wordBookHelper.hasWordFile(engInfo)?
								R.drawable.note_book :
								R.drawable.arrow_right);
				int rid = 0;
				if (StudySession.getInstance().isUseUserInfo()) {
					if (entry.containsKey("UsI")) {
						rid = R.drawable.user_upright;
					}
				}
				((ImageView)btn).setImageResource(rid);
				btn.setTag(which);
				btn.setOnClickListener(btnPointed -> {
							int i = (int) btnPointed.getTag();
							if (wordBookHelper != null) {
								if (i < mEntryList.size()) {
									wordBookHelper.showMenu(btnPointed,
											mEntryList.get(i), true);
								}
							}
						});
				ImageView iv = (ImageView) findViewById(selImageIds[which]);
				iv.setBackgroundResource(R.drawable.check_bg_spk);
				iv.setEnabled(true);
		
				btn = (View) findViewById(speakBtnIds[which]);
				btn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Paints the test container with a vertical gradient from white to a random pale colour. r
	 * starts in 190..255, g in 240..255 and b in 190..205; random swaps then trade values between
	 * r and the other two, and Color.rgb takes them as (b, r, g). Every component stays at 190 or
	 * above; errors are ignored.
	 */
	@SuppressLint("NewApi")
	private void randomizeBackground() {
		try {
			// 隨機產生淺色漸層背景
			int r = (int)(Math.random() * 1024) % 66 + 190;
			int g = (int)(Math.random() * 1024) % 16 + 240;
			int b = (int)(Math.random() * 1024) % 16 + 190;
			if (Math.random() > 0.5) {
				int tmp = g;
				g = r;
				r = tmp;
			}
			if (!(Math.random() > 0.5)) {
				int tmp = b;
				b = r;
				r = tmp;
			}
			if (!(Math.random() > 0.5)) {
				int tmp = g;
				g = r;
				r = tmp;
			}
			View v = findViewById(R.id.testcontainer);
			int[] grade = {Color.WHITE, Color.rgb(b, r, g)};
			GradientDrawable gradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, grade);
	       gradientDrawable.setCornerRadius(0F);
	       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				v.setBackground(gradientDrawable);
	       } else {
				v.setBackgroundDrawable(gradientDrawable);
	       }
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the current entry as a question. For reverse kinds (eESC, eLisen, eMeaning) the
	 * question shows the word and currentWord becomes the info text to pick; otherwise the info is
	 * shown and the word is picked. Spelling shows the word length and, with textHint, a first and
	 * last letter clue, e.g. "apple" becomes "a___e"; eFillChar prefixes the blanked word.
	 */
	private void showQuestion() {
		if (currentItem == null) {
			return;
		}
		currentItemName = currentItem.get("ItemName");
		currentWord = AppUtils.stripHtmlTags(currentItemName);
		currentSpeakWord = currentWord;
		String info = StudySession.getInstance().getItemInfo(currentItem);
		if (textHint) {
			info = DictionaryManager.getInstance().htmlTagsToFont(info);
		} else {
			info = AppUtils.stripFooterTag(info);
		}

		boolean reverse_mode = (quizKind == QuizKind.eESC)
				|| (quizKind == QuizKind.eLisen)
				|| (quizKind == QuizKind.eMeaning);

		if (reverse_mode) {
			String temp = currentWord;
			currentWord = info;
			info = temp;
		}
		if (quizKind == QuizKind.eSpell) {
			ImageView iv = (ImageView) findViewById(R.id.ivWordLength);
			iv.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.tvWordLength);
			tv.setVisibility(View.VISIBLE);
			tv.setText(String.valueOf(currentWord.length()));
		} else {
			ImageView iv = (ImageView) findViewById(R.id.ivWordLength);
			iv.setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.tvWordLength);
			tv.setVisibility(View.GONE);
		}
		final TextView tvQuiz = (TextView) findViewById(R.id.tvQuiz);
		if ((textHint) && (quizKind == QuizKind.eSpell)
				&& (currentWord.length() > 2)) {
			char c = currentWord.charAt(0);
			info = "\"" + c + "___" 
					+ currentWord.charAt(currentWord.length()-1)
					+ "\", " + info;
		} else if ((quizKind == QuizKind.eFillChar)) {
			info = "\"" + blankedQuestion + "\", " + info;
		}
		tvQuiz.setText(toHtml(info));
		tvQuiz.setMovementMethod(new ScrollingMovementMethod());

		final ImageView ivSpeech = (ImageView) findViewById(R.id.ivSpeech);
		// The speak button appears for listening or with soundHint; listening hides the question
		// text unless textHint is on and speaks the word after 600 ms.
		if ((quizKind == QuizKind.eLisen) || (soundHint)) {
			ivSpeech.setOnClickListener(
					view -> SpeechHelper.speakText(currentSpeakWord, true));
			ivSpeech.setVisibility(View.VISIBLE);

			if ((!textHint) && (quizKind == QuizKind.eLisen)) {
				tvQuiz.setVisibility(View.GONE);
			} else {
				tvQuiz.setVisibility(View.VISIBLE);
			}

			if (quizKind == QuizKind.eLisen) {
				final Handler handler = new Handler();
				handler.postDelayed(() -> {
							SpeechHelper.speakText(currentSpeakWord, true);
						}, 600);
			}
		} else {
			ivSpeech.setVisibility(View.GONE);
			tvQuiz.setVisibility(View.VISIBLE);
		}

		// Called again after an answer when the hint choice changes; the answered rows and
		// counters are then left as they are.
		if (answerLocked) {
			return;
		}

		if ((quizKind != QuizKind.eSpell)) {
			findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
			findViewById(R.id.llQuizSelGroup).setVisibility(View.VISIBLE);
			for (int i = 0; i < selImageIds.length; ++i) {
				ImageView iv = (ImageView) findViewById(selImageIds[i]);
				if (iv != null) {
					iv.setBackgroundResource(R.drawable.check_bg_gr);
					iv.setImageResource(R.drawable.check_fg_emt);
					iv.setEnabled(true);
				}
			}
			for (int i : contentBtnIds) {
				View tv = (View) findViewById(i);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Option rows get word or info text by reverse_mode, capped at 3 lines until answer
			// reveals more.
			for (int i = 0; i < selTextIds.length; ++i) {
				TextView tv = (TextView) findViewById(selTextIds[i]);
				tv.setTextSize(fontSize + 2);
				tv.setMaxLines(3);
				tv.setText(
					toHtml(
						getItemText(mEntryList.get(i), reverse_mode)));
			}
			// Row speak buttons need soundHint and an entry with ItemInfo, so the ItemName-only
			// maps from makeDistractor and makeBlank never get one.
			for (int i = 0; i < speakBtnIds.length; ++i) {
				View btn = (View) findViewById(speakBtnIds[i]);
				if (btn != null) {
					if (!soundHint) {
						btn.setVisibility(View.GONE);
					} else if (mEntryList.get(i).containsKey("ItemInfo")) {
						btn.setVisibility(View.VISIBLE);
					} else {
						btn.setVisibility(View.GONE);
					}
				}
			}
		} else {
			findViewById(R.id.tqab_input_frame).setVisibility(View.VISIBLE);
			findViewById(R.id.llQuizSelGroup).setVisibility(View.GONE);
			spellInput.setText("");
			spellInput.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(
					0,       
					InputMethodManager.HIDE_NOT_ALWAYS);

			findViewById(R.id.ivEraser).setVisibility(View.VISIBLE);
			if (spellInput != null) {
				// Input hint by length: above 4 letters the first and last with "___" ("apple"
				// gives "a___e"), 3 or 4 letters the first plus "__", shorter only "__".
				if (currentWord.length() > 4) {
					spellInput.setHint(currentWord.charAt(0)
							+ "___"
							+ currentWord.charAt(currentWord.length() - 1));
				} else if (currentWord.length() > 2) {
					spellInput.setHint(currentWord.charAt(0) + "__");
				} else {
					spellInput.setHint("__");
				}
			}
		}
		int total_count = AppUtils.testCount < words.size()?
				AppUtils.testCount:words.size();
		TextView tvInfo = (TextView) findViewById(R.id.tvQuizCount);
		tvInfo.setText(String.valueOf(answeredCount) + "/" + String.valueOf(total_count));

		tvInfo = (TextView) findViewById(R.id.tvCorrect);
		tvInfo.setText(String.valueOf(correctCount));

		tvInfo = (TextView) findViewById(R.id.tvAcross);
		tvInfo.setText(String.valueOf(wrongCount));

		tvInfo = (TextView) findViewById(R.id.tvScore);
		tvInfo.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

		// Next stays hidden until proceed shows it in manual mode; the give-up button shows
		// meanwhile.
		findViewById(R.id.btnNextQuiz).setVisibility(View.GONE);
		findViewById(R.id.ivCrow).setVisibility(View.VISIBLE);
	}

	/**
	 * Wires every control once, from onCreate before the first question.
	 */
	private void setupViews() {
		randomizeBackground();
		ImageView iv = (ImageView) findViewById(R.id.ivMenu);
		if (iv != null) 
			iv.setOnClickListener(view -> showMenu(view));

		iv = (ImageView) findViewById(R.id.ivBack2Main);
		// Back stops the clock; with no wrong answers the screen closes at once, otherwise a
		// dialog lists them and offers quitting or saving the session record first. dlgQuit keeps
		// a second dialog from opening.
		iv.setOnClickListener(view -> {
			stopTimer();
			if (StudySession.getInstance().isItemsEmpty()) {
				StudySession.getInstance().clearPool();
				finish(); // exit
				return;
			}
			if ((dlgQuit != null) && dlgQuit.isShowing()) {
				return;
			}
			String message = getString(R.string.incorrect_sum) + ":\n";
			message += StudySession.getInstance().exportItems(true);

			dlgQuit = new AlertDialog.Builder(this)
					.setMessage(message)
					.setNeutralButton(R.string.quit, (dialog, which) -> {
								dialog.cancel();
								StudySession.getInstance().clearItems();
								StudySession.getInstance().clearPool();
								finish(); // exit
							})
					.setNegativeButton(R.string.record_the_page, (dialog, which) -> {
								dialog.dismiss();
								int total_count = AppUtils.testCount < words.size()?
										AppUtils.testCount:words.size();

								long long_stamp = System.currentTimeMillis() - StudySession.getInstance().getStartTime();
								DictionaryManager.getInstance().addRecord(
										getIntent().getStringExtra("TestKind"), //String kind
										getIntent().getStringExtra("Book"), //String book
										StudySession.getInstance().getStartTime(),//long stamp
										(int)long_stamp, //int duration
										total_count,// int quesCount
										correctCount,// int correctCount
										wrongCount,// int wrongCount
										(correctCount+subScore),// int caugth
										StudySession.getInstance().exportItems(false));
								StudySession.getInstance().clearItems();
								StudySession.getInstance().clearPool();
								finish();
							})
					.create();
			dlgQuit.show();
		});

		TextView tv = (TextView) findViewById(R.id.tvTestTitle);
		tv.setText(getIntent().getStringExtra("TestKind"));

		iv = (ImageView) findViewById(R.id.ivChronometer);
		// The clock icon toggles the time limit only in exam mode, stopping before the flip and
		// starting after, as mode switching does.
		iv.setOnClickListener(view -> {
					if (!handcraftMode) {
						stopTimer();
						timeLimit = !timeLimit;
						Toast.makeText(getApplication(),
								timeLimit ? R.string.testingTimeLimitOn
										: R.string.testingTimeLimitOff,
								Toast.LENGTH_SHORT).show();
						startTimer();

						SharedPreferences.Editor editor = AppUtils
								.getPrefsEditor(this);
						editor.putBoolean("m_bTimeLimit", timeLimit);
						editor.apply();
					}
				});

		iv = (ImageView) findViewById(R.id.ivHint);
		iv.setImageResource((soundHint | textHint)? R.drawable.lighter_on : R.drawable.lighter_off);
		iv.setOnClickListener(v -> {
					// Hint choices: 0 none, 1 sound, 2 text, 3 both; picking one redraws the
					// question and restarts the timer, which is paused while the chooser is open.
					ChoiceDialog menu = new ChoiceDialog(this, 0);
					menu.addItem(0, R.string.testingHintOff);
					menu.addItem(1, R.string.testingHintSound);
					menu.addItem(2, R.string.testingHintText);
					menu.addItem(3, R.string.testingHintBoth);
					menu.setOnItemClickListener((popup, which) -> {
						soundHint = (which == 1) || (which == 3);
						textHint = (which == 2) || (which == 3);
						showQuestion();
						ImageView i = (ImageView) findViewById(R.id.ivHint);
						i.setImageResource((soundHint | textHint)? R.drawable.lighter_on : R.drawable.lighter_off);
						startTimer();
					});
					menu.show(v);
					stopTimer();
				});

		iv = (ImageView) findViewById(R.id.ivCrow);
		// Give-up: an index that can't match answerPosition, with manual false.
		iv.setOnClickListener(view -> answer(answerPosition + 1, false));

		Button btnNext = (Button) findViewById(R.id.btnNextQuiz);
		// Next button: draws the next question, or closes the screen when the test is over.
		btnNext.setOnClickListener(view -> {
					if (nextQuestion()) {
						showQuestion();
					} else {
						finish();
					}
				});

		TextView tvQuiz = (TextView) findViewById(R.id.tvQuiz);
		tvQuiz.setTextSize(fontSize + 2);

		LinearLayout llBtn1 = (LinearLayout) findViewById(R.id.llSelBtnLine1);
		llBtn1.setOnClickListener(view -> answer(0, true));

		LinearLayout llBtn2 = (LinearLayout) findViewById(R.id.llSelBtnLine2);
		llBtn2.setOnClickListener(view -> answer(1, true));

		LinearLayout llBtn3 = (LinearLayout) findViewById(R.id.llSelBtnLine3);
		llBtn3.setOnClickListener(view -> answer(2, true));

		LinearLayout llBtn4 = (LinearLayout) findViewById(R.id.llSelBtnLine4);
		llBtn4.setOnClickListener(view -> answer(3, true));

		LinearLayout llBtn5 = (LinearLayout) findViewById(R.id.llSelBtnLine5);
		llBtn5.setOnClickListener(view -> answer(4, true));
		
		// Row speak buttons read the row's word; the row index is the view tag.
		View.OnClickListener listenerOptHint = view -> {
			int i = (int) view.getTag();
			SpeechHelper.speakText(
					AppUtils.stripHtmlTags(
							mEntryList.get(i).get("ItemName")),
					false);
		};

		for (int i = 0; i < selImageIds.length; ++i) {
			ImageView ivBtn = (ImageView) findViewById(selImageIds[i]);
			if (ivBtn != null) {
				ivBtn.setTag(i);
				// Before answering the mark selects its row; afterwards it reads the row's word.
				ivBtn.setOnClickListener(view -> {
							int index = (int) view.getTag();
							if (answerLocked) {
								// 已作答時，點選改為朗讀該選項
								SpeechHelper.speakText(
										AppUtils.stripHtmlTags(
												mEntryList.get(index).get("ItemName")),
										false);
							} else {
								answer(index, true);
							}
						});
			}
		}

		for (int i = 0; i < speakBtnIds.length; ++i) {
			ImageView ivBtn = (ImageView) findViewById(speakBtnIds[i]);
			if (ivBtn != null) {
				ivBtn.setTag(i);
				ivBtn.setOnClickListener(listenerOptHint);
			}
		}

		spellInput = (EditText) findViewById(R.id.etSpellWord);
		spellInput.setSingleLine(true);
		spellInput.setInputType(InputType.TYPE_CLASS_TEXT);
		spellInput.setTextSize(fontSize + 2);
		// Enter submits the trimmed text, compared without case against currentWord; an empty box
		// is ignored, and the key is consumed either way.
		spellInput.setOnKeyListener((keyView, keyCode, keyEvent) -> {
					if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(spellInput.getWindowToken(), 0);
						String answer = spellInput.getText().toString().trim();
						if (answer.length() != 0) {
							answer(answer.equalsIgnoreCase(currentWord)?
									answerPosition : answerPosition + 1, true);
						}
						return true;
					}
					return false;
				});

		iv = (ImageView) findViewById(R.id.ivEraser);
		iv.setOnClickListener(view -> {
					spellInput.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(spellInput, 0);
				});
		
		ScrollView lastQuestionFrame = (ScrollView) findViewById(R.id.ScrollFrame);
		// Swipe to the next question, only in manual mode and only while Next is visible.
		lastQuestionFrame.setOnTouchListener(new View.OnTouchListener() {
			private float startX = 0;
			private float startY = 0;

			@Override
			public boolean onTouch(View obj, MotionEvent event) {
				
				float curX, curY;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getRawX();
					startY = event.getRawY();
					return false;
				case MotionEvent.ACTION_UP:
					if (handcraftMode) { // 只有手控模式才支援輕推換下一題
						curX = event.getRawX();
						curY = event.getRawY();
						// A right swipe must travel more than a fifth of maxImageWidth across and
						// drift less than a twentieth of it vertically; with 1000 that is over 200
						// px right and under 50 px up or down. When it doesn't fire, ACTION_UP
						// falls through to default and returns false.
						if ((Math.abs(curX - startX) > AppUtils.maxImageWidth / 5)
								&& (startX < curX)
								&& (Math.abs(curY - startY) < AppUtils.maxImageWidth / 20)) {
							int i = R.id.btnNextQuiz;
							Button btnNextQuiz = (Button) findViewById(i);
							if (btnNextQuiz != null) {
								if (btnNextQuiz.getVisibility() == View.VISIBLE) {
									int sdk = Build.VERSION.SDK_INT;
									if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
										if (btnNextQuiz.callOnClick()) {
											return true;
										}
									} else {
										if (btnNextQuiz.performClick()) {
											return true;
										}
									}
								}
							}
						}
					}
				default:
					break;
				}
				return false;
			}
		});

		// Initial clock: elapsed time without a countdown, otherwise the remaining time held in
		// StudySession's stamp.
		if ((!timeLimit) || (handcraftMode)) {
			refreshElapsed();
		} else {
			showElapsed(StudySession.getInstance().getStamp());
		}
	}

	/**
	 * Draws the next question and returns false when the test is over. It takes the next word,
	 * skipping ones whose first info part is empty, picks a kind, places the answer at a random
	 * row and fills mEntryList, then sets the countdown and unlocks answering.
	 */
	private boolean nextQuestion() {
		if (words == null || words.size() == 0) {
			return false;
		}
		int total_count = AppUtils.testCount < words.size()?
				AppUtils.testCount:words.size();
		String info = null;
		do {
			if (answeredCount >= total_count) {
				return false;
			}
			currentItem = DictionaryManager.getInstance().getEntry(
					words.get(answeredCount++));
			info = StudySession.getInstance().getItemInfo(currentItem);
			info = AppUtils.stripFooterTag(info);
			// info keeps only the text before the first comma; makeDistractor and pickDistractor
			// receive it as the keyword.
			int nCPos = info.indexOf(',');
			if (nCPos != -1) {
				info = info.substring(0, nCPos);
			}
		} while (info.length() == 0);
		// Random kind: nRand is 1..8 and the loop steps through enabled kinds in fixed order,
		// wrapping round, until it is used up; the last kind set wins. Example with only CSE and
		// spelling on and nRand 3: CSE, spelling, then CSE again. The loop needs at least one kind
		// enabled, which ensureAKindChecked keeps.
		int koCount = QuizKind.values().length;
		int nRand = (int)(Math.random() * 100) % koCount + 1;
		while (nRand != 0) {
			if (cseKind) {
				quizKind = QuizKind.eCSE;
				--nRand;
			}
			if ((nRand != 0) && eshKind) {
				quizKind = QuizKind.eESC;
				--nRand;
			}
			if ((nRand != 0) && mixKind) {
				quizKind = QuizKind.eMix;
				--nRand;
			}
			if ((nRand != 0) && similarKind) {
				quizKind = QuizKind.eSimilar;
				--nRand;
			}
			if ((nRand != 0) && meaningKind) {
				quizKind = QuizKind.eMeaning;
				--nRand;
			}
			if ((nRand != 0) && charKind) {
				quizKind = QuizKind.eFillChar;
				--nRand;
			}
			if ((nRand != 0) && listenKind) {
				quizKind = QuizKind.eLisen;
				--nRand;
			}
			if ((nRand != 0) && spellKind) {
				quizKind = QuizKind.eSpell;
				--nRand;
			}
		}
		answerPosition = (int)(Math.random() * 100) % 5;
		// 依據題型安排挑選四個錯誤項目 (如果是拼字測驗，則不需要)
		if (quizKind != QuizKind.eSpell) {
		    mEntryList = new ArrayList<>(5);
		    // eMix: four altered spellings, one per mode 0..3, each inserted at a random place,
		    // then laid around the answer row.
		    if (quizKind == QuizKind.eMix) {
		        List<Map<String, String>> distractors = new ArrayList<Map<String, String>>(4);
		        Map<String, String> distractor;
		        int nOption = 0;
		        for (int i = 0; i < 4; ++i) {
		            // 隨機將item插入distractor列
		            int p = (int)(Math.random() * 100) % (distractors.size()+1);
		            int m = i;
		            distractor = makeDistractor(info, m);
		            distractors.add(p, distractor);
		        }
		        for (int i = 0; i < 5; ++i) {
		        	Map<String, String> opt_item = null;
		            if (answerPosition != i) {
		                opt_item = distractors.get(nOption++);
		            } else {
		            	opt_item = currentItem;
		            }
		            mEntryList.add(opt_item);
		        }
		    } else if (quizKind == QuizKind.eSimilar) {
		        String strIdiom = AppUtils.stripHtmlTags(currentItem.get("ItemName"));
		        String strChinese = AppUtils.stripFooterTag(StudySession.getInstance().getItemInfo(currentItem));
		        List<String> mlist = StudySession.getInstance().suggestPrefix(strIdiom, strChinese);
		        // Fewer than four suggestions fall back to eCSE, which then gets random options
		        // below; eMeaning falls back to eESC the same way.
		        if ((mlist == null) || (mlist.size() < 4)) {
		            quizKind = QuizKind.eCSE;
		        } else {
			        int nOption = 0;
		            for (int i = 0; i < 5; ++i) {
		            	Map<String, String> opt_item = null;
		                if (answerPosition != i) {
		                    opt_item = DictionaryManager.getInstance().getEntry(mlist.get(nOption++));
		                } else {
		                	opt_item = currentItem;
		                }
		                mEntryList.add(opt_item);
		            }
		        }
		    } else if (quizKind == QuizKind.eMeaning) {
		        // 抓取類似英文單字作為選項
		        String strIdiom = AppUtils.stripHtmlTags(currentItem.get("ItemName"));
		        String strChinese = AppUtils.stripFooterTag(StudySession.getInstance().getItemInfo(currentItem));
		        List<String> mlist = StudySession.getInstance().suggestSpelling(strIdiom, strChinese);
		        if ((mlist == null) || (mlist.size() < 4)) {
		            quizKind = QuizKind.eESC;
		        } else {
			        int nOption = 0;
			        for (int i = 0; i < 5; ++i) {
		            	Map<String, String> opt_item = null;
		                if (answerPosition != i) {
		                    opt_item = DictionaryManager.getInstance().getEntry(mlist.get(nOption++));
		                } else {
		                	opt_item = currentItem;
		                }
		                mEntryList.add(opt_item);
		            }
		        }
		    } else if (quizKind == QuizKind.eFillChar) {
		        String fakeInfo = AppUtils.stripHtmlTags(currentItem.get("ItemName"));
		        List<Map<String, String>> subArray = makeBlank(fakeInfo);
		        // Four or fewer fragments fall back to eCSE; with more than five only the first
		        // five are kept, which include the answer since it sits at answerPosition.
		        if (subArray == null || subArray.size() <= 4) {
		            quizKind = QuizKind.eCSE;
		        } else {
		            for (int i = 0; i < 5; i++) {
		                mEntryList.add(subArray.get(i));
		            }
		        }
		    }
			// Random-entry kinds, fallbacks included: pickDistractor fills the other four rows one
			// by one, seeing the rows already added.
			if ((quizKind == QuizKind.eCSE)
					|| (quizKind == QuizKind.eESC)
					|| (quizKind == QuizKind.eLisen)) {
			    // 從單字本隨機選取錯誤項目
			    for (int i = 0; i < 5; ++i) {
			        Map<String, String> opt_item = null;
			        if (answerPosition != i) {
			            opt_item = pickDistractor(info);
			        } else {
			        	opt_item = currentItem;
			        }
			        mEntryList.add(opt_item);
			    }
			}
		}
		// Per-question limits in milliseconds, e.g. with eachTimeLimit 8: spelling 3000*8+1000 =
		// 25000, listening 17000, others 9000. The whole-test style keeps the remaining stamp
		// instead.
		if (timeLimit && !handcraftMode) {
			if (timeLimitStyle != 0) {
				if (quizKind == QuizKind.eSpell) {
					StudySession.getInstance().setStamp(
							3000 * eachTimeLimit + 1000);
				} else if (quizKind == QuizKind.eLisen) {
					StudySession.getInstance().setStamp(
							2000 * eachTimeLimit + 1000);
				} else {
					StudySession.getInstance().setStamp(
							1000 * (eachTimeLimit + 1));
				}
			}
		}
		// timeUp is cleared and the clock started before the lock opens last.
		timeUp = false;
		randomizeBackground();
		startTime = System.currentTimeMillis();
		startTimer();
		answerLocked = false;
		return true;
	}

	/**
	 * Exam mode with a limit restarts the countdown from the stamp; other modes start one ticker
	 * thread, and the null check keeps repeated calls from adding more.
	 */
	private void startTimer() {
		if (timeLimit && !handcraftMode) {
			restartCountDown();
		} else {
			if (tickerThread == null) {
				ClockTicker ticker = new ClockTicker();
				tickerThread = new Thread(ticker);
				tickerThread.start();
			}
		}
	}

	// 不能全都沒選: with no question kind checked, the first kind is asked.
	private void ensureAKindChecked() {
		if (!cseKind && !eshKind && !mixKind && !similarKind
				&& !meaningKind && !charKind && !listenKind && !spellKind) {
			cseKind = true;
		}
	}

	/**
	 * Replaces any running countdown with one starting from StudySession's stamp and ticking each
	 * second. onTick writes the remaining time back to the stamp, so a stop and a later start
	 * resume where it left off.
	 */
	private void restartCountDown() {
		if (countDownTimer != null) {
			try {
				countDownTimer.cancel();
			} catch (Exception e) {
			}
		}
		countDownTimer = new CountDownTimer(
				StudySession.getInstance().getStamp(), 1000) {

			public void onTick(long millisUntilFinished) {
				StudySession.getInstance().setStamp(millisUntilFinished);
				showElapsed(millisUntilFinished);
			}

			// Acts only while the static field is set; it marks time-up, shows zero and answers
			// with an index that can't match, manual false.
			public void onFinish() {
				if (countDownTimer != null) {
					countDownTimer = null;
					timeUp = true;
					StudySession.getInstance().setStamp(0L);
					showElapsed(0);
					answer(answerPosition + 1, false);
				}
			}

		}.start();
	}

	/**
	 * Stops whichever clock the current flags select; callers flipping timeLimit or handcraftMode
	 * call this before the flip.
	 */
	private void stopTimer() {
		if (timeLimit && !handcraftMode) {
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			countDownTimer = null;
		} else {
			if (tickerThread != null) {
				tickerThread.interrupt();
			}
			tickerThread = null;
		}
	}

	/**
	 * Item ids map to onMenuItem cases; item 5's label names the mode it would switch to. An open
	 * popup is left as it is.
	 */
	private boolean showMenu(View pinBtn) {
		if ((popMenu != null) && popMenu.isShowing()) {
			return true;
		}
		popMenu = new MenuPopup(this, 1);
		popMenu.setOnItemClickListener(
				(MenuPopup menu, int itemId) -> onMenuItem(itemId));
		popMenu.addItem(0, 5, 0,
				handcraftMode? R.string.testingExamMode:R.string.testingManualMode);
		popMenu.addItem(0, 2, 0, R.string.game_sound_switch);
		popMenu.addItem(0, 1, 0, getString(R.string.game_engvoice_switch));
		popMenu.addItem(0, 3, 0, R.string.settestingdelay);
		popMenu.addItem(0, 4, 0, R.string.testingKind);
		popMenu.addItem(0, 0, 0, R.string.setting);
		popMenu.show(pinBtn);
		popMenu.setPosition(4);
		return true;
	}

	private Thread tickerThread = null;
	/**
	 * Background loop refreshing the elapsed time each second until interrupted; Thread.sleep
	 * clears the interrupt flag when it throws, so the flag is set again to end the loop.
	 */
	class ClockTicker implements Runnable {
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					refreshElapsed();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch(Exception e) {
				}
			}
		}
	}

	/**
	 * Shows time since the session start; showElapsed posts to the UI thread as well.
	 */
	public void refreshElapsed() {
		runOnUiThread(() -> {
					long millis = System.currentTimeMillis() - StudySession
							.getInstance().getStartTime();
					showElapsed(millis);
				});
	}

	/**
	 * Moves to the next question after secs seconds, or at once for 0. Manual mode, except for
	 * spelling, only swaps the give-up button for Next. With word reading on each second lasts 1.2
	 * s, e.g. 3 gives 3600 ms. When no question is left the screen closes.
	 */
	public void proceed(int secs) {
		if ((quizKind != QuizKind.eSpell) && (handcraftMode)) {
			findViewById(R.id.btnNextQuiz).setVisibility(View.VISIBLE);
			findViewById(R.id.ivCrow).setVisibility(View.GONE);
			return;
		}
		if (secs > 0) {
			final Handler handler = new Handler();
			handler.postDelayed(() -> {
						try {
							if (nextQuestion()) {
								showQuestion();
							} else {
								finish();
							}
						} catch (Exception e) {
						}
					}, secs * (readVocab?1200 : 1000));
		} else {
			if (nextQuestion()) {
				showQuestion();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only portrait and landscape are handled; other values leave the layout as it is.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
		case Configuration.ORIENTATION_LANDSCAPE:
			applyOrientation(newConfig.orientation);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test_letter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
				
		// The dictionary is loaded before preferences and the word list are read.
		DictionaryManager.getInstance().initialize(this);

		SharedPreferences preferences = AppUtils.getAppPrefs(this);
		if (preferences != null) {
			fontSize = preferences.getInt("font_size", AppUtils.fontSize);//字型大小
	
			readVocab = preferences.getBoolean("game_read_vocab", true);
			soundEffect = preferences.getBoolean("game_sound_effect", true);
			
			showPhonetic = preferences.getInt("show_phonetic", 10);
			if ((showPhonetic % 2) > 0) {
				Typeface tf = Typeface.createFromAsset(getAssets(), "phonetic/phonetic.ttf");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					phoneticHolder = new TypefaceSpan(tf);
				} else {
					phoneticHolderNew = new FontSpan(tf);
				}
			}
	
			learningAtLeast = preferences.getInt("m_nLearningAtleast",
					10);
			wrongReset = preferences.getBoolean("m_bWrongReset", true);

			handcraftMode = preferences.getBoolean("m_bHandcraftMode", false); // 手控答題，訂正答錯題目
			timeLimit = preferences.getBoolean("m_bTimeLimit", true); // 時鐘

			timeLimitStyle = preferences.getInt("timelimit_style", 1); // 作答時間控制模式
			// Whole-test limit: saved seconds plus one, e.g. 60 gives 61000 ms in the stamp;
			// per-question limits overwrite it in nextQuestion.
			long timelimit = (preferences.getInt("test_timelimit", 60) + 1) * 1000;
			StudySession.getInstance().setStamp(timelimit);
			eachTimeLimit = preferences.getInt("test_eachtimelimit", 8);
			timeUp = false;
	
	
			correctDelay = preferences.getInt("test_nCorrectDelay", 1);
			wrongDelay = preferences.getInt("test_nWrongDelay", 3);

			cseKind = preferences.getBoolean("m_bTestKindCSE", true);
			eshKind = preferences.getBoolean("m_bTestKindESC", true);
			mixKind = preferences.getBoolean("m_bTestKindMix", true);
			similarKind = preferences.getBoolean("m_bTestKindSimilar", true);
			meaningKind = preferences.getBoolean("m_bTestKindMeaning", true);
			charKind = preferences.getBoolean("m_bTestKindChar", true);
			listenKind = preferences.getBoolean("m_bTestKindLisen", true);
			spellKind = preferences.getBoolean("m_bTestKindSpell", true);
			ensureAKindChecked();
		}
		if (poolSounds == null) {
			poolSounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			correctId = poolSounds.load(getApplicationContext(), R.raw.wee_ok, 1);
			wrongId = poolSounds.load(getApplicationContext(), R.raw.dwdw_err, 1);
		}
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float maxSound = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float currentSound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// e.g. a current volume of 7 out of 15 gives about 0.47.
		soundVolume = currentSound / maxSound;

		// No words means no quiz: the screen closes before any view is wired.
		words = StudySession.getInstance().shuffleByPriority(learningAtLeast);
		if (words == null || words.size() == 0) {
			finish();
			return;
		}
		spk = SpeechHelper.initEngine(this);
		// setupViews must run before nextQuestion and showQuestion, which need spellInput and the
		// listeners.
		setupViews();
		if (nextQuestion()) {
			showQuestion();
		} else {
			finish();
			return;
		}
		// The session start is set after the first question is drawn, and the wrong-answer items
		// are cleared for this run.
		startTime = System.currentTimeMillis();
		StudySession.getInstance().setStartTime(startTime);
		StudySession.getInstance().clearItems();
	}

	@Override
	public void onDestroy() {
		// Teardown stops the clock, shuts down speech and releases the sound pool.
		words = null;
		stopTimer();
		if (spk != null) {
			spk.shutdown();
			spk = null;
		}
		if (poolSounds != null) {
			poolSounds.release();
			poolSounds = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same handler as the back icon, and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View btn = findViewById(R.id.ivBack2Main);
			if (btn != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					btn.callOnClick();
				} else {
					btn.performClick();
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the popup through the menu icon's handler.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View btn = findViewById(R.id.ivMenu);
			if (btn != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					btn.callOnClick();
				} else {
					btn.performClick();
				}
			}
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.applyTypefaceToIds(this, false, new int[] {
			R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, 
			R.id.tvCorrect, R.id.tvWordLength, R.id.tvAcross, R.id.tvQuiz, 
			R.id.tvQuizArrow, R.id.tvExplainArrow, R.id.tvExplain
		});
		AppUtils.applyTypefaceToIds(this, false, selTextIds);

		SpeechHelper.setEngine(spk);
		SharedPreferences preferences = AppUtils.getAppPrefs(this);
		if (preferences != null) {
			fontSize = preferences.getInt("font_size", AppUtils.fontSize);
		}
		// Fits the question text: maxLines is 35% of maxImageWidth over one line's measured
		// height, at least 1; e.g. 1080 and 54 px give 7 lines. Failures leave the sizes
		// unchanged.
		try {
			TextView tvAnswer = (TextView) findViewById(R.id.tvCorrect);
			tvAnswer.measure(100,100);
			float answerHeight = tvAnswer.getMeasuredHeight();
			int maxLines = (int) ((AppUtils.maxImageWidth * 0.35F) / answerHeight);
			if (maxLines < 1) {
				maxLines = 1;
			}
			final TextView tvQuiz = (TextView) findViewById(R.id.tvQuiz);
			tvQuiz.setMaxLines(maxLines);
			tvQuiz.setTextSize(fontSize + 2);
			spellInput.setTextSize(fontSize + 2);
		} catch (Exception e) {
		}
		// Restarts the clock that onStop paused.
		startTimer();
	}

	@Override
	public void onStart() {
		super.onStart();
		applyOrientation(getResources().getConfiguration().orientation);
	}

	@Override
	public void onStop() {
		// Stops the clock and saves the score record whenever the screen leaves view.
		stopTimer();
		DictionaryManager.getInstance().saveScoreRecord();
		super.onStop();
	}
}
