/*
 * Plays spoken audio for study items by trying, in turn, a local mp3 or zip archive, an online
 * text-to-speech download and the device TTS engine. Static entry points such as speakText,
 * speakItem and speakWeb pick a source from the static settings, then call fetchAndPlayZip or
 * playWebAudio. Each of those starts one SpeechHelper AsyncTask: doInBackground finds or downloads
 * the mp3, and onPostExecute plays it in the shared static MediaPlayer and reports through a
 * SpeakListener. A new task is refused while the static currentTask is unfinished. currentWord
 * records which word the private speaker.mp3 holds so that it can be replayed without a download.
 * Listeners chain the next step, for example the translation after the word.
 */
package com.valrivel;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.dorratia.R;
import com.dorratia.StudySession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance is one locate-or-download-and-play job; the constructor fields describe the
 * request, and success carries the background result to onPostExecute.
 */
public class SpeechHelper extends AsyncTask<Void, Void, Void> {

	public static boolean useZipFile = false; // 是否使用 zip 錄音檔
	public static String zipFileName = null; // 錄音檔名稱

	public static boolean useWeb = true; // 是否使用線上錄音
	public static boolean hasInternet = false; // Internet 連線狀況
	public static boolean useTts = false; // 是否使用系統 Tts 進行聲音播放
	public static boolean webChineseSound = true; // 是否取得中文
	public static boolean shortChineseSpeak = true; // 中文是否只讀取前三個字
	public static boolean keepWebVoiceOnSd = false; // 是否將網路錄音儲存至 SD 卡

	/** 網路備援錄音 */
	public static SpeakLanguage webLanguage = SpeakLanguage.eUS;

	/* Tts Parameter */
	static TtsSpeaker engine = null;
	private static SpeakLanguage ttsLanguage = SpeakLanguage.eUS;
	/**
	 * Recomputed by setTtsLanguage from the locale result; every device-TTS path checks it before
	 * speaking.
	 */
	public static boolean ttsReady = false;
	/**
	 * Stored as given with no range check and applied through engine.applySpeechRate in setSpeed;
	 * ttsPitch works the same way through applyPitch.
	 */
	public static int ttsSpeed = 50;
	public static int ttsPitch = 50;

	/**
	 * True only while speakWeb runs; speakTts passes it as the fromCache argument, so calls made
	 * during speakWeb skip the SD-card cache lookup.
	 */
	private static boolean busy = false;

	private SpeakListener listener = null;
	private SpeakLanguage language = SpeakLanguage.eUS;
	private String text = null;
	/**
	 * SD-card mp3 path: it is played directly when fromCache is set, and it is the download target
	 * when keepFile is set.
	 */
	private File cacheFile = null;
	/**
	 * True when cacheFile already holds the audio. doInBackground also sets it after writing to
	 * cacheFile, so that onPostExecute plays from there and not from speaker.mp3.
	 */
	private boolean fromCache = false;
	/**
	 * doInBackground clears it for Chinese requests on the Google and Baiduo services, so those
	 * clips are never written to the SD card.
	 */
	private boolean keepFile = false;
	private boolean success = false;
	private boolean showErrors = true;

	/**
	 * The single in-flight task; fetchAndPlayZip and playWebAudio refuse to start another until it
	 * finishes, and the task callbacks null it when they end.
	 */
	private static SpeechHelper currentTask = null;
	private static MediaPlayer player = null;
	/**
	 * Word whose audio sits in the private speaker.mp3. doInBackground skips the download when the
	 * requested text equals it, so it is nulled on every path where that file may not match.
	 */
	private static String currentWord = null;

	/**
	 * Enums are stored by ordinal, so reordering SpeakLanguage changes how earlier saved values
	 * load.
	 */
	public static void savePrefs(SharedPreferences.Editor editor) {
		editor.putBoolean("UseZipFileSpeak", useZipFile);
		editor.putString("strZipFileName", zipFileName);
		editor.putBoolean("UseWebSpeak", useWeb);
		editor.putInt("WebLanguage", webLanguage.ordinal());
		editor.putBoolean("m_bKeepInternetVoice2SD", keepWebVoiceOnSd);
		editor.putBoolean("web_chinese_snd", webChineseSound);
		editor.putBoolean("speak_short_chinese", shortChineseSpeak);
		editor.putBoolean("UseTTSSpeak", useTts);
		editor.putInt("TTSLanguage", ttsLanguage.ordinal());
		editor.putInt("tts_nSpeed", ttsSpeed);
		editor.putInt("tts_nPitch", ttsPitch);
	}

