/*
 * Shows the app's home screen as a grid of buttons, one per feature, and handles the dialogs,
 * menus and results that the buttons and menu items start. initPageButtons fills an ordered map
 * from string-resource id to click handler. loadButtonKeys picks which of those ids appear, and in
 * what order. onResume works out the number of columns and the font size, and rebuilds the table
 * through refreshTable, createRow and createPageButton whenever the column count changes. Level
 * and score views, a daily-mission dialog, a custom review-word dialog that packs its choices into
 * one integer, backup and restore through the document picker, and a license check built in
 * onCreate all share the fields declared below.
 */
package com.dorratia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valtalix.TestPickerPopup;
import com.welraNix.DrawSvgMainActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.ralrodor.ClassifyXmlStore;
import com.ralrodor.ClassifyManager;
import com.ralrodor.myfolder_activity;
import com.valrivel.AppUtils;
import com.valrivel.BackupHelper;
import com.valrivel.SpeechHelper;
import com.dorratia.StudySession.LearnMode;
import com.service.ClipboardService;
import com.dorrorio.to_web_activity;

import floating.view.display.cutout.util.CutoutHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

public class MainActivity extends Activity
{
	/**
	 * Created in onCreate on the UI thread; LicenseCallback.dontAllow posts its action-bar and
	 * dialog work through it so that work runs on that thread.
	 */
	private Handler handler;
	
	/**
	 * Stays null until onCreate builds it, and stays null if that construction throws;
	 * onActivityResult checks for null before starting a new access check.
	 */
	private LicenseChecker licenseChecker = null;
	// Salt for the license obfuscator; replace with your own random bytes.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	// Allowed values are 0 to 0x0000ffff
	private static final int ACTIVITY_REQUEST_TABLE_FINISHED = 961;
	
	/**
	 * Request codes let onActivityResult tell which startActivityForResult call a result belongs
	 * to, so each one must be distinct and inside the 16-bit range noted above.
	 */
	private static final int ACTIVITY_REQUEST_DRIVE_PICKER = 4333;
	
	/**
	 * Sent with the overlay-permission settings screen opened by the copy-dictionary-service
	 * button; on return, a toast appears only if the permission is still missing.
	 */
	private static final int ACTIVITY_NOTIFY_SERVICE_PERMISSION = 4335;
	
	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to requestStoragePermission.
	 */
	private static final int ACTIVITY_NOTIFY_STORAGE_PERMISSION = 4334;

	/**
	 * The backup code goes with an ACTION_CREATE_DOCUMENT pick and the restore code with an
	 * ACTION_OPEN_DOCUMENT pick, both started from the backup/restore menu dialog.
	 */
	private static final int ACTIVITY_REQUEST_BACKUP = 4410;
	private static final int ACTIVITY_REQUEST_RESTORE = 4411;

	/**
	 * Number of buttons per table row. It starts at 0, so the first onResume always sees a change
	 * and builds the table. Setting it back to 0 forces the next onResume to reload the keys and
	 * rebuild.
	 */
	private int channelCount = 0;
	/**
	 * Cursor into buttonKeys that refreshTable resets and createRow advances, so consecutive rows
	 * continue where the previous row stopped.
	 */
	private int currentButtonIndex = 0;
	/**
	 * Ordered string-resource ids of the buttons currently shown; built by loadButtonKeys and read
	 * by createPageButton and onResume.
	 */
	private ArrayList<Integer> buttonKeys;
	/**
	 * Pairs a feature's click handler with the view made for it. The view stays null until
	 * createPageButton builds a button for that key, so only keys present in buttonKeys get one.
	 */
	public class PageButton
	{
		View.OnClickListener clickListener; // 点击事件
		View button; // 代表按钮本身
		PageButton(View.OnClickListener listener) { clickListener = listener; }
	}
	
	/**
	 * Text size for the grid buttons. onResume reads it from settings or measures it, and it is
	 * handed on to the table-list editor.
	 */
	private float fontSize;
	/**
	 * Stays -1 until onCreateOptionsMenu resolves the action bar height; the level icon is only
	 * loaded once this has a real size.
	 */
	private int actionBarIconSize = -1;
	
