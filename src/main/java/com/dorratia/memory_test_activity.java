/*
 * Runs a timed card-matching quiz: a grid of face-down buttons hides pairs of cards drawn from
 * dictionary words, and the player flips two at a time to find the two cards of a pair. onStart
 * reads the grid size and options from preferences and, when the size changed, calls rebuildBoard
 * and then shuffleCards to lay out the buttons and give each cell a pair number. The card click
 * listener shows a card, speaks it and records it as the first or second selection. A second
 * selection schedules a message half a second later, and MatchHandler then either locks both cards
 * as matched or turns them face down again; both paths share the selection fields under cardLock.
 * Once every pair is matched, the elapsed time decides a speed bonus, a stored record and a
 * closing dialog.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valtalix.ChoiceDialog;
import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class memory_test_activity extends Activity {

	/**
	 * Card text size; onStart replaces it with the stored font_size before it rebuilds any board,
	 * so new buttons pick up the stored value.
	 */
	private float fontSize = 3;

	private Chronometer timer = null;

	private TableLayout tableLayout;
	/**
	 * Both sizes start at 0, so the first onStart, which reads stored sizes defaulting to 2
	 * columns and 5 rows, sees a change and builds the first board.
	 */
	private int rowCount = 0;
	private int colCount = 0;
	/**
	 * Number of pairs on the board; correctCount reaching it ends the round.
	 */
	private int quizCount;
	/**
	 * Dictionary keys for the round, indexed by pair number, so pair p shows the entry for
	 * keys.get(p) and the list needs at least quizCount keys.
	 */
	private List<String> keys = null;

	/**
	 * A face-up card: its button plus the two indices decoded from its id, used directly as the
	 * first and second index of cardGrid.
	 */
	public class Selection {
		public int row;
		public int col;
		public Button button;

		public Selection(Button btn, int row, int col) {
			this.row = row;
			this.col = col;
			this.button = btn;
		}
	}

	/**
	 * Matches and misses in the current round; every board rebuild zeroes them, and they are shown
	 * in tvCorrect and tvAcross.
	 */
	int correctCount = 0;
	int acrossCount = 0;

	/**
	 * Indexed [column][row]: value / 100 is the pair number and value % 100 is 0 or 1 for which
	 * card of the pair it is, so two cells match when their hundreds agree.
	 */
	private int[][] cardGrid;
	private Selection firstSelection;
	private Selection secondSelection;
	private MatchHandler matchHandler;
	/**
	 * Static, so one lock covers every instance of this activity; it keeps clicks and the handler
	 * from changing firstSelection and secondSelection at the same time.
	 */
	private static Object cardLock = new Object(); // 同步锁
	private CardClickListener cardClickListener;

	private int learningAtLeast = 1;
	private boolean resetOnWrong = true;
	private int testMethod = 1;
	private boolean speechEnglish = true;
	private boolean speechChinese = true;
	private TtsSpeaker ttsSpeaker = null;

	/**
	 * Built in onCreate with the no-argument Handler constructor, so messages are handled on the
	 * main thread that created it, where the buttons may be changed.
	 */
	class MatchHandler extends Handler {
		public void handleMessage(Message msg) {
			synchronized (cardLock) {
				// A rebuild from the menu can clear the selections after the message was
				// scheduled, so a stale message does nothing.
				if (firstSelection != null && secondSelection != null)
					resolvePair();
			}
		}

		public void resolvePair() { // 配对的判定
			// Only pair numbers are compared, so the order in which the two cards were flipped
			// does not matter; the same cell twice never gets here because flipCard returns early
			// for it.
			if (cardGrid[secondSelection.row][secondSelection.col] / 100 == cardGrid[firstSelection.row][firstSelection.col] / 100) {
				firstSelection.button.setEnabled(false);
				secondSelection.button.setEnabled(false);
				// Both cards get one shared colour, each channel drawn from 0 to 199, so the
				// matched pair shows as a set.
				int color = Color.rgb((int) (Math.random() * 200), (int) (Math.random() * 200), (int) (Math.random() * 200));
				firstSelection.button.setTextColor(color);
				secondSelection.button.setTextColor(color);

				final int pairID = cardGrid[secondSelection.row][secondSelection.col] / 100;
				Map<String, String> dictEntry = DictionaryManager.getInstance().getEntry(keys.get(pairID));
				DictionaryManager.getInstance().updateWordScore(dictEntry.get("ItemName"), 1, resetOnWrong);

				correctCount++;
				if (correctCount >= quizCount) {
					// Milliseconds since the base that rebuildBoard set for this board; the
					// chronometer is then stopped and released.
					long elapsedTime = SystemClock.elapsedRealtime() - timer.getBase();
					timer.stop();
					timer = null;

					AlertDialog.Builder dBox = new AlertDialog.Builder(memory_test_activity.this);
					dBox.setTitle(R.string.finishMatch);
					dBox.setCancelable(false);

					int speedFiendMs = 0;
					int speedScore = 0;
					// The threshold is in seconds and grows with the pair count: 6 pairs give
					// 6*6-8 = 28 s in method 1 and 6*4-5 = 19 s otherwise.
					if (testMethod == 1)
						speedFiendMs = quizCount * 6 - 8;
					else
						speedFiendMs = quizCount * 4 - 5;

					// Example: 6 pairs, method 1, 20000 ms elapsed; 20000 < 28000, so speedScore =
					// 56 - 40 = 16. Below the threshold, elapsed / 500 is at most twice the
					// threshold minus one, so the bonus is at least 1.
					if (elapsedTime < speedFiendMs * 1000) {
						speedScore = speedFiendMs * 2 - (int) (elapsedTime / 500); // 每用1/2秒扣减一分
						DictionaryManager.getInstance().addScore(speedScore); // 奖励超速积分
						dBox.setMessage(getString(R.string.speedMatch) + speedScore + getString(R.string.test_title6) + String.valueOf(DictionaryManager.getInstance().getScoreValue()));
						dBox.setIcon(R.drawable.sm9);
					} else
						dBox.setIcon(R.drawable.sm7);

					// The start time is found by subtracting the elapsed time from the wall clock;
					// the eighth argument is quizCount plus any bonus.
					DictionaryManager.getInstance().addRecord(getIntent().getStringExtra("TestKind"), getIntent().getStringExtra("Book"), System.currentTimeMillis() - elapsedTime, (int) elapsedTime, quizCount, quizCount, 0,
							quizCount + speedScore, null);

					// The dialog cannot be cancelled, so OK is its only exit, and OK also finishes
					// the activity.
					dBox.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
					dBox.show();
				}
				((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
				((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(correctCount));
			} else {
				// A mismatch restores the card back and clears the text of both cards, then counts
				// one miss.
				firstSelection.button.setBackgroundResource(R.drawable.widgetbk_bg);
				firstSelection.button.setText("");
				secondSelection.button.setBackgroundResource(R.drawable.widgetbk_bg);
				secondSelection.button.setText("");

				acrossCount++;
				((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(acrossCount));
			}
			// Clearing both selections opens the board to clicks again after either outcome.
			firstSelection = null;
			secondSelection = null;
		}
	}

	private View createCardButton(int row, int col) {
		Button btn = new Button(tableLayout.getContext());
		btn.setBackgroundResource(R.drawable.widgetbk_bg);
		// The id is first * 100 + second, and onClick splits it with / 100 and % 100; createRow
		// passes the column first, so column 1, row 3 gives id 103, unique while the row index
		// stays below 100.
		btn.setId(row * 100 + col);
		btn.setOnClickListener(cardClickListener);

		btn.setMaxLines(2);
		btn.setTextSize(fontSize);
		// Removes any all-caps transformation the theme applies, so words show as stored.
		btn.setTransformationMethod(null);

		AppUtils.applyTypefaceToViews(this, false, btn);
		return btn;
	}

	/**
	 * Returns true when the id was handled: home leaves, 0 opens settings, and 2 to 6 match the
	 * size items that showOptionsMenu adds.
	 */
	private boolean handleMenuItem(int menuID) {
		if (menuID == android.R.id.home) {
			finish();
			return true;
		} else if (menuID == 0) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			return true;
		}

		boolean bTurnChange = false;
		if (menuID == 2) { // 2*6
			colCount = 2;
			rowCount = 6;
			bTurnChange = true;
		} else if (menuID == 3) { // 2*8
			colCount = 2;
			rowCount = 8;
			bTurnChange = true;
		} else if (menuID == 4) { // 3*4
			colCount = 3;
			rowCount = 4;
			bTurnChange = true;
		} else if (menuID == 5) { // 3*6
			colCount = 3;
			rowCount = 6;
			bTurnChange = true;
		} else if (menuID == 6) { // user
			// Custom size: one picker button for columns (1 to 4) and one for rows (4 to 16); each
			// picker writes its value into the button text, which OK parses back.
			AlertDialog.Builder dialog = new AlertDialog.Builder(memory_test_activity.this);
			dialog.setTitle(R.string.testingTurnPoker);

			LinearLayout layout = new LinearLayout(memory_test_activity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout line = new LinearLayout(memory_test_activity.this);
			line.setOrientation(LinearLayout.HORIZONTAL);
			TextView labTitle = new TextView(memory_test_activity.this);
			labTitle.setText(R.string.testingTurnCols);
			line.addView(labTitle);
			final Button btnCols = new Button(memory_test_activity.this);
			btnCols.setText(String.valueOf(colCount));
			btnCols.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.showRangePicker(memory_test_activity.this, 1, 4, colCount, null,
							value -> ((Button) v).setText(String.valueOf(value)));
				}
			});
			line.addView(btnCols);
			layout.addView(line);
			line = new LinearLayout(memory_test_activity.this);
			line.setOrientation(LinearLayout.HORIZONTAL);
			labTitle = new TextView(memory_test_activity.this);
			labTitle.setText(R.string.testingTurnRows);
			line.addView(labTitle);
			final Button btnRows = new Button(memory_test_activity.this);
			btnRows.setText(String.valueOf(rowCount));
			btnRows.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.showRangePicker(memory_test_activity.this, 4, 16, rowCount, null,
							value -> ((Button) v).setText(String.valueOf(value)));
				}
			});
			line.addView(btnRows);
			layout.addView(line);

			dialog.setView(layout);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					try {
						colCount = Integer.valueOf(btnCols.getText().toString().trim());
						rowCount = Integer.valueOf(btnRows.getText().toString().trim());
						SharedPreferences.Editor prefsData = AppUtils.getPrefsEditor(memory_test_activity.this);
						prefsData.putInt("test_turn_col", colCount);
						prefsData.putInt("test_turn_row", rowCount);
						prefsData.apply();

						rebuildBoard();
						firstSelection = null;
						secondSelection = null;
						shuffleCards();

						correctCount = 0;
						acrossCount = 0;
					} catch (Exception ex) {
					}
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			dialog.show();
			return true;
		}

		if (bTurnChange) {
			// Saving the size first means the next onStart sees no change and does not rebuild
			// again.
			SharedPreferences.Editor prefsData = AppUtils.getPrefsEditor(memory_test_activity.this);
			prefsData.putInt("test_turn_col", colCount);
			prefsData.putInt("test_turn_row", rowCount);
			prefsData.apply();

			// rebuildBoard must run before shuffleCards, because it allocates cardGrid for the new
			// size and sets quizCount, and shuffleCards reads both.
			rebuildBoard();
			firstSelection = null;
			secondSelection = null;
			shuffleCards();

			correctCount = 0;
			acrossCount = 0;
			return true;
		}
		return false;
	}

	private MenuPopup optionsPopup = null;

	/**
	 * While the popup is showing, a repeat tap returns without stacking another; otherwise a new
	 * popup is built each time.
	 */
	private boolean showOptionsMenu(View parent) {
		if (optionsPopup != null && optionsPopup.isShowing()) {
			return true;
		}

		optionsPopup = new MenuPopup(this, 1);
		optionsPopup.setOnItemClickListener((popup, itemId) -> handleMenuItem(itemId));
		optionsPopup.addItem(0, 2, 0, "2*6");
		optionsPopup.addItem(0, 3, 0, "2*8");
		optionsPopup.addItem(0, 4, 0, "3*4");
		optionsPopup.addItem(0, 5, 0, "3*6");
		optionsPopup.addItem(0, 6, 0, R.string.testingTurnUser);
		optionsPopup.addItem(0, 0, 0, R.string.setting);

		optionsPopup.show(parent);
		optionsPopup.setPosition(4);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape and portrait re-lay the title bar; other orientation values are ignored.
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation || Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
			applyOrientation(newConfig.orientation);
		}
	}

	class CardClickListener implements View.OnClickListener {
		private void flipCard(final Button button, final int row, final int col) {
			button.setBackgroundResource(R.drawable.widget_bg); // 设为前景

			final int pairID = cardGrid[row][col] / 100;
			Map<String, String> dictEntry = DictionaryManager.getInstance().getEntry(keys.get(pairID));

			boolean bSpeakWord = true;
			String buttonText = null;
			// In method 1 the two cards of a pair differ: card 0 shows the word and speaks
			// English, and card 1 shows item info truncated with limit 8 and speaks Chinese.
			if (testMethod == 1) {
				if (cardGrid[row][col] % 100 == 0) {
					buttonText = (dictEntry.get("ItemName"));
					buttonText = AppUtils.stripHtmlTags(buttonText); // 剥离HTML标记
				} else {
					buttonText = AppUtils.truncateText(StudySession.getInstance().getItemInfo(dictEntry), 8);
					bSpeakWord = false;
				}
			} else {
				// In other methods both cards of a pair show the word plus item info truncated
				// with limit 2, so each speaks only the English word.
				buttonText = dictEntry.get("ItemName");
				buttonText = AppUtils.stripHtmlTags(buttonText); // 剥离HTML标记
				buttonText += " " + AppUtils.truncateText(StudySession.getInstance().getItemInfo(dictEntry), 2);
			}

			button.setText(buttonText);
			if (bSpeakWord) {
				if (speechEnglish)
					SpeechHelper.speakText(AppUtils.stripHtmlTags(dictEntry.get("ItemName")), false);
			} else {
				if (speechChinese)
					SpeechHelper.speakWithLanguage(SpeechHelper.SpeakLanguage.eCN, SpeechHelper.lookupText(dictEntry, 2));
			}

			// The face is already shown and spoken by this point, so clicking the first card again
			// shows it again without making a second selection.
			if (firstSelection == null) {
				firstSelection = new Selection(button, row, col);
			} else if (firstSelection.row == row && firstSelection.col == col) {
				return; // 两次按到了同一张牌
			} else {
				secondSelection = new Selection(button, row, col);
				// Judging waits 500 ms so both faces stay visible; the timer thread only posts a
				// message, and resolvePair runs on the main thread.
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						try {
							synchronized (cardLock) {
								matchHandler.sendEmptyMessage(0);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
				Timer timer = new Timer(false);
				timer.schedule(task, 500l);
			}
		}

		@Override
		public void onClick(View v) {
			// Taking cardLock here means a click can't change the selections while the handler is
			// reading them.
			synchronized (cardLock) {
				// 0=点第一次，1=点第二次，2=反悔了两张都没成功，由定时器消除。
				if (firstSelection != null && secondSelection != null)
					return; // 反悔状态不接受点击
				final Button button = (Button) v;
				// Splits the createCardButton id back into grid indices: id 103 gives 1 and 3,
				// used as cardGrid[1][3].
				int id = button.getId();
				int row = id / 100;
				int col = id % 100;
				flipCard(button, row, col);
			}
		}
	}

	private TableRow createRow(int row) {
		TableRow tableRow = new TableRow(tableLayout.getContext());
		// 如果奇数则会多出一个空的牌，而坐标记为[last,last]
		tableRow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT);
		for (int col = 0; col < colCount; col++) {
			// With 3 columns and 5 rows, 15 cards is odd, so the last row gets only 2 buttons;
			// cell [2][4] keeps value 700, pair 7, which lies beyond the 7 pairs 0 to 6.
			if (row + 1 == rowCount && col + 1 == colCount && (rowCount * colCount) % 2 == 1)
				continue;
			View button = createCardButton(col, row);
			tableRow.addView(button, layoutParams);
		}
		return tableRow;
	}

	/**
	 * Lays out face-down buttons for the current size and restarts timing; cardGrid is left all
	 * zero until shuffleCards fills it.
	 */
	private void rebuildBoard() {
		cardGrid = new int[colCount][rowCount];
		// Integer division drops the odd card, so 3 by 5 gives 7 pairs.
		quizCount = rowCount * colCount / 2;
		((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(quizCount));

		tableLayout.removeAllViews();
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		for (int row = 0; row < rowCount; row++) {
			TableRow tableRow = createRow(row);
			tableLayout.addView(tableRow, layoutParams);
		}
		timer.setBase(SystemClock.elapsedRealtime());
	}

	/**
	 * Fills cardGrid with ordered pairs, scatters them with random swaps, then picks one
	 * dictionary key per pair; a missing or too small word pool finishes the activity.
	 */
	private void shuffleCards() { // 洗牌
		try {
			Random random = new Random();

			int v = 0;
			// Numbering runs down each column: with 2 rows, cells [0][0], [0][1], [1][0], [1][1]
			// get 0, 1, 100 and 101.
			for (int col = 0; col < colCount; col++) {
				for (int row = 0; row < rowCount; row++) {
					// 每两张为一对，百位以上为对号，个位为对中第几张
					cardGrid[col][row] = 100 * (v / 2) + v % 2;
					v++;
				}
			}
			for (int col = 0; col < colCount; col++) {
				for (int row = 0; row < rowCount; row++) {
					// Each cell swaps with one random other cell, unless either cell is the
					// unpaired last cell of an odd grid, which must stay where createRow leaves no
					// button.
					int col2 = random.nextInt(colCount);
					int row2 = random.nextInt(rowCount);
					boolean shouldSwap = !(col == col2 && row == row2);
					boolean bLastGoodSingle = colCount % 2 == 1 && rowCount % 2 == 1 && (col + 1 == colCount && row + 1 == rowCount);
					shouldSwap &= !bLastGoodSingle; // 当前位置是奇数时空出的末位，则不交换
					bLastGoodSingle = colCount % 2 == 1 && rowCount % 2 == 1 && (col2 + 1 == colCount && row2 + 1 == rowCount);
					shouldSwap &= !bLastGoodSingle; // 目标位置是奇数时空出的末位，则不交换
					if (shouldSwap) {
						v = cardGrid[col][row];
						cardGrid[col][row] = cardGrid[col2][row2];
						cardGrid[col2][row2] = v;
					}
				}
			}

			keys = StudySession.getInstance().shuffleByPriority(learningAtLeast);
			if (keys == null) {
				finish();
				return;
			}

			// Too few session keys: random dictionary keys not yet in the list are appended until
			// there is one per pair.
			if (keys.size() < quizCount) {
				List<Map.Entry<String, Map<String, String>>> myTable = DictionaryManager.getInstance().getEntryList();
				if (myTable == null) {
					finish();
					return;
				}

				Set<String> distinctKeys = new HashSet<String>(keys);
				for (Map.Entry<String, Map<String, String>> entry : myTable)
					distinctKeys.add(entry.getKey());
				// The loop below ends only once quizCount distinct keys exist, so the activity
				// finishes if the session plus the whole dictionary hold fewer keys than that.
				if (distinctKeys.size() < quizCount) {
					finish();
					return;
				}
				while (keys.size() < quizCount) {
					v = (int) (Math.random() * 500000) % myTable.size();
					Map.Entry<String, Map<String, String>> dictEntry = myTable.get(v);
					if (!keys.contains(dictEntry.getKey()))
						keys.add(dictEntry.getKey());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Landscape puts the title-bar controls in a row and hides horizontal_hide; portrait stacks
	 * them and shows it again.
	 */
	private void applyOrientation(int orientation) {
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			layout.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memory_test);

		// Chooses what the cards show and which speed threshold applies; 1 is used when the intent
		// carries no value.
		testMethod = getIntent().getIntExtra("TestMethod", 1);
		matchHandler = new MatchHandler();
		DictionaryManager.getInstance().initialize(this);

		ImageView btnBack2Main = (ImageView) findViewById(R.id.ivBack2Main);
		btnBack2Main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});

		((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));

		ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
		if (ivMenu != null) {
			ivMenu.setVisibility(View.VISIBLE);
			ivMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOptionsMenu(v);
				}
			});
		}

		// The hint icon is lit when a speech option that applies to this method is on; its choices
		// are off, word, explanation and both, the last two only in method 1.
		ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
		{
			if (testMethod == 1)
				ivHint.setImageResource(speechEnglish | speechChinese ? R.drawable.lighter_on : R.drawable.lighter_off);
			else
				ivHint.setImageResource(speechEnglish ? R.drawable.lighter_on : R.drawable.lighter_off);
			ivHint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChoiceDialog dialog = new ChoiceDialog(memory_test_activity.this, 0);
					dialog.addItem(0, R.string.testingHintOff);
					dialog.addItem(1, R.string.aword);
					if (testMethod == 1) {
						dialog.addItem(2, R.string.explain);
						dialog.addItem(3, R.string.testingHintBoth);
					}
					dialog.setOnItemClickListener((choice, which) -> {
						// Choice 1 or 3 turns English on and 2 or 3 turns Chinese on; outside
						// method 1, Chinese speech is neither changed nor saved.
						speechEnglish = (which == 1 || which == 3);
						if (testMethod == 1)
							speechChinese = (which == 2 || which == 3);

						if (testMethod == 1)
							((ImageView) findViewById(R.id.ivHint)).setImageResource(speechEnglish | speechChinese ? R.drawable.lighter_on : R.drawable.lighter_off);
						else
							((ImageView) findViewById(R.id.ivHint)).setImageResource(speechEnglish ? R.drawable.lighter_on : R.drawable.lighter_off);

						SharedPreferences.Editor prefsData = AppUtils.getPrefsEditor(memory_test_activity.this);
						prefsData.putBoolean("bMemorySpeechEn", speechEnglish);
						if (testMethod == 1)
							prefsData.putBoolean("bMemorySpeechCh", speechChinese);
						prefsData.apply();
					});
					dialog.show(v);
				}
			});
		}

		View ivCrow = findViewById(R.id.ivCrow);
		ivCrow.setVisibility(View.GONE);

		cardClickListener = new CardClickListener();
		tableLayout = (TableLayout) findViewById(R.id.MyTableLayout);
		ttsSpeaker = SpeechHelper.initEngine(this);

		// The chronometer runs from here before any board exists; rebuildBoard resets its base for
		// each new board.
		timer = (Chronometer) findViewById(R.id.crChronometer);
		timer.setFormat("%s"); // 改为累计计时文字格式
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	@Override
	public void onDestroy() {
		if (ttsSpeaker != null) {
			ttsSpeaker.shutdown();
			ttsSpeaker = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also clears the study session's pool before leaving with RESULT_CANCELED, which the
		// back icon does not do.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			StudySession.getInstance().clearPool();
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View view = findViewById(R.id.ivMenu);
			if (view != null) {
				// callOnClick exists only from API 15; older versions use performClick, which also
				// plays the click sound.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					view.callOnClick();
				else
					view.performClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// SpeechHelper holds a single engine; resuming makes this activity's engine current again.
		SpeechHelper.setEngine(ttsSpeaker);
	}

	@Override
	public void onStart() {
		super.onStart();
		applyOrientation(getResources().getConfiguration().orientation);

		// Preferences are read on every start, so changes made in SettingActivity apply when this
		// activity returns to the front.
		SharedPreferences prefsData = AppUtils.getAppPrefs(memory_test_activity.this);
		if (prefsData != null) {
			fontSize = prefsData.getInt("font_size", AppUtils.fontSize);

			learningAtLeast = prefsData.getInt("m_nLearningAtleast", 10);

			int turn_col = prefsData.getInt("test_turn_col", 2);
			int turn_row = prefsData.getInt("test_turn_row", 5);
			// A size change rebuilds, reshuffles and zeroes the counters, discarding the round in
			// progress; the same size keeps the board as it was.
			if (turn_col != colCount || turn_row != rowCount) {
				colCount = turn_col;
				rowCount = turn_row;

				rebuildBoard();
				firstSelection = null;
				shuffleCards();

				correctCount = 0;
				acrossCount = 0;
			}

			resetOnWrong = prefsData.getBoolean("m_bWrongReset", true);
			speechEnglish = prefsData.getBoolean("bMemorySpeechEn", true);
			speechChinese = prefsData.getBoolean("bMemorySpeechCh", true);
			ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
			if (testMethod == 1)
				ivHint.setImageResource(speechEnglish | speechChinese ? R.drawable.lighter_on : R.drawable.lighter_off);
			else
				ivHint.setImageResource(speechEnglish ? R.drawable.lighter_on : R.drawable.lighter_off);
		}

		// The counters are redrawn on each start, since the board may have just been rebuilt.
		TextView tvScore = (TextView) findViewById(R.id.tvScore);
		tvScore.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

		TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
		tvQuizCount.setText(String.valueOf(quizCount));

		TextView tvCorrect = (TextView) findViewById(R.id.tvCorrect);
		tvCorrect.setText(String.valueOf(correctCount));

		TextView tvAcross = (TextView) findViewById(R.id.tvAcross);
		tvAcross.setText(String.valueOf(acrossCount));

		AppUtils.applyTypefaceToViews(this, false, timer, tvScore, tvQuizCount, tvCorrect, tvAcross);
	}

	@Override
	public void onStop() {
		// The score record is saved on every stop, including when the end-of-round dialog finishes
		// the activity.
		DictionaryManager.getInstance().saveScoreRecord();
		super.onStop();
	}
}
