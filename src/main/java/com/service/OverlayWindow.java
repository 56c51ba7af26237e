package com.service;

import android.content.Intent;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.Toast;

import com.dorratia.R;

// Service that shows the dictionary popup for a word passed in the intent
public class OverlayWindow extends NotificationBaseService {
    private DictPopupView dictView = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dictView = new DictPopupView(this);
        // The service ends itself when the popup is hidden, so it lives only as long as one
        // lookup.
        dictView.setAfterHideListener(this::stopSelf);
    }

    @Override
    public void onDestroy() {
        if (dictView != null) {
            dictView.release();
            dictView = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String word = intent.getStringExtra("search_key");
        // A missing or empty key hides the popup instead of showing a blank lookup.
        if (word != null && word.length() > 0) {
            // Shown before showPopup because showPopup runs the lookup synchronously.
            Toast msg = Toast.makeText(this, R.string.load_data, Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
            dictView.setClipString(word);
            dictView.showPopup();
        } else
            dictView.hidePopup();

        return START_STICKY_COMPATIBILITY;
    }
}