	/**
	 * Both views are first found in the layout in onCreate, then replaced by fresh TextViews in
	 * onCreateOptionsMenu, so code that uses them checks for null.
	 */
	private TextView levelView = null;
	private TextView scoreView = null;
	private AlertDialog levelDialog = null;
	/**
	 * Opening is skipped while the previous level dialog is still visible. The message gets one
	 * line per entry of level_name_array: the name, the score_beyond text, then
	 * AppUtils.getLevelThreshold for that index. With three levels the message has three lines,
	 * for thresholds 0, 1 and 2.
	 */
	private View.OnClickListener levelClickListener = (View v) -> {
		if (levelDialog != null && levelDialog.isShowing())
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.level_name_title);
		String [] levels = getResources().getStringArray(R.array.level_name_array);
		String message = "";
		for (int i=0; i<levels.length; i++)
		{
			message += levels[i] + getString(R.string.score_beyond) + AppUtils.getLevelThreshold(i) + "\n";
		}
		builder.setMessage(message);
		builder.setNeutralButton(R.string.ok, (DialogInterface dialog, int which) -> {
			dialog.cancel();
		});
		levelDialog = builder.create();
		levelDialog.show();
	};

	private AlertDialog missionDialog = null;
	/**
	 * Builds the mission list in a fixed order, and the click handler branches on that position.
	 * When settings load, item 0 is the daily reward or its countdown, item 1 is the festival
	 * text, and then come the finish-learn entries, the learning record and, when available, the
	 * recover-score entry.
	 */
	private View.OnClickListener missionClickListener = (View v) -> {
		if (missionDialog != null && missionDialog.isShowing())
			return;
		
		ArrayList <String> arrayList = new ArrayList <String> ();

		long leftTime = 0;
		SharedPreferences settings = AppUtils.getAppPrefs(this);
		if (settings != null)
		{
			// 每日回馈, 一天提供一次
			int mission = 0;
			long days = 0;
			// 24 * 60 * 60000 = 86,400,000 ms, one day.
			final long MILLISECONDS_A_DAY = 24 * 60 * 60000;
			long now = System.currentTimeMillis();
			// With no saved time, the default is exactly one day ago, so days comes out as 1 and
			// the daily reward is offered the first time. If the last claim was 10 hours ago, days
			// is 0 and leftTime is 14 hours in milliseconds.
			long lastTime = settings.getLong("mission_everyday", now - MILLISECONDS_A_DAY);
			days = (now - lastTime) / MILLISECONDS_A_DAY;
			if (days >= 1) //已过1天
			{
				mission = R.string.mission_geteveryday;
			}
			else //未超过1天
			{
				leftTime = lastTime + MILLISECONDS_A_DAY - now;

				mission = R.string.mission_expeveryday;
			}
			arrayList.add(getString(mission));

			// 获得节日奖励
			arrayList.add(AppUtils.getMissionFestivalText(this));

			// 完成的学习
			Set<String> finish = new HashSet<>();
			finish.add(getString(R.string.mission_finish_learn));
			// When nothing has been stored, the default set holds only the finish-learn label; any
			// stored strings are added as extra menu rows.
			Set <String> finishLearn = settings.getStringSet("mission_finish_learn", finish);
			arrayList.addAll(finishLearn);
		}
		// 查询单词记录
		arrayList.add(getString(R.string.learningRecord));
		// 查询单词回评(建议清单)
		if (DictionaryManager.getInstance().readRecordStats(false, false, null))
			arrayList.add(getString(R.string.recoverscore));

		final String [] items = arrayList.toArray(new String[arrayList.size()]);
		// Copied into an effectively final local so the item-click lambda can capture it.
		final long leftMilliseconds = leftTime;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.mission_title);
		builder.setIcon(R.drawable.medal11);
		builder.setItems(items, (DialogInterface dialog, int which) -> {
			Intent intent;

			// Within position 0, the label text tells an available reward (open mission_activity)
			// apart from the countdown case. The startval, step, special1 and special2 extras are
			// 8, 1, 100 and 300 here, and rise for the festival and other missions.
			if (which == 0)
			{
				// 每日回馈
				if (items[which].equals(getString(R.string.mission_geteveryday)))
				{
					intent = new Intent(this, mission_activity.class);
					intent.putExtra("title", items[which]);
					intent.putExtra("startval", 8);
					intent.putExtra("step", 1);
					intent.putExtra("special1", 100);
					intent.putExtra("special2", 300);
					startActivity(intent);
					return;
				}

				// 距离下一次每日回馈的剩余时间
				dialog.cancel();
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(R.string.mission_expeveryday);
				build.setIcon(R.drawable.medal11);
				// Splits the remaining time into h/m/s. For 3,725,000 ms: left = 3725 s, second =
				// 5, left = 62, minute = 2, left = 1, hour = 1, giving "01 hour, 02 min, 05 sec".
				// Hours are not reduced any further.
				int left = (int) (leftMilliseconds / 1000);
				int second = left % 60;
				left /= 60;
				int minute = left % 60;
				left /= 60;
				int hour = left;
				String strLeft;
				if (hour > 0)
					strLeft = String.format(Locale.US, "%02d hour, %02d min, %02d sec", hour, minute, second);
				else if (minute > 0)
					strLeft = String.format(Locale.US, "%02d min, %02d sec", minute, second);
				else
					strLeft = String.format(Locale.US, "%02d sec", second);

				String info = getString(R.string.mission_expeveryday_describe) + strLeft + "\n\n"
						+ getString(R.string.mission_webscore_describe1)
						+ DictionaryManager.getInstance().recordedCount
						+ getString(R.string.mission_webscore_describe2);
				build.setMessage(info);
				build.setNeutralButton(R.string.ok, (DialogInterface dlg, int id) -> {
					dlg.cancel();
				});
				build.show();
			}
			else if (which == 1) // 节日奖励
			{
				// When item 1 carries the festivalday label, the dialog lists festivals instead of
				// opening a mission. The text after the first '=' of each array entry is joined
				// with commas; entries without '=' are skipped, so "a=X" and "b=Y" produce
				// "{X,Y}".
				if (items[which].equals(getString(R.string.mission_festivalday)))
				{
					dialog.cancel();
					String [] array = getResources().getStringArray(R.array.mission_festival_array);
					String festivalString = null;
					for (String val : array)
					{
						int pos = val.indexOf('=');
						if (pos == -1)
							continue;
						if (festivalString == null)
							festivalString = val.substring(pos + 1);
						else
							festivalString += ',' + val.substring(pos + 1);
					}

					AlertDialog.Builder build = new AlertDialog.Builder(this);
					build.setTitle(R.string.mission_festivalday);
					build.setIcon(R.drawable.medal11);

					String info = getString(R.string.mission_festivalday_describe) + '{'
							+ festivalString + "}\n\n"
							+ getString(R.string.mission_webscore_describe1)
							+ DictionaryManager.getInstance().recordedCount
							+ getString(R.string.mission_webscore_describe2);

					build.setMessage(info);
					build.setNeutralButton(R.string.ok, (DialogInterface dlg, int id) -> {
						dlg.cancel();
					});
					build.show();
					return;
				}

				// Any other text in position 1 opens mission_activity with values 16, 2, 200 and
				// 400.
				intent = new Intent(this, mission_activity.class);
				intent.putExtra("title", items[which]);
				intent.putExtra("startval", 16);
				intent.putExtra("step", 2);
				intent.putExtra("special1", 200);
				intent.putExtra("special2", 400);
				startActivity(intent);
				return;
			}
			else
			{
				// 查询单词回评(建议清单)
				if (items[which].equals(getString(R.string.recoverscore)))
				{
					dialog.dismiss();
					// readRecordStats fills this five-slot array. Here records[1] to records[3]
					// fill the message, and records[4] is split into (v/10000)%10000, (v/100)%100
					// and v%100, so a value laid out as YYYYMMDD prints as YYYY/M/D.
					int [] records = new int[]{0, 0, 0, 0, 0};
					if (DictionaryManager.getInstance().readRecordStats(true, true, records))
					{
						AlertDialog.Builder build = new AlertDialog.Builder(this);
						build.setTitle(R.string.recoverscore);
						String date = String.format(Locale.getDefault(),"%d/%d/%d",
								(records[4] / 10000) % 10000, (records[4] / 100) % 100,	records[4] % 100);
						build.setMessage(String.format(getString(R.string.recovermessage),
								date, records[1], records[2], records[3]));
						build.setPositiveButton(R.string.ok, (DialogInterface dlg, int id) -> {
							dlg.dismiss();
							// The score and level views are refreshed only when restoreBackup
							// reports success.
							if (DictionaryManager.getInstance().restoreBackup())
							{
								//update scores and levels
								if (scoreView != null)
									scoreView.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
								if (levelView != null)
									levelView.setText(AppUtils.getLevelName(this, DictionaryManager.getInstance().getScoreValue()));
							}
						});
						build.setNegativeButton(R.string.cancel, (DialogInterface dlg, int id) -> {
							dlg.cancel();
						});
						build.show();
					}
					return;
				}

				// 要求查询单词记录
				if (items[which].equals(getString(R.string.learningRecord)))
				{
					// From position 2 on, rows are matched by their label text rather than by
					// index, because the number of finish-learn entries before them varies.
					intent = new Intent(MainActivity.this, learningRecord.class);
					startActivity(intent);
					return;
				}

				// 完成的学习
				if (items[which].equals(getString(R.string.mission_finish_learn)))
				{
					dialog.cancel();
					AlertDialog.Builder build = new AlertDialog.Builder(this);
					build.setTitle(R.string.mission_finish_learn);
					build.setIcon(R.drawable.medal11);
					build.setMessage(R.string.mission_finishlearn_describe);
					build.setNeutralButton(R.string.ok, (DialogInterface dlg, int id) -> {
						dlg.cancel();
					});
					build.show();
					return;
				}
				// A row that matches no known label, such as a stored finish-learn entry that
				// differs from the default text, opens mission_activity with 40, 5, 500 and 1000.
				intent = new Intent(this, mission_activity.class);
				intent.putExtra("title", items[which]);
				intent.putExtra("startval", 40);
				intent.putExtra("step", 5);
				intent.putExtra("special1", 500);
				intent.putExtra("special2", 1000);
				startActivity(intent);
			}
		});
		missionDialog = builder.create();
		missionDialog.show();
	};

	private int backgroundStyle = -1;
	
	/**
	 * Reads the custom review dialog's controls, saves them to preferences and opens
	 * explain_activity. byWhat records the mode: near stores review_word_day_in, range stores both
	 * date strings, and otherwise review_word_day is stored. The day count, answer range and mode
	 * are then packed into ItemInfo as (min+50)<<16 + (max+50)<<8 + day.
	 */
	public void saveReviewWordSettings(RadioButton nearRadioButton, Button dayInButton, RadioButton rangeRadioButton,
			Button date1Button, Button date2Button, Button dayButton, Button minButton,
			Button maxButton, CheckBox minMaxCheckBox, DialogInterface OrderDialog, int which)
	{
		OrderDialog.dismiss();
        int day = 0;
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        int byWhat; // 1:dayButton, 2:nearRadioButton, 3:rangeRadioButton
        Intent intent;
        HashMap<String, String> map = new HashMap<>();
        map.put("ItemName", "reviewWord");
        if (nearRadioButton.isChecked()) // 近期
        {
        	String temp = dayInButton.getText().toString().trim();
        	// Integer.valueOf throws on non-numeric text. These buttons only ever receive
        	// String.valueOf of a number, whether from settings or from the range picker.
        	day = Integer.valueOf(temp);
        	editor.putInt("review_word_day_in",	day);
        	byWhat = 2;
            map.put("ItemDateBy", "Within");
        }
        else if (rangeRadioButton.isChecked()) //指定日期
        {
        	byWhat = 3;

        	//指定日期1
        	String date1 = date1Button.getText().toString().trim();
        	// An empty date is not written back, so the saved value stays; the map still gets the
        	// empty text. A date can also be "∞" when the picker chose a day that was too old.
        	if (!date1.equals(""))
                editor.putString("review_word_date1", date1);

        	// 指定日期2
            String date2 = date2Button.getText().toString().trim();
            if (!date2.equals(""))
                editor.putString("review_word_date2", date2);
            map.put("ItemDate1", date1);
            map.put("ItemDate2", date2);
            map.put("ShowTitle", getString(R.string.review_day_range));
        }
        else //指定天数
        {
        	byWhat = 1;
	    	String temp = dayButton.getText().toString().trim();
	    	day = Integer.valueOf(temp);
	    	editor.putInt("review_word_day", day);
        }
    	// Read back in the custom dialog to decide which radio button starts checked.
    	editor.putInt("review_word_by", byWhat);

    	String temp1 = minButton.getText().toString().trim();
    	String temp2 = maxButton.getText().toString().trim();
    	int min = Integer.valueOf(temp1);
    	int max = Integer.valueOf(temp2);
    	boolean rand = minMaxCheckBox.isChecked();
        editor.putBoolean("review_word_min_max", rand);
    	// With the range box checked, the chosen answer counts are saved and the title shows day,
    	// min and max. For range mode the title stays the date-range label set earlier.
    	if (rand)
        {
    		editor.putInt("review_word_min", min);
            editor.putInt("review_word_max", max);
        	if (byWhat != 3)
            {
        		String message;
                message = String.format(getString(R.string.review_day_user2), day, min, max);
                map.put("ShowTitle", message);
            }
        }
        else
        {
            // With the range box unchecked, the fixed bounds -50 and 202 are used and not saved.
            // After the +50 offset they become 0 and 252.
            min = -50;
            max = 202;
            if (byWhat != 3)
            {
                String message;
                message = String.format(getString(R.string.review_day_user1), day);
                map.put("ShowTitle", message);
            }
        }
        editor.apply();

    	// The +50 offset makes the picker's lowest value, -20, non-negative (30), and the highest,
    	// 200, becomes 250, so both fit in 8 bits.
    	min += 50;
        max += 50;
    	
    	// Example: min -5, max 50, day 3 gives 45<<16 + 100<<8 + 3 = 2,949,120 + 25,600 + 3 =
    	// 2,974,723. In range mode day stays 0.
    	map.put("ItemInfo", String.valueOf((min << 16) + (max << 8) + day));
        intent = new Intent(MainActivity.this, explain_activity.class);
        intent.putExtra("HashObject",map);
        startActivity(intent);
	}

	/**
	 * Each feature dialog is kept here so its button can skip opening a second copy while one is
	 * still showing.
	 */
	private AlertDialog threeFiveCharDialog = null;
	private AlertDialog geptDialog = null;
	private AlertDialog priHighDialog = null;
	private AlertDialog highSchoolDialog = null;
	private AlertDialog testingDialog = null;
	private AlertDialog familiarDegreeDialog = null;
	private AlertDialog vocationHighDialog = null;
	private AlertDialog reviewWordDialog = null;
	
	// 处理多个按钮界面
	private HashMap<Integer, PageButton> pageButtons = null;

	/**
	 * Builds one styled FancyButton for buttonKeys[index]. It attaches the matching handler and
	 * stores the view back into the PageButton, so onResume can enable it again later. A key with
	 * no PageButton still gets a button, but with no click listener.
	 */
	private View createPageButton(Context context, int index)
	{ 
        final FancyButton button = new FancyButton(context);
        button.setText(getString(buttonKeys.get(index)));
        button.setTextSize((int)fontSize);
        button.setGravity(Gravity.CENTER);
        button.setPadding(25, 8, 25, 8);
        button.setBorderWidth(2);
        button.setBorderColor(getResources().getColor(R.color.fb_borderColor));
        button.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
        button.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));
        button.setRadius(60);

        PageButton pageButton = pageButtons.get(buttonKeys.get(index));
        if (pageButton != null)
        {
            button.setOnClickListener(pageButton.clickListener);
            pageButton.button = button;
		}
        return button;
    }

    /**
     * Fills one row with up to channelCount buttons, advancing the shared currentButtonIndex and
     * stopping early at the end of buttonKeys, so the last row can be partial. The caller must
     * ensure the index is still within range on entry.
     */
    private TableRow createRow(Context context)
    {
        TableRow row = new TableRow(context);
        // 準備好TableRow layout parameters
        // (寬度將會是最右側)
        TableRow.LayoutParams llp = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.FILL_PARENT);
        // Fewer columns get wider margins. With 2 columns: val = 20, vertical = 6. With 3: val =
        // 19, vertical = 6. From 21 columns on, both clamp to 1.
        int val = 22 - channelCount;
        if (val < 1)
        	val = 1;
        int vertical = val / 3;
        if (vertical < 1)
        	vertical = 1;
        llp.setMargins(val, vertical, val, vertical);

        for(int i = 0; i < channelCount; i ++)
        {
            row.addView( createPageButton(row.getContext(), currentButtonIndex), llp);
            currentButtonIndex += 1;
            if (currentButtonIndex >= buttonKeys.size())
            	break;
        }
        return row;
    }

    /**
     * Registers every feature button in a LinkedHashMap, so the iteration order is the insertion
     * order. That order is the index list sent to the table editor and decoded from
     * show_list_index by loadButtonKeys. Inserting or reordering entries changes which button each
     * saved index picks.
     */
    private void initPageButtons() // 初始准备
	{
		pageButtons = new LinkedHashMap<>();
        // 云上辞典
        pageButtons.put(R.string.root_page, new PageButton(
			(View v) -> {
                // When AppUtils.checkLicense returns true, the click is dropped before the button
                // is disabled. The same guard comes first in several other handlers.
                if (AppUtils.checkLicense(MainActivity.this, true))
                	return;
                // Disabling stops a second tap from launching the screen twice; onResume enables
                // every shown button again.
                v.setEnabled(false);
				Intent intent = new Intent(MainActivity.this, root_list_activity.class);
				startActivity(intent);
			}
		));
        // 輔助辞典
        pageButtons.put(R.string.dictionary_page, new PageButton(
			(View v) -> {
                v.setEnabled(false);
				Intent intent = new Intent(MainActivity.this, dict_list_activity.class);
				HashMap<String, String> map = new HashMap<>();
				map.put("key","ListAll");
				intent.putExtra("HashObject",map);
				startActivity(intent);
			}
		));
        // 單字筆記
        pageButtons.put(R.string.logicchar_page, new PageButton(
			(View v) -> {
			    v.setEnabled(false);
				Intent intent = new Intent(MainActivity.this, logical_list_activity.class);
				startActivity(intent);
			}
		));
        
		pageButtons.put(R.string.homophonic_page, new PageButton( // 同音字
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, explain_activity.class);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ItemName", "Homophonic");
                    intent.putExtra("HashObject",map);
                    startActivity(intent);
                }
        ));
		pageButtons.put(R.string.myclassify, new PageButton( // 我的分类
                (View v) -> {
                    // Needs external storage mounted. If there is no classify file yet but
                    // user_classify_list.dat exists under the base directory, saveBooks runs
                    // before the folder screen opens.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        v.setEnabled(false);
                        ClassifyManager manager = new ClassifyManager();
                        if (!manager.hasClassifyFile())
                        {
                            String rootDir = AppUtils.setBaseDir(this, true);
                            if (rootDir != null)
                            {
                                File file = new File(rootDir, "user_classify_list.dat");
                                if (file.exists())
                                    manager.saveBooks();
                            }
                        }
                        Intent intent = new Intent(MainActivity.this, myfolder_activity.class);
                        intent.putExtra("folder", "user_classify_list");
                        intent.putExtra("wordfolder", true);
                        intent.putExtra("title", getString(R.string.myclassify));
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
                    }
                }
        ));
		pageButtons.put(R.string.threefivechar_page, new PageButton( // 三、四、五字词
                (View v) -> {
                    if (threeFiveCharDialog != null && threeFiveCharDialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.threefivechar_page);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setItems(R.array.numchar_array, (DialogInterface dialog, int which) -> {
                        String itemInfo = null;
                        // Only positions 0 to 2 map to an item; any other position leaves itemInfo
                        // null and nothing is launched.
                        switch(which)
                        {
                            case 0:
                                itemInfo = "threeChar";
                                break;
                            case 1:
                                itemInfo = "fourChar";
                                break;
                            case 2:
                                itemInfo = "fiveChar";
                                break;
                        }
                        if (itemInfo != null)
                        {
                            Intent intent = new Intent(this, explain_activity.class);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ItemName", itemInfo);
                            intent.putExtra("HashObject",map);
                            startActivity(intent);
                        }
                    });
                    threeFiveCharDialog = builder.create();
                    threeFiveCharDialog.show();
                }
        ));
        pageButtons.put(R.string.collection_page, new PageButton( // 收藏单词
			(View v) -> {
                v.setEnabled(false);
				Intent intent = new Intent(MainActivity.this, explain_activity.class);
				HashMap<String, String> map = new HashMap<>();
				map.put("ItemName","Mark_Only");
				intent.putExtra("HashObject",map);
				startActivity(intent);
			}
		));
		pageButtons.put(R.string.toeic_page, new PageButton(
			(View v) -> {
                v.setEnabled(false);
				Intent intent = new Intent(MainActivity.this, toeic_activity.class);
				startActivity(intent);
			}
		));
		pageButtons.put(R.string.bookplan_page, new PageButton(
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, studyplan_activity.class);
                    startActivity(intent);
                }
		));
        pageButtons.put(R.string.prihigh_page, new PageButton(
                (View v) -> { // 国小, 国中, 高中
                    if (priHighDialog != null && priHighDialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.prihigh_page);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setItems(R.array.primhigh_array, (DialogInterface dialog, int which) -> {
                        String itemInfo = null;
                        // The three level symbols passed here as ItemInfo are the same characters
                        // the testing dialog gives to setScopeMode for its positions 4 to 6.
                        switch(which)
                        {
                            case 0:
                                itemInfo = "$";
                                break;
                            case 1:
                                itemInfo = "%";
                                break;
                            case 2:
                                itemInfo = "*";
                                break;
                        }
                        if (itemInfo != null)
                        {
                            Intent intent = new Intent(MainActivity.this, explain_activity.class);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ItemName", "priLevelChar");
                            map.put("ItemInfo", itemInfo);
                            intent.putExtra("HashObject",map);
                            startActivity(intent);
                        }
                    });
                    priHighDialog = builder.create();
                    priHighDialog.show();
                }
        ));
        pageButtons.put(R.string.testing, new PageButton(
                (View v) -> {
                    if (testingDialog != null && testingDialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.testing);
                    builder.setIcon(R.drawable.note_blue);

                    builder.setItems(R.array.testing_array, (DialogInterface dialog, int which) -> {
                        // Clearing the pool and collecting all words must happen before narrowing,
                        // because loadCandidates and preparePlanDayCandidates choose from that
                        // collection.
                        LearnMode narrow = LearnMode.eAny;
                        // 预设, 清空单词queue
                        StudySession.getInstance().clearPool();
                        // 根据条件收集所有单词
                        StudySession.getInstance().collectAllWords();

                        // Position 0 uses score range 0 with the learning plan; 1 to 3 pick
                        // marked, wrong or unfamiliar words; 4 to 15 set a level scope character;
                        // 16 to 18 set score ranges 3 to 5 with eNumber; 19 is homophonic; 20 is
                        // everything.
                        switch (which)
                        {
                            case 0: // 学习计划
                                StudySession.getInstance().setScoreRangeIndex(0);
                                narrow = LearnMode.eLearnPlan;
                                break;
                            case 1: // 收录单词
                                narrow = LearnMode.eMarkOnly;
                                break;
                            case 2: // 单词记录(错误的)
                                narrow = LearnMode.eWrongRec;
                                break;
                            case 3: // 你有多熟(不熟悉)
                                narrow = LearnMode.eUnfamiliar;
                                break;
                            case 4:
                                StudySession.getInstance().setScopeMode('$');
                                narrow = LearnMode.eLevel;
                                break;
                            case 5:
                                StudySession.getInstance().setScopeMode('%');
                                narrow = LearnMode.eLevel;
                                break;
                            case 6:
                                StudySession.getInstance().setScopeMode('*');
                                narrow = LearnMode.eLevel;
                                break;
                            case 7:
                                StudySession.getInstance().setScopeMode('1');
                                narrow = LearnMode.eLevel;
                                break;
                            case 8:
                                StudySession.getInstance().setScopeMode('2');
                                narrow = LearnMode.eLevel;
                                break;
                            case 9:
                                StudySession.getInstance().setScopeMode('3');
                                narrow = LearnMode.eLevel;
                                break;
                            case 10:
                                StudySession.getInstance().setScopeMode('4');
                                narrow = LearnMode.eLevel;
                                break;
                            case 11:
                                StudySession.getInstance().setScopeMode('5');
                                narrow = LearnMode.eLevel;
                                break;
                            case 12:
                                StudySession.getInstance().setScopeMode('6');
                                narrow = LearnMode.eLevel;
                                break;
                            case 13:
                                StudySession.getInstance().setScopeMode('7');
                                narrow = LearnMode.eLevel;
                                break;
                            case 14:
                                StudySession.getInstance().setScopeMode('8');
                                narrow = LearnMode.eLevel;
                                break;
                            case 15:
                                StudySession.getInstance().setScopeMode('9');
                                narrow = LearnMode.eLevel;
                                break;
                            case 16:
                                StudySession.getInstance().setScoreRangeIndex(3);
                                narrow = LearnMode.eNumber;
                                break;
                            case 17:
                                StudySession.getInstance().setScoreRangeIndex(4);
                                narrow = LearnMode.eNumber;
                                break;
                            case 18:
                                StudySession.getInstance().setScoreRangeIndex(5);
                                narrow = LearnMode.eNumber;
                                break;
                            case 19:
                                narrow = LearnMode.eHomophonic; // 同音字
                                break;
                            case 20: // 全部学习
                                narrow = LearnMode.eAny;
                                break;
                        }
                        // Only the learning plan uses the per-day preparation; every other mode
                        // narrows the collected words with loadCandidates.
                        if (narrow == LearnMode.eLearnPlan)
                        {
                            StudySession.getInstance().preparePlanDayCandidates(this);
                        }
                        else
                            StudySession.getInstance().loadCandidates(narrow);

                        // 查询是否选择单词(含所有资料)
                        if (StudySession.getInstance().isCandidatesEmpty())
                        {
                            // Empty results get a message chosen by position: plan finished for 0,
                            // no marks for 1, no incorrect data for 2 or 3, and generic no-data
                            // otherwise.
                            String message = getString(R.string.no_data);
                            if (which == 0)
                                message = getString(R.string.plan_finish);
                            else if (which == 1)
                                message = getString(R.string.pre_select_mark);
                            else if (which == 2 || which== 3) // 找不到错误资料
                                message = getString(R.string.unfound_incorrect_data);
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                        else
                        {
                            // The picker opens anchored to the tapped view. The chosen activity
                            // gets the method, kind and the testing_array label, and markPending
                            // is called just before it starts.
                            TestPickerPopup picker = new TestPickerPopup(this, getString(R.string.test_method_title));
                            picker.setListener((activityClass, testMethod, testKind) -> {
                                Intent intent = new Intent(this, activityClass);
                                intent.putExtra("TestMethod", testMethod);
                                intent.putExtra("TestKind", testKind);
                                intent.putExtra("Book", getResources().getStringArray(R.array.testing_array)[which]);
                                StudySession.getInstance().markPending(); // 准备训练的选择词语
                                startActivity(intent);
                            });
                            picker.show(v);
                        }
                    });

                    testingDialog = builder.create();
                    testingDialog.show();
                }
        ));
		pageButtons.put(R.string.high_school_cat_page, new PageButton( // 高中词汇
			(View v) -> {
                if (highSchoolDialog != null && highSchoolDialog.isShowing())
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.high_school_cat_page);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setItems(R.array.highscholl_array, (DialogInterface dialog, int which) -> {
                    String itemInfo = null;
                    // Positions 0 to 5 map to "1" to "6" for levelChar; the GEPT list carries on
                    // with "7" to "9" under its own ItemName.
                    switch(which)
                    {
                        case 0:
                            itemInfo = "1";
                            break;
                        case 1:
                            itemInfo = "2";
                            break;
                        case 2:
                            itemInfo = "3";
                            break;
                        case 3:
                            itemInfo = "4";
                            break;
                        case 4:
                            itemInfo = "5";
                            break;
                        case 5:
                            itemInfo = "6";
                            break;
                    }
                    if (itemInfo != null)
                    {
                        Intent intent = new Intent(MainActivity.this, explain_activity.class);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("ItemName", "levelChar");
                        map.put("ItemInfo", itemInfo);
                        intent.putExtra("HashObject",map);
                        startActivity(intent);
                    }
                });
                highSchoolDialog = builder.create();
                highSchoolDialog.show();
            }
        ));
        pageButtons.put(R.string.lose_word, new PageButton( // 错误记录
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, explain_activity.class);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ItemName","WrongRec");
                    intent.putExtra("HashObject",map);
                    startActivity(intent);
                }
        ));
		pageButtons.put(R.string.gept_page, new PageButton(
                (View v) -> {
                    if (geptDialog != null && geptDialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.gept_page);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setItems(R.array.gept_array, (DialogInterface dialog, int which) -> {
                        String itemInfo = null;
                        switch(which)
                        {
                            case 0:
                                itemInfo = "7";
                                break;
                            case 1:
                                itemInfo = "8";
                                break;
                            case 2:
                                itemInfo = "9";
                                break;
                        }
                        if (itemInfo != null)
                        {
                            Intent intent = new Intent(MainActivity.this, explain_activity.class);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ItemName", "geptChar");
                            map.put("ItemInfo", itemInfo);
                            intent.putExtra("HashObject",map);
                            startActivity(intent);
                        }
                    });
                    geptDialog = builder.create();
                    geptDialog.show();
                }
            ));
        pageButtons.put(R.string.reviewHistory, new PageButton(
                (View v) -> {
                    // Loads query history, resets the score range and rebuilds the pool with the
                    // user-classify filter. When nothing is found no activity starts and onResume
                    // will not run, so the button is enabled again here.
                    v.setEnabled(false);
                    // 加载单词笔记
                    DictionaryManager.getInstance().loadQueryHistory();
                    StudySession.getInstance().setScoreRangeIndex(0);
                    // 预设, 清空单词queue
                    StudySession.getInstance().clearPool();
                    // 根据条件收集所有单词
                    StudySession.getInstance().collectAllWords();
                    StudySession.getInstance().loadCandidates(LearnMode.eUserClassify);

                    if (!StudySession.getInstance().isCandidatesEmpty())
                    {
                        Intent intent = new Intent(MainActivity.this, review_history.class);
                        startActivity(intent);
                    }
                    else
                    {
                        v.setEnabled(true);
                        Toast.makeText(getApplicationContext(),
                                R.string.unfound_data, Toast.LENGTH_LONG).show();
                    }
                }
        ));
        pageButtons.put(R.string.ielts_page, new PageButton( // 雅思单词
                (View v) -> {
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, explain_activity.class);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ItemName", "ieltsChar");
                    intent.putExtra("HashObject",map);
                    startActivity(intent);
                }
        ));
		pageButtons.put(R.string.my_drive, new PageButton( // 云端硬盘
                (View v) -> {
                    // 查询联网
                    if (AppUtils.isNetworkAvailable(this))
                    {
                        // The picker's result comes back in onActivityResult under
                        // ACTIVITY_REQUEST_DRIVE_PICKER, which opens the explain screen with the
                        // my_drive title.
                        v.setEnabled(false);
                        // 选择文档的Google云端硬盘
                        Intent it = new Intent(this, pickerDriveFile.class);
                        startActivityForResult(it, ACTIVITY_REQUEST_DRIVE_PICKER);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
        ));
		pageButtons.put(R.string.translateEC, new PageButton(
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    // 查询联网
                    if (AppUtils.isNetworkAvailable(this))
                    {
                        v.setEnabled(false);
                        Intent intent = new Intent(MainActivity.this, translate_activity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
        ));
        pageButtons.put(R.string.setting, new PageButton( // 设置
                (View v) -> {
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                    startActivity(intent);
                }
        ));
		pageButtons.put(R.string.hard_page, new PageButton(
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, explain_activity.class);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ItemName", "hardChar");
                    intent.putExtra("HashObject",map);
                    startActivity(intent);
                }
        ));
		// v can be null here, because the first-run dialog calls this listener directly with null.
		// All map keys are sent in insertion order, and a RESULT_OK return resets channelCount so
		// the table is rebuilt.
		pageButtons.put(R.string.table_list, new PageButton( // 编辑清单
                (View v) -> {
                    if (v != null)
                        v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, edit_table_list.class);

                    ArrayList<Integer> list = new ArrayList<>();
                    for (Map.Entry<Integer, PageButton> entry : pageButtons.entrySet())
                    {
                        list.add(entry.getKey());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("buttonKey", list);
                    bundle.putFloat("fontSize", fontSize);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_TABLE_FINISHED);
                }
        ));
		pageButtons.put(R.string.readme, new PageButton( // 说明文件
                (View v) -> {
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, to_web_activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("searchkey","read_me");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
        ));
		pageButtons.put(R.string.learningPlan_m, new PageButton(
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, learningPlan.class);
                    startActivity(intent);
                }
        ));
		pageButtons.put(R.string.today_learning_word, new PageButton(
                (View v) -> {
                    StudySession.getInstance().loadLearnList(this);
                    v.setEnabled(false);
                    SharedPreferences settings = AppUtils.getAppPrefs(this);

                    // m_nLearningUnit selects the title's middle part: 1 is by week, 2 is by
                    // month, and any other value, including the default 0, is by day.
                    int dayUnit = settings.getInt("m_nLearningUnit", 0);
                    int stringId;
                    if (dayUnit == 1)
                        stringId = R.string.learnunit_byweek;
                    else if (dayUnit == 2)
                        stringId = R.string.learnunit_bymonth;
                    else
                        stringId = R.string.learnunit_byday;

                    Intent intent = new Intent(this, explain_activity.class);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ItemName", "userdefined");
                    map.put("ItemInfo", "0");
                    map.put("ShowTitle", getString(R.string.learningword_head)
                            + getString(stringId)
                            + getString(R.string.learningword_tail));
                    intent.putExtra("HashObject",map);
                    startActivity(intent);
                }
        ));
        pageButtons.put(R.string.learningProgress_m, new PageButton( // 整体学习进展
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    v.setEnabled(false);
                    StudySession.getInstance().loadLearnList(this);
                    Intent intent = new Intent(MainActivity.this, learningProgress.class);
                    startActivity(intent);
                }
        ));
        pageButtons.put(R.string.familiar_degree_m, new PageButton( // 你有多熟
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    // 对话已开启时不再开启
                    if (familiarDegreeDialog != null && familiarDegreeDialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle(R.string.familiar_degree);
                    builder.setIcon(R.drawable.bullseyeboard);
                    //将按钮显示在同一个水平行
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setBackgroundColor(Color.LTGRAY);
                    RadioGroup group = new RadioGroup(this);
                    group.setOrientation(LinearLayout.HORIZONTAL);
                    RadioButton chooseCurrent = new RadioButton(this);
                    chooseCurrent.setText(R.string.unfamilir_current);
                    group.addView(chooseCurrent);
                    RadioButton chooseAll = new RadioButton(this);
                    chooseAll.setText(R.string.unfamilir_wholeplan);
                    group.addView(chooseAll);

                    // 读入学习方法, false:当前, true:整本学习计划
                    SharedPreferences settings = AppUtils.getAppPrefs(this);
                    final boolean whole = settings.getBoolean("familir_wholebook", true);
                    if (whole)
                        chooseAll.setChecked(true);
                    else
                        chooseCurrent.setChecked(true);

                    layout.addView(group);
                    builder.setView(layout);

                    final int idWhole = chooseAll.getId();
                    builder.setItems(R.array.unfamiliar_array, (DialogInterface dialog, int which) -> {
                        // 收集完整的档位资料?
                        boolean bWhole = group.getCheckedRadioButtonId() == idWhole;
                        if (whole != bWhole)
                        {
                            SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
                            editor.putBoolean("familir_wholebook", bWhole);
                            editor.apply();
                        }
                        Intent intent = new Intent(MainActivity.this, explain_activity.class);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("ItemName","Unfamiliar");
                        map.put("show_which", String.valueOf(which));
                        map.put("show_group", bWhole ? "T" : "F");
                        intent.putExtra("HashObject",map);
                        startActivity(intent);
                    });
                    familiarDegreeDialog = builder.create();
                    familiarDegreeDialog.show();
                }
        ));
        pageButtons.put(R.string.learningRecord_m, new PageButton( // 学习记录
                (View v) -> {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        v.setEnabled(false);
                        Intent intent = new Intent(MainActivity.this, learningRecord.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
                    }
                }
        ));
        pageButtons.put(R.string.rank_str, new PageButton( // 得分排名
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    v.setEnabled(false);
                    Intent intent = new Intent(MainActivity.this, leaderboard.class);
                    startActivity(intent);
                }
        ));
        pageButtons.put(R.string.alphabet_stroke, new PageButton( // 字母笔画
                (View v) -> {
                    v.setEnabled(false);
                    // If svg.zip is already in the SVG directory, the drawing screen opens.
                    // Otherwise, with a network, the progress frame shows while FileDownloader
                    // runs. Its callback hides the frame and re-enables the button whatever the
                    // outcome, so the user taps again to open the screen.
                    boolean bFind = false;
                    String path = AppUtils.getSvgDir(this, false);
                    if (path != null)
                        bFind = new File(path, "svg.zip").exists();
                    if (bFind)
                    {
                        Intent intent = new Intent(this, DrawSvgMainActivity.class);
                        startActivity(intent);
                    }
                    else // 需要下载
                    {
                        if (AppUtils.isNetworkAvailable(this))
                        {
                            Toast.makeText(this, R.string.download_data, Toast.LENGTH_SHORT).show();

                            // 显示进度讯息
                            findViewById(R.id.progressBarFrame).setVisibility(View.VISIBLE);
                            new FileDownloader("0B2IVF8Wfy4JbZG1GZlBYLXNmbkE",
                                    4, "svg.zip", (bSuccess, file) -> {
                                        // Exceptions here are swallowed, since the callback can
                                        // run after the activity's views are no longer usable.
                                        try {
                                            findViewById(R.id.progressBarFrame).setVisibility(View.GONE);
                                            v.setEnabled(true);
                                        } catch (Exception e) {

                                        }
                                    });
                        }
                        else
                        {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            // No download was started, so the button is enabled again right away.
                            v.setEnabled(true);
                        }
                    }
                }
        ));
        pageButtons.put(R.string.vocation_high_page, new PageButton( // 高职
                (View v) -> {
                    if (vocationHighDialog != null && vocationHighDialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.vocation_high_page);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setItems(R.array.vocation_high_array, (DialogInterface dialog, int which) -> {
                        String assetName = null;
                        switch(which)
                        {
                            case 0:
                                assetName = "vocation_high1.dat";
                                break;
                            case 1:
                                assetName = "vocation_high2.dat";
                                break;
                            case 2:
                                assetName = "vocation_high3.dat";
                                break;
                            case 3:
                                assetName = "vocation_high4.dat";
                                break;
                        }
                        if (assetName != null)
                        {
                            // The progress frame stays up until loadAsset's callback hides it and
                            // opens the word list. If loadAsset returns false, the frame is hidden
                            // at once instead.
                            findViewById(R.id.progressBarFrame).setVisibility(View.VISIBLE);

                            // 从资产档提取
                            if (!DictionaryManager.getInstance().loadAsset(assetName, false, () -> {
                                findViewById(R.id.progressBarFrame).setVisibility(View.GONE);
                                Intent intent = new Intent(MainActivity.this, explain_activity.class);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("ItemName", "user_classify");
                                map.put("ItemInfo", getResources().getStringArray(R.array.vocation_high_array)[which]);
                                map.put("LoadWord", "1");
                                map.put("NoJumpPage", "1");
                                intent.putExtra("HashObject",map);
                                startActivity(intent);
                            }))
                                findViewById(R.id.progressBarFrame).setVisibility(View.GONE);
                        }
                    });
                    vocationHighDialog = builder.create();
                    vocationHighDialog.show();
                }
        ));
        pageButtons.put(R.string.review_word, new PageButton(
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    if (reviewWordDialog != null && reviewWordDialog.isShowing())
                        return;
                    // The learn list is loaded before the dialog, so it is ready for whichever
                    // review range is picked.
                    StudySession.getInstance().loadLearnList(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.review_word);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setItems(R.array.review_day_array, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        // Defaults of 30 days and answer range 21 to 30 apply to position 3, which
                        // only changes the range, and match position 5's range.
                        int wordDay = 30; // 指定天数
                        long first = 21;
                        long end = 30;

                        switch(which)
                        {
                            case 0:
                                wordDay = 3;
                                first = -3;
                                end = 2;
                                break;
                            case 1:
                                wordDay = 7;
                                first = 3;
                                end = 5;
                                break;
                            case 2:
                                wordDay = 14;
                                first = 6;
                                end = 10;
                                break;
                            case 3:
                                first = 11;
                                end = 15;
                                break;
                            case 4:
                                wordDay = 60;
                                first = 16;
                                end = 20;
                                break;
                            case 5:
                                wordDay = 180;
                                first = 21;
                                end = 30;
                                break;
                            default: // 自己定义
                                // Any position past 5 opens a custom dialog with three mutually
                                // exclusive modes and an answer-count range. Its OK button goes to
                                // SettingsClickListener, and this handler returns without
                                // launching anything.
                                AlertDialog.Builder reviewBuilder = new AlertDialog.Builder(MainActivity.this);

                                reviewBuilder.setTitle(R.string.review_word);
                                reviewBuilder.setIcon(R.mipmap.ic_launcher);

                                LinearLayout layout = new LinearLayout(this);
                                layout.setOrientation(LinearLayout.VERTICAL);

                                // 1. 指定天数的空间
                                LinearLayout dayLayout = new LinearLayout(this);
                                dayLayout.setOrientation(LinearLayout.HORIZONTAL);

                                RadioButton chooseDay = new RadioButton(this);
                                chooseDay.setText(R.string.review_day_day);
                                dayLayout.addView(chooseDay);

                                //天数
                                final Button dayButton = new Button(this);

                                SharedPreferences settings = AppUtils.getAppPrefs(this);
                                // Ranges: day 0 to 180, recent days 1 to 180, answer counts -20 to
                                // 200. Each picker starts from the saved preference, not from the
                                // button's current text.
                                dayButton.setText(String.valueOf(settings.getInt("review_word_day", 3)));
                                dayButton.setOnClickListener((v1) ->
                                        AppUtils.showRangePicker(this, 0, 180,
                                                AppUtils.getAppPrefs(this).getInt("review_word_day", 3),
                                                "days", (value) -> dayButton.setText(String.valueOf(value))));

                                dayLayout.addView(dayButton);

                                layout.addView(dayLayout);

                                // 2. 近期的空间
                                LinearLayout dayInLayout = new LinearLayout(this);
                                dayInLayout.setOrientation(LinearLayout.HORIZONTAL);

                                final RadioButton chooseNear = new RadioButton(this);
                                chooseNear.setText(R.string.review_day_near);
                                dayInLayout.addView(chooseNear);

                                //天数
                                final Button dayInButton = new Button(this);
                                dayInButton.setText(String.valueOf(settings.getInt("review_word_day_in", 3)));
                                dayInButton.setOnClickListener((v2) ->
                                        AppUtils.showRangePicker(this, 1, 180,
                                                AppUtils.getAppPrefs(this).getInt("review_word_day_in", 3),
                                                "days", (value) -> dayInButton.setText(String.valueOf(value))));

                                dayInLayout.addView(dayInButton);

                                layout.addView(dayInLayout);

                                // 3. 日期范围的空间
                                LinearLayout rangeLayout = new LinearLayout(this);
                                rangeLayout.setOrientation(LinearLayout.HORIZONTAL);

                                final RadioButton chooseRange = new RadioButton(this);
                                chooseRange.setText(R.string.review_day_range);
                                rangeLayout.addView(chooseRange);

                                // 依照日期1
                                final Button date1Button = new Button(this);
                                date1Button.setText(settings.getString("review_word_date1", ""));
                                date1Button.setOnClickListener((View v5) -> {
                                    try
                                    {
                                        Calendar calendar = Calendar.getInstance();
                                        int year = calendar.get(Calendar.YEAR);
                                        int month = calendar.get(Calendar.MONTH);
                                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                                        // Months are counted as year*12 + month. A picked date
                                        // more than nine months before the current month shows as
                                        // "∞"; any other date shows as MM/DD, with 1 added because
                                        // Calendar months start at 0.
                                        final int limitMonth = year * 12 + month - 9;
                                        DatePickerDialog dialog1 = new DatePickerDialog(this,
                                                (final DatePicker datePicker, int year12, int month12, int date) -> {
                                                    String date1 = year12 * 12 + month12 < limitMonth ?
                                                            "∞" : String.format(Locale.getDefault(),
                                                            "%02d/%02d", month12 + 1, date);
                                                    date1Button.setText(date1);
                                                }, year, month, day);
                                        dialog1.show();
                                    }
                                    catch(Exception e)
                                    {

                                    }
                                });

                                rangeLayout.addView(date1Button);

                                TextView date00 = new TextView(this);
                                date00.setText("~");
                                rangeLayout.addView(date00);

                                // 日期2
                                final Button date2Button = new Button(this);
                                date2Button.setText(settings.getString("review_word_date2", ""));
                                date2Button.setOnClickListener((View v6) -> {
                                    try
                                    {
                                        Calendar calendar = Calendar.getInstance();
                                        int year = calendar.get(Calendar.YEAR);
                                        int month = calendar.get(Calendar.MONTH);
                                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                                        final int limitMonth = year * 12 + month - 9;
                                        DatePickerDialog dialog2 = new DatePickerDialog(this,
                                                (final DatePicker datePicker, int year1, int month1, int date) -> {
                                                    String date2 = year1 * 12 + month1 < limitMonth ?
                                                            "∞" : String.format(Locale.getDefault(),
                                                            "%02d/%02d", month1 + 1, date);
                                                    date2Button.setText(date2);
                                                }, year, month, day);
                                        dialog2.show();
                                    }
                                    catch(Exception e)
                                    {

                                    }
                                });

                                rangeLayout.addView(date2Button);

                                layout.addView(rangeLayout);

                                // The saved mode decides which radio starts checked; an unknown
                                // value leaves all three unchecked.
                                switch (settings.getInt("review_word_by", 1))
                                {
                                    case 1:
                                        chooseDay.setChecked(true);
                                        break;
                                    case 2:
                                        chooseNear.setChecked(true);
                                        break;
                                    case 3:
                                        chooseRange.setChecked(true);
                                        break;
                                }
                                // The three radios sit in separate LinearLayouts rather than a
                                // RadioGroup, so each click unchecks the other two by hand to keep
                                // a single mode selected.
                                chooseDay.setOnClickListener((View v1) -> {
                                    chooseNear.setChecked(false);
                                    chooseRange.setChecked(false);
                                });
                                chooseNear.setOnClickListener((View v2) -> {
                                    chooseDay.setChecked(false);
                                    chooseRange.setChecked(false);
                                });
                                chooseRange.setOnClickListener((View v3) -> {
                                    chooseDay.setChecked(false);
                                    chooseNear.setChecked(false);
                                });

                                // 4. 答题次数的范围
                                LinearLayout minMaxLayout = new LinearLayout(this);
                                minMaxLayout.setOrientation(LinearLayout.HORIZONTAL);

                                final CheckBox minMaxCheckBox = new CheckBox(this);
                                minMaxCheckBox.setText(R.string.review_day_answer_range);
                                minMaxCheckBox.setChecked(settings.getBoolean("review_word_min_max", true));
                                minMaxLayout.addView(minMaxCheckBox);

                                //数量1
                                final Button minButton = new Button(this);
                                int answerMin = settings.getInt("review_word_min", -5);
                                minButton.setText(String.valueOf(answerMin));
                                minButton.setOnClickListener((View v4) ->
                                        AppUtils.showRangePicker(this, -20, 200,
                                                AppUtils.getAppPrefs(this).getInt("review_word_min", -5),
                                                "times", (value) -> minButton.setText(String.valueOf(value))));
                                minMaxLayout.addView(minButton);

                                TextView min00 = new TextView(this);
                                min00.setText("~");
                                minMaxLayout.addView(min00);

                                //数量2
                                final Button maxButton = new Button(this);
                                int answerMax = settings.getInt("review_word_max", 50);
                                maxButton.setText(String.valueOf(answerMax));
                                maxButton.setOnClickListener((View v5) ->
                                        AppUtils.showRangePicker(this, -20, 200,
                                                AppUtils.getAppPrefs(this).getInt("review_word_max", 50),
                                                "times", (value) -> maxButton.setText(String.valueOf(value))));
                                minMaxLayout.addView(maxButton);

                                layout.addView(minMaxLayout);

                                reviewBuilder.setView(layout);

                                // Holds the dialog's controls for the OK button, which needs all
                                // of them to save and encode the settings.
                                SettingsClickListener listener = new SettingsClickListener(this,
                                        chooseNear, dayInButton, chooseRange, date1Button, date2Button,
                                        dayButton, minButton, maxButton, minMaxCheckBox);

                                reviewBuilder.setPositiveButton(R.string.ok, listener);

                                reviewBuilder.setNegativeButton(R.string.cancel, ((dialog1, which1) ->
                                {
                                    dialog1.cancel();
                                }));
                                reviewBuilder.show();
                                return;
                        }
                        // Presets take the same packing as saveReviewWordSettings. For position 0:
                        // min 50-3 = 47, max 52, day 3, giving 47<<16 + 52<<8 + 3 = 3,080,192 +
                        // 13,312 + 3 = 3,093,507.
                        int minVal = 50 + (int)first;
                        int maxVal = 50 + (int)end;
                        int whichVal = ((minVal << 16) + (maxVal << 8) + (int)wordDay);
                        Intent intent = new Intent(MainActivity.this, explain_activity.class);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("ItemName","reviewWord");
                        map.put("ItemInfo", String.valueOf(whichVal));
                        map.put("ShowTitle", getResources().getStringArray(R.array.review_day_array)[which]);
                        intent.putExtra("HashObject",map);
                        startActivity(intent);
                    });

                    reviewWordDialog = builder.create();
                    reviewWordDialog.show();
                }
        ));
        pageButtons.put(R.string.copy_dict_service, new PageButton(
                (View v) -> {
                    if (AppUtils.checkLicense(MainActivity.this, true))
                    	return;
                    // From Android M on, without overlay permission, the settings screen opens and
                    // the click ends; its result is handled under
                    // ACTIVITY_NOTIFY_SERVICE_PERMISSION.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (!Settings.canDrawOverlays(MainActivity.this))
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, ACTIVITY_NOTIFY_SERVICE_PERMISSION);
                            return;
                        }
                    }
                    if (v != null)
                        v.setEnabled(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.copy_dict_service);
                    builder.setMessage(R.string.copy_dict_service_info);

                    builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        String name = AppUtils.getAppPrefs(this).getString("m_dictName", null);
                        if (name != null)
                        {
                            // The search table is only built when a dictionary name has been
                            // saved.
                            star_dictionary.buildSearchTableAsync(name, null);
                        }
                        // From Android O on, the service's notification needs this channel,
                        // created with minimum importance.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            String id = getString(R.string.default_floatingview_channel_id);
                            NotificationChannel channel = new NotificationChannel(
                                    id, getString(R.string.copy_dict_service),
                                    NotificationManager.IMPORTANCE_MIN);
                            NotificationManager service = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                            if (service != null)
                                service.createNotificationChannel(channel);
                        }
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                        {
                            if (!Settings.canDrawOverlays(this))
                            {
                                //若未授权, 引导用户申请许可权限
                                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName())));
                                return;
                            }
                        }
                        // From Android P on, this throws rather than start the service when the
                        // cutout mode is NEVER or the activity is in landscape.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        {
                            // display cutout for notch devices
                            if (getWindow().getAttributes().layoutInDisplayCutoutMode
                                    == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER)
                                throw new RuntimeException("'windowLayoutInDisplayCutoutMode' do not be set to 'never'");

                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                throw new RuntimeException("Do not set Activity to landscape");
                        }
                        // launch ClipboardService
                        Intent intent = new Intent(MainActivity.this, ClipboardService.class);
                        intent.putExtra("cutout_safe_area", CutoutHelper.findSafeArea(MainActivity.this));
                        ContextCompat.startForegroundService(MainActivity.this, intent);
                        finish();
                    });
                    builder.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> {
                        if (v != null) v.setEnabled(true);
                        dialog.cancel();
                    });
                    builder.show();
                }
        ));

  		pageButtons.put(R.string.my_folder, new PageButton( // 我的收藏夹
                (View v) -> {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        v.setEnabled(false);
                        // Needs mounted external storage; the folder file is created first if it
                        // does not exist yet.
                        ClassifyXmlStore store = new ClassifyXmlStore();
                        if (!store.hasFolderFile())
                            store.createFolderFile(MainActivity.this);
                        Intent intent = new Intent(MainActivity.this, myfolder_activity.class);
                        intent.putExtra("folder", "myfolder");
                        intent.putExtra("wordfolder", false);
                        intent.putExtra("title", getString(R.string.my_folder));
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
                    }
                }
        ));
	}

	/**
	 * Rebuilds the grid from buttonKeys and needs channelCount > 0. The row count is size /
	 * columns + 1, and the loop also stops once every key is placed. With 17 keys and 3 columns: 6
	 * rows of 3, 3, 3, 3, 3 and 2. With 18 keys and 2 columns, 9 rows are filled and the tenth is
	 * never added.
	 */
	private void refreshTable()
	{
		int rowCount = (buttonKeys.size() / channelCount) + 1;
		currentButtonIndex = 0;
        TableLayout layout = (TableLayout)findViewById(R.id.MyTableLayout);
        layout.removeAllViews();
        // 準備好TableLayout layout parameters
        // (高度將會是最底部)
        TableLayout.LayoutParams llp = new TableLayout.LayoutParams(
        		TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        for(int i = 0; i < rowCount && currentButtonIndex < buttonKeys.size(); i ++)
        {
            layout.addView(createRow(layout.getContext()), llp);
        }
	}
    
    /**
     * show_list_index holds comma-separated positions in pageButtons' insertion order; "0,2,5"
     * gives root_page, logicchar_page and threefivechar_page. Non-numeric or out-of-range entries
     * are skipped by the catch, and an empty string produces no buttons. A repeated index adds
     * that key twice, and the later view replaces the earlier one in its PageButton.
     */
    public void loadButtonKeys()
    {
    	SharedPreferences settings = AppUtils.getAppPrefs(this);
		String key = settings.getString("show_list_index", null);
		if (key != null)
		{
            ArrayList<Integer> list = new ArrayList<>();
            for (Map.Entry<Integer, PageButton> entry : pageButtons.entrySet())
            {
                list.add(entry.getKey());
            }
            buttonKeys = new ArrayList<>();
            String [] indexList = key.split(",");
			for (String index : indexList)
			{
                try
                {
                	buttonKeys.add(list.get(Integer.valueOf(index)));
                }
                catch(Exception e)
                {

                }
			}
		}
		else
		{
			// Default selection when no custom list has been saved; only these 18 of the
			// registered features appear.
			Integer [] keys = new Integer [] { R.string.root_page, R.string.dictionary_page,
					R.string.logicchar_page, R.string.myclassify, R.string.homophonic_page,
					R.string.my_drive, R.string.threefivechar_page, R.string.collection_page,
					R.string.prihigh_page, R.string.bookplan_page, R.string.high_school_cat_page,
					R.string.testing, R.string.vocation_high_page, R.string.lose_word, R.string.toeic_page,
					R.string.translateEC, R.string.gept_page, R.string.table_list };
			// 载入给予的清单阵列
			buttonKeys = new ArrayList<>(Arrays.asList(keys));
		}
    }

    /**
     * The answer arrives in onRequestPermissionsResult under ACTIVITY_NOTIFY_STORAGE_PERMISSION.
     */
    protected void requestStoragePermission()
    {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                ACTIVITY_NOTIFY_STORAGE_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            // Resetting channelCount makes the next onResume reload the keys and rebuild the
            // table. The license check that follows runs whatever the result code was.
            case ACTIVITY_REQUEST_TABLE_FINISHED:
                if (resultCode == Activity.RESULT_OK)
                {
                    channelCount = 0; //强制重建资讯
                }

                if (licenseChecker != null)
                    if (AppUtils.checkLicense(this, false))
                        licenseChecker.checkAccess(new LicenseCallback());
                break;

            case ACTIVITY_REQUEST_DRIVE_PICKER:
                if (resultCode == Activity.RESULT_OK)
                {
                    Intent intent = new Intent(this, explain_activity.class);
                    HashMap<String, String > map = new HashMap<>();
                    map.put("ItemName" , "user_classify");
                    map.put("ItemInfo" , getString(R.string.my_drive));
                    map.put("LoadWord" , "1");
                    map.put("NoJumpPage", "1");
                    intent.putExtra("HashObject",map);
                    startActivity(intent);
                }
                break;
            case ACTIVITY_NOTIFY_SERVICE_PERMISSION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (!Settings.canDrawOverlays(this))
                    {
                        Toast.makeText(this, "permission not granted", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case ACTIVITY_REQUEST_BACKUP:
                // The progress dialog cannot be cancelled by the user; the backup callback closes
                // it whatever the result.
                if (resultCode == RESULT_OK && data != null && data.getData() != null)
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(R.string.backup_name);
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();
                    BackupHelper backupHelper = new BackupHelper(this);
                    backupHelper.backup(data.getData(), progressDialog,
                            (result) -> progressDialog.cancel());
                }
                break;
            case ACTIVITY_REQUEST_RESTORE:
                if (resultCode == RESULT_OK && data != null && data.getData() != null)
                {
                    String display_name;
                    // The display name comes from the content provider. If the cursor is null or
                    // empty, the break leaves without offering a restore.
                    try (Cursor cursor = getContentResolver()
                            .query(data.getData(), null, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            display_name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        } else {
                            break;
                        }
                    }

                    // Only names containing "-backup-" and ending in .zip are offered for restore,
                    // which matches the name the backup menu suggests. A successful restore
                    // reloads DictionaryManager before the progress dialog closes.
                    if (display_name.contains("-backup-") && display_name.endsWith(".zip"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.restore_name);
                        builder.setMessage(String.format(getString(R.string.restore_info), display_name));
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            ProgressDialog progressDialog = new ProgressDialog(this);
                            progressDialog.setTitle(R.string.restore_name);
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setMax(100);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.show();
                            BackupHelper backupHelper = new BackupHelper(this);
                            backupHelper.restore(data.getData(), progressDialog, (result) -> {
                                if (result)
                                    DictionaryManager.getInstance().reload();
                                progressDialog.cancel();
                            });
                        });
                        builder.setNeutralButton(R.string.cancel, (OrderDialog, which) ->
                        {
                            OrderDialog.cancel();
                        });
                        builder.show();
                    }
                }
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
      	// Before Honeycomb, the left-icon window feature is requested here, because window
      	// features must be requested before setContentView.
      	if (android.os.Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB)
    		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
      	
   		this.setContentView(R.layout.activity_main);

        levelView = findViewById(R.id.tvLevel);
        scoreView = findViewById(R.id.tvScore);
   		// Before Honeycomb, the layout's own level and score views take the listeners. Later
   		// versions hide them, because onCreateOptionsMenu puts new ones in the action bar.
   		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
		    if (levelView != null)
		        levelView.setOnClickListener(levelClickListener);
		    if (scoreView != null)
		        scoreView.setOnClickListener(missionClickListener);
   		}
   		else
   		{
   			levelView.setVisibility(View.GONE);
   			scoreView.setVisibility(View.GONE);
   		}

   		Button menuButton = (Button)findViewById(R.id.optionmenu_shortcut);
   		if (menuButton != null)
   		    menuButton.setOnClickListener((View v) -> {
                openOptionsMenu();
            });
   		
   		// 初始化按钮的处理方式
		initPageButtons();
   		
   		// The progress frame stays visible until DictionaryManager's initialisation callback. That
   		// callback fills in the score and level, and loads the level icon only once
   		// actionBarIconSize is known.
   		findViewById(R.id.progressBarFrame).setVisibility(View.VISIBLE);
		DictionaryManager.getInstance().initializeWithCallback(this, () -> {
            findViewById(R.id.progressBarFrame).setVisibility(View.GONE);

            if (scoreView != null)
                scoreView.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
            if (levelView != null)
            {
                levelView.setText(AppUtils.getLevelName(this, DictionaryManager.getInstance().getScoreValue()));
                if (actionBarIconSize != -1)
                    AppUtils.loadLevelIcon(getApplicationContext(), DictionaryManager.getInstance().getScoreValue(), actionBarIconSize, levelView);
            }

            new SpeechHelper();
        });

    	// 制造新的处理者为后续处理
    	handler=new Handler();
		// Any exception from the license or permission setup below is caught and ignored, so
		// onCreate still completes.
		try
		{
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			licenseChecker = new LicenseChecker(this,
					new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), android_id)),
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyf/SAS9YVK/AQ4nZ/0M36pUA"
					+"h6LAcU89lsV3Z+tAY1krfpbjxA1k2TcDhEVri8GrDJt7G6KnWxAQYBEfMrIL7hpb"
					+"LPBA/3wzxqu+q4ISEvFrOVRJ8t5jNvy6SLp7eADP3VEJI4kp6efQ0K2APTb3zSi/"
					+"27LvAzzSKk5mRxE30XroYwYE+iHOXkWrMAyGJ2RFCRAqvqbzilKlGh95Y9aDQZOK"
					+"x0zKAG0OZ2xWeZeh+NBlygARfms1JUZtxw+8gJ3q3o7TtnTyC5hkT7LvNcqBXOjW"
					+"4YpATKXOZrk2frk9Jbp0kOJFowdoY6GAsezfSocstiUns/hVQE7keAH11PpavQID"
					+"AQAB"
			);
			int permissionCheck = ContextCompat
					.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			boolean permissionGranted = permissionCheck == PackageManager.PERMISSION_GRANTED;

			// 检查是否有写权限, 如有则跳过开启教学
			if (permissionGranted)
			{
			   	SharedPreferences settings = AppUtils.getAppPrefs(this);
					if (settings.getBoolean("firsttime07", true))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.readme);
						builder.setIcon(R.mipmap.ic_launcher);
						builder.setMessage(R.string.firsttime12);
						builder.setPositiveButton(R.string.table_list, (dialog, which) -> {
                            dialog.dismiss();
                            PageButton button = pageButtons.get(R.string.table_list);
                            try
                            {
                                button.clickListener.onClick(null);
                            }
                            catch(Exception e)
                            {

                            }
                        });

						builder.create().show();
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("firsttime07", false);
						editor.apply();
					}
					else
					{
					    licenseChecker.checkAccess(new LicenseCallback());
					}
			}
			else
            {
                if (ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.request_write_permission)
                            .setPositiveButton(R.string.ok,
                                    (dialog, id) -> {
                                        dialog.dismiss();
                                        requestStoragePermission();
                                    }).show();
                }
                else
                {
                    requestStoragePermission();
                }
            }
         } catch(Exception e) {
         }
    }

	/**
	 * One dialog is built for every id; showDialog(0) from LicenseCallback is the call that shows
	 * it. The user cannot cancel it: buy opens the store page, trial closes the dialog, and quit
	 * also finishes the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		//实例化AlertDialog对象
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		// 标题
		builder.setTitle(R.string.app_not_allow_license);
		// 禁止取消对话框
		builder.setCancelable(false);
		// 事件为应用购买
		builder.setPositiveButton(R.string.app_buy,
			(DialogInterface dlg, int which) -> {
                Uri reference = Uri.parse("http://market.android.com/details?id=" + getPackageName());
                startActivity(new Intent(Intent.ACTION_VIEW, reference));
            }
		);
		// 设置Trial App
		builder.setNegativeButton(R.string.app_trial,
			(DialogInterface dlg, int which) -> {
                dlg.cancel();
            }
		);
		// 取消事件
		builder.setNeutralButton(R.string.quit,
			(DialogInterface dlg, int which) -> {
                dlg.cancel();
                finish();
            }
		);
		return builder.create();
	}

	@Override
	@SuppressLint({"InlinedApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Replaces the layout's views with new action-bar views. The icon size is 56% of the
		// theme's actionBarSize in pixels: a 168 px bar gives (int)94.08 = 94. Before that size
		// resolves, the -1 default is passed to loadLevelIcon.
		levelView = new TextView(this);
		//ActionBar主机大小
		TypedValue typedValue = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
			actionBarIconSize = (int)(0.56 * TypedValue.complexToDimensionPixelSize(typedValue.data,
					getResources().getDisplayMetrics()));
		AppUtils.loadLevelIcon(getApplicationContext(), DictionaryManager.getInstance().getScoreValue(), actionBarIconSize, levelView);
		levelView.setText(AppUtils.getLevelName(this, DictionaryManager.getInstance().getScoreValue()));
		levelView.setTextColor(Color.WHITE);
		levelView.setOnClickListener(levelClickListener);
		levelView.setGravity(Gravity.CENTER_VERTICAL);
        levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.star_button_size));
		// Items 0 and 1 only host the level and score views, so onMenuItemSelected ignores them.
		// Item 6 starts the copy service; group 1 holds items 2, 3, 7, 4 and 5.
		MenuItem playItem = menu.add(0, 0, 0, null);
        playItem.setActionView(levelView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		scoreView = new TextView(this);
        scoreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.medal11, 0, 0, 0);
		scoreView.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
		scoreView.setTextColor(Color.WHITE);
		scoreView.setOnClickListener(missionClickListener);
		scoreView.setPadding(3, 0, 3, 0);
		scoreView.setGravity(Gravity.CENTER_VERTICAL);
        scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.star_button_size));
		MenuItem helpItem = menu.add(0, 1, 0, null);
        helpItem.setActionView(scoreView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem iconItem = menu.add(0, 6, 0, getString(R.string.copy_dict_service));
        iconItem.setIcon(R.drawable.icon_service).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		//增加一个选项, add() 方法的四个参数，依次是：group ID 组ID、item ID 项ID、order 组内顺序（0代表无所谓），title 标题
		// 增加一个编辑清单的选项
		
		menu.add(1, 2, 0, R.string.table_list);
		menu.add(1, 3, 0, R.string.setting);
		menu.add(1, 7, 0, R.string.backup_restore);
		menu.add(1, 4, 0, R.string.readme);
		menu.add(1, 5, 0, R.string.about);
		return true;
	}
	
	/**
	 * Id 2 repeats the table-list handler's intent, and its result also resets channelCount. Id 6
	 * runs the copy-service handler with a null view, which that handler null-checks; any
	 * exception is swallowed. Ids 0, 1 and anything unknown fall through to super.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		Intent intent;
		PageButton button;
		switch(item.getItemId())
		{
		case 0:
			break;
		case 1:
			break;
		case 2:	// 开启编辑选项清单
			intent = new Intent(MainActivity.this, edit_table_list.class);

			ArrayList<Integer> list = new ArrayList<>();
			for (Map.Entry<Integer, PageButton> entry : pageButtons.entrySet())
			{
				list.add(entry.getKey());
			}
			Bundle bundle = new Bundle();
			bundle.putIntegerArrayList("buttonKey", list);
			bundle.putFloat("fontSize", fontSize);
			intent.putExtras(bundle);
			startActivityForResult(intent, ACTIVITY_REQUEST_TABLE_FINISHED);
			return true;
		case 6:
            try
			{
				button = pageButtons.get(R.string.copy_dict_service);
				button.clickListener.onClick(null);
            }
			catch(Exception e)
            {

            }
			return true;
		case 7:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.backup_restore);
			builder.setMessage(R.string.backup_restore_info);
			builder.setPositiveButton(R.string.backup_name, ((dialog, which) -> {
				dialog.dismiss();

				// The suggested file name is the app name, "-backup-", the current day as
				// yyyy-MM-dd, then ".zip", which the restore check in onActivityResult looks for.
				Intent intentBackUp = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intentBackUp.addCategory(Intent.CATEGORY_OPENABLE);
				intentBackUp.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				String sDate = sdf.format(new Date());
				intentBackUp.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name) + "-backup-" + sDate + ".zip");
				startActivityForResult(intentBackUp, ACTIVITY_REQUEST_BACKUP);
			}));
			builder.setNegativeButton(R.string.restore_name, ((dialog, which) -> {
				dialog.dismiss();

				Intent intentRestore = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intentRestore.addCategory(Intent.CATEGORY_OPENABLE);
				intentRestore.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
				startActivityForResult(intentRestore, ACTIVITY_REQUEST_RESTORE);
			}));

			builder.setNeutralButton(R.string.cancel, ((dialog, which) -> {
				dialog.cancel();
			}));
			builder.show();
			return true;

		case 3: // 开启设定选项清单
			intent = new Intent(MainActivity.this, SettingActivity.class);
			startActivity(intent);
			return true;
		case 4: // 开启说明文件
			intent = new Intent(MainActivity.this, to_web_activity.class);
			bundle = new Bundle();
			bundle.putString("searchkey", "read_me");
			intent.putExtras(bundle);
			startActivity(intent);
			return true;
		case 5: // 开启关于对话
			AppUtils.showAboutDialog(this);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

    /**
     * A grant recreates the activity so onCreate runs again with permission. A refusal offers
     * another request, or finishes the activity on cancel.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTIVITY_NOTIFY_STORAGE_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recreate();
            } else {
                new AlertDialog.Builder(this)
                    .setMessage(R.string.request2_write_permission)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, id) -> {
                                dialog.dismiss();
                                requestStoragePermission();
                            })
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, id) -> {
                                dialog.cancel();
                                finish();
                            })
                    .show();
            }
        }
    }

    /**
     * allow marks the app licensed. dontAllow acts only on Policy.NOT_LICENSED: it marks the app
     * unlicensed, then posts the action-bar title change and the purchase dialog. Other reasons
     * and applicationError are ignored, and neither method does anything once the activity is
     * finishing.
     */
    private class LicenseCallback implements LicenseCheckerCallback
    {
    	@Override
    	public void allow(int policyReason)
    	{
    		if (isFinishing())
            {
                // 完成后, 就什么都不会做
                return;
            }
            try {
                AppUtils.setLicensed(MainActivity.this, true);
            } catch (Exception e) {
            }
        }
    	
    	@Override
    	public void dontAllow(int policyReason)
    	{
    		if (isFinishing())
		    {
		        return;
		    }
            if (policyReason == Policy.NOT_LICENSED)
            {
                try {
                    AppUtils.setLicensed(MainActivity.this, false);
                    // 在主线程显示对话
                    handler.post(() -> {
                        ActionBar actionBar = getActionBar();
                        if (actionBar != null)
                        {
                            actionBar.setTitle(R.string.app_not_allow_license);
                            actionBar.setSubtitle(R.string.app_name);
                        }
                        showDialog(0);
                    });
                } catch (Exception e) {

                }
            }
        }
    	
    	@Override
    	public void applicationError(int errorCode)
    	{
    		//不处理
    	}
    }
    
	@Override
	public void onResume()
	{
		super.onResume();

		//best ScreenDensity and FontSize
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen height is stored as AppUtils.maxImageWidth.
		AppUtils.maxImageWidth = dm.heightPixels;
        SharedPreferences settings = AppUtils.getAppPrefs(this);
		// This local shadows the field; the field only changes below, when the value differs,
		// which is what triggers a rebuild.
		int channelCount;

		// 依横竖屏决定每行按钮数
		if (dm.widthPixels > dm.heightPixels)
		{
			channelCount = settings.getInt("horizon_channel_cnt", 3);
		}
		else
		{
			channelCount = settings.getInt("vertical_channel_cnt", 2);
		}

		// 列表字型大小, 0时未设定, 用长宽还是萤幕大小计算结果
        fontSize = settings.getInt("table_font_size", 0);
		// A saved size below 3, including the default 0, means "compute it". A sample button at
		// size 26 is measured and scaled to 85% of the column width. On a 1080 px screen with 2
		// columns the target is (int)(918/2) = 459; a 600 px measure gives 459*26/600 ≈ 19.9.
		if (fontSize < 3.0f)
		{
            int imgcnt = 0;
	        try {
                int nVale = (int)((dm.widthPixels * 0.85) / channelCount);
	            FancyButton button = new FancyButton(this);
                button.setText(getString(R.string.root_page));
                button.setTextSize(26);
                button.setGravity(Gravity.CENTER);
                button.setPadding(30, 10, 30, 10);
                button.setBorderWidth(2);
                button.setRadius(60);
                button.measure(dm.widthPixels, dm.heightPixels);
                fontSize = (float)(nVale * 26.0f / button.getMeasuredWidth());
                imgcnt = 1;
            } catch (Exception e) {

            }
	        // If measuring threw, the fallback is the shorter screen side / 27; 1080 px gives 40.
	        if (imgcnt == 0)
            {
                fontSize = (float)Math.min(dm.widthPixels, dm.heightPixels) / 27.0f;
            }
        }

        // Other screens get 68% of the table size, truncated: 19.9 gives 13.
        AppUtils.fontSize = (int)(fontSize * 0.68f);
        AppUtils.isTestStarted = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        // Rebuilding only on a column change keeps the table as it is across ordinary resumes; a
        // reset channelCount of 0 always counts as a change.
        if (channelCount != this.channelCount)
        {
        	this.channelCount = channelCount;
        	// 制作Table Reload
        	loadButtonKeys();
        	refreshTable();
        }
        int style = settings.getInt("background_style", 0);
        // The background is applied again when the saved style changes or when
        // AppUtils.isTestRunning is set, and that flag is cleared here.
        if (backgroundStyle != style || AppUtils.isTestRunning)
        {
        	AppUtils.isTestRunning = false;
            backgroundStyle = style;
        	AppUtils.applyRandomBackground(this, findViewById(R.id.maincontainer),
                new int[] {R.drawable.default_background1,
                        R.drawable.default_background2, R.drawable.default_background4}, dm.widthPixels, dm.heightPixels);
        }
        // Enables every shown button again after its handler disabled it. This relies on
        // refreshTable having created a view for each key in buttonKeys.
        for (int key : buttonKeys)
        {
            PageButton button = pageButtons.get(key);
            // 恢复按钮可点击
            if (button != null)
                button.button.setEnabled(true);
        }
        // The level and score labels are refreshed only for a non-zero score; at zero they keep
        // the values set elsewhere.
        if (DictionaryManager.getInstance().getScoreValue() != 0) {
            if (scoreView != null)
                scoreView.setText(String.valueOf(DictionaryManager.getInstance().getScoreValue()));
            if (levelView != null) {
                levelView.setText(AppUtils.getLevelName(this, DictionaryManager.getInstance().getScoreValue()));
                if (actionBarIconSize != -1)
                    AppUtils.loadLevelIcon(getApplicationContext(), DictionaryManager.getInstance().getScoreValue(), actionBarIconSize, levelView);
            }
        }
        AppUtils.applyTypefaceToViews(this, true, levelView, scoreView);
        AppUtils.isBackgroundRandom = settings.getBoolean("m_bShowExtraOption", false);
        // The menu shortcut button is visible only when m_bShowExtraOption is set.
        Button menuButton = (Button)findViewById(R.id.optionmenu_shortcut);
        if (menuButton != null)
            menuButton.setVisibility(AppUtils.isBackgroundRandom ? View.VISIBLE : View.GONE);
	}
	
    @Override
	public void openOptionsMenu()
	{
	    // On screens larger than LARGE, screenLayout is set to the LARGE size alone while the
	    // framework opens the menu, then the original value, with all its flags, is put back.
	    final Configuration configuration = getResources().getConfiguration();
	    final int originScreenSize  = configuration.screenLayout;
	    final int newScreenSize     = originScreenSize & Configuration.SCREENLAYOUT_SIZE_MASK;
	    if (newScreenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        configuration.screenLayout = originScreenSize;
	    }
	    else {
	        super.openOptionsMenu();
	    }
	}
}
