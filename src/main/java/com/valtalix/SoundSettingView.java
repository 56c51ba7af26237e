/*
 * Builds a settings panel that reads and writes the static speech settings on SpeechHelper, along
 * with the device ringer mode and music volume. All wiring happens once in initView: each control
 * is first set from the current value, then given a listener that writes changes straight back to
 * SpeechHelper fields or setters, so there is no separate save step. Visibility of the test labels
 * and option groups follows the same flags and is refreshed by updateRealVoiceFileLabel and
 * updateTtsTestVisibility. Picking a voice zip is handed to the registered SoundSettingListener,
 * which is only notified and given no data.
 */
package com.valtalix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrivel.AppUtils;
import com.valrivel.SpeechHelper;
import com.valrivel.SpeechHelper.SpeakLanguage;
import com.valrivel.SpeechHelper.SpeakMode;
import com.dorratia.R;
import com.dorrorio.to_web_activity;

import java.io.File;

public class SoundSettingView extends RelativeLayout {

	/**
	 * Obtained in initView and then shared by the ringer radios, the volume bar and
	 * syncRingerRadio.
	 */
	private AudioManager audioManager;
	private SeekBar voiceSpeedBar = null;
	private SeekBar voicePitchBar = null;
	/**
	 * Re-entrancy guard for the two language RadioGroups. Their listeners call check and
	 * clearCheck, which fire the listeners again, and this flag makes those nested calls return at
	 * once.
	 */
	private boolean updatingLanguage = false;
	/**
	 * Written only by the file filter inside hasZipFile, which needs a field because a lambda
	 * cannot assign a local variable.
	 */
	private boolean zipFound = false;
	/**
	 * Inflating with this view as root returns that root, so contentView is this view itself;
	 * contentView.findViewById and findViewById reach the same children.
	 */
	View contentView;
	/**
	 * Null until set; every call site checks for null before calling onAction.
	 */
	private SoundSettingListener listener = null;

	public void setOnSoundSettingListener(SoundSettingListener listener) {
		this.listener = listener;
	}

	/**
	 * Fired from the zip-file button, either when a zip is present or when the user picks the
	 * custom option in the missing-zip dialog.
	 */
	public interface SoundSettingListener {
		void onAction();
	}

	public SoundSettingView(final Context context) {
		super(context);
		initView(context);
	}

	public SoundSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SoundSettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * The inflate comes before the edit-mode return so the layout preview still shows the
	 * controls.
	 */
	private void initView(final Context c) {
		contentView = RelativeLayout.inflate(c, R.layout.sound_setting, this);

		try {
			// In the layout editor no preferences, system services or SpeechHelper state are
			// touched.
			if (isInEditMode())
				return;

			// Loads the saved flags into SpeechHelper first, because every control below is
			// initialised from them.
			SpeechHelper.loadPrefs(AppUtils.getAppPrefs(contentView.getContext()));

			// use web chinese sound
			CheckBox chkChinaSound = (CheckBox) contentView.findViewById(R.id.chkChinaSound);
			if (chkChinaSound != null) {
				chkChinaSound.setChecked(SpeechHelper.webChineseSound);
				chkChinaSound.setOnCheckedChangeListener((buttonView, isChecked) -> {
					SpeechHelper.webChineseSound = isChecked;
					if (isChecked && SpeechHelper.useTts && !SpeechHelper.useWeb)
						SpeechHelper.isSpeaking();
				});
			}

			RadioGroup radioChinaLength = (RadioGroup) contentView.findViewById(R.id.radioChinaLength);
			// The initial check happens before the listener is attached, so it does not write the
			// value back.
			radioChinaLength.check(SpeechHelper.shortChineseSpeak ? R.id.radioShortSpeakCn : R.id.radioFullSpeakCn);
			radioChinaLength.setOnCheckedChangeListener((group, checkedId) -> SpeechHelper.shortChineseSpeak = checkedId == R.id.radioShortSpeakCn);

			audioManager = (AudioManager) contentView.getContext().getSystemService(Context.AUDIO_SERVICE);

			// 调整手机声音模式
			((RadioButton) contentView.findViewById(R.id.radioNormal)).setOnClickListener(view -> {
                // setRingerMode can throw on some devices. The group then goes back to the
                // current ringer mode.
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } catch (Exception e) {
                    // A RadioButton is checked before its onClick runs, so on failure
                    // syncRingerRadio moves the group back to the mode the device actually has.
                    // The same applies to the two radios below.
                    syncRingerRadio();
                }
            });

			((RadioButton) contentView.findViewById(R.id.radioSlient)).setOnClickListener(view -> {
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } catch (Exception e) {
                    syncRingerRadio();
                }
            });

