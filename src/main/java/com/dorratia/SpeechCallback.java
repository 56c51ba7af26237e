package com.dorratia;

import android.speech.tts.TextToSpeech;

import com.valrivel.SpeechHelper;

/**
 * Handles the result of speaking with the zip file voice.
 * If it fails, the web voice is tried, then the TTS engine.
 */
class SpeechCallback implements SpeechHelper.SpeakListener {
    final speech_dictionary activity;
    final SpeechHelper.SpeakLanguage language;
    final String text;
    final boolean keepFile;

    SpeechCallback(speech_dictionary activity, SpeechHelper.SpeakLanguage language, String text, boolean keepFile) {
        this.activity = activity;
        this.language = language;
        this.text = text;
        this.keepFile = keepFile;
    }

    @Override
    public void onSuccess() {
        activity.onSuccess();
    }

    /** Try the web voice, then the TTS engine. */
    @Override
    public void onError() {
        boolean result = false;
        // The zip playback is stopped before the web voice starts.
        if(SpeechHelper.useWeb) {
            SpeechHelper.stopPlayer(); // stop current one
            SpeechHelper.SpeakLanguage appliedLanguage = language;
            // eUSnUK starts with US. SpeechFallbackCallback plays UK after it.
            if ((activity.speakStep == speech_dictionary.SpeakStep.eEnglish
                    || activity.speakStep == speech_dictionary.SpeakStep.eRepEnglish) && language == SpeechHelper.SpeakLanguage.eUSnUK) {
                // First try the US recording
                appliedLanguage = SpeechHelper.SpeakLanguage.eUS;
            }
            result = SpeechHelper.playWebAudio(text, appliedLanguage, keepFile, false, true, new SpeechFallbackCallback(this));
        }
        // Reached when the web voice is off or could not start.
        if (!result) {
            if(SpeechHelper.useTts) {
                // onError re-speaks the item with the TTS engine from the current part.
                activity.onError();
            } else if (activity.speakStep == speech_dictionary.SpeakStep.eSpell && activity.tts != null) {
                // The 'C' utterance goes on with the next part when done.
                activity.utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "C");
                activity.tts.speak(text);
                activity.tts.tts.playSilence(100, TextToSpeech.QUEUE_ADD, activity.utteranceParams);
            } else {
                activity.onSuccess(); // go on with the next part
            }
        }
    }
}
