package com.dorratia;

import android.speech.tts.TextToSpeech;

import com.valrivel.SpeechPlayer;

/**
 * Handles the result of speaking with the zip file voice.
 * If it fails, the web voice is tried, then the TTS engine.
 */
class SpeechCallback implements SpeechPlayer.SpeakListener {
    final speech_dictionary activity;
    final SpeechPlayer.SpeakLanguage language;
    final String text;
    final boolean keepFile;

    SpeechCallback(speech_dictionary activity, SpeechPlayer.SpeakLanguage language, String text, boolean keepFile) {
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
    public void onError2() {
        boolean result = false;
        // The zip playback is stopped before the web voice starts.
        if(SpeechPlayer.useWeb) {
            SpeechPlayer.stop(); // stop current one
            SpeechPlayer.SpeakLanguage appliedLanguage = language;
            // eUSnUK starts with US. SpeechFallbackCallback plays UK after it.
            if ((activity.speakStep == com.dorratia.SpeakStep.eEnglish
                    || activity.speakStep == com.dorratia.SpeakStep.eRepEnglish) && language == SpeechPlayer.SpeakLanguage.eUSnUK) {
                // First try the US recording
                appliedLanguage = SpeechPlayer.SpeakLanguage.eUS;
            }
            result = SpeechPlayer.playWebAudio(text, appliedLanguage, keepFile, false, true, new SpeechFallbackCallback(this));
        }
        // Reached when the web voice is off or could not start.
        if (!result) {
            if(SpeechPlayer.useTts) {
                // onError2 re-speaks the item with the TTS engine from the current part.
                activity.onError2();
            } else if (activity.speakStep == com.dorratia.SpeakStep.eSpell && activity.tts != null) {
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
