/*
 * Shows a memory grid of hidden number buttons. The intent sets the title, start value, step and
 * two special values. buildGrid lays out rowCount rows of columnCount buttons, and shuffleGrid
 * fills grid with an arithmetic sequence, puts the special values in two cells and swaps cells at
 * random. The first tap reveals one cell, adds its value to the DictionaryManager score and
 * records the mission as done in preferences by title. 300 ms later it reveals every other cell
 * and removes all click listeners. For the daily-mission title, onCreate first starts a one-word
 * test with request code 971. The grid is built only if that test returns a positive itemscore.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class mission_activity extends Activity {

	private int rowCount = 7; // 表格的行数（个数）
	/**
	 * 7 × 4 gives 28 cells; when the product is odd the last cell of the last row gets no button.
	 */
	private int columnCount = 4; // 表格的列数（个数）

	/**
	 * onStart replaces this with the font_size preference.
	 */
	private float textSize = 3;
	private String title = null;
	private int startValue = 0;				// 起始值
	private int step = 0;					// 增量（减量）
	private int specialValue1 = 0;			// 首位特殊值
	private int specialValue2 = 0;			// 次位特殊值

	private TableLayout table; // 放置所有行
    /**
     * Indexed [column][row], the reverse of the table's row-then-child order, which is why the
     * reveal loop reads grid[j][i] for row i and column j.
     */
    private int[][] grid;
    /**
     * Set by the first tap and never cleared, so only one cell per grid can be picked.
     */
    private boolean tileClickLocked = false; // 只允许点击一次

	/**
	 * 创建一个格子按钮
	 * 
	 * @param column 列号
	 * @param row 行号
	 * @return 格子按钮
	 */
	private View newView(int column, int row) {
		// The id packs the position as column × 100 + row; column 2, row 5 gives 205. onClick
		// decodes it, which holds while rowCount stays below 100.
		Button btn = new Button(table.getContext());
		btn.setBackgroundResource(R.drawable.widgetbk_bg);
		btn.setId(column * 100 + row);
		btn.setOnClickListener(tileListener);
		btn.setTextSize(textSize);
        // With no transformation method the number shows exactly as set, rather than passing
        // through a theme transformation such as all caps.
        btn.setTransformationMethod(null);
		AppUtils.applyTypefaceToViews(this, false, btn);

		return btn;
	}

	/**
	 * 响应事件监听器
	 */
	private TileClickListener tileListener;

	class TileClickListener implements View.OnClickListener {

		@SuppressLint("NewApi")
		private void ShowNumber(Button btn, int column, int row) {
            btn.setBackgroundResource(R.drawable.widget_bg);
            btn.setText(String.valueOf(grid[column][row]));

            btn.setTextSize(textSize + 2);
            btn.setTextColor(Color.rgb(0x7f, 0x0d, 0x0d));

            DictionaryManager.getInstance().addScore(grid[column][row]);
            ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));

            SharedPreferences sp = AppUtils.getAppPrefs(mission_activity.this);
            if (sp != null) {
				SharedPreferences.Editor editor;

				// The title picks what is recorded. The daily mission stores the time of the pick.
				// Festival titles set a flag whose key ends in the current year_month_day, without
				// zero padding. Any other title counts as a learn mission.
				if (mission_activity.this.title.equals(getString(R.string.mission_geteveryday))) {
                    editor = sp.edit();
                    editor.putLong("mission_everyday", System.currentTimeMillis());
                    editor.apply();
                } else if (mission_activity.this.title.startsWith(getString(R.string.mission_festival1))) {
                    final Date date = new Date(System.currentTimeMillis());
                    final SimpleDateFormat format = new SimpleDateFormat("yyyy_M_d", Locale.US);
                    final String dateStr = format.format(date);
                    editor = sp.edit();
                    editor.putBoolean("mission_festival_" + dateStr, true);
                    editor.apply();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // A copy: the set that getStringSet returns must not be changed, or the
                        // change is not written to disk.
                        final Set<String> finishSet = new HashSet<>(sp.getStringSet("mission_finish_learn", new HashSet<String>()));
                        // The title is removed from the mission_finish_learn set, and the key is
                        // deleted once the set is empty. Nothing is written when the title was not
                        // in the set.
                        if (finishSet.remove(mission_activity.this.title)) {
                            editor = sp.edit();
                            if (finishSet.size() != 0)
								editor.putStringSet("mission_finish_learn", finishSet);
							else
								editor.remove("mission_finish_learn");
                            editor.apply();
                        }
                    }
                }
            }

            // After 300 ms every other cell shows its value at normal size, while the tapped cell
            // keeps its larger text. Listeners come off every button, so the board is read-only
            // from then on.
            new Handler().postDelayed(() -> {
                try {
                    for (int i = 0; i < rowCount; ++i) {
                        TableRow tableRow = (TableRow) table.getChildAt(i);
                        for (int j = 0; j < columnCount; ++j) {
                            Button _btn = (Button) tableRow.getChildAt(j);
                            if (_btn != null) {
                                if (_btn != btn) {
                                    _btn.setBackgroundResource(R.drawable.widget_bg);
                                    _btn.setText(String.valueOf(grid[j][i]));

                                    _btn.setTextSize(textSize);
                                }

                                // 卸载监听器
                                _btn.setOnClickListener(null);
                            }
                        }
                    }
                } catch (Exception e) { }
            }, 300);
		}

		@Override
		public void onClick(View v) {
			if (tileClickLocked)
				return;
			tileClickLocked = true;

            int id = v.getId();
            // Decodes the id from newView: 205 gives column 2, row 5.
            int column = id / 100;
            int row = id % 100;

            ShowNumber((Button) v, column, row);
		}
	}

	/**
	 * 创建一行及其按钮
	 * 
	 * @param row 行号
	 * @return 一行数据
	 */
	private TableRow newRow(int row) {
		TableRow tr = new TableRow(table.getContext());
		tr.setHorizontalGravity(Gravity.CENTER); // 使行居中

		int width = 1, height = -1; // width=1, height=-1(MATCH_PARENT)
		TableRow.LayoutParams tlp = new TableRow.LayoutParams(width, height);
		for (int column = 0; column < columnCount; ++column) {
			// For an odd cell count the last row stops one button early; for example, 7 rows × 3
			// columns leaves the last row with 2 buttons.
			if (row + 1 == rowCount && column + 1 == columnCount && rowCount * columnCount % 2 == 1)
				break;

            tr.addView(newView(column, row), tlp);
		}
		return tr;
	}

	/*构建网格*/     
	private void buildGrid() {
		tileListener = new TileClickListener();
		table = (TableLayout) findViewById(R.id.MyTableLayout);
        // A fresh array on each build, matching the new buttons.
        grid = new int[columnCount][rowCount];

		table.removeAllViews();
		// width=-1(MATCH_PARENT), height=1
		TableLayout.LayoutParams tllp = new TableLayout.LayoutParams(-1, 1);
		// The loop variable counts rows, from 0 to rowCount - 1.
		for (int column = 0; column < rowCount; column++) {
			table.addView(newRow(column), tllp);
		}
		shuffleGrid();
	}

    /**
     * Fills the cells in column-major order. With the defaults (start 5, step 1) the 28 cells hold
     * 5 to 32. Then [0][0] becomes 50 and [0][1] becomes 60. Each cell is then swapped with a
     * random cell. A swap is skipped for the same cell, and for the buttonless last cell when the
     * count is odd, so that cell's value never moves onto the board.
     */
    private void shuffleGrid() {
        try {
            Random r = new Random();
            int value = startValue;
            for (int r1 = 0; r1 < columnCount; ++r1) {
                for (int r2 = 0; r2 < rowCount; ++r2) {
                    grid[r1][r2] = value;
                    value += step;
                }
            }
            // 前两格放特殊值
            grid[0][0] = specialValue1;
            grid[0][1] = specialValue2;
            for (int i = 0; i < columnCount; i++) {
                for (int j = 0; j < rowCount; j++) {
                    int r1 = r.nextInt(columnCount);
                    int r2 = r.nextInt(rowCount);

                    // 同一格，或格数为奇数时不存在的最后一格，不参与对调
                    boolean proceed = !((i == r1 && j == r2)
                            || (i + 1 == columnCount && j + 1 == rowCount && rowCount * columnCount % 2 == 1)
                            || (r1 + 1 == columnCount && r2 + 1 == rowCount && rowCount * columnCount % 2 == 1));

                    if (proceed) {
                        value = grid[i][j];
                        grid[i][j] = grid[r1][r2];
                        grid[r1][r2] = value;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * 应用指定的设备方向
	 *
	 * @param o 设备方向
	 */
	private void applyOrientation(int o) {
        // Landscape lays the title-bar controls out in a row and hides horizontal_hide; portrait
        // stacks them and shows it. Any other orientation value changes nothing.
        if (Configuration.ORIENTATION_LANDSCAPE == o) {
            LinearLayout chv = findViewById(R.id.title_bar_ctrl_hv);
            chv.setOrientation(LinearLayout.HORIZONTAL);

            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == o) {
            LinearLayout chv = findViewById(R.id.title_bar_ctrl_hv);
            chv.setOrientation(LinearLayout.VERTICAL);

            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 971 is the request code of the daily-word test started in onCreate. A result other than
		// OK goes straight to finish, with no toast and nothing recorded.
		if (requestCode == 971) {
			if (resultCode == RESULT_OK) {
                final Intent myIntent = data;

                // A positive itemscore means the test was passed: show the board and stay open. An
                // OK without data (the test's "record the page" exit) is not a pass.
                if (myIntent != null && myIntent.getIntExtra("itemscore", 0) > 0) {
                    buildGrid(); // 构建网格

                    return;
                } else {
					// A failed daily test still stores the daily timestamp before the toast and
					// finish.
					if (title.equals(getString(R.string.mission_geteveryday))) {
						final SharedPreferences.Editor editor = AppUtils.getPrefsEditor(mission_activity.this);
						editor.putLong("mission_everyday", System.currentTimeMillis());
						editor.apply();
					}

					Toast toast = Toast.makeText(getApplicationContext(), R.string.mission_expeveryday_nopass, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}

			finish();
        }
    }

	/*屏幕旋转*/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyOrientation(newConfig.orientation);
		}
	}

	/*加载界面元件*/
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // DictionaryManager is initialized before any entry lookup or score use, and onDestroy
        // releases it.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.memory_test);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DictionaryManager.getInstance().initialize(this);

		// 加载界面内容
        title = getIntent().getStringExtra("title");
        startValue = getIntent().getIntExtra("startval", 5);
        step = getIntent().getIntExtra("step", 1);
        specialValue1 = getIntent().getIntExtra("special1", 50);
        specialValue2 = getIntent().getIntExtra("special2", 60);

        ImageView btn = findViewById(R.id.ivMenu);
        if (btn != null)
            btn.setVisibility(View.GONE);

        btn = findViewById(R.id.ivBack2Main);
		btn.setOnClickListener(v -> finish());

        ((TextView)findViewById(R.id.tvTestTitle)).setText(title); // 标题

        findViewById(R.id.ivHint).setVisibility(View.GONE);
        findViewById(R.id.tvQuizCount).setVisibility(View.GONE);
        findViewById(R.id.tvCorrect).setVisibility(View.GONE);
        findViewById(R.id.tvAcross).setVisibility(View.GONE);
        findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
        findViewById(R.id.ivCorrect).setVisibility(View.GONE);
        findViewById(R.id.ivAcross).setVisibility(View.GONE);
        findViewById(R.id.ivChronometer).setVisibility(View.GONE);
        findViewById(R.id.crChronometer).setVisibility(View.GONE);
        findViewById(R.id.ivCrow).setVisibility(View.GONE);

		View tv = findViewById(R.id.ttb_second_frame);
		if (tv != null)
			tv.setVisibility(View.GONE);

		// The do-while(false) block lets each failed step break out to a normal grid build. Only a
		// launched test skips buildGrid, which onActivityResult then calls on a pass. Example:
		// with no unfamiliar candidates, the grid appears directly.
		boolean skip_buildgrid = false;
		if (title.equals(getString(R.string.mission_geteveryday))) {
			StudySession.getInstance().resetMask();
			StudySession.getInstance().resetFilters();
			StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUnfamiliar);
			do {
				if (StudySession.getInstance().isCandidatesEmpty())
					break;

                List<String> tmpList = StudySession.getInstance().shuffleByPriority(1);
                if ((tmpList == null) || (tmpList.size() == 0))
					break;

				Map<String, String> wordInfo = DictionaryManager.getInstance().getEntry(tmpList.get(0));
                if (wordInfo == null)
					break;

                String spelling = wordInfo.get("ItemName");
                String meaning = StudySession.getInstance().getItemInfo(wordInfo);
				// The meaning passed to the test is cut to 12 characters.
				meaning = AppUtils.truncateText(meaning, 12);

                // Resets the session counters and sets testCount to 1, so the launched test starts
                // from zero and asks one word.
                StudySession.getInstance().wrongCount = 0;
                StudySession.getInstance().skipCount = 0;
                StudySession.getInstance().hintCount = 0;
                AppUtils.testCount = 1;

                Intent myIntent = new Intent(this, run_word_test_activity.class);
                myIntent.putExtra("ItemName", spelling);
                myIntent.putExtra("ItemInfo", meaning);
                myIntent.putExtra("ItemTotalCount", 0);

				skip_buildgrid = true;

				startActivityForResult(myIntent, 971);
			} while (false);
		}
		if (!skip_buildgrid)
			buildGrid(); // 构建网格
    }

    @Override
    public void onDestroy() {
        // Pairs with the initialize call in onCreate.
        DictionaryManager.getInstance().release();

        super.onDestroy();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back cancels the study session's test and returns RESULT_CANCELED instead of the
            // default handling.
            case KeyEvent.KEYCODE_BACK:
                StudySession.getInstance().cancelTest();

                setResult(RESULT_CANCELED, null);
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	/* 处理菜单项 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
			finish();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);

	}

	@Override
    public void onStart() {
        // Runs after onCreate. The orientation is applied here because onConfigurationChanged only
        // fires on a change. The font size read here applies to later reveals and to a grid built
        // after the daily test.
        super.onStart();

        applyOrientation(this.getResources().getConfiguration().orientation);

		SharedPreferences sp = AppUtils.getAppPrefs(mission_activity.this);
		if (sp != null) {
			textSize = sp.getInt("font_size", AppUtils.fontSize);
			StudySession.getInstance().useUserInfo = sp.getBoolean("user_priority", true);
		}

		TextView tv = findViewById(R.id.tvScore);
		tv.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
		AppUtils.applyTypefaceToViews(this, false, tv);
	}
}
