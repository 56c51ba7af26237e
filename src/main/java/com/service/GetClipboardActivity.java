package com.service;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

// Retrieve the clipboard contents on Android10 and above for floating window
public class GetClipboardActivity extends Activity {
    /**
     * Null until onServiceConnected delivers the binder.
     */
    ClipboardService service = null;
    boolean bound = false;
    /**
     * Kept so onServiceConnected can deliver text that was read before the bind completed.
     */
    String pendingText = null;

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, ClipboardService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after onServiceConnected has confirmed the bind.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On Android 10 and later the clipboard is readable only while this activity has window
        // focus, so it is read here and not in onStart. Reading needs both focus and a bound
        // service.
        if (hasFocus && service != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager != null && clipboardManager.hasPrimaryClip() && (clipboardManager.getPrimaryClip().getItemCount() > 0)) {
                pendingText = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(getApplicationContext()).toString().trim();
                if (pendingText.length() > 0) {
                    service.updateClip(pendingText);
                }
            }
            // Finishes even for an empty clipboard, so the activity never lingers.
            finish();
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ClipboardService.LocalBinder myLocalBinder = (ClipboardService.LocalBinder) service;
            GetClipboardActivity.this.service = myLocalBinder.getService();
            bound = true;
            if (pendingText != null && GetClipboardActivity.this.service != null) {
                GetClipboardActivity.this.service.updateClip(pendingText);
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
}
