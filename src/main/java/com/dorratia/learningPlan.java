/*
 * Lets the user edit a study plan (what to study, the daily amount, sorting, repetition, tests
 * with time limits, a start date and a reminder alarm) and store it as a named SharedPreferences
 * set. onCreate builds and wires every view, creates the AlarmSchedule, and only then calls
 * loadSettings("root_memo"), which fills the widgets and fields from storage. Picker callbacks
 * update the fields and raise settingsChanged, and saveSettings writes the fields and widget
 * states back. The OK button and the back-key prompt save to "root_memo", while the load and save
 * menu items read or write "rm_plan" plus a slot index. Alarm edits reschedule at once through
 * refreshAlarmViews, apart from the plan save.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorvirio.AlarmOptionHelper;
import com.lorvirio.AlarmSchedule;
import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import mehdi.sakout.fancybuttons.FancyButton;

public class learningPlan extends Activity {
	/**
	 * Encodes the study-object spinner choice: -1 when a book name from learningObjects is chosen,
	 * otherwise the position within the built-in entries that follow the book names.
	 */
	private int learningObjectIndex = 0;
	/**
	 * Book name of the current choice, or null when a built-in entry is chosen; stored under
	 * "m_sUserClassifyObjective" so it can be found again by name.
	 */
	private String selectedObjective = null;
	private int learningQuality = 25;
	private TextView qualityLabel = null;

	private int sortingIndex = 0;
	private int atLeastTimes = 2;
	private TextView atLeastLabel = null;


	private CheckBox testCountCheckBox = null;
	private int testCount = 10;

	private CheckBox timeLimitCheckBox = null;
	private RadioButton byTotalRadio = null;
	private RadioButton byEachRadio = null;
	/**
	 * 0 means one limit for the whole test (totalTimeLimit), 1 means a limit per item
	 * (eachTimeLimit); this also decides which radio label carries the number.
	 */
	private int timeLimitStyle = 0;
	private int totalTimeLimit = 60;
	private int eachTimeLimit = 8;
	/**
	 * Raised by the range pickers and the start-date picker, cleared at the end of loadSettings;
	 * the back key reads it to decide whether to ask about saving.
	 */
	private boolean settingsChanged = false;
	/**
	 * Start date in epoch milliseconds, kept at midnight; 0 in storage means none is set yet, and
	 * loadSettings then uses today.
	 */
	private long beginningDate = 0;
	private ArrayList<String> learningObjects = null;

	//alarm variables
	private AlarmOptionHelper alarmOptionHelper;
	/**
	 * Mirror the alarm's time so the date and time dialogs open on it; month is 0-based as in
	 * Calendar.
	 */
	private int year, month, day, hour, minute;
	private GregorianCalendar calendar;

	private Spinner occurrenceSpinner;
	private Button dateButton;
	private Button timeButton;

	private AlarmSchedule alarm;

	/**
	 * Rebuilds the calendar from all five fields so a new date keeps the earlier hour and minute,
	 * then stores it in the alarm and refreshes, which also reschedules.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int y, int m,
							  int d) {
			year = y;
			month = m;
			day = d;
			calendar = new GregorianCalendar(year, month, day, hour, minute);
			alarm.setDate(calendar.getTimeInMillis());
			refreshAlarmViews();

		}

	};

	/**
	 * Same as the date listener but replaces only hour and minute, keeping the chosen day.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int h,
							  int m) {
			hour = h;
			minute = m;
			calendar = new GregorianCalendar(year, month, day, hour, minute);
			alarm.setDate(calendar.getTimeInMillis());
			refreshAlarmViews();

		}

	};

	/**
	 * Builds the weekday choice dialog on the array from getWeekDays; the same array is handed to
	 * the dialog and to the OK listener, so the ticks are applied only when OK is pressed, and
	 * Cancel leaves the alarm's days unchanged.
	 */
	private Dialog createWeekDaysDialog() {

		final boolean[] wd = alarmOptionHelper.getWeekDays(alarm);

		DialogInterface.OnMultiChoiceClickListener multiListener = new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
				// the dialog updates wd itself
			}
		};

		android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				alarmOptionHelper.setWeekDays(alarm, wd);
				refreshAlarmViews();
			}
		};

		final String[] weekDays = alarmOptionHelper.getWeekDayNames();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Week days");
		builder.setMultiChoiceItems(weekDays, wd, multiListener);

		builder.setPositiveButton("OK", listener);
		builder.setNegativeButton("Cancel", null);

		return builder.create();
	}

	/**
	 * Occurrence 0 shows a single date on the date button and 1 shows the chosen weekdays; any
	 * other value leaves that button as it was. Every alarm edit ends here, so the alarm is
	 * registered again or cancelled to match its enabled flag.
	 */
	private void refreshAlarmViews() {
		if (alarm.getOccurrence() == 0) {
			dateButton.setText(alarmOptionHelper.getDateText(alarm));
		} else if (1 == alarm.getOccurrence()) {
			dateButton.setText(alarmOptionHelper.getWeekDaysText(alarm));
		}

		timeButton.setText(alarmOptionHelper.getTimeText(alarm));

		if (alarm.isEnabled()) {
			alarm.schedule();
		} else {
			alarm.cancel2();
		}
	}

	/**
	 * Reads the preference set named n into the fields and widgets. It needs alarm, calendar,
	 * occurrenceSpinner, dateButton, timeButton, timeLimitCheckBox and both time-limit radios to
	 * be assigned already, which is why onCreate calls it last.
	 */
	protected void loadSettings(String n) {
		SharedPreferences prefs = getSharedPreferences(n,
				Context.MODE_PRIVATE);

		Spinner learningObjectSpinner = (Spinner) this.findViewById(R.id.learningobject_spinner);
		learningObjectIndex = prefs.getInt("m_nLearningObjectSelect", 0);
		// Spinner rows are the book names followed by the built-in entries. With 3 book names and
		// 4 entries the count is 7, and a stored index of 2 selects row 3 + 2 = 5; an index that
		// falls past the end selects row 0.
		if (learningObjects != null) {
			if (learningObjectIndex != -1) {
				if (learningObjectSpinner.getCount() > (learningObjects.size() + learningObjectIndex))
					learningObjectSpinner.setSelection(learningObjects.size() + learningObjectIndex);
				else
					learningObjectSpinner.setSelection(0);
			} else {
				// Index -1 means a book was chosen, so it is looked up by name; a missing or
				// renamed book falls back to row 0.
				this.selectedObjective = prefs.getString("m_sUserClassifyObjective", null);
				if (this.selectedObjective != null) {
					int index = 0;
					boolean found = false;
					for (String learningObject : this.learningObjects) {
						if (learningObject.equals(this.selectedObjective)) {
							found = true;
							break;
						}
						index++;
					}
					if (!found) {
						index = 0;
					}
					learningObjectSpinner.setSelection(index);
				} else {
					learningObjectSpinner.setSelection(0);
				}
			}
		} else {
			// Without a book list the stored value is used as a plain row, with -1 or an
			// out-of-range value reset to 0.
			if ((learningObjectIndex == -1) || (learningObjectSpinner.getCount() <= learningObjectIndex)) {
				learningObjectIndex = 0;
			}
			learningObjectSpinner.setSelection(learningObjectIndex);
		}

		// The filter box state also controls whether the filter entry row is shown; a stored
		// filter text is only put into the field when one exists.
		final CheckBox rbf_chk = (CheckBox) findViewById(R.id.cbLearnFilter);
		boolean cb_learn_filter = prefs.getBoolean("cb_learn_filter", false);
		rbf_chk.setChecked(cb_learn_filter);
		LinearLayout rbf_ll = (LinearLayout) findViewById(R.id.llLearnFilter);
		rbf_ll.setVisibility(cb_learn_filter ? View.VISIBLE : View.GONE);
		final String rbf_ed_txt = prefs.getString("ed_learn_filter", null);
		EditText rbf_ed = (EditText) findViewById(R.id.edtLearnFilter);
		if (rbf_ed_txt != null)
			rbf_ed.setText(rbf_ed_txt);

		// Stored codes 0, 1 and 2 map to day, week and month; any other value leaves the group's
		// current check. saveSettings writes the reverse mapping.
		int ilearningunit = prefs.getInt("m_nLearningUnit", 0);
		RadioGroup lupdagrp = (RadioGroup) findViewById(R.id.radioLearnUnitGroup);
		if (lupdagrp != null) {
			switch (ilearningunit) {
				case 0:
					lupdagrp.check(R.id.RBbyDay);
					break;
				case 1:
					lupdagrp.check(R.id.RBbyWeek);
					break;
				case 2:
					lupdagrp.check(R.id.RBbyMonth);
					break;
			}
		}
		learningQuality = prefs.getInt("m_nLearningQuality", 25);
		qualityLabel = (TextView) this.findViewById(R.id.learningquality);
		qualityLabel.setText(this.getString(R.string.learningquality) + learningQuality + this.getString(R.string.unit_aword));

		int ilearningctype = prefs.getInt("m_nLearningCType", 0);
		RadioGroup lctypegrp = (RadioGroup) findViewById(R.id.radioLearnTypeGroup);
		if (lctypegrp != null) {
			switch (ilearningctype) {
				case 0:
					lctypegrp.check(R.id.RBbyOrder);
					break;
				case 1:
					lctypegrp.check(R.id.RBbyInterval);
					break;
			}
		}
		// A stored sort index that is not below the adapter's count, or any exception during the
		// lookup, resets sortingIndex to 0 so a later save writes a valid row.
		try {
			sortingIndex = prefs.getInt("m_nLearningSorting", 0);
			Spinner sortingSpinner = (Spinner) this.findViewById(R.id.spnBookSorting);
			if (sortingSpinner.getAdapter().getCount() > sortingIndex)
				sortingSpinner.setSelection(sortingIndex);
			else
				sortingIndex = 0;
		} catch (Exception e) {
			sortingIndex = 0;
		}

		int iascenddescend = prefs.getInt("m_nLearningAscendDescend", 0);
		RadioGroup asdescgrp = (RadioGroup) findViewById(R.id.rdg_ascend_descend_sorting);
		if (asdescgrp != null) {
			switch (iascenddescend) {
				case 0:
					asdescgrp.check(R.id.RBbyAscend_Sort);
					break;
				case 1:
					asdescgrp.check(R.id.RBbyDescend_Sort);
					break;
			}
		}

		atLeastTimes = prefs.getInt("m_nLearningAtleast", 2);
		atLeastLabel = (TextView) this.findViewById(R.id.learningAtleast);
		atLeastLabel.setText(this.getString(R.string.learningatleast) + atLeastTimes + this.getString(R.string.unit_times));

		CheckBox btnWrongReset = (CheckBox) findViewById(R.id.chkBtnWrongReset);
		btnWrongReset.setChecked(prefs.getBoolean("m_bWrongReset", true));
		beginningDate = prefs.getLong("m_beginningDate", 0);
		// No stored start date: use today at 00:00:00.000 local time.
		if (beginningDate == 0) {
			try {
				java.util.Calendar c = new GregorianCalendar();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				beginningDate = c.getTime().getTime();
			} catch (Exception e) {
				// Fallback floors the current time to a whole multiple of 86,400,000 ms, which is
				// midnight UTC rather than local midnight.
				beginningDate = System.currentTimeMillis() / (24 * 3600 * 1000);
				beginningDate = beginningDate * (24 * 3600 * 1000);
			}
		}
		Date date = new Date(beginningDate);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String formattedDate = sdf.format(date);
		Button datePickerBtn = (Button) findViewById(R.id.btnDatePicker);
		datePickerBtn.setText(formattedDate);

		testCountCheckBox = (CheckBox) findViewById(R.id.chkBtnTestCount);
		testCountCheckBox.setChecked(prefs.getBoolean("m_bBtnTestCount", false));
		testCount = prefs.getInt("test_count", 10);
		testCountCheckBox.setText(this.getString(R.string.testingCount) + testCount + this.getString(R.string.testingCountUni));

		// Style defaults to 1 (per item) when nothing is stored. Only the selected style's label
		// carries its number, for example "by each" plus 8 and the unit for the default per-item
		// limit.
		timeLimitStyle = prefs.getInt("timelimit_style", 1);
		totalTimeLimit = prefs.getInt("test_timelimit", 60);
		eachTimeLimit = prefs.getInt("test_eachtimelimit", 8);
		RadioGroup timeLimitGroup = (RadioGroup) this.findViewById(R.id.radioTimeLimit);
		if (timeLimitGroup != null) {
			switch (timeLimitStyle) {
				case 0:
					timeLimitGroup.check(R.id.RBByTotal);
					byTotalRadio.setText(this.getString(R.string.testingByTotal) + totalTimeLimit + this.getString(R.string.testingTimeLimitUnit));
					byEachRadio.setText(this.getString(R.string.testingByEach));
					break;
				case 1:
					timeLimitGroup.check(R.id.RBByEach);
					byTotalRadio.setText(this.getString(R.string.testingByTotal));
					byEachRadio.setText(this.getString(R.string.testingByEach) + eachTimeLimit + this.getString(R.string.testingTimeLimitUnit));
					break;
			}
		}
		// The time-limit settings row is visible only while its box is ticked.
		timeLimitCheckBox.setChecked(prefs.getBoolean("m_bTimeLimit", true));
		View lay = findViewById(R.id.llTimeLimit);
		lay.setVisibility(timeLimitCheckBox.isChecked() ? View.VISIBLE : View.GONE);

		// The picker fields are reloaded from the alarm so the date and time dialogs open on the
		// stored alarm time, and the alarm box shows the stored state.
		alarm.loadFromPreferences(prefs);
		((CheckBox) findViewById(R.id.alarm_checkbox)).setChecked(alarm.isEnabled());

		// The date and time picker fields are taken from the alarm just loaded, so they match what
		// refreshAlarmViews shows.
		calendar.setTimeInMillis(alarm.getDate());

		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		occurrenceSpinner.setSelection(alarm.getOccurrence());
		refreshAlarmViews();

		// Cleared last because the steps above set widgets, not user edits.
		settingsChanged = false;
	}

	/**
	 * True when a picker or the date was changed, or when any of four tick boxes (time limit,
	 * learn filter, reset on wrong, test count) differs from the value in the app-wide
	 * preferences. Other widgets such as the radio groups and spinners are not compared.
	 */
	protected boolean hasUnsavedChanges() {
		if (settingsChanged) {
			return true;
		}
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		boolean tb_checked = ((CheckBox) this.findViewById(R.id.chkBtnTimeLimit)).isChecked();
		if (tb_checked != prefs.getBoolean("m_bTimeLimit", true)) {
			return true;
		}
		if (((CheckBox) this.findViewById(R.id.cbLearnFilter)).isChecked() != prefs.getBoolean("cb_learn_filter", false))
			return true;
		CheckBox btnWrongReset = (CheckBox) findViewById(R.id.chkBtnWrongReset);
		if (btnWrongReset.isChecked() != prefs.getBoolean("m_bWrongReset", true)) {
			return true;
		}
		if (((CheckBox) findViewById(R.id.chkBtnTestCount)).isChecked() != prefs.getBoolean("m_bBtnTestCount", false))
			return true;
		return false;
	}

	/**
	 * Writes the fields and the current widget states into the preference set named n and commits
	 * with apply, which does not wait for the disk write.
	 */
	protected void saveSettings(String n) {
		SharedPreferences prefs = getSharedPreferences(n,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("m_nLearningObjectSelect", learningObjectIndex);
		// Written only when a book is chosen, so a name saved earlier stays in the set while a
		// built-in entry is selected.
		if (this.selectedObjective != null)
			editor.putString("m_sUserClassifyObjective", this.selectedObjective);
		editor.putBoolean("cb_learn_filter", ((CheckBox) this.findViewById(R.id.cbLearnFilter)).isChecked());
		EditText rbf_ed = (EditText) findViewById(R.id.edtLearnFilter);
		if (rbf_ed != null) {
			// Text is trimmed; a blank field removes the key so loadSettings leaves the field as
			// it is.
			String text = rbf_ed.getText().toString().trim();
			if (text.length() != 0)
				editor.putString("ed_learn_filter", text);
			else
				editor.remove("ed_learn_filter");
		}
		// Starts at 0 (by day) so an unchecked group or an unknown id saves the first option; the
		// same default applies to the two groups below.
		int learningunit = 0;
		RadioGroup lupdagrp = (RadioGroup) findViewById(R.id.radioLearnUnitGroup);
		if (lupdagrp != null) {
			switch (lupdagrp.getCheckedRadioButtonId()) {
				case R.id.RBbyWeek:
					learningunit = 1;
					break;
				case R.id.RBbyMonth:
					learningunit = 2;
					break;
			}
		}
		editor.putInt("m_nLearningUnit", learningunit);
		int learningctype = 0;
		RadioGroup lctypegrp = (RadioGroup) findViewById(R.id.radioLearnTypeGroup);
		if (lctypegrp != null) {
			switch (lctypegrp.getCheckedRadioButtonId()) {
				case R.id.RBbyInterval:
					learningctype = 1;
					break;
			}
		}
		editor.putInt("m_nLearningCType", learningctype);

		editor.putInt("m_nLearningSorting", sortingIndex);

		int learningascenddescend = 0;
		RadioGroup asdescgrp = (RadioGroup) findViewById(R.id.rdg_ascend_descend_sorting);
		if (asdescgrp != null) {
			switch (asdescgrp.getCheckedRadioButtonId()) {
				case R.id.RBbyDescend_Sort:
					learningascenddescend = 1;
					break;
			}
		}
		editor.putInt("m_nLearningAscendDescend", learningascenddescend);
		editor.putInt("m_nLearningQuality", learningQuality);
		editor.putInt("m_nLearningAtleast", atLeastTimes);
		editor.putLong("m_beginningDate", beginningDate);
		editor.putBoolean("m_bBtnTestCount", ((CheckBox) findViewById(R.id.chkBtnTestCount)).isChecked());
		editor.putInt("test_count", testCount);
		editor.putInt("test_timelimit", totalTimeLimit);
		editor.putInt("test_eachtimelimit", eachTimeLimit);
		editor.putInt("timelimit_style", timeLimitStyle);
		editor.putBoolean("m_bTimeLimit", ((CheckBox) this.findViewById(R.id.chkBtnTimeLimit)).isChecked());
		editor.putBoolean("m_bWrongReset", ((CheckBox) findViewById(R.id.chkBtnWrongReset)).isChecked());
		// The alarm writes its own keys into the same editor, so they are committed by the single
		// apply below.
		alarm.saveToEditor(editor);
		editor.apply();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learning_plan);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.learningPlan);
			actionBar.setSubtitle(R.string.bookplan_page);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		// The gradient is only set when app preferences are available; any failure keeps the
		// layout's own background.
		if (prefs != null) {
			try {
				View lay = findViewById(R.id.setcontainer);

				GradientDrawable gradient = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[]{-9315, -13057026});
				gradient.setCornerRadius(0f);
				lay.setBackground(gradient);
			} catch (Exception e) {
				// keep the default background
			}
		}

		// Rows are the book names from ClassifyManager first, then the resource entries;
		// loadSettings and the listener below both rely on this order.
		Spinner learningObjectSpinner = (Spinner) this.findViewById(R.id.learningobject_spinner);
		ClassifyManager classifyManager = new ClassifyManager();
		learningObjects = classifyManager.getBookNames();
		ArrayList<String> objectList = new ArrayList<String>(learningObjects);
		String[] learningobjects = getResources().getStringArray(R.array.learningobject_array);
		objectList.addAll(Arrays.asList(learningobjects));
		ArrayAdapter<String> objectAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, objectList);
		objectAdapter.setDropDownViewResource(R.layout.spinner_item);
		learningObjectSpinner.setAdapter(objectAdapter);
		learningObjectSpinner.setPromptId(R.string.selectlearningobject);
		learningObjectSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
											   View view, int pos, long id) {
						// A book row stores its name, passes it to the shared StudySession and
						// sets the index to -1; a later row becomes an offset past the book names.
						// For 3 books, row 5 gives index 2 and clears selectedObjective.
						if (learningObjects != null) {
							if (learningObjects.size() > pos) {
								selectedObjective = learningObjects.get(pos);
								StudySession.getInstance().setKeyword(selectedObjective);
								pos = -1;
							}
							else {
								pos -= learningObjects.size();
								selectedObjective = null;
							}
						}
						if (learningObjectIndex != pos) {
							learningObjectIndex = pos;
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		CheckBox rbf_chk = (CheckBox) findViewById(R.id.cbLearnFilter);
		// Ticking the filter box shows or hides its entry row and stores the tick in the app-wide
		// preferences at once, not only on save.
		rbf_chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
			LinearLayout rbf_ll = (LinearLayout) findViewById(R.id.llLearnFilter);
			rbf_ll.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
			editor.putBoolean("cb_learn_filter", isChecked);
			editor.apply();
		});
		Button rbf_btn = (Button) findViewById(R.id.btnLearnFilterHint);
		if (rbf_btn != null) {
			rbf_btn.setOnClickListener(view -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(learningPlan.this);
				builder.setMessage(R.string.learn_filter_hint2);
				builder.setNeutralButton(R.string.ok, (dlg, id) -> dlg.cancel());
				builder.show();
			});
		}

		Button button = (Button) this.findViewById(R.id.btnLearningquality);
		// Range picker from 5 to 500 words, starting at the current value; the callback updates
		// the field, the label and the change flag.
		button.setOnClickListener(view -> AppUtils.showRangePicker(learningPlan.this, 5, 500, learningQuality, "words", (ivalue) -> {
			learningQuality = ivalue;
			qualityLabel.setText(getString(R.string.learningquality) + learningQuality + getString(R.string.unit_aword));
			settingsChanged = true;
		}));

		Spinner sortingSpinner = (Spinner) this.findViewById(R.id.spnBookSorting);
		ArrayAdapter<CharSequence> sortingAdapter = ArrayAdapter
				.createFromResource(this, R.array.plan_sorting_array,
						R.layout.spinner_item);
		sortingAdapter.setDropDownViewResource(R.layout.spinner_item);
		sortingSpinner.setAdapter(sortingAdapter);
		sortingSpinner.setPromptId(R.string.sorting_word);
		sortingSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
											   View view, int pos, long id) {
						// Only the field changes here; it reaches storage when saveSettings runs.
						sortingIndex = pos;
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		Button button2 = (Button) this.findViewById(R.id.btnLearningAtleast);
		// Minimum repetitions, picked between 2 and 80.
		button2.setOnClickListener(view -> AppUtils.showRangePicker(learningPlan.this, 2, 80, atLeastTimes, "times", (ivalue) -> {
			atLeastTimes = ivalue;
			atLeastLabel.setText(getString(R.string.learningatleast) + atLeastTimes + getString(R.string.unit_times));
			settingsChanged = true;
		}));
		Button datePickerBtn = (Button) findViewById(R.id.btnDatePicker);
		// Opens a date picker on the stored start date; the chosen day is stored at local midnight
		// and shown as yyyy/MM/dd, for example 2024/03/05 style text.
		datePickerBtn.setOnClickListener(view -> {
			Date givenDate = new Date(beginningDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(givenDate);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker, year1, month1, day1) -> {
				// Update the Calendar with the selected date
				Calendar selected = Calendar.getInstance();
				selected.set(Calendar.YEAR, year1);
				selected.set(Calendar.MONTH, month1);
				selected.set(Calendar.DAY_OF_MONTH, day1);
				// Set the time to 00:00:00 to ensure zero time
				selected.set(Calendar.HOUR_OF_DAY, 0);
				selected.set(Calendar.MINUTE, 0);
				selected.set(Calendar.SECOND, 0);
				selected.set(Calendar.MILLISECOND, 0);
				// Save the date as Date object
				Date selectedDate = selected.getTime();
				beginningDate = selectedDate.getTime();
				// Format the date into a readable format
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				String formattedDate = sdf.format(selectedDate);
				// Set the formatted date to the button
				Button datePickerBtn1 = (Button) findViewById(R.id.btnDatePicker);
				datePickerBtn1.setText(formattedDate);
				settingsChanged = true;
			}, year, month, day);
			datePickerDialog.show();
		});

		// Created before loadSettings, which reads the alarm from "root_memo" again and overwrites
		// this first load from the app-wide preferences.
		alarm = new AlarmSchedule(this);
		alarm.loadFromPreferences(prefs);
		alarmOptionHelper = new AlarmOptionHelper(this);
		calendar = new GregorianCalendar();

		CheckBox checkbox = (CheckBox) this.findViewById(R.id.alarm_checkbox);
		checkbox.setChecked(alarm.isEnabled());
		// On Android 6.0 and later the alarm can only stay on with the draw-over-other-apps
		// permission; without it, the settings screen for that permission is opened and the alarm
		// and the box are switched off again.
		checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			alarm.setEnabled(isChecked);
			if (isChecked) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					if (!Settings.canDrawOverlays(this)) {
						Intent enableSetting = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivity(enableSetting);
						alarm.setEnabled(false);
						buttonView.setChecked(false);
						return;
					}
			}

		});

		// Its positions are the occurrence codes used by refreshAlarmViews (0 single date, 1
		// weekdays).
		occurrenceSpinner = (Spinner) findViewById(R.id.occurence_spinner);
		occurrenceSpinner.setSelection(alarm.getOccurrence());
		occurrenceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3) {
				// Compared with the alarm first, so the selection made in loadSettings does not
				// count as a change.
				if (position != alarm.getOccurrence()) {
					alarm.setOccurrence(position);
					refreshAlarmViews();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		dateButton = (Button) this.findViewById(R.id.date_button);
		dateButton.setOnClickListener(new View.OnClickListener() {

			// Occurrence 0 opens the date dialog (680) and 1 the weekday dialog (682); other
			// occurrences open nothing.
			public void onClick(View v) {
				if (alarm.getOccurrence() == 0) {
					showDialog(680);
				} else if (1 == alarm.getOccurrence()) {
					showDialog(682);
				}
			}
		});

		timeButton = (Button) this.findViewById(R.id.time_button);
		timeButton.setOnClickListener(view -> showDialog(681));

		Button btn = (Button) this.findViewById(R.id.btnTestCount);
		// Number of test items, picked between 5 and 100.
		btn.setOnClickListener(view -> AppUtils.showRangePicker(learningPlan.this, 5, 100, testCount, null, (ivalue) -> {
			testCount = ivalue;
			testCountCheckBox.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));
			settingsChanged = true;
		}));

		btn = (Button) this.findViewById(R.id.btnTimeLimit);
		// Bounds follow the style: 10 to 1000 seconds in total for style 0, 3 to 30 seconds per
		// item for style 1. The picked value goes to the matching field and only that radio label
		// is refreshed.
		btn.setOnClickListener(view -> AppUtils.showRangePicker(learningPlan.this, timeLimitStyle == 0 ? 10 : 3, timeLimitStyle == 0 ? 1000 : 30,
				timeLimitStyle == 0 ? totalTimeLimit : eachTimeLimit, "sec", (ivalue) -> {
					switch (timeLimitStyle) {
						case 0:
							totalTimeLimit = ivalue;
							byTotalRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
							break;
						case 1:
							eachTimeLimit = ivalue;
							byEachRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
							break;
					}
					settingsChanged = true;
				}));

		byTotalRadio = (RadioButton) this.findViewById(R.id.RBByTotal);
		byEachRadio = (RadioButton) this.findViewById(R.id.RBByEach);
		// A radio click switches the style and moves the number onto the selected label, leaving
		// the other label bare.
		byTotalRadio.setOnClickListener(view -> {
			timeLimitStyle = 0;
			byTotalRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
			byEachRadio.setText(getString(R.string.testingByEach));
		});
		byEachRadio.setOnClickListener(view -> {
			timeLimitStyle = 1;
			byTotalRadio.setText(getString(R.string.testingByTotal));
			byEachRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
		});

		timeLimitCheckBox = (CheckBox) this.findViewById(R.id.chkBtnTimeLimit);
		// The box only toggles the row's visibility here; its state is read when saving or
		// checking for changes.
		timeLimitCheckBox.setOnClickListener(view -> {
			View lay = findViewById(R.id.llTimeLimit);
			lay.setVisibility(timeLimitCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		});

		// Must stay last: it fills views and fields that the code above assigns.
		loadSettings("root_memo");
	}

	/**
	 * Managed dialogs: ids 680, 681 and 682 give the alarm date, alarm time and weekday dialogs;
	 * this runs only on the first showDialog for an id, so onPrepareDialog refreshes the pickers
	 * afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (680 == id) {
			return new DatePickerDialog(this, dateSetListener, year, month,
					day);
		} else if (681 == id) {
			return new TimePickerDialog(this, timeSetListener, hour, minute,
					alarmOptionHelper.is24HourFormat());
		} else if (682 == id) {
			return this.createWeekDaysDialog();
		}
		return null;

	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Action-bar OK button: saves to "root_memo" and closes.
		FancyButton conOptButton = new FancyButton(this);
		conOptButton.setText(getString(R.string.ok));
		conOptButton.setOnClickListener(view -> {
			saveSettings("root_memo");
			finish();
		});
		conOptButton.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		conOptButton.setPadding(60, 15, 60, 15);
		conOptButton.setBorderWidth(4);
		conOptButton.setRadius(40);
		conOptButton.setBorderColor(getResources().getColor(
				R.color.fb_borderColor));
		conOptButton.setBackgroundColor(getResources().getColor(
				R.color.fb_defaultColor));
		conOptButton.setFocusBackgroundColor(getResources().getColor(
				R.color.fb_focusColor));

		MenuItem mi = menu.add(0, 5, 0, null).setActionView(conOptButton);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Action-bar Cancel button: closes without saving.
		conOptButton = new FancyButton(this);
		conOptButton.setText(getString(R.string.cancel));
		conOptButton.setOnClickListener(view -> finish());
		conOptButton.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		conOptButton.setPadding(60, 15, 60, 15);
		conOptButton.setBorderWidth(4);
		conOptButton.setRadius(40);
		conOptButton.setBorderColor(getResources().getColor(
				R.color.fb_borderColor));
		conOptButton.setBackgroundColor(getResources().getColor(
				R.color.fb_defaultColor));
		conOptButton.setFocusBackgroundColor(getResources().getColor(
				R.color.fb_focusColor));

		mi = menu.add(0, 6, 0, null).setActionView(conOptButton);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Menu icons are scaled to 36 by 36 pixels and the full-size bitmap is recycled once the
		// scaled copy exists.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.fileload);
		final int maxSize = 36;
		BitmapDrawable icon_fileload = new BitmapDrawable(this.getResources(),
				Bitmap.createScaledBitmap(bmp, maxSize, maxSize, true));
		bmp.recycle();
		// Group 1 items with ids 0 (load) and 1 (save) are the ids handled in onMenuItemSelected.
		MenuItem item1 = menu.add(1, 0, 0, getString(R.string.load_file))
				.setIcon(icon_fileload);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.filesave);
		BitmapDrawable icon_filesave = new BitmapDrawable(this.getResources(),
				Bitmap.createScaledBitmap(bmp, maxSize, maxSize, true));
		bmp.recycle();
		MenuItem item2 = menu.add(1, 1, 0, getString(R.string.save_file))
				.setIcon(icon_filesave);

		// set to always display in the option bar on the top.
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in every case: with unsaved changes a dialog offers saving to
		// "root_memo" (OK) or leaving without saving (Cancel); otherwise the screen just closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.hasUnsavedChanges()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settingDataChanged)
						.setPositiveButton(R.string.ok, (dialog, id) -> {
							saveSettings("root_memo");
							finish();
						})
						.setNegativeButton(R.string.cancel, (dialog, id) -> {
							dialog.cancel();
							finish();
						});
				builder.show();
			} else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		// Slot names start from the resource array, and any slot renamed earlier is replaced by
		// its stored "rm_disp_plan" name.
		String[] planlist = getResources().getStringArray(R.array.multi_plans);
		ArrayList<String> alist = new ArrayList<String>(Arrays.asList(planlist));
		for (int i = 0; i < alist.size(); i++) {
			String str = prefs
					.getString("rm_disp_plan" + i, null);
			if (str != null) {
				alist.set(i, str);
			}
		}
		final String[] planNames = (String[]) alist.toArray(new String[alist
				.size()]);
		AlertDialog.Builder builder;
		Bitmap src;
		BitmapDrawable icon_small;
		switch (item.getItemId()) {
			case 0:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.load_file);
				src = BitmapFactory.decodeResource(getResources(),
						R.drawable.fileload);
				icon_small = new BitmapDrawable(this.getResources(),
						Bitmap.createScaledBitmap(src, 36, 36, true));
				src.recycle();
				src = null;
				builder.setIcon(icon_small);
				// The tapped slot index selects the preference set "rm_plan" plus that index,
				// which loadSettings reads into the screen.
				final DialogInterface.OnClickListener menuClick_load_menu = (dialog, item1) -> {
					loadSettings("rm_plan" + item1);
					Toast.makeText(learningPlan.this,
							getString(R.string.load_file) + " \""
									+ planNames[item1] + "\"",
							Toast.LENGTH_SHORT).show();
				};
				builder.setItems(planNames, menuClick_load_menu);
				builder.show();
				return true;
			case 1:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.save_file);
				src = BitmapFactory.decodeResource(getResources(),
						R.drawable.filesave);
				icon_small = new BitmapDrawable(this.getResources(),
						Bitmap.createScaledBitmap(src, 36, 36, true));
				src.recycle();
				src = null;
				builder.setIcon(icon_small);

				// Saves into the slot's set, then asks for a name prefilled with the current one;
				// a blank name shows an error and keeps the old name, while any other name is
				// stored trimmed in the app-wide preferences.
				final DialogInterface.OnClickListener menuClick2_save_menu = (dialog, item1) -> {
					saveSettings("rm_plan" + item1);
					dialog.dismiss();
					AlertDialog.Builder dialogb = new AlertDialog.Builder(
							learningPlan.this);
					dialogb.setTitle(R.string.save_file);
					LinearLayout l1 = new LinearLayout(
							learningPlan.this);
					l1.setOrientation(LinearLayout.VERTICAL);
					TextView tv1 = new TextView(
							learningPlan.this);
					tv1.setText(R.string.rename_user_classify);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						tv1.setTextColor(android.graphics.Color.WHITE);
					l1.addView(tv1);
					final EditText edt1 = new EditText(
							learningPlan.this);
					edt1.setText(planNames[item1]);
					l1.addView(edt1);
					dialogb.setView(l1);
					dialogb.setPositiveButton(R.string.ok,
							(dialog1, id) -> {
								String s = edt1.getText()
										.toString();
								if (s == null
										|| s.trim().length() == 0) {
									Toast.makeText(
													learningPlan.this,
													R.string.err,
													Toast.LENGTH_SHORT)
											.show();
								} else {
									SharedPreferences.Editor editor = AppUtils
											.getPrefsEditor(learningPlan.this);
									editor.putString(
											"rm_disp_plan" + item1,
											s.trim());
									editor.apply();
								}
								dialog1.dismiss();
							});
					dialogb.setNegativeButton(R.string.cancel,
							(dialog12, id) -> dialog12.cancel());
					dialogb.show();
				};
				builder.setItems(planNames, menuClick2_save_menu);
				builder.show();
				return true;
			case android.R.id.home:
				// app icon in action bar clicked; go home
				finish();
				return true;
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs on every showDialog, so reused dialogs open on the current alarm date and time.
		if (680 == id) {
			((DatePickerDialog) dialog).updateDate(year, month, day);
		} else if (681 == id) {
			((TimePickerDialog) dialog).updateTime(hour, minute);
		}
	}

	@Override
	public void openOptionsMenu() {
		// open the menu as if the screen were at most large, then restore the layout
		Configuration config = getResources().getConfiguration();

		final int originScreenLayout = config.screenLayout;

		// Only the size bits are compared; the whole screenLayout value is replaced during the
		// call and put back afterwards.
		if ((originScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				> Configuration.SCREENLAYOUT_SIZE_LARGE) {

			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;

			super.openOptionsMenu();

			config.screenLayout = originScreenLayout;

		} else {
			super.openOptionsMenu();
		}
	}
}