			((RadioButton) contentView.findViewById(R.id.radioVibrate)).setOnClickListener(view -> {
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } catch (Exception e) {
                    syncRingerRadio();
                }
            });

			// Sets the initial selection from the current ringer mode; a mode outside the three
			// handled cases leaves nothing checked.
			syncRingerRadio();

			SeekBar seekBarVoice = (SeekBar) contentView.findViewById(R.id.seekBarVoice);
			// The max comes from the stream's own volume steps and is set before setProgress so
			// the current volume is not clipped. For example, with a max of 15, each notch is one
			// system step.
			seekBarVoice.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			seekBarVoice.setKeyProgressIncrement(1);

			seekBarVoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags change the volume; the setProgress call below also fires
					// this listener with fromUser false, so it writes nothing. FLAG_SHOW_UI shows
					// the system volume panel and FLAG_PLAY_SOUND plays a feedback tone.
					if (fromUser)
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			seekBarVoice.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

			// 读Zip里之语音档
			CheckBox chk = (CheckBox) contentView.findViewById(R.id.cbRealVoiceInSD);
			chk.setChecked(SpeechHelper.useZipFile);
			// Both the file button and, through updateRealVoiceFileLabel, the test label follow
			// useZipFile.
			chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SpeechHelper.useZipFile = isChecked;
                Button btn1 = (Button) contentView.findViewById(R.id.btnRealVoiceFileInSD);
                if (btn1 != null) {
                    btn1.setVisibility(SpeechHelper.useZipFile ? View.VISIBLE : View.GONE);
                }
                updateRealVoiceFileLabel();
            });

			// 测试真人发音(从SD卡)
			((TextView) contentView.findViewById(R.id.tvTestRealVoiceInSD)).setOnClickListener(view -> SpeechHelper.speakByMode(SpeakMode.eZipFile));

			// 选择Zip档
			Button btn = (Button) contentView.findViewById(R.id.btnRealVoiceFileInSD);
			btn.setVisibility(SpeechHelper.useZipFile ? View.VISIBLE : View.GONE);
			btn.setTransformationMethod(null); // keep the text's own letter case
			btn.setOnClickListener(view -> {
				// 如果有找到zip真人文件, 就通知监听者
				if (hasZipFile()) {
					if (listener != null)
						listener.onAction();
				} else {
					// The dialog's buttons depend on state: the neutral help button appears only
					// when a network is available, the positive custom button only when a listener
					// is set, and the quit button always.
					AlertDialog.Builder builder = new AlertDialog.Builder(contentView.getContext()).setMessage(R.string.unfound_zip_file);
					if (AppUtils.isNetworkAvailable(contentView.getContext())) {
						builder.setNeutralButton(R.string.stardictexplain, (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(contentView.getContext(), to_web_activity.class);
                            Bundle bundle = new Bundle();
                            // Opens to_web_activity with a fixed key passed under "searchkey".
                            bundle.putString("searchkey", "read_voice_install");
                            intent.putExtras(bundle);
                            contentView.getContext().startActivity(intent);
                        });
					}
					if (listener != null) {
						builder.setPositiveButton(R.string.custom, (dialog, which) -> {
                            dialog.dismiss();
                            // Checked again because the listener may be replaced or cleared
                            // between showing the dialog and the click.
                            if (listener != null)
                                listener.onAction();
                        });
					}
					builder.setNegativeButton(R.string.quit, (dialog, which) -> dialog.cancel())
							.show();
				}
			});
			updateRealVoiceFileLabel();

			// 网络发音
			chk = (CheckBox) contentView.findViewById(R.id.cbByWeb);
			chk.setChecked(SpeechHelper.useWeb);
			contentView.findViewById(R.id.web_group).setVisibility(SpeechHelper.useWeb ? View.VISIBLE : View.GONE);
			chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SpeechHelper.useWeb = isChecked;
                contentView.findViewById(R.id.web_group).setVisibility(SpeechHelper.useWeb ? View.VISIBLE : View.GONE);
                // Inside this listener the web test label needs useWeb and
                // SpeechHelper.hasInternet, while the initial state below checks the network
                // through AppUtils instead.
                contentView.findViewById(R.id.tvTestByWeb).setVisibility(SpeechHelper.useWeb && SpeechHelper.hasInternet ? View.VISIBLE : View.GONE);
            });

			// 测试网络发音
			TextView tv = (TextView) contentView.findViewById(R.id.tvTestByWeb);
			tv.setVisibility(SpeechHelper.useWeb && AppUtils.isNetworkAvailable(contentView.getContext()) ? View.VISIBLE : View.GONE);
			tv.setOnClickListener(view -> SpeechHelper.speakByMode(SpeakMode.eWebsite));

			// The two groups together hold five web voice choices as one exclusive set, and their
			// listeners keep at most one button checked across both.
			RadioGroup radioGroup1 = (RadioGroup) findViewById(R.id.radioLanguageGrp1);
			RadioGroup radioGroup2 = (RadioGroup) findViewById(R.id.radioLanguageGrp2);

			// eUS, eUK and eUSnUK map to the first group and eYahoo to radioMen2. Any other value,
			// eDrEye included, falls back to radioMen1.
			if (SpeechHelper.webLanguage == SpeakLanguage.eUS) {
				radioGroup1.check(R.id.radioWebUS);
				radioGroup2.clearCheck();
			} else if (SpeechHelper.webLanguage == SpeakLanguage.eUK) {
				radioGroup1.check(R.id.radioWebUK);
				radioGroup2.clearCheck();
			} else if (SpeechHelper.webLanguage == SpeakLanguage.eUSnUK) {
				radioGroup1.check(R.id.radioWebUSnUK);
				radioGroup2.clearCheck();
			} else if (SpeechHelper.webLanguage == SpeakLanguage.eYahoo) {
				radioGroup2.check(R.id.radioMen2);
				radioGroup1.clearCheck();
			} else {
				radioGroup2.check(R.id.radioMen1);
				radioGroup1.clearCheck();
			}

			// Example: with eDrEye stored, tapping radioWebUS stores eUS and clears group two.
			// That clearCheck calls group two's listener with -1, but updatingLanguage is true so
			// it returns at once. Choosing the language already stored changes nothing.
			radioGroup1.setOnCheckedChangeListener((group, id) -> {
                if (updatingLanguage)
                    return;
                updatingLanguage = true;
                RadioGroup g2 = (RadioGroup) findViewById(R.id.radioLanguageGrp2);

                switch (id) {
                case R.id.radioWebUS:
                    if (SpeechHelper.webLanguage != SpeakLanguage.eUS) {
                        SpeechHelper.webLanguage = SpeakLanguage.eUS;
                        g2.clearCheck();
                        group.check(R.id.radioWebUS);
                    }
                    break;
                case R.id.radioWebUSnUK:
                    if (SpeechHelper.webLanguage != SpeakLanguage.eUSnUK) {
                        SpeechHelper.webLanguage = SpeakLanguage.eUSnUK;
                        g2.clearCheck();
                        group.check(R.id.radioWebUSnUK);
                    }
                    break;
                case R.id.radioWebUK:
                    if (SpeechHelper.webLanguage != SpeakLanguage.eUK) {
                        SpeechHelper.webLanguage = SpeakLanguage.eUK;
                        g2.clearCheck();
                        group.check(R.id.radioWebUK);
                    }
                    break;
                }
                updatingLanguage = false;
            });

			// Mirror of the first group's listener: it stores eDrEye or eYahoo and clears the
			// first group under the same guard.
			radioGroup2.setOnCheckedChangeListener((group, id) -> {
                if (updatingLanguage)
                    return;
                updatingLanguage = true;
                RadioGroup g1 = (RadioGroup) findViewById(R.id.radioLanguageGrp1);

                switch (id) {
                case R.id.radioMen1:
                    if (SpeechHelper.webLanguage != SpeakLanguage.eDrEye) {
                        SpeechHelper.webLanguage = SpeakLanguage.eDrEye;
                        g1.clearCheck();
                        group.check(R.id.radioMen1);
                    }
                    break;
                case R.id.radioMen2:
                    if (SpeechHelper.webLanguage != SpeakLanguage.eYahoo) {
                        SpeechHelper.webLanguage = SpeakLanguage.eYahoo;
                        g1.clearCheck();
                        group.check(R.id.radioMen2);
                    }
                    break;
                }
                updatingLanguage = false;
            });

			// 保存读过的语音档
			CheckBox cbSaveVoice = (CheckBox) contentView.findViewById(R.id.chkBtnSaveVoice2SD);
			cbSaveVoice.setChecked(SpeechHelper.keepWebVoiceOnSd);
			cbSaveVoice.setOnCheckedChangeListener((buttonView, isChecked) -> SpeechHelper.keepWebVoiceOnSd = isChecked);

			// TTS 发音
			chk = (CheckBox) contentView.findViewById(R.id.cbByTTS);
			chk.setChecked(SpeechHelper.useTts);
			contentView.findViewById(R.id.tts_group).setVisibility(SpeechHelper.useTts ? View.VISIBLE : View.GONE);
			// Turning TTS on while ttsReady is false opens a dialog; its install button is added
			// only when a network is available, while cancel is always offered.
			chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SpeechHelper.useTts = isChecked;
                View v1 = contentView.findViewById(R.id.tts_group);
                if (v1 != null)
                    v1.setVisibility(SpeechHelper.useTts ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.tvTestByTTS).setVisibility(SpeechHelper.useTts && SpeechHelper.ttsReady ? View.VISIBLE : View.GONE);
                if (isChecked && !SpeechHelper.ttsReady) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(contentView.getContext());
                    builder.setMessage(R.string.notfoundtts);
                    if (AppUtils.isNetworkAvailable(contentView.getContext())) {
                        builder.setPositiveButton(R.string.installtts, (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Uses the store app's market scheme when it is available, otherwise
                            // the web page for the same listing.
                            intent.setData(Uri.parse(AppUtils.isMarketAvailable(contentView.getContext()) ? "market://details?id=com.google.android.tts" : "https://play.google.com/store/apps/details?id=com.google.android.tts"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            contentView.getContext().startActivity(intent);
                            dialog.dismiss();
                        });
                    }
                    builder.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel()).show();
                }
            });

			// 测试TTS
			((TextView) contentView.findViewById(R.id.tvTestByTTS)).setOnClickListener(view -> SpeechHelper.speakByMode(SpeakMode.eTTS));
			updateTtsTestVisibility();

			RadioGroup ttsGroup = (RadioGroup) contentView.findViewById(R.id.radioTTSLanguage);
			// Languages other than these three leave the group unchecked.
			switch (SpeechHelper.getTtsLanguage()) {
			case eUS:
				ttsGroup.check(R.id.radioTTSUS);
				break;
			case eUK:
				ttsGroup.check(R.id.radioTTSUK);
				break;
			case eUSnUK:
				ttsGroup.check(R.id.radioTTSUSnUK);
				break;
			}

			ttsGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                switch (checkedId) {
                case R.id.radioTTSUS:
                    SpeechHelper.setTtsLanguage(SpeakLanguage.eUS);
                    break;
                case R.id.radioTTSUK:
                    SpeechHelper.setTtsLanguage(SpeakLanguage.eUK);
                    break;
                case R.id.radioTTSUSnUK:
                    SpeechHelper.setTtsLanguage(SpeakLanguage.eUSnUK);
                    break;
                }
                // Changing the TTS language hides the test label and rechecks ttsReady after a
                // delay.
                updateTtsTestVisibility();
            });

			voiceSpeedBar = (SeekBar) contentView.findViewById(R.id.seekBarVoiceSpeed);
			voiceSpeedBar.incrementProgressBy(1);
			// Range 0 to 100, with 50 as the default that the label below restores.
			voiceSpeedBar.setMax(100);
			// Set before the listener is attached, so loading the saved speed does not call
			// setSpeed.
			voiceSpeedBar.setProgress(SpeechHelper.ttsSpeed);
			voiceSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					SpeechHelper.setSpeed(progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The secondary progress marks where the thumb was last released.
					seekBar.setSecondaryProgress(seekBar.getProgress());
				}

			});

			tv = (TextView) contentView.findViewById(R.id.tvVoiceSpeedDefault);
			// setProgress fires onProgressChanged, so tapping the default label also calls
			// SpeechHelper.setSpeed(50).
			if (tv != null)
				tv.setOnClickListener(view -> voiceSpeedBar.setProgress(50));

			voicePitchBar = (SeekBar) contentView.findViewById(R.id.seekBarVoicePitch);
			voicePitchBar.incrementProgressBy(1);
			voicePitchBar.setMax(100);
			// As with speed, the saved pitch is loaded before the listener exists, and the default
			// label below resets it to 50 through setPitch.
			voicePitchBar.setProgress(SpeechHelper.ttsPitch);
			voicePitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					SpeechHelper.setPitch(progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					seekBar.setSecondaryProgress(seekBar.getProgress());
				}

			});

			tv = (TextView) contentView.findViewById(R.id.tvVoicePitchDefault);
			if (tv != null)
				tv.setOnClickListener(view -> voicePitchBar.setProgress(50));

			btn = (Button) contentView.findViewById(R.id.btnVoiceManage);
			btn.setTransformationMethod(null);
			btn.setOnClickListener(view -> {
                try {
                    // 打开文字转语音的设定界面.
                    Intent intent = new Intent();
                    // Opens the system text-to-speech settings. If no activity handles this
                    // action, it falls back to another app's voice search preferences screen, and
                    // if that also fails the error is only printed.
                    intent.setAction("com.android.settings.TTS_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contentView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        // 退而打开 Google 语音搜索的设定界面
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.VoiceSearchPreferences");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        contentView.getContext().startActivity(intent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });

		} catch (Exception e) {
		}
	}

	/**
	 * Scans the voice directory for a name ending in ".zip" or ".ZIP"; other cases such as ".Zip"
	 * do not count. A null directory path, or a directory that listFiles cannot read, gives false.
	 * The array returned by listFiles is ignored: the result is the flag the filter sets on its
	 * first match, and later names are rejected without being tested.
	 */
	private boolean hasZipFile() {
		zipFound = false;
		String dirPath = AppUtils.getVoiceDir(getContext(), false);
		if (dirPath != null)
			new File(dirPath).listFiles((file, filename) -> {
                if (!zipFound && (filename.endsWith(".zip") || filename.endsWith(".ZIP"))) {
                    zipFound = true;
                    return true;
                }
                return false;
            });
		return zipFound;
	}

	/**
	 * Shows the device's current ringer mode in the radio group. It is used at startup and to undo
	 * a radio click whose setRingerMode failed.
	 */
	private void syncRingerRadio() {
		RadioGroup g = (RadioGroup) contentView.findViewById(R.id.radioSoundMode);
		if (g == null)
			return;
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			g.check(R.id.radioSlient);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			g.check(R.id.radioVibrate);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			g.check(R.id.radioNormal);
			break;
		}
	}

	/**
	 * Hides the TTS test label at once and, 1500 ms later, shows it only if useTts and ttsReady
	 * both hold at that moment. The Handler binds to the calling thread's looper, so this must run
	 * on a thread that has one, here the UI thread.
	 */
	private void updateTtsTestVisibility() {
		TextView tv = (TextView) contentView.findViewById(R.id.tvTestByTTS);
		if (tv == null)
			return;
		tv.setVisibility(View.GONE);
		// Show the test button again after a delay
		Handler handler = new Handler();
		handler.postDelayed(() -> {
            TextView v = (TextView) contentView.findViewById(R.id.tvTestByTTS);
            if (v != null)
                v.setVisibility(SpeechHelper.useTts && SpeechHelper.ttsReady ? View.VISIBLE : View.GONE);
        }, 1500);
	}

	/**
	 * Shows only the file name of zipFileName on the file button; for example, ".../voice/en.zip"
	 * becomes "en.zip". The test label is visible only when a name is set and useZipFile is on.
	 * With no name, the button keeps its current text.
	 */
	public void updateRealVoiceFileLabel() {
		Button btn = (Button) contentView.findViewById(R.id.btnRealVoiceFileInSD);
		View v;
		if (SpeechHelper.zipFileName != null) {
			File f = new File(SpeechHelper.zipFileName);
			btn.setText(f.getName());

			v = contentView.findViewById(R.id.tvTestRealVoiceInSD);
			v.setVisibility(SpeechHelper.useZipFile ? View.VISIBLE : View.GONE);
		} else {
			v = contentView.findViewById(R.id.tvTestRealVoiceInSD);
			v.setVisibility(View.GONE);
		}
	}
}