	/**
	 * The stored ordinal indexes values() directly, so an out-of-range int throws. The load
	 * default for UseTTSSpeak is true, unlike the field's initial false.
	 */
	public static void loadPrefs(SharedPreferences prefs) {
		useZipFile = prefs.getBoolean("UseZipFileSpeak", false);
		zipFileName = prefs.getString("strZipFileName", null);
		useWeb = prefs.getBoolean("UseWebSpeak", true);
		webLanguage = SpeakLanguage.values()[prefs.getInt("WebLanguage", SpeakLanguage.eUS.ordinal())];
		keepWebVoiceOnSd = prefs.getBoolean("m_bKeepInternetVoice2SD", false);
		webChineseSound = prefs.getBoolean("web_chinese_snd", true);
		shortChineseSpeak = prefs.getBoolean("speak_short_chinese", true);
		useTts = prefs.getBoolean("UseTTSSpeak", true);
		ttsLanguage = SpeakLanguage.values()[prefs.getInt("TTSLanguage", SpeakLanguage.eUS.ordinal())];
		ttsSpeed = prefs.getInt("tts_nSpeed", 50);
		ttsPitch = prefs.getInt("tts_nPitch", 50);
	}

	/**
	 * Prefs and network state are loaded before the engine is built. Any exception is swallowed
	 * and leaves engine unchanged (null on a first call), and that value is returned.
	 */
	public static TtsSpeaker initEngine(Context context) {
		try {
			loadPrefs(AppUtils.getAppPrefs(context));
			hasInternet = AppUtils.isNetworkAvailable(context);
			engine = new TtsSpeaker(context);
		} catch (Exception e) {
		}
		return engine;
	}

