package com.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.dorratia.R;

import d.a.a.a.a.b_2;
import d.a.a.a.a.c_2;

// Foreground service that shows a dictionary popup for copied text
public class ClipboardService extends Service implements b_2 {
    /**
     * Set in onCreate and cleared on destroy or stop, so stopClipboardService can reach the
     * running service without binding to it.
     */
    static ClipboardService instance = null;
    private ClipboardManager clipboardManager;
    private DictPopupView dictView = null;
    private final IBinder binder = new LocalBinder();
    private c_2 chatHead;

    /**
     * Only the first clip item is used, coerced to text and trimmed.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Skips once onDestroy has released the popup, or when the clipboard holds no item.
            if (clipboardManager != null && dictView != null && clipboardManager.hasPrimaryClip() && (clipboardManager.getPrimaryClip().getItemCount() > 0)) {
                String text = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(getApplicationContext()).toString().trim();
                updateClip(text);
            }
        }
    };

    /**
     * Hands out the service object itself, so it only works for clients in the same process, such
     * as GetClipboardActivity.
     */
    public class LocalBinder extends Binder {
        ClipboardService getService() {
            return ClipboardService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null)
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        dictView = new DictPopupView(this);
        dictView.hidePopup();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the existing floating head instead of adding a second one.
        if (chatHead != null)
            return START_STICKY;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(displayMetrics);

        ImageView iv = (ImageView) LayoutInflater.from(this).inflate(R.layout.widget_chathead, null, false);
        // From Android 10 (Q) a background app cannot read the clipboard, so a tap opens
        // GetClipboardActivity, which reads it while it has focus. Below Q the tap does nothing
        // and the clip listener does the work.
        iv.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent cb_intent = new Intent(ClipboardService.this, GetClipboardActivity.class);
                cb_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(cb_intent);
            }
        });

        chatHead = new c_2(this, this);
        chatHead.d(R.drawable.ic_trash_fixed);
        chatHead.c(R.drawable.ic_trash_action);
        // An absent extra yields null, which is passed on as is.
        Rect safeRect = intent.getParcelableExtra("cutout_safe_area");
        chatHead.a(safeRect);

        c_2.a_2 params = new c_2.a_2();
        // 16 dp in pixels, truncated; e.g. density 2.75 gives 44.
        params.b = (int) (displayMetrics.density * 16);

        chatHead.a(iv, params);

        // The id is fixed, so every start reuses the same notification.
        startForeground(9083150, buildNotification(this));

        // After the process is killed the last intent is redelivered, so the cutout extra is
        // present again on restart.
        return START_REDELIVER_INTENT;
    }

    private static Notification buildNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_floatingview_channel_id));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.wb_trans);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.close_copy_dict_service));
        builder.setTicker(context.getString(R.string.copy_dict_service));
        Intent stopIntent = new Intent(context, ClipboardStopActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        // Minimum priority keeps the ongoing notification out of the way on versions without
        // channels.
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        return builder.build();
    }

    @Override
    public void onDestroy() {
        // Each release step may throw; exceptions are swallowed so super.onDestroy always runs.
        try {
            releaseChatHead();
            if (clipboardManager != null) {
                clipboardManager.removePrimaryClipChangedListener(clipListener);
            }
            if (dictView != null) {
                dictView.release();
                dictView = null;
            }
            instance = null;
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    private void releaseChatHead() {
        if (chatHead != null) {
            chatHead.b();
            chatHead = null;
        }
    }

    /**
     * Position reports are ignored; the head position is not stored.
     */
    @Override
    public void a(boolean atLeft, int x, int y) {
    }

    /**
     * Does nothing when the service is not running. It clears instance itself because onDestroy
     * may run later.
     */
    public static void stopClipboardService() {
        if (instance != null) {
            try {
                instance.stopForeground(true);
                instance.a();
            } catch (Exception ignored) {
            }
            instance = null;
        }
    }

    // Floating view listener callback: stops the service
    @Override
    public void a() {
        stopSelf();
    }

    public void updateClip(String text) {
        // Ignores empty text and a repeat of the text already on a visible popup; e.g. copying
        // "word" twice while shown does nothing, but copying it again after closing reopens it.
        if (text.length() > 0 && (dictView.getVisibility() == View.GONE || !text.equals(dictView.getClipString()))) {
            dictView.setClipString(text);
            dictView.showPopup();
        }
    }
}
