/*
 * Shows the ivSpeech view of quiz_sentence_activity when speech ends: onSuccess and onError do the
 * same thing, so a failed utterance still brings the icon back.
 */
package com.dorratia;

import android.view.View;

import com.valrivel.SpeechHelper;

class QuizSpeechIconListener implements SpeechHelper.SpeakListener {
    final quiz_sentence_activity activity;

    QuizSpeechIconListener(quiz_sentence_activity activity) {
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
