package com.dorratia;

import com.valrivel.SpeechHelper;

/**
 * Handles the result of the web voice tried after the zip file voice failed:
 *  - for US and UK, the UK voice follows the US one;
 *  - if the DrEye or Yahoo voice fails, the US voice is tried.
 */
class SpeechFallbackCallback implements SpeechHelper.SpeakListener {
    final SpeechCallback callback;

    SpeechFallbackCallback(SpeechCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onSuccess() {
        // After the US voice played, a UK playback follows with the activity as listener, so it
        // moves on only after both.
        if ((callback.activity.speakStep == speech_dictionary.SpeakStep.eEnglish || callback.activity.speakStep == speech_dictionary.SpeakStep.eRepEnglish)
                && callback.language == SpeechHelper.SpeakLanguage.eUSnUK) {
            SpeechHelper.playWebAudio(callback.text, SpeechHelper.SpeakLanguage.eUK, false, true, false,  callback.activity);
        }
        else {
            callback.activity.onSuccess();
        }
    }

    @Override
    public void onError() {
        // Only English failures retry with US or report an error. Failures of other parts count as
        // done.
        if (callback.activity.speakStep == speech_dictionary.SpeakStep.eEnglish || callback.activity.speakStep == speech_dictionary.SpeakStep.eRepEnglish) {
            if (callback.language == SpeechHelper.SpeakLanguage.eDrEye || callback.language == SpeechHelper.SpeakLanguage.eYahoo) {
                SpeechHelper.playWebAudio(callback.text, SpeechHelper.SpeakLanguage.eUS, false, true, false,  callback.activity);
            }
            else {
                callback.activity.onError();
            }
        }
        else {
            callback.activity.onSuccess();
        }
    }
}
