/*
 * Shows the ivSpeech view of quiz_sentence_activity again once SpeechHelper calls back, whether it
 * reports success or error, so the icon returns in both cases.
 */
package com.dorratia;

import android.view.View;

import com.valrivel.SpeechHelper;

class QuizSpeechIconCallback implements SpeechHelper.SpeakListener {
    final quiz_sentence_activity activity;

    QuizSpeechIconCallback(quiz_sentence_activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        activity.findViewById(R.id.ivSpeech).setVisibility(View.VISIBLE);
    }

    @Override
    public void onError() {
        activity.findViewById(R.id.ivSpeech).setVisibility(View.VISIBLE);
    }
}
