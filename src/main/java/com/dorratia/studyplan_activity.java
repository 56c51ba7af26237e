/*
 * Runs a study-plan hub screen whose buttons open other screens. Several of them open
 * explain_activity with a HashMap extra named HashObject, whose ItemName key picks the list to
 * show. The level and score readouts live in layout TextViews, or, when there is an action bar, in
 * menu action views built by onCreateOptionsMenu, which swaps the two fields over to those views.
 * onStart initializes DictionaryManager before onResume refreshes score, level, background, fonts
 * and the learn-unit label from shared preferences. Review and familiarity choices are saved to
 * the same preferences, and review choices are packed into an ItemInfo integer before launch.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.AppUtils;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

public class studyplan_activity extends Activity {
	/**
	 * Holds the progress dialog shown while a loader thread runs; nothing in this class dismisses
	 * it, and it is package-visible rather than private.
	 */
	ProgressDialog m_dlgLoading;
	/**
	 * Label built in onResume from the m_nLearningUnit preference and set on the current-word
	 * button.
	 */
	String m_sCurLearnButtonText;
	/**
	 * Mirrors the familir_wholebook preference; onResume reloads it with a default of true, and
	 * the familiarity dialog writes it back only when the radio choice differs.
	 */
	private boolean m_bUnfamiliarWholeBook = false;
	private TextView m_txLevel = null;
	private TextView m_txScore = null;
	/**
	 * Star icon size in pixels, -1 until onCreateOptionsMenu resolves the action bar height;
	 * onResume reloads the level icon only once this is set.
	 */
	private int m_nStarButtonSize = -1;
	/**
	 * Kept so that a second tap while the dialog is still showing returns instead of stacking
	 * another copy; m_dlgReviewWord plays the same role for the review dialog.
	 */
	private AlertDialog m_dlgFamiliarDegree = null;
	private AlertDialog m_dlgReviewWord = null;
	/**
	 * Last applied background style; starting at -1 makes the first onResume apply a background
	 * for any non-negative stored style.
	 */
	private int m_nStyleIndex = -1;

	// Uses the context-taking overload below API 23
	private void setTextAppearanceCompat(TextView tv) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			tv.setTextAppearance(android.R.style.TextAppearance_Medium);
		else
			tv.setTextAppearance(studyplan_activity.this, android.R.style.TextAppearance_Medium);
	}

	/**
	 * Lists each name from level_name_array with its score threshold, one line per level; the i-th
	 * name is paired with AppUtils.getLevelThreshold(i), so array order and threshold index go
	 * together.
	 */
	private final View.OnClickListener OnLevelInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(studyplan_activity.this);
			builder.setTitle(R.string.level_name_title);
			StringBuilder sb = new StringBuilder();
			String[] items = getResources().getStringArray(R.array.level_name_array);
			for(int i=0; i<items.length; i++) {
				sb.append(items[i])
						.append(getString(R.string.score_beyond))
						.append(AppUtils.getLevelThreshold(i))
						.append("\n");
			}
			builder.setMessage(sb.toString());
			builder.setNeutralButton(R.string.ok, (dialog, id) -> dialog.cancel());
			builder.show();
		}
	};

	// MisionClick
	private final View.OnClickListener OnMissionClickListener = v -> {
		List<String> arrItems = new ArrayList<>();
		SharedPreferences prefs = AppUtils.getAppPrefs(studyplan_activity.this);
		long lTimeLeft = 0;
		if (null != prefs) {
			long lCur = System.currentTimeMillis();
			// The default is exactly one day back, so a first-ever check gives nDay = 1 and offers
			// the daily reward.
			long lLast = prefs.getLong("mission_everyday", lCur - 86400000L);
			long nDay = (lCur - lLast) / 86400000L;
			if (nDay >= 1) {
				arrItems.add(getString(R.string.mission_geteveryday));
			} else {
				arrItems.add(getString(R.string.mission_expeveryday));
				// Milliseconds until a full day has passed since the last claim; for example, a
				// claim 20 hours ago leaves 14,400,000 ms, shown later as 04 hour, 00 min, 00 sec.
				lTimeLeft = lLast + 86400000L - lCur;
			}
			String sFestival = AppUtils.getMissionFestivalText(studyplan_activity.this);
			arrItems.add(sFestival);

			Set<String> setReady = new HashSet<>();
			setReady.add(getString(R.string.mission_finish_learn));
			// When the key is absent the set holds only the finish-learn label, which the click
			// handler treats as an info item rather than a mission.
			Set<String> setFinished = prefs.getStringSet("mission_finish_learn", setReady);
			arrItems.addAll(setFinished);

		}
		String[] items = arrItems.toArray(new String[arrItems.size()]);

		// Copied into a final local so the click lambda can capture it.
		final long lTimeLeftCamera = lTimeLeft;
		AlertDialog.Builder builder = new AlertDialog.Builder(studyplan_activity.this);
		builder.setTitle(R.string.mission_title);
		builder.setIcon(R.drawable.star_25x25);
		builder.setItems(items, (dialog, which) -> {
			Intent intent;
			// Slot 0 starts the mission only while it shows the claimable daily label; otherwise
			// it shows the remaining wait and the recorded web score count.
			if (0 == which) {
				if (!items[which].equals(getString(R.string.mission_geteveryday))) {
					dialog.cancel();
					AlertDialog.Builder builder1 = new AlertDialog.Builder(studyplan_activity.this);
					builder1.setTitle(R.string.mission_expeveryday);
					builder1.setIcon(R.drawable.star_25x25);
					int nSeconds = (int) (lTimeLeftCamera / 1000);
					int nMinutes = nSeconds / 60;
					nSeconds = nSeconds % 60;
					int nHours = nMinutes / 60;
					nMinutes = nMinutes % 60;
					String describe_lefttime;
					// Only the largest non-zero unit leads the text: 125 seconds gives 02 min, 05
					// sec, and 45 seconds gives 45 sec.
					if (nHours > 0)
						describe_lefttime = String.format(Locale.US, "%02d hour, %02d min, %02d sec", nHours, nMinutes, nSeconds);
					else if (nMinutes > 0)
						describe_lefttime = String.format(Locale.US, "%02d min, %02d sec", nMinutes, nSeconds);
					else
						describe_lefttime = String.format(Locale.US, "%02d sec", nSeconds);

					String sExp = getString(R.string.mission_expeveryday_describe) + describe_lefttime + "\n\n"
						+ getString(R.string.mission_webscore_describe1) + DictionaryManager.getInstance().recordedCount + getString(R.string.mission_webscore_describe2);

					builder1.setMessage(sExp);
					builder1.setNeutralButton(R.string.ok, (dialog1, which1) -> dialog1.cancel());
					builder1.show();
					return;
				}
				// The startval, step, special1 and special2 extras differ per slot: 8/1/100/300
				// for slot 0, 16/2/200/400 for slot 1 and 40/5/500/1000 for every later slot.
				intent = new Intent(studyplan_activity.this, mission_activity.class);
				intent.putExtra("title", items[which]);
				intent.putExtra("startval", 8);
				intent.putExtra("step", 1);
				intent.putExtra("special1", 100);
				intent.putExtra("special2", 300);
			} else if (1 == which) {
				// Slot 1 opens an info dialog when it shows the plain festival-day label; any
				// other festival text starts a mission.
				if (items[which].equals(getString(R.string.mission_festivalday))) {
					dialog.cancel();
					String[] festivalTags = getResources().getStringArray(R.array.mission_festival_array);
					StringBuilder sb = new StringBuilder();
					for (String item : festivalTags) {
						// Entries without '=' are skipped; for the rest, only the part after the
						// first '=' is joined, comma-separated, inside the braces of the message.
						int nPos = item.indexOf('=');
						if (nPos != -1) {
							if (sb.length() > 0)
								sb.append(",");
							sb.append(item.substring(nPos + 1));
						}
					}
					AlertDialog.Builder builder1 = new AlertDialog.Builder(studyplan_activity.this);
					builder1.setTitle(R.string.mission_festivalday);
					builder1.setIcon(R.drawable.star_25x25);

					String sExp = getString(R.string.mission_festivalday_describe) + "{" + sb.toString() + "}\n\n"
							+ getString(R.string.mission_webscore_describe1) + DictionaryManager.getInstance().recordedCount + getString(R.string.mission_webscore_describe2);

					builder1.setMessage(sExp);
					builder1.setNeutralButton(R.string.ok, (dialog1, which1) -> dialog1.cancel());
					builder1.show();
					return;
				}
				intent = new Intent(studyplan_activity.this, mission_activity.class);
				intent.putExtra("title", items[which]);
				intent.putExtra("startval", 16);
				intent.putExtra("step", 2);
				intent.putExtra("special1", 200);
				intent.putExtra("special2", 400);
			} else {
				// In later slots the default finish-learn label is informational only and opens no
				// mission.
				if (items[which].equals(getString(R.string.mission_finish_learn))) {
					dialog.cancel();
					AlertDialog.Builder builder1 = new AlertDialog.Builder(studyplan_activity.this);
					builder1.setTitle(R.string.mission_finish_learn);
					builder1.setIcon(R.drawable.star_25x25);
					builder1.setMessage(R.string.mission_finishlearn_describe);
					builder1.setNeutralButton(R.string.ok, (dialog1, which1) -> dialog1.cancel());
					builder1.show();
					return;
				}
				intent = new Intent(studyplan_activity.this, mission_activity.class);
				intent.putExtra("title", items[which]);
				intent.putExtra("startval", 40);
				intent.putExtra("step", 5);
				intent.putExtra("special1", 500);
				intent.putExtra("special2", 1000);
			}
			// Reached only through the three mission branches, each of which assigns intent.
			startActivity(intent);
		});
		builder.show();
	};

	/**
	 * Persists the custom review dialog's choices and opens explain_activity with a reviewWord
	 * request. The mode is near-day if that button is checked, else range if that one is, else a
	 * fixed day count. It is stored as review_word_by 2, 3 or 1, the codes the dialog's restore
	 * switch reads. The day and score buttons' text is parsed with Integer.valueOf, so they need
	 * to hold the numbers set from prefs or the pickers.
	 */
	public void saveReviewWordSettings(RadioButton rbNearDay, Button btnNearDay
		, RadioButton rbNearRange, Button btnRangeFrom, Button btnRangeTo
		, Button btnDay2Review, Button btnMinScore, Button btnMaxScore, CheckBox cbRange4Answer, DialogInterface dialog, int which) {
		// Dismissed first, so the dialog closes even if a parse below throws.
		dialog.dismiss();
		int nDay2;
		int nCodeType;
		String sShowTitle = null;
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(studyplan_activity.this);
		Map<String, String> myHashAlarm = new HashMap<>();
		myHashAlarm.put("ItemName", "reviewWord");
		if (rbNearDay.isChecked()) {
			String sNearDay = btnNearDay.getText().toString();
			sNearDay = sNearDay.trim();
			nDay2 = Integer.valueOf(sNearDay);
			editor.putInt("review_word_day_in", nDay2);
			myHashAlarm.put("ItemDateBy", "Within");
			nCodeType = 2;
		} else if (rbNearRange.isChecked()) {
			// Range mode has no day count, so 0 goes into the low byte of ItemInfo.
			nDay2 = 0;
			String sValFrom = btnRangeFrom.getText().toString();
			sValFrom = sValFrom.trim();
			// Empty button text leaves the stored date unchanged, but the hash still receives the
			// empty string.
			if (!sValFrom.equals(""))
				editor.putString("review_word_date1", sValFrom);
			String sValTo = btnRangeTo.getText().toString();
			sValTo = sValTo.trim();
			if (!sValTo.equals(""))
				editor.putString("review_word_date2", sValTo);
			nCodeType = 3;

			myHashAlarm.put("ItemDate1", sValFrom);
			myHashAlarm.put("ItemDate2", sValTo);
			// Range mode keeps the range label as its title; the score branches below never
			// replace it.
			sShowTitle = getString(R.string.review_day_range);
			myHashAlarm.put("ShowTitle", sShowTitle);
		} else {
			String sDay2 = btnDay2Review.getText().toString();
			sDay2 = sDay2.trim();
			nDay2 = Integer.valueOf(sDay2);

			editor.putInt("review_word_day", nDay2);
			nCodeType = 1;
		}
		editor.putInt("review_word_by", nCodeType);
		String sMinScore = btnMinScore.getText().toString();
		sMinScore = sMinScore.trim();
		int nMinScoreVal = Integer.valueOf(sMinScore);
		int nMaxScoreVal = Integer.valueOf(btnMaxScore.getText().toString().trim());
		boolean bSaveRange = cbRange4Answer.isChecked();
		editor.putBoolean("review_word_min_max", bSaveRange);
		// With the answer-count box checked, the chosen bounds are saved and shown in the title;
		// otherwise the full band -50 to 202 is sent and the title shows only the day count.
		if (bSaveRange) {
			editor.putInt("review_word_min", nMinScoreVal);
			editor.putInt("review_word_max", nMaxScoreVal);
			if (nCodeType != 3) {
				sShowTitle = String.format(getString(R.string.review_day_user2), nDay2, nMinScoreVal, nMaxScoreVal);
				myHashAlarm.put("ShowTitle", sShowTitle);
			}
		} else if (nCodeType != 3) {
			nMinScoreVal = -50;
			nMaxScoreVal = 202;
			sShowTitle = String.format(getString(R.string.review_day_user1), nDay2);
			myHashAlarm.put("ShowTitle", sShowTitle);
		} else {
			nMinScoreVal = -50;
			nMaxScoreVal = 202;
		}

		editor.apply();

		// The +50 offset keeps both bounds non-negative before packing: picker values -20 to 200
		// become 30 to 250, and the default band becomes 0 and 252, each within one byte.
		nMinScoreVal += 50;
		nMaxScoreVal += 50;
		// Packs min into bits 16 and up, max into bits 8 to 15 and the day count into the low
		// byte. For example, with the range box off and 3 days: (0<<16) + (252<<8) + 3 = 64515.
		int nInfo = (nMinScoreVal << 16) + (nMaxScoreVal << 8) + nDay2;
		myHashAlarm.put("ItemInfo", String.valueOf(nInfo));
		Intent i = new Intent(studyplan_activity.this, explain_activity.class);
		// The cast selects the Serializable overload of putExtra, because Map itself is not
		// Serializable.
		i.putExtra("HashObject", (HashMap<String, String>)myHashAlarm);
		startActivity(i);
	}

	//Called when the activity is firs created.
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_studyplan);

		m_txLevel = findViewById(R.id.tvLevel);
		m_txScore = findViewById(R.id.tvScore);
		Button btnBack2Main = findViewById(R.id.btnBack2Main);
		Button btnOptionMenu = findViewById(R.id.optionmenu_shortcut);
		// With an action bar, the layout's level, score and shortcut views are hidden, because
		// onCreateOptionsMenu puts level and score into the bar; without one, the layout views
		// receive the click handlers instead.
		final ActionBar actionBar = this.getActionBar();
		if (null != actionBar) {
			actionBar.setTitle(R.string.bookplan_page);
			actionBar.setSubtitle(R.string.app_name);
			actionBar.setDisplayHomeAsUpEnabled(true);
			m_txLevel.setVisibility(View.GONE);
			m_txScore.setVisibility(View.GONE);
			if (null != btnBack2Main)
				btnBack2Main.setVisibility(View.GONE);
			if (null != btnOptionMenu)
				btnOptionMenu.setVisibility(View.GONE);
		} else {
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
			if(null != m_txLevel)
				m_txLevel.setOnClickListener(OnLevelInfoClickListener);
			if(null != m_txScore)
				m_txScore.setOnClickListener(OnMissionClickListener);

			if(null != btnOptionMenu) {
				// The shortcut button shows only while AppUtils.isBackgroundRandom is set, and it
				// opens the menu through the openOptionsMenu override.
				if (AppUtils.isBackgroundRandom) {
					btnOptionMenu.setVisibility(View.VISIBLE);
					btnOptionMenu.setOnClickListener(v -> openOptionsMenu());
				}
				else
					btnOptionMenu.setVisibility(View.GONE);
			}

			if(null != btnBack2Main)
				btnBack2Main.setOnClickListener(v -> studyplan_activity.this.finish());

		}

		View btnRanking = findViewById(R.id.btnRanking);
		if (null != btnRanking)
			btnRanking.setOnClickListener(v -> studyplan_activity.this.startActivity(new Intent(studyplan_activity.this, leaderboard.class)));
		View btnLearningPlan = findViewById(R.id.btnLearningPlan);
		if (null != btnLearningPlan)
			btnLearningPlan.setOnClickListener(v -> studyplan_activity.this.startActivity(new Intent(studyplan_activity.this, learningPlan.class)));
		View btnCurLearningWord = findViewById(R.id.btnCurLearningWord);
		if (null != btnCurLearningWord)
			btnCurLearningWord.setOnClickListener(v ->  {
				// The loading dialog is shown before the thread starts and is kept in
				// m_dlgLoading; the thread receives this activity.
				m_dlgLoading = ProgressDialog.show(studyplan_activity.this, null,
					getString(R.string.load_data));
				ExplainLoaderThread loadingThread = new ExplainLoaderThread(studyplan_activity.this);
				loadingThread.start();
			});
		View btnLearningProgress = findViewById(R.id.btnLearningProgress);
		if (null != btnLearningProgress)
			btnLearningProgress.setOnClickListener(v -> {
				m_dlgLoading = ProgressDialog.show(studyplan_activity.this, null, getString(R.string.load_data));
				LearningLoaderThread loadingThread = new LearningLoaderThread(studyplan_activity.this);
				loadingThread.start();
			});
		View btnLearningRecord = findViewById(R.id.btnLearningRecord);
		if (null != btnLearningRecord)
			btnLearningRecord.setOnClickListener(v -> {
				String state = Environment.getExternalStorageState();
				// Learning records open only when external storage reports MEDIA_MOUNTED; any
				// other state shows a toast.
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					startActivity(new Intent(studyplan_activity.this, learningRecord.class));
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
				}
			});
		View btnFamiliarDegree = findViewById(R.id.btnFamiliar);
		if (null != btnFamiliarDegree)
			btnFamiliarDegree.setOnClickListener(v -> {
				if (null != m_dlgFamiliarDegree && m_dlgFamiliarDegree.isShowing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(studyplan_activity.this);
				builder.setTitle(R.string.familiar_degree);
				builder.setIcon(R.drawable.bullseyeboard);

				LinearLayout layout = new LinearLayout(studyplan_activity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setBackgroundColor(0xffcccccc);

				final RadioGroup radioGroup = new RadioGroup(studyplan_activity.this);
				radioGroup.setOrientation(LinearLayout.HORIZONTAL);
				RadioButton radioButton1 = new RadioButton(studyplan_activity.this);
				radioButton1.setText(R.string.unfamilir_current);
				setTextAppearanceCompat(radioButton1);
				radioGroup.addView(radioButton1);
				final RadioButton radioButton2 = new RadioButton(studyplan_activity.this);
				radioButton2.setText(R.string.unfamilir_wholeplan);
				setTextAppearanceCompat(radioButton2);
				radioGroup.addView(radioButton2);
				if (m_bUnfamiliarWholeBook)
					radioButton2.setChecked(true);
				else
					radioButton1.setChecked(true);
				layout.addView(radioGroup);
				builder.setView(layout);

				// Read after addView, by which point RadioGroup has given the child an id; the
				// item click compares the checked id with it to tell whole plan from current.
				final int nBookGroupId = radioButton2.getId();

				builder.setItems(R.array.unfamiliar_array, (dialog, which) -> {
					// The 'which' argument contains the index position
					// of the selected item
					int nRadioId = radioGroup.getCheckedRadioButtonId();
					boolean isBookGroup = (nRadioId == nBookGroupId);
					// The preference is written only when the choice changed; the flag then goes
					// into show_group as T or F.
					if (m_bUnfamiliarWholeBook != isBookGroup) {
						m_bUnfamiliarWholeBook = !m_bUnfamiliarWholeBook;
						SharedPreferences.Editor editor = AppUtils.getPrefsEditor(studyplan_activity.this);
						editor.putBoolean("familir_wholebook", m_bUnfamiliarWholeBook);
						editor.apply();
					}
					Intent i = new Intent(studyplan_activity.this, explain_activity.class);
					Map<String, String> myHashAlarm1 = new HashMap<>();
					myHashAlarm1.put("ItemName", "Unfamiliar");
					// which is the row index into unfamiliar_array, sent as text.
					myHashAlarm1.put("show_which", String.valueOf(which));
					myHashAlarm1.put("show_group", m_bUnfamiliarWholeBook ? "T" : "F");
					i.putExtra("HashObject", (HashMap<String, String>)myHashAlarm1);
					startActivity(i);
				});
				m_dlgFamiliarDegree = builder.create();
				m_dlgFamiliarDegree.show();
			});
		View btnIncorrectRecord = findViewById(R.id.btnIncorrect);
		if (null != btnIncorrectRecord)
			btnIncorrectRecord.setOnClickListener(v -> {
				Intent i = new Intent(studyplan_activity.this, explain_activity.class);
				Map<String, String> myHashAlarm1 = new HashMap<>();
				myHashAlarm1.put("ItemName", "WrongRec");
				i.putExtra("HashObject", (HashMap<String, String>)myHashAlarm1);
				startActivity(i);
			});
		View btnReviewWord = findViewById(R.id.btnReviewWord);
		if (null != btnReviewWord)
			btnReviewWord.setOnClickListener(v -> {
				if (null != m_dlgReviewWord && m_dlgReviewWord.isShowing())
					return;

				// A failure to load the learn list is ignored so the dialog still opens.
				try {	StudySession.getInstance().loadLearnList(studyplan_activity.this); }
				catch(Exception ignored) {}

				final AlertDialog.Builder builder = new AlertDialog.Builder(studyplan_activity.this);
				builder.setTitle(R.string.review_word);
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setItems(R.array.review_day_array, (dialog, which) -> {
					// The 'which' argument contains the index position
					// of the selected item
					dialog.dismiss();
					int nRecall = 0;
					int nMin = 0, nMax = 0;
					// Rows 0 to 5 are presets, each a recall day count with an answer-count band;
					// any higher row falls through to the custom dialog below.
					switch (which) {
						case 0:
							nRecall = 3;
							nMin = -3;
							nMax = 2;
							break;
						case 1:
							nRecall = 7;
							nMin = 3;
							nMax = 5;
							break;
						case 2:
							nRecall = 14;
							nMin = 6;
							nMax = 10;
							break;
						case 3:
							nRecall = 30;
							nMin = 11;
							nMax = 15;
							break;
						case 4:
							nRecall = 60;
							nMin = 16;
							nMax = 20;
							break;
						case 5:
							nRecall = 180;
							nMin = 21;
							nMax = 30;
							break;
						default:
							break;
					}
					// Same packing as saveReviewWordSettings: row 0 gives (47<<16) + (52<<8) + 3 =
					// 3093507. The row's own label becomes the title.
					if (which <= 5) {
						nMin += 50;
						nMax += 50;
						int nInfo = (nMin << 16) + (nMax << 8) + nRecall;

						Intent i = new Intent(studyplan_activity.this, explain_activity.class);
						Map<String, String> myHashAlarm1 = new HashMap<>();
						myHashAlarm1.put("ItemName", "reviewWord");
						myHashAlarm1.put("ItemInfo", String.valueOf(nInfo));
						myHashAlarm1.put("ShowTitle", getResources().getStringArray(R.array.review_day_array)[which]);
						i.putExtra("HashObject", (HashMap<String, String>)myHashAlarm1);
						startActivity(i);
						return;
					}
					// Select another day

					final AlertDialog.Builder builder1  = new AlertDialog.Builder(studyplan_activity.this);
					builder1.setTitle(R.string.review_word);
					builder1.setIcon(R.mipmap.ic_launcher);

					LinearLayout layout = new LinearLayout(studyplan_activity.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					final Button btnDay2Review, btnNearDay, btnRangeFrom, btnRangeTo, btnMinScore, btnMaxScore;
					final RadioButton rbNearRange, rbNearDay;

					LinearLayout layout1 = new LinearLayout(studyplan_activity.this);
					layout1.setOrientation(LinearLayout.HORIZONTAL);
					final RadioButton rbDay = new RadioButton(studyplan_activity.this);
					rbDay.setText(R.string.review_day_day);
					layout1.addView(rbDay);
					btnDay2Review = new Button(studyplan_activity.this);
					// Each control starts from its saved value: 3 for both day counts, empty
					// dates, answers -5 to 50, and the range box checked.
					SharedPreferences prefs = AppUtils.getAppPrefs(studyplan_activity.this);
					btnDay2Review.setText(String.valueOf(prefs.getInt("review_word_day", 3)));
					// The picker allows 0 to 180 days, and 1 to 180 for the near-day mode below.
					// Its start value is the saved pref, not the button's current text.
					btnDay2Review.setOnClickListener(v1 -> AppUtils.showRangePicker(studyplan_activity.this, 0, 180,
						AppUtils.getAppPrefs(studyplan_activity.this).getInt("review_word_day", 3),
						"days", val -> btnDay2Review.setText(String.valueOf(val))));
					layout1.addView(btnDay2Review);
					layout.addView(layout1);

					LinearLayout layout2 = new LinearLayout(studyplan_activity.this);
					layout2.setOrientation(LinearLayout.HORIZONTAL);
					rbNearDay = new RadioButton(studyplan_activity.this);
					rbNearDay.setText(R.string.review_day_near);
					layout2.addView(rbNearDay);
					btnNearDay = new Button(studyplan_activity.this);
					btnNearDay.setText(String.valueOf(prefs.getInt("review_word_day_in", 3)));
					btnNearDay.setOnClickListener(v1 -> AppUtils.showRangePicker(studyplan_activity.this, 1, 180,
						AppUtils.getAppPrefs(studyplan_activity.this).getInt("review_word_day_in", 3),
						"days", val -> btnNearDay.setText(String.valueOf(val))));
					layout2.addView(btnNearDay);
					layout.addView(layout2);

					LinearLayout layout4 = new LinearLayout(studyplan_activity.this);
					layout4.setOrientation(LinearLayout.HORIZONTAL);
					rbNearRange = new RadioButton(studyplan_activity.this);
					rbNearRange.setText(R.string.review_day_range);
					layout4.addView(rbNearRange);
					btnRangeFrom = new Button(studyplan_activity.this);
					btnRangeFrom.setText(prefs.getString("review_word_date1", ""));
					btnRangeFrom.setOnClickListener(v1 -> {
						try	{
							Calendar calendar = Calendar.getInstance();
							int mYear = calendar.get(Calendar.YEAR);
							int mMonth = calendar.get(Calendar.MONTH);
							int mDay = calendar.get(Calendar.DAY_OF_MONTH);
							// Month count nine months back. A picked month before it shows the
							// infinity sign instead of a date: with the current month at index M,
							// a date ten months earlier gives M-10 < M-9, while nine months
							// earlier still shows MM/dd.
							final int nThreshold = mYear*12+mMonth-9;
							DatePickerDialog.OnDateSetListener limiteddateset = (datepicker1, year, monthOfYear, dayOfMonth) -> {
								// monthOfYear is zero-based, hence the +1 in the displayed month.
								if (year*12+monthOfYear < nThreshold)
									btnRangeFrom.setText("\u221E");
								else
									btnRangeFrom.setText(String.format(Locale.getDefault(), "%02d/%02d", monthOfYear + 1, dayOfMonth));
							};
							DatePickerDialog dateDlg = new DatePickerDialog(studyplan_activity.this, limiteddateset, mYear, mMonth, mDay);
							dateDlg.show();
						} catch (Exception ignored) {}
					});
					layout4.addView(btnRangeFrom);
					TextView tildeTx = new TextView(studyplan_activity.this);
					tildeTx.setText("~");
					layout4.addView(tildeTx);
					btnRangeTo = new Button(studyplan_activity.this);
					btnRangeTo.setText(prefs.getString("review_word_date2", ""));
					btnRangeTo.setOnClickListener(v1 -> {
						try {
							Calendar calendar = Calendar.getInstance();
							int mYear = calendar.get(Calendar.YEAR);
							int mMonth = calendar.get(Calendar.MONTH);
							int mDay = calendar.get(Calendar.DAY_OF_MONTH);
							// Same nine-month cutoff and MM/dd format as the from button.
							final int nThreshold = mYear*12+mMonth-9;
							DatePickerDialog.OnDateSetListener limiteddateset = (datepicker1, year, monthOfYear, dayOfMonth) -> {
								if (year*12+monthOfYear < nThreshold)
									btnRangeTo.setText("\u221E");
								else
									btnRangeTo.setText(String.format(Locale.getDefault(), "%02d/%02d", monthOfYear + 1, dayOfMonth));
							};
							DatePickerDialog dateDlg = new DatePickerDialog(studyplan_activity.this, limiteddateset, mYear, mMonth, mDay);
							dateDlg.show();
						} catch (Exception ignored) {}
					});
					layout4.addView(btnRangeTo);

					layout.addView(layout4);

					// Restores the saved mode; codes 1 to 3 match those written by
					// saveReviewWordSettings, and any other value leaves all three unchecked.
					int nSaveBy = prefs.getInt("review_word_by", 1);
					switch(nSaveBy) {
						case 1:
							rbDay.setChecked(true);
							break;
						case 2:
							rbNearDay.setChecked(true);
							break;
						case 3:
							rbNearRange.setChecked(true);
							break;
					}
					// The three radio buttons sit in separate rows rather than one RadioGroup, so
					// each click clears the other two by hand.
					rbDay.setOnClickListener(v1 -> {
						rbNearDay.setChecked(false);
						rbNearRange.setChecked(false);
					});
					rbNearDay.setOnClickListener(v1 -> {
						rbDay.setChecked(false);
						rbNearRange.setChecked(false);
					});
					rbNearRange.setOnClickListener(v1 -> {
						rbDay.setChecked(false);
						rbNearDay.setChecked(false);
					});

					LinearLayout layout3 = new LinearLayout(studyplan_activity.this);
					layout3.setOrientation(LinearLayout.HORIZONTAL);
					final CheckBox cbRange4Answer = new CheckBox(studyplan_activity.this);
					cbRange4Answer.setText(R.string.review_day_answer_range);
					cbRange4Answer.setChecked(prefs.getBoolean("review_word_min_max", true));
					layout3.addView(cbRange4Answer);
					btnMinScore = new Button(studyplan_activity.this);
					btnMinScore.setText(String.valueOf(prefs.getInt("review_word_min", -5)));
					// Answer-count pickers span -20 to 200 times.
					btnMinScore.setOnClickListener(v1 -> AppUtils.showRangePicker(studyplan_activity.this, -20, 200,
						AppUtils.getAppPrefs(studyplan_activity.this).getInt("review_word_min", -5),
						"times", val -> btnMinScore.setText(String.valueOf(val))));
					layout3.addView(btnMinScore);
					final TextView tildeTx2 = new TextView(studyplan_activity.this);
					tildeTx2.setText("~");
					layout3.addView(tildeTx2);
					btnMaxScore = new Button(studyplan_activity.this);
					btnMaxScore.setText(String.valueOf(prefs.getInt("review_word_max", 50)));
					btnMaxScore.setOnClickListener(v1 -> AppUtils.showRangePicker(studyplan_activity.this, -20, 200,
						AppUtils.getAppPrefs(studyplan_activity.this).getInt("review_word_max", 50),
						"times", val -> btnMaxScore.setText(String.valueOf(val))));
					layout3.addView(btnMaxScore);

					layout.addView(layout3);
					builder1.setView(layout);

					// StudyPlanDialogListener receives this activity and the same controls that
					// saveReviewWordSettings takes as parameters.
					builder1.setPositiveButton(R.string.ok
						, new StudyPlanDialogListener(this, rbNearDay, btnNearDay
						, rbNearRange, btnRangeFrom, btnRangeTo, btnDay2Review, btnMinScore, btnMaxScore, cbRange4Answer));
					builder1.setNegativeButton(R.string.cancel, (dialog12, which1) -> dialog12.cancel());
					builder1.show();
				});
				m_dlgReviewWord = builder.create();
				m_dlgReviewWord.show();
			});
	}

	/**
	 * Adds level and score as always-shown action views, then settings (id 3) and readme (id 4).
	 * The fields are pointed at the new views so onResume refreshes them, and are pointed back at
	 * the layout views when there is no action bar.
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// LevelName
		TextView txLayoutLevel = m_txLevel, txLayoutScore = m_txScore;
		m_txLevel = new TextView(studyplan_activity.this);
		// Set the dimensions of the star TextView.
		TypedValue typedValue = new TypedValue();
		// Star size is 54% of the action bar height, so 56 px gives 30 px; if the attribute does
		// not resolve, the size stays -1.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			int nActionbarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
			m_nStarButtonSize = (int) (nActionbarSize * 0.54);
		}
		AppUtils.loadLevelIcon(getApplicationContext(), DictionaryManager.getInstance().getScoreValue(), m_nStarButtonSize, m_txLevel);
		m_txLevel.setText(AppUtils.getLevelName(studyplan_activity.this, DictionaryManager.getInstance().getScoreValue()));
		m_txLevel.setTextColor(Color.WHITE);
		m_txLevel.setOnClickListener(OnLevelInfoClickListener);
		m_txLevel.setGravity(Gravity.CENTER_VERTICAL);
		// Both action views use the star_button_size dimension as a pixel text size.
		int nActionBarTextSize = getResources().getDimensionPixelSize(R.dimen.star_button_size);
		m_txLevel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nActionBarTextSize);
		menu.add(Menu.NONE, 0, Menu.NONE, null)
			.setActionView(m_txLevel)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Mission
		m_txScore = new TextView(studyplan_activity.this);
		m_txScore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_25x25, 0, 0, 0);
		m_txScore.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
		m_txScore.setTextColor(Color.WHITE);
		m_txScore.setOnClickListener(OnMissionClickListener);
		m_txScore.setPadding(3, 0, 3, 0);
		m_txScore.setGravity(Gravity.CENTER_VERTICAL);
		m_txScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, nActionBarTextSize);
		menu.add(Menu.NONE, 1, Menu.NONE, null)
			.setActionView(m_txScore)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


		menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.setting));
		menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.readme));

		if (null == getActionBar()) {
			m_txLevel = txLayoutLevel;
			m_txScore = txLayoutScore;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Ids 3 and 4 are the items added in onCreateOptionsMenu, and home comes from the up arrow
	 * enabled in onCreate; the level and score items fall through to super.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent;
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case 3:
				intent = new Intent(studyplan_activity.this, SettingActivity.class);
				this.startActivity(intent);
				return true;
			case 4:
				intent = new Intent(studyplan_activity.this, to_web_activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("searchkey", "read_me");
				intent.putExtras(bundle);
				this.startActivity(intent);
				return true;

		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Points DictionaryManager at this activity on every resume; onStart has already
		// initialized it by then.
		DictionaryManager.getInstance().setContext(this);
		try {
			SharedPreferences prefs = AppUtils.getAppPrefs(studyplan_activity.this);
			int nStyleIndex = prefs.getInt("background_style", 0);
			if (m_nStyleIndex != nStyleIndex) {
				m_nStyleIndex = nStyleIndex;
				View baseLayout = findViewById(R.id.leadcontainer);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int[] defaultBackgrounds = {R.drawable.default_background1, R.drawable.default_background2
					, R.drawable.default_background3, R.drawable.default_background4};
				// The four default drawables go with the screen size to
				// AppUtils.applyRandomBackground.
				AppUtils.applyRandomBackground(this, baseLayout, defaultBackgrounds, metrics.widthPixels, metrics.heightPixels);
			}

			FancyButton btnLearningWord = findViewById(R.id.btnCurLearningWord);
			if (null != btnLearningWord) {
				// 0 means by day, 1 by week and 2 by month; any other value keeps the by-day
				// label.
				int nLearnByWhich = prefs.getInt("m_nLearningUnit", 0);
				String sLearnBy = getString(R.string.learnunit_byday);
				sLearnBy = nLearnByWhich == 1 ? getString(R.string.learnunit_byweek) : sLearnBy;
				sLearnBy = nLearnByWhich == 2 ? getString(R.string.learnunit_bymonth) : sLearnBy;
				m_sCurLearnButtonText = getString(R.string.learningword_head) + sLearnBy + getString(R.string.learningword_tail);
				btnLearningWord.setText(m_sCurLearnButtonText);
			}
			// Whichever views the fields point to, layout or action bar, receive the current score
			// and level name; the icon reloads only once a star size exists.
			if (null != m_txScore)
				m_txScore.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
			if (null != m_txLevel) {
				m_txLevel.setText(AppUtils.getLevelName(this, DictionaryManager.getInstance().getScoreValue()));
				if (-1 != m_nStarButtonSize)
					AppUtils.loadLevelIcon(getApplicationContext(), DictionaryManager.getInstance().getScoreValue(), m_nStarButtonSize, m_txLevel);
			}

			// Every main button gets the app typeface, as do the level and score views.
			int[] arrButtonIds = {R.id.btnLearningPlan, R.id.btnCurLearningWord, R.id.btnLearningProgress, R.id.btnIncorrect
					, R.id.btnFamiliar, R.id.btnReviewWord, R.id.btnLearningRecord, R.id.btnRanking};
			AppUtils.applyTypefaceToIds(this, true, arrButtonIds);
			AppUtils.applyTypefaceToViews(this, true, m_txLevel, m_txScore);

			m_bUnfamiliarWholeBook = prefs.getBoolean("familir_wholebook", true);
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// The activity is about to become visible.
		DictionaryManager.getInstance().initialize(this);
	}

	@Override
	public void openOptionsMenu() {
		// The screen size bits are changed only for the call and then put back, so the shared
		// Configuration keeps its original layout.
		Configuration config = getResources().getConfiguration();
		int originalScreenLayout = config.screenLayout;

		// On screens larger than "large" the options menu is opened as if the screen were large
		if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}


}
