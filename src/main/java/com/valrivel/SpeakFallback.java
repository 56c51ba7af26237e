/*
 * Listener that runs after a word's first web clip. On success it plays the UK clip when
 * webLanguage is eUSnUK and passes the translation on to SpeakFallbackRetry; otherwise it speaks
 * the translation at once. On error it speaks both the word and the translation through device
 * TTS.
 */
package com.valrivel;

final class SpeakFallback implements SpeechHelper.SpeakListener {
	final String word;
	final SpeechHelper.SpeakLanguage language;
	final String fallbackText;

	SpeakFallback(String word, SpeechHelper.SpeakLanguage language, String fallbackText) {
		this.word = word;
		this.language = language;
		this.fallbackText = fallbackText;
	}

	@Override
	public void onSuccess() {
		if (SpeechHelper.webLanguage == SpeechHelper.SpeakLanguage.eUSnUK)
			SpeechHelper.playWebAudio(word, SpeechHelper.SpeakLanguage.eUK, false, false, false, new SpeakFallbackRetry(this));
		else
			SpeechHelper.speakWithLanguage(language, fallbackText);
	}

	@Override
	public void onError() {
		// The TTS fallback runs only when TTS is enabled and ready, an engine exists and there is
		// a word; otherwise nothing is spoken.
		if (SpeechHelper.useTts && SpeechHelper.ttsReady && SpeechHelper.engine != null && word != null) {
			SpeechHelper.engine.speakWithDelay(word, 300, true);
			SpeechHelper.engine.speakVoice(language, fallbackText, 500);
		}
	}
}
