package com.dorratia;

import com.valrivel.SpeechPlayer;

/**
 * Handles the result of the web voice tried after the zip file voice failed:
 *  - for US and UK, the UK voice follows the US one;
 *  - if the DrEye or Yahoo voice fails, the US voice is tried.
 */
class SpeechFallbackCallback implements SpeechPlayer.SpeakListener {
    final SpeechCallback callback;

    SpeechFallbackCallback(SpeechCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onSuccess() {
        // After the US voice played, a UK playback follows with the activity as listener, so it
        // moves on only after both.
        if ((callback.activity.speakStep == com.dorratia.SpeakStep.eEnglish || callback.activity.speakStep == com.dorratia.SpeakStep.eRepEnglish)
                && callback.language == SpeechPlayer.SpeakLanguage.eUSnUK) {
            SpeechPlayer.playWebAudio(callback.text, SpeechPlayer.SpeakLanguage.eUK, false, true, false,  callback.activity);
        }
        else {
            callback.activity.onSuccess();
        }
    }

    @Override
    public void onError2() {
        // Only English failures retry with US or report an error. Failures of other parts count as
        // done.
        if (callback.activity.speakStep == com.dorratia.SpeakStep.eEnglish || callback.activity.speakStep == com.dorratia.SpeakStep.eRepEnglish) {
            if (callback.language == SpeechPlayer.SpeakLanguage.eDrEye || callback.language == SpeechPlayer.SpeakLanguage.eYahoo) {
                SpeechPlayer.playWebAudio(callback.text, SpeechPlayer.SpeakLanguage.eUS, false, true, false,  callback.activity);
            }
            else {
                callback.activity.onError2();
            }
        }
        else {
            callback.activity.onSuccess();
        }
    }
}
