/*
 * Listener for the UK clip started by SpeakFallback: whether that clip plays or fails, the wrapped
 * translation text is spoken next.
 */
package com.valrivel;

class SpeakFallbackRetry implements SpeechHelper.SpeakListener {
	final SpeakFallback fallback;

	SpeakFallbackRetry(SpeakFallback fallback) {
		this.fallback = fallback;
	}

	@Override
	public void onSuccess() {
		SpeechHelper.speakWithLanguage(fallback.language, fallback.fallbackText);
	}

	@Override
	public void onError() {
		SpeechHelper.speakWithLanguage(fallback.language, fallback.fallbackText);
	}
}
