package com.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;

/**
 * Speaks the word passed as the "word" extra. The engine is created once and lives as long as the
 * service.
 */
public class VoiceService extends Service {
    private TtsSpeaker speaker = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        speaker = SpeechHelper.initEngine(this);
    }

    @Override
    public void onDestroy() {
        if (speaker != null) {
            speaker.shutdown();
            speaker = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Speech failures are swallowed so a bad request never stops the service.
        try {
            String word = intent.getStringExtra("word");
            if (word != null && word.length() > 0 && speaker != null) {
                // SpeechHelper holds one shared engine that DictPopupView also sets, so it is
                // reset before every use.
                SpeechHelper.setEngine(speaker);
                SpeechHelper.speakTextNoWeb(word.toLowerCase(), false);
            }
        } catch (Exception ignored) {
        }

        return START_STICKY_COMPATIBILITY;
    }
}
