/*
 * Wraps Android TextToSpeech using the settings held in SpeechHelper. The constructor starts the
 * engine asynchronously. onInit selects US or UK English, applies rate and pitch, and sets
 * SpeechHelper.ttsReady from the language result. The speak methods check useTts and ttsReady,
 * switch language through applyLocale, which caches the active locale to skip repeated setLanguage
 * calls, and queue utterances with QUEUE_ADD. Chinese speech switches to Locale.CHINA and then
 * back to English.
 */
package com.valrivel;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.dorratia.R;

import java.util.Locale;
import java.util.Map;

public class TtsSpeaker  {

	private Context context = null;
	public TextToSpeech tts = null;
	Locale locale = null;
	private boolean chineseAvailable = true;
	
	public TtsSpeaker(Context context) {
		
		this.context = context;

		// ttsReady stays true from construction until onInit reports failure.
		SpeechHelper.ttsReady = true;
		try {
			tts = new TextToSpeech(context,
					new TextToSpeech.OnInitListener() {
						public void onInit(int status) {
							if (status == TextToSpeech.SUCCESS) {
								try {
									// Clearing the cache forces applyLocale to call setLanguage.
									locale = null;
									int result = applyLocale(SpeechHelper.getTtsLanguage() == SpeechHelper.SpeakLanguage.eUS || 
																SpeechHelper.getTtsLanguage() == SpeechHelper.SpeakLanguage.eUSnUK? Locale.US: Locale.UK);
									applySettings(true);
									SpeechHelper.ttsReady = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);
									if (!SpeechHelper.ttsReady && !SpeechHelper.useWeb) {
										Toast.makeText(TtsSpeaker.this.context, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									if (!SpeechHelper.useWeb)
										Toast.makeText(TtsSpeaker.this.context, R.string.speak_err, Toast.LENGTH_LONG).show();
									SpeechHelper.ttsReady = false;
								}
							} 
							else
								SpeechHelper.ttsReady = false;
						}
					});
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Compares locales by reference, so a different but equal Locale object still triggers
	 * setLanguage. A locale is cached only when the engine accepts it. Results of 0 or more mean
	 * the language is available, and the negative codes mean missing or unsupported.
	 */
	public int applyLocale(Locale locale) {
		final int  error = TextToSpeech.LANG_NOT_SUPPORTED; 

		if (tts == null)
			return error;
		if (this.locale != locale) {
			int result = tts.setLanguage(locale);
			this.locale = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED ? locale: null; 
			return result;
		}
		return (this.locale != null) ? TextToSpeech.LANG_AVAILABLE: error; 
	}

	public void shutdown() {
		if (tts != null) {
			try {
				tts.stop();
				tts.shutdown();
				tts = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only eUS goes straight to speak. Any other language takes the Chinese path, which needs
	 * webChineseSound and a non-empty voice.
	 */
	public void speakVoice(SpeechHelper.SpeakLanguage lang, String voice, int delay) {
		if (SpeechHelper.useTts && SpeechHelper.ttsReady && tts != null) {
			if (lang == SpeechHelper.SpeakLanguage.eUS) 
				speak(voice);
			else if (SpeechHelper.webChineseSound && chineseAvailable && voice != null && voice.length() != 0) {
				if (applyLocale(Locale.CHINA) >= 0) {
					// The silence comes before the Chinese utterance in the queue.
					tts.playSilence(delay, TextToSpeech.QUEUE_ADD, null);
					tts.speak(voice, TextToSpeech.QUEUE_ADD, null);
				} else
					chineseAvailable = false;
				applyLocale(SpeechHelper.getTtsLanguage() == SpeechHelper.SpeakLanguage.eUS || 
								SpeechHelper.getTtsLanguage() == SpeechHelper.SpeakLanguage.eUSnUK? Locale.US: Locale.UK);				
			}
		}
	}
	
	public void speak(String word) {
		if (SpeechHelper.useTts && SpeechHelper.ttsReady && tts != null && word != null && word.length() != 0) {
			// Equivalent to choosing UK only for eUK, so eUSnUK and every other setting speak in
			// US English.
			applyLocale(SpeechHelper.getTtsLanguage() != SpeechHelper.SpeakLanguage.eUSnUK && SpeechHelper.getTtsLanguage() == SpeechHelper.SpeakLanguage.eUK? Locale.UK: Locale.US);
			tts.speak(word, TextToSpeech.QUEUE_ADD, null);
		}
	}

	/**
	 * With cancel set, the queue is stopped and flushed with 100 ms of silence. eUSnUK speaks the
	 * word twice: US English, then the delay, then UK English. If US is unavailable, only UK is
	 * spoken.
	 */
	public void speakWithDelay(String word, int delay, boolean cancel) {
		if (SpeechHelper.useTts && SpeechHelper.ttsReady && tts != null && word != null && word.length() != 0) {
			if (cancel) {
				tts.stop();
				tts.playSilence(100, TextToSpeech.QUEUE_FLUSH, null);
			}
			Locale locale; 
			if (SpeechHelper.getTtsLanguage() == SpeechHelper.SpeakLanguage.eUSnUK) {
				if (applyLocale(Locale.US) >= 0) {
					tts.speak(word, TextToSpeech.QUEUE_ADD, null);
					tts.playSilence(delay, TextToSpeech.QUEUE_ADD, null);
				}
				locale = Locale.UK;  				
			} else
				locale = SpeechHelper.getTtsLanguage() != SpeechHelper.SpeakLanguage.eUK? Locale.US: Locale.UK;  
			applyLocale(locale);
			tts.speak(word, TextToSpeech.QUEUE_ADD, null);
		}
	}

	/**
	 * The primary text is tagged eTW so it takes the Chinese path. If the primary is empty, the
	 * secondary text is spoken in English as eUS.
	 */
	public void speakEntry(Map<String, String> entry, int delay) {
		SpeechHelper.SpeakLanguage language = SpeechHelper.SpeakLanguage.eTW;
		String word = SpeechHelper.lookupPrimary(entry);
		if (word == null || word.length() == 0) {
			word = SpeechHelper.lookupSecondary(entry);
			language = SpeechHelper.SpeakLanguage.eUS;
		}
		speakVoice(language, word, delay);
	}
	
    public void applySettings(boolean showMessage) {
    	applySpeechRate(showMessage);
    	applyPitch(showMessage);
    }
	
    public Context getContext() {
    	return this.context;
    }

	public void applyPitch(boolean showMessage) {
		// The setting is divided by 50, so 50 gives 1.0, 100 gives 2.0, and the result is floored
		// at 0.1.
		float percent = (float)(SpeechHelper.ttsPitch / 50.0);
		if (percent < 0.1) percent = 0.1f;
		if (TextToSpeech.ERROR == tts.setPitch(percent) && showMessage)
			Toast.makeText(context, "Unsupport pitch adjustment.",  Toast.LENGTH_SHORT).show();
	}

	public void applySpeechRate(boolean showMessage) {
		float percent = (float)(SpeechHelper.ttsSpeed / 50.0);
		if (percent < 0.1) percent = 0.1f;
		if (TextToSpeech.ERROR == tts.setSpeechRate(percent) && showMessage)
			Toast.makeText(context, "Unsupport speech rate.",  Toast.LENGTH_SHORT).show();
	}
	
    /**
     * Probes Chinese availability, then restores the previous locale, or US if none was cached.
     */
    public boolean isChineseReady() {
    	if (tts != null) {
    		try {
    			Locale save = locale;
    			int result = applyLocale(Locale.CHINA);
    			applyLocale(save != null? save: Locale.US);
    			if (result >= 0)
    				return true;
    		} catch (Exception e) {
    		}
			// Reached when the probe fails or throws.
			Toast.makeText(context, R.string.speakCnTTS_error, Toast.LENGTH_SHORT).show();
    	}
		return false;
    }
    
    public void stop() {
    	if (tts != null)
    		tts.stop();
    }
}
