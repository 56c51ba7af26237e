/*
 * Builds the settings screen, loads the stored preferences into its check boxes, radio groups,
 * seek bar and labels, and writes them back. onCreate fills the controls and copies the numeric
 * choices (font size, test count, time limits, limit style) into fields, which the pickers and
 * listeners then update. Most values are written only when saveSettings runs, either from the OK
 * action button or from the dialog that onKeyDown shows when hasUnsavedChanges reports a
 * difference. File dialogs and the system image picker return through onActivityResult, matched by
 * request code, and those branches write their own keys straight away. The speech engine is
 * created in onCreate, registered with SpeechHelper on each onResume and shut down in onDestroy.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cropview.CropImageActivity;
import com.valtalix.SoundSettingView;
import com.valrivel.AppUtils;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;
import com.dorrorio.to_web_activity;

import java.io.File;
import java.io.FileOutputStream;

import mehdi.sakout.fancybuttons.FancyButton;

public class SettingActivity extends Activity
{
	/**
	 * Font size in dp. The seek bar maps progress p to p + 3, so its 0..81 range covers 3..84 dp,
	 * and saveSettings stores this field rather than reading the bar.
	 */
	private int fontSize = 20;
	private TextView fontSizeLabel = null;
	/**
	 * Kept as a field so the range-picker callback can rewrite its label after the count changes.
	 */
	private CheckBox testCountBox = null;
	/**
	 * Number picked within 5..100 by the range picker wired in onCreate, and stored under
	 * test_count.
	 */
	private int testCount = 10;

	private CheckBox timeLimitBox = null;
	private RadioButton byTotalButton = null;
	private RadioButton byEachButton = null;
	/**
	 * 0 selects the total limit (RBByTotal, picker range 10..3600 sec) and 1 selects the each
	 * limit (RBByEach, 3..60 sec). onCreate replaces this start value with the stored one, whose
	 * default there is 1.
	 */
	private int timeLimitStyle = 0;
	private int totalTimeLimit = 60;
	private int eachTimeLimit = 8;
	/**
	 * Set by the listeners for values held only in fields (font size, test count, time limits),
	 * which hasUnsavedChanges cannot compare with a check box. It is reset in onCreate.
	 */
	private boolean changed = false;

	private TtsSpeaker ttsSpeaker = null;

	/**
	 * Gathers every control and field into one preferences editor and commits them with a single
	 * apply at the end, so all keys are written together.
	 */
	protected void saveSettings()
	{
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
		// The dictionary check box means the opposite of the stored m_bWebDict flag, so it is
		// negated here and again in onCreate. Changing only one side would flip the setting on
		// every save.
		boolean webDictChk = ((CheckBox) findViewById(R.id.cbStarDictDefault)).isChecked();
		editor.putBoolean("m_bWebDict", !webDictChk);

		editor.putInt("font_size", fontSize);
		editor.putBoolean("m_bWordRootColor", ((CheckBox) findViewById(R.id.chkWordWithRootColor)).isChecked());
		editor.putBoolean("m_bDispDescriptionRoot", ((CheckBox) findViewById(R.id.chkDispDescWithRoot)).isChecked());

		editor.putBoolean("m_bDispStar", ((CheckBox) findViewById(R.id.chkDisplayStar)).isChecked());
		editor.putBoolean("m_bDispNumber", ((CheckBox) findViewById(R.id.chkDisplayNum)).isChecked());
		editor.putBoolean("m_bDispLastday", ((CheckBox) findViewById(R.id.chkDisplayDate)).isChecked());
		editor.putBoolean("m_bModifyNumber", ((CheckBox) findViewById(R.id.chkModifyNumDate)).isChecked());

		// tens digit: phonetic type (10 = KK, 20 = other); odd value: phonetic shown
		RadioGroup showRadio = (RadioGroup) findViewById(R.id.radioShowPhonetic);
		// A missing radio group keeps the KK type. Example: with DJ selected and the box checked,
		// 20 + 1 = 21, which onCreate reads back as odd (shown) and at least 20 (DJ).
		int showPhonetic = 10;
		if (showRadio != null)
		{
			int id = showRadio.getCheckedRadioButtonId();
			if (id != R.id.RBShowKK)
				showPhonetic = 20;
		}
		if (((CheckBox) findViewById(R.id.chkShowPhonetic)).isChecked())
			showPhonetic++;
		editor.putInt("show_phonetic", showPhonetic);

		editor.putBoolean("m_bBtnTestCount", ((CheckBox) findViewById(R.id.chkBtnTestCount)).isChecked());
		editor.putInt("test_count", testCount);
		editor.putInt("test_timelimit", totalTimeLimit);
		editor.putInt("test_eachtimelimit", eachTimeLimit);
		editor.putInt("timelimit_style", timeLimitStyle);
		editor.putBoolean("m_bTimeLimit", ((CheckBox) findViewById(R.id.chkBtnTimeLimit)).isChecked());
		editor.putBoolean("m_bWrongReset", ((CheckBox) findViewById(R.id.chkBtnWrongReset)).isChecked());

		// Background codes are 0 for RBtabelBGPic or no selection, 1 for the gradient and 2 for a
		// chosen picture. onCreate reads the same codes back, and the image-picker result writes
		// 2.
		int nStyle = 0;
		RadioGroup bgStyleRadio = (RadioGroup) findViewById(R.id.radioBackgroudGroup);
		if (bgStyleRadio != null)
		{
			int id = bgStyleRadio.getCheckedRadioButtonId();
			if (id == R.id.RBgradienBGPic)
				nStyle = 1;
			else if (id == R.id.RBselectBGPic)
				nStyle = 2;
		}
		editor.putInt("background_style", nStyle);
		
		// SpeechHelper writes its own keys into this same editor, so they are committed by the one
		// apply below.
		SpeechHelper.savePrefs(editor);
		
		editor.putBoolean("m_bShowExtraOption", ((CheckBox) findViewById(R.id.chkBtnShowOption)).isChecked());
		
		editor.apply();
	}

	/**
	 * Returns true at once when a field-backed value changed. Otherwise it compares nine check
	 * boxes with their stored flags and returns false only when all of them match. The defaults
	 * passed to getBoolean must equal those used in onCreate, or an untouched screen on first run
	 * would count as changed.
	 */
	protected boolean hasUnsavedChanges()
	{
		if (changed)
			return true;
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		if (((CheckBox) findViewById(R.id.chkWordWithRootColor)).isChecked() == prefs.getBoolean("m_bWordRootColor", true))
		{
			if (((CheckBox) findViewById(R.id.chkDispDescWithRoot)).isChecked() == prefs.getBoolean("m_bDispDescriptionRoot", true))
			{
				if (((CheckBox) findViewById(R.id.chkDisplayStar)).isChecked() == prefs.getBoolean("m_bDispStar", true))
				{
					if (((CheckBox) findViewById(R.id.chkDisplayNum)).isChecked() == prefs.getBoolean("m_bDispNumber", true))
					{
						if (((CheckBox) findViewById(R.id.chkDisplayDate)).isChecked() == prefs.getBoolean("m_bDispLastday", true))
						{
							if (((CheckBox) findViewById(R.id.chkModifyNumDate)).isChecked() == prefs.getBoolean("m_bModifyNumber", false))
							{
								if (((CheckBox) findViewById(R.id.chkBtnTestCount)).isChecked() == prefs.getBoolean("m_bBtnTestCount", false))
								{
									if (((CheckBox) findViewById(R.id.chkBtnWrongReset)).isChecked() == prefs.getBoolean("m_bWrongReset", true))
									{
										if (((CheckBox) findViewById(R.id.chkBtnTimeLimit)).isChecked() == prefs.getBoolean("m_bTimeLimit", true))
											return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Dispatches on the request codes this screen starts: 788 for the image picker, 789 for the
	 * dictionary dialog, 790 for the font dialog and 791 for the voice archive. Each handled
	 * branch returns without calling super; results that are not OK, and unknown codes, fall
	 * through to super.
	 */
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// One editor serves every branch, and each branch that stores something applies it
			// itself.
			SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
			if (requestCode == 788)
			{
				Uri selectedImage = data.getData();
				if (selectedImage != null)
				{
					String selectedImagePath = null;
					// Asks the media provider for the file-path column of the picked image. The
					// path stays null if the column is absent or the cursor is empty.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (cursor != null)
					{
						int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						if (columnIndex >= 0 && cursor.moveToFirst())
							selectedImagePath = cursor.getString(columnIndex);
						cursor.close();
						// When no file path is available, the bitmap is loaded through the content
						// resolver and saved as a WEBP copy at quality 100 in the icon directory.
						// Any exception leaves the path null, so nothing is stored.
						if ((selectedImagePath == null || selectedImagePath.length() == 0) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							try
							{
								@SuppressWarnings("deprecation")
								Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
								String fileDirectory = AppUtils.getIconDir(this, true);
								File fileWebp = new File(fileDirectory, "desktop._webp");
								FileOutputStream out = new FileOutputStream(fileWebp);
								bitmap.compress(android.graphics.Bitmap.CompressFormat.WEBP, 100, out);
								out.flush();
								out.close();
								selectedImagePath = fileWebp.getAbsolutePath();
							}
							catch (Exception e)
							{
							}
						}
						// Stores the path and forces background style 2 so the picture option
						// stays selected, then opens the crop screen on the picked URI.
						if (selectedImagePath != null && selectedImagePath.length() > 0)
						{
							editor.putString("m_sBackground", selectedImagePath);
							editor.putInt("background_style", 2);
							AppUtils.isTestRunning = true;
							editor.apply();

							Intent intent = new Intent(this, CropImageActivity.class);
							intent.setData(selectedImage);
							startActivity(intent);
						}
					}
				}
				return;
			}
			else if (requestCode == 789)
			{
				// The dialog returns a path ending in .ifo. The stored dictionary name is that
				// path without the extension, and the button shows only its last segment.
				String directoryName = data.getStringExtra("RESULT_PATH");
				if (directoryName.endsWith(".ifo"))
				{
					String fullName = directoryName.substring(0, directoryName.length() - 4); // strip the ".ifo" extension
					Button btnSelDict = (Button) findViewById(R.id.btnStarDictSel);
					if (btnSelDict != null)
					{
						File file = new File(fullName);
						btnSelDict.setText(file.getName());
					}
					String bookName = AppUtils.getAppPrefs(this).getString("m_dictName", null);
					// Only choosing a different dictionary removes m_dictBookName. onCreate then
					// labels the button with the file name instead.
					if (bookName == null || !bookName.equals(fullName))
					{
						editor.putString("m_dictName", fullName);
						editor.remove("m_dictBookName");
						editor.apply();
					}
				}
				return;
			}
			else if (requestCode == 791)
			{
				// The archive path is kept in a static SpeechHelper field; saveSettings hands
				// SpeechHelper the editor through savePrefs. The view's label is refreshed here to
				// show the new file.
				SpeechHelper.zipFileName = data.getStringExtra("RESULT_PATH");
				SoundSettingView sView = (SoundSettingView) findViewById(R.id.vSoundSettingView);
				if (sView != null)
					sView.updateRealVoiceFileLabel();
				return;
			}
			else if (requestCode == 790)
			{
				String fileName = data.getStringExtra("RESULT_PATH");
				((CheckBox)findViewById(R.id.cbFontTypeface)).setChecked(fileName != null);
				Button btnSelTypeFont = (Button) findViewById(R.id.btnFontTypeface);
				if (fileName != null)
				{
					// The label is set first, but the path is stored only when createFromFile
					// succeeds; a failure is silently ignored.
					try
					{
						File file = new File(fileName);
						btnSelTypeFont.setText(file.getName());
						Typeface typeface = Typeface.createFromFile(file);
						btnSelTypeFont.setTypeface(typeface);
						editor.putString("m_fontTypeFace", fileName);
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					editor.remove("m_fontTypeFace");
					btnSelTypeFont.setText(R.string.edit_name);
					btnSelTypeFont.setTypeface(Typeface.DEFAULT);
				}
				editor.apply();

				// global
				AppUtils.clearTypeface();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills every control from the stored preferences and wires all listeners. It must run before
	 * saveSettings or hasUnsavedChanges, which read the same views and the fields set here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView and the feature drawable after
		// it, hence the two checks around the layout call.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) // pre-Honeycomb
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_setting);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) // pre-Honeycomb
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);

		changed = false;
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		
		try
		{
			View root = findViewById(R.id.setcontainer);
			// Top-to-bottom two-colour gradient with square corners. setBackground exists only
			// from Jelly Bean, so older versions use setBackgroundDrawable.
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFDB9D, 0xFF38C3FE });
			gd.setCornerRadius(0f);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				root.setBackground(gd);
			else
				root.setBackgroundDrawable(gd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		android.app.ActionBar bar = getActionBar();
		if (bar != null)
		{
			bar.setTitle(R.string.setting);
			bar.setSubtitle(R.string.app_name);
			bar.setDisplayHomeAsUpEnabled(true);
		}

		// This engine is registered with SpeechHelper in onResume and shut down in onDestroy.
		ttsSpeaker = SpeechHelper.initEngine(this);
		boolean webDict = prefs.getBoolean("m_bWebDict", true);
		((CheckBox) findViewById(R.id.cbStarDictDefault)).setChecked(!webDict);
		final Button btnSelDict = (Button) findViewById(R.id.btnStarDictSel);
		btnSelDict.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Opens the file dialog limited to .ifo files, with code 789. With no dictionary
				// directory it shows a dialog instead, whose explanation button appears only while
				// the network is available.
				String dirName = AppUtils.getDictDir(SettingActivity.this, false);
				if (dirName != null)
				{
					Intent dlgintent = new Intent(SettingActivity.this, FileDialog.class);
					dlgintent.putExtra("START_PATH", dirName);
					dlgintent.putExtra("CAN_SELECT_DIR", false);
					dlgintent.putExtra("FORMAT_FILTER", new String[] { "ifo" });
					SettingActivity.this.startActivityForResult(dlgintent, 789);
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
					builder.setMessage(R.string.unfound_dictfile);
					
					if (AppUtils.isNetworkAvailable(SettingActivity.this))
					{
						builder.setPositiveButton(R.string.stardictexplain,
								(dialog, which) ->
								{
									Intent intent = new Intent(SettingActivity.this, to_web_activity.class);
									Bundle count_bundle = new Bundle();
									count_bundle.putString("searchkey", "read_stardict");
									intent.putExtras(count_bundle);
									startActivity(intent);
								});
					}
					
					builder.setNeutralButton(R.string.cancel,(dialog, which) -> dialog.cancel() );
					
					builder.show();
				}
			}
		});

		// A stored book name wins. Otherwise the label falls back to the last segment of the
		// dictionary path, and with neither the button keeps its layout text.
		String bookName = prefs.getString("m_dictBookName", null);
		if (bookName == null)
		{
			String dictName = prefs.getString("m_dictName", null);
			if (dictName != null)
			{
				File file = new File(dictName);
				bookName = file.getName();
				btnSelDict.setText(bookName);
			}
		}
		else
			btnSelDict.setText(bookName);
		
		// font size change
		SeekBar fontSizeSB = ((SeekBar) findViewById(R.id.seekBarFont));
		fontSize = prefs.getInt("font_size", AppUtils.fontSize);
		fontSizeLabel = (TextView) findViewById(R.id.textFontSize);
		fontSizeLabel.setText(getString(R.string.fontsizeSetting) + " (" + fontSize + "dp)");
		// Example: a stored size of 20 puts the bar at 17, and dragging it to 30 gives 33 dp.
		fontSizeSB.incrementProgressBy(1);
		fontSizeSB.setMax(81);
		fontSizeSB.setProgress(fontSize - 3);
		fontSizeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				fontSize = progress + 3;
				fontSizeLabel.setText(getString(R.string.fontsizeSetting) + " (" + fontSize + "dp)");
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// changed is set once, when a drag ends, not on every progress step.
				seekBar.setSecondaryProgress(seekBar.getProgress());
				changed = true;
			}
		});

		// setting type face
		String typeFace = prefs.getString("m_fontTypeFace", null);
		CheckBox cbSelType = ((CheckBox) findViewById(R.id.cbFontTypeface));
		cbSelType.setChecked(typeFace != null);
		// Unchecking removes the stored font at once, outside saveSettings, so Cancel leaves it
		// removed. Checking the box stores nothing until a font file is picked.
		cbSelType.setOnCheckedChangeListener((buttonView,isChecked) -> {
			if (!isChecked)
			{
				SharedPreferences.Editor editor = AppUtils.getPrefsEditor(SettingActivity.this);
				editor.remove("m_fontTypeFace");
				editor.apply();
				Button btnSelTypeFont = (Button) findViewById(R.id.btnFontTypeface);
				btnSelTypeFont.setText(R.string.edit_name);
				btnSelTypeFont.setTypeface(Typeface.DEFAULT);

				// global
				AppUtils.clearTypeface();
			}
			});

		final Button btnSelTypeFont = (Button) findViewById(R.id.btnFontTypeface);
		// Requests a .ttf file with code 790, or shows a toast when no font directory is found.
		btnSelTypeFont.setOnClickListener(v -> {
			String dirName = AppUtils.getFontDir(SettingActivity.this, true);
			if (dirName != null)
			{
				Intent dlgintent = new Intent(getBaseContext(), FileDialog.class);
				dlgintent.putExtra("START_PATH", dirName);
				dlgintent.putExtra("CAN_SELECT_DIR", false);
				dlgintent.putExtra("FORMAT_FILTER", new String[] { "ttf" });
				startActivityForResult(dlgintent, 790);
			}
			else
				Toast.makeText(getBaseContext(), R.string.unfound_typeface, Toast.LENGTH_LONG).show();
			});
		// If the stored font fails to load, the button shows its file name in the default
		// typeface.
		if (typeFace != null)
		{
			try
			{
				File file = new File(typeFace);
				btnSelTypeFont.setText(file.getName());
				Typeface typeface = Typeface.createFromFile(file);
				btnSelTypeFont.setTypeface(typeface);
			}
			catch (Exception e)
			{
			}
		}

		// voice replay
		SoundSettingView sSetView = (SoundSettingView) findViewById(R.id.vSoundSettingView);
		if (sSetView != null)
		{
			// Falls back to setBaseDir when no voice directory exists. If both return null, the
			// tap does nothing.
			sSetView.setOnSoundSettingListener(() -> {
				String dirName = AppUtils.getVoiceDir(SettingActivity.this, false);
				if (dirName == null)
					dirName = AppUtils.setBaseDir(SettingActivity.this, false);
				if (dirName != null)
				{
					Intent dlgintent = new Intent(SettingActivity.this, FileDialog.class);
					dlgintent.putExtra("START_PATH", dirName);
					dlgintent.putExtra("CAN_SELECT_DIR", false);
					dlgintent.putExtra("FORMAT_FILTER", new String[] { "zip" });
					SettingActivity.this.startActivityForResult(dlgintent, 791);
				}
				});
		}

		((CheckBox) findViewById(R.id.chkWordWithRootColor)).setChecked(prefs.getBoolean("m_bWordRootColor", true));
		((CheckBox) findViewById(R.id.chkDispDescWithRoot)).setChecked(prefs.getBoolean("m_bDispDescriptionRoot", true));
		((CheckBox) findViewById(R.id.chkDisplayStar)).setChecked(prefs.getBoolean("m_bDispStar", true));
		((CheckBox) findViewById(R.id.chkDisplayNum)).setChecked(prefs.getBoolean("m_bDispNumber", true));
		((CheckBox) findViewById(R.id.chkDisplayDate)).setChecked(prefs.getBoolean("m_bDispLastday", true));
		((CheckBox) findViewById(R.id.chkModifyNumDate)).setChecked(prefs.getBoolean("m_bModifyNumber", false));

		// Example: 21 checks the box (odd) and selects DJ (at least 20), while the default 10
		// selects KK unchecked.
		int showPhonetic = prefs.getInt("show_phonetic", 10);
		CheckBox showBox = (CheckBox) findViewById(R.id.chkShowPhonetic);
		if (showBox != null)
			showBox.setChecked(showPhonetic % 2 != 0);
		RadioGroup showRadio = (RadioGroup) findViewById(R.id.radioShowPhonetic);
		if (showRadio != null)
			showRadio.check(showPhonetic < 20 ? R.id.RBShowKK : R.id.RBShowDJ);

		testCountBox = (CheckBox) findViewById(R.id.chkBtnTestCount);
		testCountBox.setChecked(prefs.getBoolean("m_bBtnTestCount", false));
		testCount = prefs.getInt("test_count", 10);
		testCountBox.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));
		final Button testCountButton = (Button) findViewById(R.id.btnTestCount);
		testCountButton.setOnClickListener(v -> {
			// The picker allows 5..100 and starts at the current count. Its callback updates the
			// field, the label and the changed flag.
			AppUtils.showRangePicker(SettingActivity.this, 5, 100, testCount, null, (cnt) -> {
				testCount = cnt;
				testCountBox.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));
				changed = true;
			});
			});

		((CheckBox) findViewById(R.id.chkBtnWrongReset)).setChecked(prefs.getBoolean("m_bWrongReset", true));

		// The stored style defaults to 1 here, while the field starts at 0. A style other than 0
		// or 1 leaves the radio group at its layout state.
		timeLimitStyle = prefs.getInt("timelimit_style", 1);
		totalTimeLimit = prefs.getInt("test_timelimit", 60);
		eachTimeLimit = prefs.getInt("test_eachtimelimit", 8);
		byTotalButton = (RadioButton) findViewById(R.id.RBByTotal);
		byEachButton = (RadioButton) findViewById(R.id.RBByEach);
		RadioGroup timeLimitRadio = (RadioGroup) findViewById(R.id.radioTimeLimit);
		if (timeLimitRadio != null)
		{
			if (timeLimitStyle == 0)
			{
				timeLimitRadio.check(R.id.RBByTotal);
				// Only the selected radio shows its number; the other keeps its layout text until
				// it is clicked.
				byTotalButton.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
			}
			else if (timeLimitStyle == 1)
			{
				timeLimitRadio.check(R.id.RBByEach);
				byEachButton.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
			}
		}
		final Button timeLimitButton = (Button) findViewById(R.id.btnTimeLimit);
		timeLimitButton.setOnClickListener(v -> {
			// Range and start value follow the current style. The result goes into the field of
			// whichever style is active when the callback runs.
			AppUtils.showRangePicker(SettingActivity.this, (timeLimitStyle == 0 ? 10 : 3), (timeLimitStyle == 0 ? 3600 : 60), (timeLimitStyle == 0 ? totalTimeLimit : eachTimeLimit), "sec", (limit) -> {
				if (timeLimitStyle == 0)
				{
					totalTimeLimit = limit;
					byTotalButton.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
				}
				else if (timeLimitStyle == 1)
				{
					eachTimeLimit = limit;
					byEachButton.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
				}
				changed = true;
			});
			});
		// Switching style rewrites both labels so only the chosen one shows its number. The other
		// limit keeps its value and is still saved.
		byTotalButton.setOnClickListener(v -> {
			timeLimitStyle = 0;
			byTotalButton.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
			byEachButton.setText(getString(R.string.testingByEach));
			});
		byEachButton.setOnClickListener(v -> {
			timeLimitStyle = 1;
			byTotalButton.setText(getString(R.string.testingByTotal));
			byEachButton.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
			});
		timeLimitBox = (CheckBox) findViewById(R.id.chkBtnTimeLimit);
		timeLimitBox.setOnClickListener(v -> {
			findViewById(R.id.llTimeLimit).setVisibility((timeLimitBox.isChecked() ? View.VISIBLE : View.GONE));
			});
		timeLimitBox.setChecked(prefs.getBoolean("m_bTimeLimit", true));
		// setChecked does not fire the click listener above, so the visibility rule is applied
		// once here after loading the stored state.
		findViewById(R.id.llTimeLimit).setVisibility((timeLimitBox.isChecked() ? View.VISIBLE : View.GONE));

		// The codes match saveSettings. An unknown value leaves the layout's default selection.
		int bgStyle = prefs.getInt("background_style", 0);
		RadioGroup bgRadio = (RadioGroup) findViewById(R.id.radioBackgroudGroup);
		if (bgRadio != null)
		{
			if (bgStyle == 0)
				bgRadio.check(R.id.RBtabelBGPic);
			else if (bgStyle == 1)
				bgRadio.check(R.id.RBgradienBGPic);
			else if (bgStyle == 2)
				bgRadio.check(R.id.RBselectBGPic);
		}

		RadioButton selPicture = (RadioButton) findViewById(R.id.RBselectBGPic);
		// The system image picker opens on every click of this option, even when it is already
		// selected, and its result returns as code 788.
		selPicture.setOnClickListener(v -> {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, 788);
			});
		
		((CheckBox) findViewById(R.id.chkBtnShowOption)).setChecked(prefs.getBoolean("m_bShowExtraOption", false));
	}

	/**
	 * Adds two action views that are always shown: OK saves and closes, Cancel closes without
	 * saving. Both use the resource getColor(int), so the deprecation warning is suppressed.
	 */
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		FancyButton btn1 = new FancyButton(this);
		btn1.setText(getString(R.string.ok));
		btn1.setOnClickListener(v -> {
			saveSettings();
			finish();
			});

		btn1.setGravity(Gravity.CENTER);
		btn1.setPadding(60, 15, 60, 15);
		btn1.setBorderWidth(4);
		btn1.setRadius(40);
		btn1.setBorderColor(getResources().getColor(R.color.fb_borderColor));
		btn1.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
		btn1.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));

		menu.add(0, 1, 0, null).setActionView(btn1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		FancyButton btn2 = new FancyButton(this);
		btn2.setText(getString(R.string.cancel));
		btn2.setOnClickListener(v -> {
			finish();
			});
		btn2.setGravity(Gravity.CENTER);
		btn2.setPadding(60, 15, 60, 15);
		btn2.setBorderWidth(4);
		btn2.setRadius(40);
		btn2.setBorderColor(getResources().getColor(R.color.fb_borderColor));
		btn2.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
		btn2.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));
		menu.add(0, 2, 0, null).setActionView(btn2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * Shuts down the engine created in onCreate and clears the field before the framework's
	 * teardown runs.
	 */
	public void onDestroy()
	{
		if (ttsSpeaker != null)
		{
			ttsSpeaker.shutdown();
			ttsSpeaker = null;
		}
		super.onDestroy();
	}

	/**
	 * Back is always consumed. With unsaved changes, a dialog offers to save and close or to close
	 * without saving; otherwise the screen just closes. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (hasUnsavedChanges())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
				builder.setMessage(R.string.settingDataChanged);
				builder.setPositiveButton(R.string.ok, (dialog,arg1) -> {
					saveSettings();
					finish();
				});
				builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
					dialog.cancel();
					finish();
				});
				builder.show();
			}
			else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The up arrow enabled in onCreate closes the screen without saving and without the
	 * unsaved-changes prompt.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Registers this screen's engine with SpeechHelper each time the activity returns to the
	 * foreground.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		SpeechHelper.setEngine(ttsSpeaker);
	}
	
	/**
	 * On screens above the large size class, the configuration briefly reports only the large size
	 * while the menu opens, so the framework treats the screen as large. The full original value,
	 * including its other bits, is then restored.
	 */
	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) 
		{
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} 
		else
			super.openOptionsMenu();
	}

}