	// Play text from zip file, website or device Text-to-Speech
	public static void speakText(final String strItem, final boolean showErrors) {
		// Requires initEngine or setEngine to have run, because engine is dereferenced here
		// outside the try block.
		if (engine.getContext() == null || strItem == null)
			return;
		try {
			// For non-Chinese web languages every character other than a letter, digit or
			// apostrophe becomes a space, e.g. "don't-stop!" becomes "don't stop ".
			String strText = strItem;

			// Keep only letters, digits and apostrophes
			if (webLanguage != SpeakLanguage.eTW && webLanguage != SpeakLanguage.eCN)
				strText = strText.replaceAll("[^a-zA-Z0-9']", " ");

			// Play from zip file
			if (hasZipFile() && webLanguage != SpeakLanguage.eTW && webLanguage != SpeakLanguage.eCN) {
				// The zip lookup uses the raw strItem, while the TTS fallback in onError uses this
				// cleaned text.
				final String ttsText = strText;
				fetchAndPlayZip(engine.getContext(), strItem, new SpeakListener() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onError() {
						speakTts(ttsText, showErrors);
					}
				});
				// Extraction and playback are asynchronous, so the method returns here; any
				// fallback happens only through the listener's onError.
				return;
			}

			// Play from website or TTS
			speakTts(strText, showErrors);
		} catch (Exception e) {
		}
	}

	/**
	 * Turns SD saving off only for this call. speakTts hands the flag to playWebAudio, and through
	 * it to the task constructor, before speakText returns, so restoring it afterwards does not
	 * affect the task just started.
	 */
	public static void speakTextNoWeb(String strItem, boolean showErrors) {
		boolean old = keepWebVoiceOnSd;
		keepWebVoiceOnSd = false;
		speakText(strItem, showErrors);
		keepWebVoiceOnSd = old;
	}

	/**
	 * Speaks the English word and then a translation or description of it. ItemName must be
	 * present, because its stripped text is used without a null check.
	 */
	public static void speakItem(Map<String, String> item) {
		if (item == null)
			return;
		String strItem = AppUtils.stripHtmlTags(item.get("ItemName"));
		final String strText = strItem.replaceAll("[^a-zA-Z0-9']", " ");
		String strText2 = null;
		// With webChineseSound off, strText2 stays null and speakWithLanguage later does nothing,
		// so only the word is heard.
		SpeakLanguage language = SpeakLanguage.eTW;

		// Get Chinese sound
		if (webChineseSound) {
			// 取得中文與說明
			strText2 = lookupPrimary(item);
			// With no short Chinese text, the secondary description is used and is read in eUS.
			// Otherwise the language is eTW, or eCN when the device country is CHN.
			if (strText2 == null || strText2.length() == 0) {
				strText2 = lookupSecondary(item);
				language = SpeakLanguage.eUS;
			} else {
				String country = Locale.getDefault().getISO3Country();
				if (country.equalsIgnoreCase("CHN"))
					language = SpeakLanguage.eCN;
			}
		}

		// Play from zip file
		if (hasZipFile() && webLanguage != SpeakLanguage.eTW && webLanguage != SpeakLanguage.eCN) {
			final SpeakLanguage l = language;
			final String s = strText2;
			fetchAndPlayZip(engine.getContext(), strItem, new SpeakListener() {

				@Override
				public void onSuccess() {
					// After the zip clip plays, only the second text remains to be spoken.
					speakWithLanguage(l, s);
				}

				@Override
				public void onError() {
					// If the zip source fails, the full web-then-TTS chain runs for the cleaned
					// word and still ends with the second text.
					speakFallback(strText, l, s);
				}
			});
			return;
		}

		// Play from website or TTS
		speakFallback(strText, language, strText2);
	}

	/** Current TTS service */
	private enum TtsService {
		/**
		 * doInBackground moves through these in the order Google, Baiduo, Bing on download errors,
		 * and getWebServiceIndex exposes the ordinal.
		 */
		Baiduo, Google, Bing
	}

	/**
	 * Static, so one failed download switches the service for all later requests until
	 * resetWebService runs.
	 */
	private static TtsService webService = TtsService.Google;

	public static SpeakLanguage getTtsLanguage() {
		return ttsLanguage;
	}

	public static boolean isSpeaking() {
		// False without an engine; otherwise the result comes from engine.isChineseReady().
		return (engine != null && engine.isChineseReady());
	}

	/** Set Tts speech rate */
	public static void setSpeed(int nSpeed) {
		ttsSpeed = nSpeed;
		if (engine != null)
			engine.applySpeechRate(false);
	}

	/** Set Tts pitch rate */
	public static void setPitch(int nPitch) {
		ttsPitch = nPitch;
		if (engine != null)
			engine.applyPitch(false);
	}

	/** Set Tts locale language */
	public static void setTtsLanguage(SpeakLanguage l) {
		// Without an engine the call is ignored and ttsLanguage keeps its old value.
		if (engine != null) {
			ttsLanguage = l;
			try {
				// Only two locales are used: eUS and eUSnUK map to Locale.US, and every other
				// value, the Chinese ones included, maps to Locale.UK.
				Locale loc = (ttsLanguage == SpeakLanguage.eUS || ttsLanguage == SpeakLanguage.eUSnUK) ? Locale.US : Locale.UK;
				int nRet = engine.applyLocale(loc);
				// A locale that is missing or unsupported clears ttsReady, which disables every
				// TTS path that checks it.
				ttsReady = (nRet != TextToSpeech.LANG_MISSING_DATA && nRet != TextToSpeech.LANG_NOT_SUPPORTED);
				if (!ttsReady)
					Toast.makeText(engine.getContext(), R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				Toast.makeText(engine.getContext(), R.string.speak_err, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * ttsSpeaker must be non-null; the stored settings are pushed to it immediately.
	 */
	public static void setEngine(TtsSpeaker ttsSpeaker) {
		engine = ttsSpeaker;
		engine.applySettings(false);
	}

	/** Reset Tts service to be primary */
	public static void resetWebService() {
		webService = TtsService.Google;
	}

	/**
	 * True if at least one source is usable: ready TTS, web while online, or an existing zip file.
	 */
	public static boolean canSpeak() {
		return (useTts && ttsReady) || (hasInternet && useWeb) || hasZipFile();
	}

	public static void stopPlayer() {
		if (player == null)
			return;
		try {
			player.stop();
			player.release();
		} catch (Exception e) {
		}
		// player is cleared even when stop or release throws, so later callers never see a
		// half-released player.
		player = null;
	}

	/** Retrieve current web service */
	static int getWebServiceIndex() {
		return webService.ordinal();
	}

	/**
	 * Plays the fixed word "test" through one chosen source so that a setting can be tried.
	 */
	public static void speakByMode(SpeakMode mode) {
		if (engine.getContext() == null)
			return;
		try {
			String strItem = "test";
			// Clearing currentWord keeps doInBackground from reusing an old speaker.mp3.
			currentWord = null;
			switch (mode) {
			case eTTS:
				engine.speakWithDelay(strItem, 300, true);
				break;
			case eZipFile:
				if (hasZipFile()) {
					// Decompress zip file
					fetchAndPlayZip(engine.getContext(), strItem, new SpeakListener() {

						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
							// Show errors also
							Toast.makeText(engine.getContext(), R.string.unfound_data, Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			case eWebsite:
				stopPlayer();
				// Passing true as fromCache skips the SD-card cache, so the web source itself is
				// exercised.
				playWebAudio(strItem, webLanguage, false, true, false, new SpeakListener() {

					@Override
					public void onSuccess() {
						// Change to UK and play it
						if (webLanguage == SpeakLanguage.eUSnUK)
							playWebAudio(strItem, SpeakLanguage.eUK, false, true, false, null);
					}

					@Override
					public void onError() {
						// Show errors also
						Toast.makeText(engine.getContext(), R.string.unfound_data, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			}
		} catch (Exception e) {
		}
	}

	// ==============================================================================================

	public SpeechHelper() {
	}

	/**
	 * fromCache and cacheFile must agree: when fromCache is true, doInBackground plays cacheFile
	 * without any download.
	 */
	public SpeechHelper(SpeakLanguage language, String text, boolean keepFile, boolean fromCache, File cacheFile, boolean showErrors, SpeakListener listener) {
		this.language = language;
		this.text = text;
		this.keepFile = keepFile;
		this.fromCache = fromCache;
		this.cacheFile = cacheFile;
		this.showErrors = showErrors;
		this.listener = listener;
	}

	// Listener
	public interface SpeakListener {
		void onSuccess();

		void onError();
	}

	// Defines the states of Speak using enum class
	public enum SpeakMode {
		eZipFile,
		eWebsite,
		eTTS
	}

	// Defines the states of SpeakLanguage using enum class
	public enum SpeakLanguage {
		eUS, eUK, eUSnUK, // From web
		eDrEye, eYahoo, // Alternative web
		eTW, eCN // Chinese
	}

	/**
	 * Runs 3-character ops over num. Character 0 picks add-mod-2^32 ('+') or xor, character 1
	 * picks an unsigned right shift ('+') or a left shift, and character 2 is the shift amount: a
	 * digit, or a letter from 'a' up meaning 10 and more. E.g. "+-a" sets num to (num + (int)(num
	 * << 10)) masked to 32 bits.
	 */
	private static long hashStep(long num, String steps) {
		for (int i = 0, len = steps.length() - 2; i < len; i += 3) {
			int d = steps.charAt(i + 2);
			// A '+' or '-' in the amount position means a shift of 0.
			d = d >= 'a' ? d - 87 : (d == '+' ? 0 : (d == '-' ? 0 : d - '0'));
			d = steps.charAt(i + 1) == '+' ? (int) num >>> d : (int) (num << d);
			num = steps.charAt(i) == '+' ? (num + d) & 0xFFFFFFFFL : num ^ d;
		}
		return num;
	}

	/**
	 * Builds the tk value for the Google URL. The text is first expanded to UTF-8 byte values, one
	 * char per byte (e.g. 'é' (233) gives 195 then 169), and each byte is then folded into a
	 * running hash through hashStep.
	 */
	public static String computeHash(String source) {
		StringBuilder sb = new StringBuilder();
		for (int code, i = 0, len = source.length(); i < len; i++) {
			code = source.charAt(i);
			if (128 > code)
				sb.append((char) code);
			else {
				if (2048 > code)
					sb.append((char) (code >> 6 | 192));
				else {
					// A high surrogate followed by a low surrogate is combined into one code point
					// and emitted as 4 bytes; a lone surrogate is encoded as 3 bytes.
					if (55296 == (code & 64512) && i + 1 < source.length() && 56320 == (source.charAt(i + 1) & 64512)) {
						code = 65536 + ((code & 1023) << 10) + (source.charAt(++i) & 1023);
						sb.append((char) (code >> 18 | 240));
						sb.append((char) (code >> 12 & 63 | 128));
						sb.append((char) (code >> 6 & 63 | 128));
					} else {
						sb.append((char) (code >> 12 | 224));
						sb.append((char) (code >> 6 & 63 | 128));
					}
				}
				sb.append((char) (code & 63 | 128));
			}
		}
		long hash = 406398L;
		for (int i = 0; i < sb.length(); i++)
			hash = hashStep(hash + sb.charAt(i), "+-a^+6");
		hash = hashStep(hash, "+-3^+b+-f");
		hash ^= 0x7c736a0eL;
		// When bit 31 is set, the value is rebuilt as the unsigned 32-bit value of its low word.
		if (0 > (int) hash)
			hash = ((hash & 0x7fffffffL) + 2147483648L);
		// Only the low six decimal digits are kept. The result has the form "a.b", where b is a
		// xor a fixed constant.
		hash %= 1000000L;
		return hash + "." + (hash ^ 0x6337eL);
	}

	/**
	 * Tries the web clip of the word with SpeakFallback chained to speak text2 afterwards. If no
	 * web task started, device TTS speaks the word and then text2.
	 */
	private static void speakFallback(final String strItem, final SpeakLanguage language, final String text2) {
		boolean ret = false;
		if (useWeb) {
			stopPlayer();
			// eUSnUK starts with the US clip; SpeakFallback.onSuccess adds the UK clip.
			SpeakLanguage web = webLanguage == SpeakLanguage.eUSnUK ? SpeakLanguage.eUS : webLanguage;
			ret = playWebAudio(strItem, web, keepWebVoiceOnSd, false, false, new SpeakFallback(strItem, language, text2));
		}

		// ret is false when web is off, a task is running, the word is empty, or the device is
		// offline with no cached file.
		if (useTts && !ret && engine != null) {
			if (ttsReady && strItem != null) {
				engine.speakWithDelay(strItem, 300, true);
				engine.speakVoice(language, text2, 500);
			} else {
				Toast.makeText(engine.getContext(), R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void speakWithLanguage(final SpeakLanguage language, final String text2) {
		// Does nothing unless webChineseSound is on and text2 is non-empty.
		if (!webChineseSound || text2 == null || text2.length() == 0)
			return;
		// When web is off, or no web task could start, device TTS speaks text2 at once; a failed
		// download or failed playback reaches the same TTS call through onError. engine must be
		// set for either path.
		if (useWeb ? !playWebAudio(text2, language, false, true, true, new SpeakListener() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
				engine.stop();
				engine.speakVoice(language, text2, 500);
			}
		}) : true) {
			engine.stop();
			engine.speakVoice(language, text2, 500);
		}
	}

	// Try play TTS when website unavailable
	public static void speakWeb(final String strItem, final SpeakListener listener) {
		boolean old = keepWebVoiceOnSd;
		keepWebVoiceOnSd = false;
		// busy stays true for the whole call and is passed as fromCache, so the SD cache is
		// skipped; keepWebVoiceOnSd is forced off for the same span.
		busy = true;

		try {
			boolean ret = false;
			if (useWeb) {
				stopPlayer();
				SpeakLanguage web = webLanguage == SpeakLanguage.eUSnUK ? SpeakLanguage.eUS : webLanguage;
				ret = playWebAudio(strItem, web, keepWebVoiceOnSd, busy, true, new SpeakListener() {

					@Override
					public void onSuccess() {
						listener.onSuccess();
					}

					@Override
					public void onError() {
						if (useTts && ttsReady && engine != null) {
							engine.speak(strItem);
							listener.onSuccess();
						} else {
							listener.onError();
						}
					}
				});
			}

			// When web did not start, TTS takes over if it is enabled; if TTS is not ready, a
			// toast is shown and onError is called.
			if (useTts && !ret && engine != null) {
				if (ttsReady) {
					engine.speak(strItem);
					listener.onSuccess();
				} else {
					Toast.makeText(engine.getContext(), R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
					listener.onError();
				}
			} else if (!ret) {
				listener.onError();
			}
		} catch (Exception e) {
		}
		// Runs even after a swallowed exception, so the saved flag and busy are always restored.
		keepWebVoiceOnSd = old;
		busy = false;
	}

	/**
	 * Returns true when playback or extraction started, or when the listener was told of failure.
	 * It returns false, with no callback, for an empty word, a running task, or a failed lookup
	 * without a listener.
	 */
	public static boolean fetchAndPlayZip(Context context, String strItem, final SpeakListener listener) {
		if (strItem.length() == 0)
			return false;

		if (currentTask != null && currentTask.getStatus() != Status.FINISHED)
			return false;
		currentTask = null;

		// Play audio file
		File audioFile = findAudioFile(strItem, strItem.replaceAll("[^a-zA-Z0-9']", " "), false);
		if (audioFile != null && audioFile.exists()) {
			currentWord = strItem;
			// fromCache is true, so doInBackground plays audioFile directly and downloads nothing.
			currentTask = new SpeechHelper(SpeakLanguage.eUS, currentWord, false, true, audioFile, false, listener);
			currentTask.execute();
			return true;
		}

		// Play zip file
		if (zipFileName != null && zipFileName.length() > 0) {
			// Only the zip path is checked here, not useZipFile; callers check hasZipFile first.
			audioFile = new File(zipFileName);
			if (audioFile.exists()) {
				currentWord = strItem;
				FileArchiver unZip = new FileArchiver();
				// Extraction is asynchronous. On success the task's text equals currentWord, so
				// doInBackground plays the private speaker.mp3 if it exists; if it does not,
				// doInBackground falls through to a web download of the word.
				unZip.startSpeakerExtract(context, audioFile.getAbsolutePath(), strItem, new FileArchiver.ResultCallback() {

					@Override
					public void onResult(final boolean bSuccess) {
						if (bSuccess) {
							currentTask = new SpeechHelper(SpeakLanguage.eUS, currentWord, false, false, null, false, listener);
							currentTask.execute();
						} else {
							if (listener != null) {
								currentWord = null;
								listener.onError();
							}
						}
					}
				});
				return true;
			}
		}

		// Notify error
		if (listener != null) {
			currentWord = null;
			listener.onError();
			return true;
		}

		return false;
	}

	/**
	 * Like speakFallback but for one text: web first, with a UK clip added after US for eUSnUK,
	 * and device TTS when web fails or cannot start.
	 */
	private static void speakTts(final String strWord, final boolean showErrors) {
		try {
			boolean ret = false;
			if (useWeb) {
				stopPlayer();
				SpeakLanguage web = webLanguage == SpeakLanguage.eUSnUK ? SpeakLanguage.eUS : webLanguage;
				ret = playWebAudio(strWord, web, keepWebVoiceOnSd, busy, showErrors, new SpeakListener() {

					@Override
					public void onSuccess() {
						// Combine another language
						if (webLanguage == SpeakLanguage.eUSnUK) {
							// Plays only after the US clip completes, with fromCache true so the
							// SD cache is skipped and nothing is saved.
							playWebAudio(strWord, SpeakLanguage.eUK, false, true, showErrors, null);
						}
					}

					@Override
					public void onError() {
						if (useTts && ttsReady && engine != null) {
							engine.speakWithDelay(strWord, 300, true);
						}
					}
				});
			}
			if (useTts && !ret && engine != null) {
				if (ttsReady) {
					engine.speakWithDelay(strWord, 300, true);
				} else if (showErrors) {
					Toast.makeText(engine.getContext(), R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Searches the voice dir for a subfolder named by the word's first letter, lowercase first and
	 * then uppercase, for word.mp3 and then word2.mp3 (word2 only if longer than one char). E.g.
	 * "Apple" tries a/Apple.mp3 and then A/Apple.mp3.
	 */
	private static File findAudioFile(String word, String word2, boolean create) {
		if (word.length() == 0)
			return null;

		File file = null;
		String uri;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			char ch = Character.toLowerCase(word.charAt(0));
			uri = "" + ch;
			File dir = new File(AppUtils.getVoiceDir(null, true), uri);
			// With create true, a missing lowercase folder is made so that a download can be saved
			// there.
			if (!dir.exists()) {
				if (!create)
					return null;
				dir.mkdirs();
			}

			file = new File(dir, word + ".mp3");
			if (file.exists())
				return file;

			// Search alternative
			if (word2 != null && word2.length() > 1) {
				File alt = new File(dir, word2 + ".mp3");
				if (alt.exists())
					return alt;
			}

			// File not found, try uppercase folder
			ch = Character.toUpperCase(word.charAt(0));
			uri = "" + ch;
			dir = new File(AppUtils.getVoiceDir(null, true), uri);
			if (dir.exists()) {
				File alt = new File(dir, word + ".mp3");
				if (alt.exists())
					return alt;

				// Search alternative
				if (word2 != null && word2.length() > 1) {
					alt = new File(dir, word2 + ".mp3");
					if (alt.exists())
						return alt;
				}
			}
		}

		// With create true, the lowercase word.mp3 path is returned even if it does not exist, as
		// the save target. It is null when external storage is not mounted.
		if (!create)
			return null;

		return file;
	}

	public static String lookupText(Map<String, String> item, int length) {
		String strSpeak2 = StudySession.getInstance().getItemInfo(item);
		if (strSpeak2 != null) {
			// Truncation runs before the Latin letters and punctuation are removed, so the final
			// text can end up shorter than length.
			strSpeak2 = AppUtils.truncateText(strSpeak2, shortChineseSpeak ? length : strSpeak2.length());

			// 儘量濾除英文幫助了解詞性
			if (strSpeak2 != null && strSpeak2.length() > 0) {
				strSpeak2 = strSpeak2.replaceAll("[a-zA-Z'.,~\u2026-]", "").trim();
			}
		}
		return strSpeak2;
	}

	public static String lookupPrimary(Map<String, String> item) {
		return lookupText(item, 3);
	}

	public static String lookupSecondary(Map<String, String> item) {
		String strSpeak2 = StudySession.getInstance().getItemInfo(item);
		if (strSpeak2 != null) {
			strSpeak2 = AppUtils.stripFooterTag(strSpeak2);

			// Drops a short prefix that ends in a period within the first five characters, e.g.
			// "n. apple" becomes " apple".
			int idx = strSpeak2.indexOf('.');
			if (idx != -1 && idx < 5)
				strSpeak2 = strSpeak2.substring(idx + 1);
		}
		return strSpeak2;
	}

	public static boolean hasAudioFile(String strWord) {
		if (strWord.length() == 0)
			return false;
		// Only the word itself is tried, and no folder is created.
		File audioFile = findAudioFile(strWord, null, false);
		return audioFile != null;
	}

	public static boolean hasZipFile() {
		if (useZipFile && zipFileName != null && zipFileName.length() > 0) {
			File zip = new File(zipFileName);
			return zip.exists();
		}
		return false;
	}

	/**
	 * Starts a task to play strWord in the given language. It returns false, with no callback, for
	 * an empty word, a running task, or an offline device with no cached file. Here fromCache
	 * means skip the SD cache lookup, not play from it.
	 */
	public static boolean playWebAudio(String strWord, SpeakLanguage language, boolean keepFile, boolean fromCache, final boolean showErrors, SpeakListener listener) {
		if (strWord.length() == 0)
			return false;

		if (currentTask != null && currentTask.getStatus() != Status.FINISHED)
			return false;
		currentTask = null;

		File audioFile = null;
		// 彈性調整 cache 機制
		boolean cacheExisted = false;
		// The SD cache is used only when webLanguage is not eUSnUK and the caller did not pass
		// fromCache; a save path is prepared only for non-Chinese text with keepFile set.
		if (webLanguage != SpeakLanguage.eUSnUK && !fromCache) {
			boolean notChinese = language != SpeakLanguage.eTW && language != SpeakLanguage.eCN;
			audioFile = findAudioFile(strWord, null, keepFile && notChinese);
			cacheExisted = audioFile != null && audioFile.exists();
		} else {
			// Saving is disabled, and currentWord is cleared so that speaker.mp3 is not reused.
			keepFile = false;
			currentWord = null;
		}

		// 沒有網路與檔案可以播
		if (!hasInternet && !cacheExisted)
			return false;

		// cacheExisted becomes the task's fromCache, so a cached file plays even while offline.
		currentTask = new SpeechHelper(language, strWord, keepFile, cacheExisted, audioFile, showErrors, listener);
		currentTask.execute();
		return true;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// fromCache means the audio is already in cacheFile, so there is nothing to fetch.
			if (fromCache) {
				// Ready to play from cache
				success = true;
				return null;
			}

			// Reuses speaker.mp3 when it already holds this text.
			if (currentWord != null && currentWord.equals(text) && engine.getContext().getFileStreamPath("speaker.mp3").exists()) {
				// Ready to play from existed file
				success = true;
				return null;
			}

			// Set before the download, so that a successful fetch can be reused by the next
			// identical request.
			currentWord = text;

			// Switch to the next service on failure, web services only
			boolean tryAlt = true;
			URL url = null;

			// Spaces and plus signs become %20, and the uppercase first character names the
			// folder. tryAlt is false, so a failure here leaves webService unchanged.
			if (language == SpeakLanguage.eDrEye) {
				// Dr Eye query
				String word = text.replaceAll("[ +]", "%20");
				char ch = Character.toUpperCase(word.charAt(0));
				url = new URL("http://www.dreye.com/dict/audio/" + ch + "/" + word + ".mp3");
				tryAlt = false;
			} else if (language == SpeakLanguage.eYahoo) {
				// Yahoo query
				String word = text.replaceAll("[ +]", "%20");
				url = new URL(String.format("https://s.yimg.com/bg/dict/ox/mp3/v1/%s@_us_1.mp3", word));
				tryAlt = false;
			} else {
				// Handle query by current service
				switch (webService) {
				case Google: {
					// Google query
					String strV1 = computeHash(text);
					String strTmp2 = "";
					if (language == SpeakLanguage.eUS) {
						strTmp2 = "&tl=en-us&q=" + URLEncoder.encode(text, "utf-8").replace("+", "%20");
					} else if (language == SpeakLanguage.eUK) {
						strTmp2 = "&tl=en-uk&q=" + URLEncoder.encode(text, "utf-8").replace("+", "%20");
					} else if (language == SpeakLanguage.eTW) {
						// Chinese text keeps '+' for spaces, unlike the English branches, and is
						// never written to the SD cache.
						strTmp2 = "&tl=zh-TW&q=" + URLEncoder.encode(text, "utf-8");
						keepFile = false;
					} else {
						strTmp2 = "&tl=zh-CN&q=" + URLEncoder.encode(text, "utf-8");
						keepFile = false;
					}

					url = new URL("https://translate.google.com/translate_tts?ie=UTF-8&client=t&tk=" + strV1 + strTmp2);
					tryAlt = true;
					break;
				}

				case Baiduo: {
					// Baidu query
					String strTmp2 = "";
					if (language == SpeakLanguage.eUS) {
						strTmp2 = "lan=en&ie=UTF-8&text=" + URLEncoder.encode(text, "utf-8").replace("+", "%20");
					} else if (language == SpeakLanguage.eUK) {
						strTmp2 = "lan=uk&ie=UTF-8&text=" + URLEncoder.encode(text, "utf-8").replace("+", "%20");
					} else {
						strTmp2 = "lan=zh&ie=UTF-8&text=" + URLEncoder.encode(text, "utf-8");
						// This branch covers every language other than eUS and eUK.
						keepFile = false;
					}

					url = new URL("http://tts.baidu.com/text2audio?" + strTmp2);
					break;
				}

				case Bing: {
					// Bing query
					String strTmp2 = "";
					if (language == SpeakLanguage.eUS) {
						strTmp2 = "en-US&text=" + URLEncoder.encode(text, "utf-8").replace("+", "%20");
					} else if (language == SpeakLanguage.eUK) {
						strTmp2 = "en-GB&text=" + URLEncoder.encode(text, "utf-8").replace("+", "%20");
					} else if (language == SpeakLanguage.eTW) {
						strTmp2 = "zh-TW&text=" + URLEncoder.encode(text, "utf-8");
					} else {
						strTmp2 = "zh-CN&text=" + URLEncoder.encode(text, "utf-8");
					}

					url = new URL("http://api.microsofttranslator.com/V2/Http.svc/Speak?appId=YOUR_BING_APP_ID&options=MaxQuality&format=audio%2Fmp3&language=" + strTmp2);
					break;
				}
				}
			}

			System.out.println(url);

			HttpURLConnection urlConn = null;
			InputStream in = null;
			boolean error = false;

			// Different download source by language
			if (language == SpeakLanguage.eYahoo) {
				in = url.openStream();
			} else {
				// Open connection
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setRequestProperty("User-Agent", "anything");
				urlConn.setRequestMethod("GET");
				urlConn.connect();

				// Open input stream
				try {
					in = urlConn.getInputStream();
				} catch (IOException e) {
					// File not found
					in = urlConn.getErrorStream();
					error = true;
				}
			}

			// Open output file
			OutputStream out = null;

			// Error bodies go to memory; good audio goes to the SD cacheFile when saving, and
			// otherwise to the private speaker.mp3, overwriting it.
			if (error)
				out = new ByteArrayOutputStream();
			else if (keepFile && cacheFile != null) {
				if (!cacheFile.exists())
					cacheFile.createNewFile();
				out = new FileOutputStream(cacheFile);
				// Later steps now read cacheFile, both in onPostExecute and in the delete on
				// failure.
				fromCache = true;
			} else {
				out = engine.getContext().openFileOutput("speaker.mp3", Context.MODE_PRIVATE);
			}

			// Start streaming
			byte[] buffer = new byte[1024];
			int c = 0;
			try {
				while ((c = in.read(buffer)) >= 0) {
					out.write(buffer, 0, c);
				}
				out.flush();
			} finally {
				try {
					out.close();
					in.close();
				} finally {
					if (urlConn != null)
						urlConn.disconnect();
				}
			}

			// Use the next service next time if not found
			if (error) {
				Log.e("MyLog", out.toString());

				if (tryAlt) {
					if (webService == TtsService.Google)
						webService = TtsService.Baiduo;
					else if (webService == TtsService.Baiduo)
						webService = TtsService.Bing;
				}
			} else {
				// Ready to play
				success = true;
			}

		} catch (Exception e) {
			// Removes a partly written cache file; fromCache can be true here only after the
			// switch to writing cacheFile.
			if (fromCache && cacheFile != null)
				cacheFile.delete();
			// A cancelled AsyncTask calls onCancelled in place of onPostExecute, so the failure is
			// reported there.
			cancel(true);
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Clears any leftover result before doInBackground runs.
		success = false;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Nothing to play
		if (!success) {
			// Clearing currentWord keeps a failed or partial speaker.mp3 from being reused.
			currentTask = null;
			currentWord = null;
			if (listener != null)
				listener.onError();
			return;
		}

		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.stop();
					mp.release();
					currentTask = null;
					player = null;
					// Notify error
					if (listener != null)
						listener.onError();
					return false;
				}
			});

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
					currentTask = null;
					player = null;
					// With a listener, speaker.mp3 is kept, so the next request for the same word
					// can reuse it via currentWord.
					if (listener != null)
						listener.onSuccess();
					// 直接刪除這一個暫存檔
					else if (!fromCache)
						engine.getContext().deleteFile("speaker.mp3");
				}
			});

			// prepare() below is synchronous; playback starts from this callback.
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					try {
						mp.start();
					} catch (Exception ex) {
					}
				}
			});

			if (fromCache)
				player.setDataSource(cacheFile.getPath());
			else {
				// The stream is closed once setDataSource returns; the player does not need it
				// afterwards.
				FileInputStream fis = engine.getContext().openFileInput("speaker.mp3");
				try {
					player.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			}
			player.prepare();
		} catch (Exception e) {
			// Any failure while setting up playback releases the player and reports onError, with
			// a centred toast when showErrors is set.
			if (player != null) {
				player.release();
				player = null;
			}
			currentTask = null;
			// Show errors if needed
			if (showErrors) {
				Toast toast = Toast.makeText(engine.getContext(), R.string.speakWeb_error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
			if (listener != null)
				listener.onError();
		}
	}

	/**
	 * Reached when doInBackground threw, after it called cancel. Clearing currentWord and
	 * currentTask lets the next request start fresh.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		currentWord = null;

		// Alarm screen
		if (showErrors)
			Toast.makeText(engine.getContext(), R.string.speakWeb_notsupport, Toast.LENGTH_SHORT).show();

		currentTask = null;

		if (listener != null)
			listener.onError();
	}
}
